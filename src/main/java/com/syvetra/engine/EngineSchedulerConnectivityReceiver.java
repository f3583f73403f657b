/*
 * Starts a pending scheduled scan when this app's CONNECTIVITY_RECOVERED broadcast arrives, as
 * sent by DiagnosisManagerReceiver. EngineScheduler first decides whether scan conditions are met
 * and then supplies the next pending scan. Only when both succeed is the scan started and the
 * subscription to system intents turned off.
 */
package com.syvetra.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syvetra.pandaavapi.utils.Log;

public class EngineSchedulerConnectivityReceiver extends BroadcastReceiver
{
    public final static String TAG = "EngineSchedulerConnectivityReceiver";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d(TAG, "onReceive: New intent received. action:" + intent.getAction().toString());

        if (intent.getAction().equals("com.syvetra.diagnosis.DiagnosisManager.CONNECTIVITY_RECOVERED"))
        {
            EngineScheduler scheduler = EngineScheduler.getInstance();

            Log.i(TAG,"OnReceive: Connectivity has changed");

            // When conditions fail, or no scan is pending, the subscription to system intents is
            // left unchanged.
            if (!scheduler.scanConditionsAreMet(context))
            {
                Log.i(TAG,"OnReceive: Conditions are not met. Do nothing");
            }
            else
            {
                ScheduledScan scheduledScan = scheduler.getNextPendingScan();
                if ( scheduledScan!=null )
                {
                    Log.d(TAG,"onReceive: All conditions are met. Starting pending scan.");
                    // Unsubscribing right after the start means this receiver starts at most one
                    // pending scan per subscription.
                    scheduler.startScan(context, scheduledScan.id);

                    // Stop listening to the system intents
                    scheduler.setSubscriptionToSystemIntents(context,false);
                }
            }
        }
        else
        {
            Log.i(TAG, "Unknown Intent " + intent.getAction());
        }

    }
}
