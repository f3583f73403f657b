/*
 * Routes system and in-app broadcasts to diagnosis work, using a wakeful receiver so that a
 * service it starts can keep the device awake. Boot schedules the license check alarm, a database
 * update refreshes the threat status, and the license alarm records its run and then checks the
 * license. Connectivity changes are compared with the last saved state, and only a real transition
 * acts: recovery triggers a license check, an in-package CONNECTIVITY_RECOVERED broadcast and an
 * EventManager event, while loss sends only a CONNECTIVITY_LOST broadcast. A fully removed package
 * has the pending status of its threats updated.
 */
package com.syvetra.diagnosis;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.syvetra.engine.EventManager;
import com.syvetra.pandaavapi.engine.IEventInterface;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.utils.App;
import com.syvetra.utils.InternetUtils;
import com.syvetra.utils.RepeatingAlarmHelper;

public class DiagnosisManagerReceiver extends WakefulBroadcastReceiver
{
    private static final String TAG = "DiagnosisManagerReceiver";


    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.i(TAG, "onReceive ENTER with " + intent.getAction());
        // Receiving boot completed at this point means that the
        // device has just been booted.

        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
        {
            // Schedule alarms
            DiagnosisManager.scheduleLicenseCheckAlarm(context);

        }
        else if( "com.syvetra.pandaav.eventlog.DATABASE_UPDATED".equals(intent.getAction()) )
        {
            Log.i(TAG, "Database updated received");

            // There has been an update in the databases. We have to
            // refresh the threat info
            DiagnosisManager.getInstance(App.getAppContext()).checkStatusAsync(null,false);

        }
        else if( "com.syvetra.diagnosis.DiagnosisManager.LICENSE_CHECK_ALARM_CONTROL".equals(intent.getAction()) )
        {
            Log.i(TAG, "check received");

            // Record the execution of the license check alarm
            RepeatingAlarmHelper.saveLastExecution("com.syvetra.diagnosis.DiagnosisManager.LICENSE_CHECK_ALARM_CONTROL",DiagnosisManager.LICENSE_CHECK_ALARM_ID);

            // Check the license expiration
            DiagnosisManager.getInstance(App.getAppContext()).checkLicenseAsync(null,null,false);

        }
        else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
        {
            // This is edge detection: the saved state is the one seen at the last transition and
            // the current state is read live, so a broadcast with no change leaves both flags
            // false. Example: saved DISCONNECTED and now CONNECTED sets connectivityRecovered,
            // while saved CONNECTED and now CONNECTED sets neither.
            boolean previousState = InternetUtils.loadConnectedState();
            boolean currentState = InternetUtils.isNetworkConnected(App.getAppContext());
            boolean connectivityRecovered = false;
            boolean connectivityLost = false;

            if (!previousState && currentState)
                connectivityRecovered = true;
            else if (previousState && !currentState)
                connectivityLost = true;

            // Save the internet status for the next value change
            if(previousState!=currentState)
            {
                // Save the new value
                InternetUtils.saveConnectedState();
            }

            Log.d(TAG, "onReceive: " +
                        "Connectivity change." +
                        " Previous state = " + ((previousState)?"CONNECTED":"DISCONNECTED") +
                        " New state: " + ((currentState)?"CONNECTED":"DISCONNECTED"));


            // Only a transition reaches these branches, so repeated connectivity broadcasts
            // without a change never re-run the license check or resend the in-app broadcasts.
            if( connectivityRecovered )
            {
                // Check the license expiration
                DiagnosisManager.getInstance(App.getAppContext()).checkLicenseAsync(null,null,false);

                // setPackage limits delivery to receivers in this app;
                // EngineSchedulerConnectivityReceiver listens for this action to start a pending
                // scheduled scan.
                Intent intentBroadcast = new Intent();
                intentBroadcast.setAction("com.syvetra.diagnosis.DiagnosisManager.CONNECTIVITY_RECOVERED");
                intentBroadcast.setPackage(App.getAppContext().getPackageName());
                App.getAppContext().sendBroadcast(intentBroadcast);

                // The connectivity event goes to EventManager as a wakeful service start, so the
                // wake lock taken here covers the gap until that service runs.
                Intent localIntent = EventManager.createEventIntent(IEventInterface.eEventIdentifiers.ConnectivityChanged, null);
                dispatchToEventManager(context, localIntent);

                Log.i(TAG, "Sent connectivity recovered intent");
            }
            else if( connectivityLost )
            {
                // Loss only notifies in-app receivers; no license check or EventManager event is
                // sent.
                Intent intentBroadcast = new Intent();
                intentBroadcast.setAction("com.syvetra.diagnosis.DiagnosisManager.CONNECTIVITY_LOST");
                intentBroadcast.setPackage(App.getAppContext().getPackageName());
                App.getAppContext().sendBroadcast(intentBroadcast);

                Log.i(TAG, "Sent connectivity lost intent");
            }

        }

        else if (intent.getAction().equals(Intent.ACTION_PACKAGE_FULLY_REMOVED))
        {
            Log.i(TAG, "Package Removed intent");
            // For package broadcasts the data URI has the form package:<name>, so its
            // scheme-specific part is the package name; without data nothing is updated.
            Uri data = intent.getData();
            if( data!=null )
            {
                String packageName = data.getEncodedSchemeSpecificPart();
                Log.i(TAG, "Fully removed package "+packageName);

                // Update the pending status of the threats of the removed package
                DiagnosisManager.getInstance(App.getAppContext()).updateThreatsPendingStatusForPackageAsync(packageName);
            }
        }

    }

    /**
     * Makes the intent explicit by pointing it at the EventManager component in this app's
     * package, then starts it through startWakefulService, which holds a wake lock until the
     * service releases it with completeWakefulIntent.
     */
    private void dispatchToEventManager(Context context, Intent intent)
    {
        ComponentName comp = new ComponentName(context.getPackageName(),
                                                EventManager.class.getName());

        if( comp != null )
        {
            // Start the service, keeping the device awake while it is launching.
            startWakefulService(context, (intent.setComponent(comp)));
        }
    }

}
