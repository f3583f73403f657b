/*
 * Handles two jobs. As a broadcast receiver, it reacts to the updater's update-OK action by
 * sending one status message in the background, and only the first time, which a stored flag
 * records. As an IntegrationStatus, getError runs the device integration chain in a fixed order:
 * register the DMP account, send the install integration message, parse its response, store the
 * returned date, check policies, check the license, and send the status. After the last of these
 * succeeds, it arms the periodic PCOPScheduler alarm, starts the first update check and marks
 * integration as enabled. The first step that fails stops the chain, and its error code is
 * returned.
 */
package com.syvetra.pcop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syvetra.corporatecommons.IntegrationStatus;
import com.syvetra.corporatecommons.ProtectionManager;
import com.syvetra.corporatecommons.UpdateHandler;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.updater.UpdateManager;
import com.syvetra.utils.App;
import com.syvetra.utils.WakeLockManager;

public class PCOPIntegrationManager extends BroadcastReceiver implements IntegrationStatus {
    public static final String TAG = "PCOPIntegrationManager";


    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.compareTo("com.syvetra.updater.updatemanager.UPDATE_OK") == 0)
        {
            Log.i(TAG, "update_ok intent received");
            SettingsManager sm = new SettingsManager(App.getContext());
            // The flag defaults to false, so the first update-OK broadcast sends a status and
            // every later one skips it. The flag is set right after the thread starts, whatever
            // the send's outcome turns out to be.
            if(  sm.getConfigBoolean(PreferenceKeys.pcopStatusAfterFirstUpdateSent, false) == false )
            {
                Log.i(TAG, "Send status after first update");
                sendStatusInBackground();
                sm.setConfigBool(PreferenceKeys.pcopStatusAfterFirstUpdateSent, true);
            }
        }
        else
        {
            Log.i(TAG, "unknown intent "+action);
        }

    }

    // Sends the status message on a separate thread.
    private void sendStatusInBackground()
    {
        // The send runs off the receiver's thread, and its Result is ignored.
        new Thread(new Runnable() {
            @Override
            public void run() {
                StatusManager sm = StatusManager.getInstance(App.getContext());
                sm.sendStatus(false, false);
            }
        }).start();
    }

    /**
     * Runs on the caller's thread. The wake lock is taken before the update check starts, and this
     * method releases it only when startUpdateCheck reports that the check could not be started.
     */
    private void doFirstUpdateInBackground()
    {
        Log.i(TAG, "doFirstUpdateInBackground");
        if( UpdateManager.canUpdate() )
        {
            UpdateManager um = UpdateManager.getInstance(App.getContext());
            WakeLockManager wakeLock = WakeLockManager.getInstance(App.getContext());
            // If no wake lock manager is available, no update check is started at all.
            if( wakeLock != null ) {
                wakeLock.acquireWakeLock();
                Log.i(TAG, "Wakelock acquired");
                if( !um.startUpdateCheck(App.getContext()) )
                {
                    wakeLock.releaseWakeLock();
                    Log.i(TAG, " Error calling updateSigfilesIntent. Wakelock released");
                }
            }
        }
        Log.i(TAG, "doFirstUpdateInBackground after run");
    }

    @Override
    public IntegrationError getError()  {
        Log.d(TAG, "startDeviceIntegration: Kicking off the device integration procedure");



        // Starts as success and is overwritten only by the first failing step, since each later
        // step sits in the else branch of the one before it.
        IntegrationError ret = IntegrationError.eIntegrationErrors_success;
        DmpManager dmpm = DmpManager.getInstance(App.getContext());
        if(!dmpm.registerDmpAccount()) {
            Log.e(TAG, "startDeviceIntegration: Error at DMP integration step");
            ret = IntegrationError.eIntegrationErrors_step_dmp_failed;
        }
        else
        {
            IntegrationMessage im = new IntegrationMessage();

            if(!ServiceBroker.getInstance(App.getContext()).sendInstallIntegration(true, im)) {
                Log.e(TAG, "startDeviceIntegration: Error at Integration step");
                ret = IntegrationError.eIntegrationErrors_step_integration_failed;
            }
            else
            {
                // A null parse result is treated the same as a failed send and reported as an
                // integration failure.
                IntegrationMessage.IntegrationResult result = im.parseResponse();

                if(result != null)
                {
                    // Only a result code of 1 counts as success; any other value is logged
                    // together with codeError.
                    if( result.result == 1 )
                    {
                        // Keep the integration value returned for a successful integration
                        PcopUtils.setStoredIntegrationValue(result.date);

                        // Only UpdateResult.ERROR stops the chain; any other policy result lets
                        // integration continue.
                        if( PolicyManager.getInstance(App.getContext()).checkPoliciesWithIntegration(true) ==  UpdateHandler.UpdateResult.ERROR)
                        {
                            Log.e(TAG, "startDeviceIntegration: Error while checking the integration policies");
                            ret = IntegrationError.eIntegrationErrors_step_checkpolicy_failed;
                        }
                        else
                        {
                            if(!PcopLicenseManager.getInstance(App.getContext()).checkLicense(true))
                            {
                                Log.e(TAG, "startDeviceIntegration: Error while checking the integration validation");
                                ret = IntegrationError.eIntegrationErrors_step_validation_failed;
                            }
                            else
                            {
                                // Only Result.ERROR counts as failure here; any other status
                                // result proceeds to enabling the scheduler.
                                if(StatusManager.getInstance(App.getContext()).sendStatus(true, false) == ProtectionManager.Result.ERROR)
                                {
                                    Log.e(TAG, "startDeviceIntegration: Error while sending the integration status");
                                    ret = IntegrationError.eIntegrationErrors_step_status_failed;
                                }
                                else
                                {
                                    // Enable the periodic scheduler alarm
                                    PCOPScheduler pCOPscheduler = new PCOPScheduler();
                                    // Passing true makes setAlarm cancel any alarm already
                                    // registered under the scheduler's request code before
                                    // creating it again, so integrating twice leaves one alarm.
                                    PCOPScheduler.setAlarm(App.getContext(), true);

                                    doFirstUpdateInBackground();

                                    // Set last, after every step has succeeded; PCOPScheduler's
                                    // boot handling re-arms the alarm only when this flag is true.
                                    PcopUtils.setIntegrationEnabled(true);
                                }
                            }
                        }
                    }
                    else
                    {
                        Log.i(TAG, "Error " + result.result + " integrating device with code " + result.codeError);
                        ret = IntegrationError.eIntegrationErrors_step_integration_failed;
                    }
                }
                else
                {
                    Log.i(TAG, "Error during integration");
                    ret = IntegrationError.eIntegrationErrors_step_integration_failed;
                }
            }
        }

        return ret;
    }



}
