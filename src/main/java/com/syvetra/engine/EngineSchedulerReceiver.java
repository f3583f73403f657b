package com.syvetra.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syvetra.pandaavapi.utils.Log;

/**
 * Receives the alarm of a scheduled scan and lets the scheduler start it, delay it or keep it
 * pending until the conditions are met.
 */
public class EngineSchedulerReceiver extends BroadcastReceiver
{
    public final static String TAG = "EngineSchedulerReceiver";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if ((intent != null) && EngineScheduler.SCHEDULED_SCAN_ALARM_ACTION.equals(intent.getAction()))
        {
            String scanId = intent.getStringExtra(EngineScheduler.SCHEDULED_SCAN_ALARM_EXTRA_SCANID);

            Log.i(TAG, "onReceive: alarm for scan " + scanId);

            if (scanId != null)
            {
                EngineScheduler.getInstance().launchScanCheckingConditions(scanId, context);
            }
        }
        else
        {
            Log.i(TAG, "Unknown Intent " + ((intent != null) ? intent.getAction() : "null"));
        }
    }
}
