/*
 * Integrates the device with the Aether server and sends a single status after the first signature
 * update. getError runs a fixed chain of steps: access credentials, device registration, forced
 * config update, binding the FCM registration id, and protection status. Each step runs only when
 * the previous one succeeded, and the method returns the error of the first step that fails. After
 * full success it sends optional inventories, sets the scheduler alarm, starts an update check and
 * sets the ConfigStore flag. As a receiver it acts on the updater's UPDATE_OK broadcast only when
 * the white-mark integrator mechanism is AETHER.
 */
package com.syvetra.aether;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syvetra.corporatecommons.ConfigStore;
import com.syvetra.corporatecommons.IntegrationStatus;
import com.syvetra.corporatecommons.ProtectionManager;
import com.syvetra.corporatecommons.SyncHandler;
import com.syvetra.corporatecommons.UpdateHandler;
import com.syvetra.firebase.FirebaseInstanceIDService;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.updater.UpdateManager;
import com.syvetra.utils.App;
import com.syvetra.utils.WakeLockManager;
import com.syvetra.whitemark.IdsWhiteMark;
import com.syvetra.whitemark.WhiteMarkHelper;

import java.net.HttpURLConnection;

public class AetherIntegrationManager extends BroadcastReceiver
        implements IntegrationStatus{

    public static final String TAG = "AetherIntegrationManager";


    @Override
    public void onReceive(Context context, Intent intent) {

        String intentName = intent.getAction();

        // The manifest declares this receiver in every build; the status is the Aether integrator's only.
        if (WhiteMarkHelper.getInstance().getIntValue(IdsWhiteMark.INTEGRATOR_MECHANISM)
                != WhiteMarkHelper.INTEGRATOR_MECHANISM_TYPE.AETHER.ordinal()) {
            return;
        }

        // This is an exact, case-sensitive match against the updater's success action; every other
        // action is only logged.
        if (intentName.compareTo("com.syvetra.updater.updatemanager.UPDATE_OK") == 0) {

            Log.i(TAG, "update_ok intent received");

            SettingsManager sm = new SettingsManager(App.getAppContext());
            // The flag defaults to false, so on an install that never stored it, the first
            // UPDATE_OK sends the status.
            boolean statusSentAfterFirstUpdate =
                    sm.getConfigBoolean(PreferenceKeys.aetherStatusAfterFirstUpdateSent, false);
            if(statusSentAfterFirstUpdate == false)
            {
                // The status is sent only once, after the first update.
                Log.i(TAG, "Send status after first update");
                sendStatusInBackground();
                // The flag is set as soon as the thread starts, not when it finishes, so it does
                // not depend on whether that status send succeeds.
                sm.setConfigBool(PreferenceKeys.aetherStatusAfterFirstUpdateSent, true);
            }

        }  else {
            Log.i(TAG, "unknown intent " + intentName);
        }
    }

    /**
     * onReceive runs on the main thread, so the status check goes to a new thread, and no code
     * reads its result.
     */
    private void sendStatusInBackground() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                StatusManager statusManager = new StatusManager();
                statusManager.checkProtection(true,
                        false);
            }
        }).start();
    }

    /**
     * Starts an update check only when UpdateManager allows it and a wake lock manager is
     * available. It runs on the calling thread and only starts the check.
     */
    private void runFirstUpdateInBackground()
    {
        Log.i(TAG,"doFirstUpdateInBackground");

        if(UpdateManager.canUpdate())
        {
            UpdateManager update =
                    UpdateManager.getInstance(App.getAppContext());

            WakeLockManager wakeLock =
                    WakeLockManager.getInstance(App.getAppContext());

            if(wakeLock != null)
            {

                // The lock is taken before the check starts. If startUpdateCheck reports failure,
                // the lock is released at once; otherwise it stays held after this method returns.
                wakeLock.acquireWakeLock();
                Log.i(TAG,"Wakelock acquired");
                if(!update.startUpdateCheck(App.getAppContext()))
                {
                    wakeLock.releaseWakeLock();
                    Log.i(TAG, " Error calling updateSigfilesIntent. Wakelock released");
                }
            }
        }
        Log.i(TAG,"doFirstUpdateInBackground after run");
    }

    /**
     * Returns eIntegrationErrors_success only when every step up to the status check passed;
     * otherwise it returns the value of the first step that failed. For example, a failed access
     * request yields eIntegrationErrors_step_dmp_failed, and no later request is sent. Inventory
     * failures do not change the result.
     */
    @Override
    public IntegrationStatus.IntegrationError getError() {

        IntegrationStatus.IntegrationError result;

        result =
                IntegrationStatus.IntegrationError.eIntegrationErrors_success;

        SettingsManager settings = new SettingsManager(App.getAppContext());

        // Old credentials are removed first, so after a failed access step none from an earlier
        // integration remain stored.
        settings.removeItem(PreferenceKeys.aetherSiteData);
        settings.removeItem(PreferenceKeys.aetherSiteSec);

        AccessRequest accessRequest = new AccessRequest();
        int value =
                ServiceBroker.getInstance(
                        App.getAppContext()).send(accessRequest);
        // send returns the HTTP status code, and only 200 counts as success, so a 201 or 204 also
        // fails this step.
        if (value != HttpURLConnection.HTTP_OK) {
            // Code Error
            Log.e(TAG, "Error at Access step");
            result = IntegrationStatus.IntegrationError.eIntegrationErrors_step_dmp_failed;
        }
        else
        {
            AccessRequest.AccessResponse accessResponse = accessRequest.getResponse();
            // These are saved before the device step is sent, and they are kept even if a later
            // step fails.
            settings.setConfigString(PreferenceKeys.aetherSiteData,
                    accessResponse.getAuthorizationId());
            settings.setConfigString(PreferenceKeys.aetherSiteSec, accessResponse.getSecret());

            DeviceRegistration device = new DeviceRegistration();
            value = ServiceBroker.getInstance(
                    App.getAppContext()).send(device);
            if (value != HttpURLConnection.HTTP_OK) {
                // Code Error
                Log.e(TAG, "Error at Device step");
                result = IntegrationStatus.IntegrationError.eIntegrationErrors_step_integration_failed;
            } else {
                DeviceRegistration.RegistrationResponse deviceResponse = device.getResponse();
                // The device id from the response becomes the stored server id, the same way a
                // plain device message stores it in AetherIntentService.
                AetherUtils.setServerId(deviceResponse.getDeviceId());

                AetherConfigManager configManager =
                        AetherConfigManager.getInstance(App.getAppContext());
                // Force config update the first time we integrate
                UpdateHandler.UpdateResult updateResult = configManager.update(true);

                // Only ERROR stops integration here; every other UpdateResult moves on to the bind
                // step.
                if (updateResult == UpdateHandler.UpdateResult.ERROR) {
                    Log.e(TAG, "Error at config step");
                    result = IntegrationStatus.IntegrationError.eIntegrationErrors_step_checkpolicy_failed;
                } else {
                    // The id is looked up for the sender id stored in settings, or for null when
                    // none is stored. A null or empty result ends integration with
                    // eIntegrationErrors_step_fcm.
                    String registrationId = FirebaseInstanceIDService.
                            getRegistrationIdForId(
                                    settings.getConfigString(PreferenceKeys.aetherGcmSenderId,
                                            null));
                    if (registrationId != null && !registrationId.isEmpty()) {
                        Log.i(TAG, "valid gcmid, bind");
                        // Need a valid gcmid to continue
                        BindMessage bindMessage = new BindMessage();
                        bindMessage.setRecipient(
                                registrationId);

                        value = ServiceBroker.getInstance(
                                App.getAppContext()).send(bindMessage);
                        if (value != HttpURLConnection.HTTP_OK) {
                            // Code Error
                            Log.e(TAG, "Error at bind step");
                            result = IntegrationStatus.IntegrationError.eIntegrationErrors_step_bind;
                        } else {
                            StatusManager statusManager = new StatusManager();
                            // A status check that returns ERROR fails integration with
                            // eIntegrationErrors_step_status_failed, even though the bind has
                            // already succeeded.
                            if (statusManager.checkProtection(true,
                                    false) ==
                                    ProtectionManager.Result.ERROR) {
                                Log.e(TAG, "Error at status step");
                                result = IntegrationStatus.IntegrationError.eIntegrationErrors_step_status_failed;
                            } else {
                                // Inventories are sent only when available and are best effort: an
                                // exception is logged and the result stays success.
                                if (SoftwareInventoryManager.
                                        getInstance().isAvailable()) {
                                    try {
                                        Log.i(TAG, "Software inventory sent " +
                                                SoftwareInventoryManager.
                                                        getInstance().sendSoftwareInventory().name());

                                    } catch (Exception ex) {
                                        Log.i(TAG, "Exception sending " +
                                                "software inventory");
                                        Log.exception(ex);
                                    }

                                }

                                if (HardwareInventoryManager.
                                        getInstance().isAvailable()) {
                                    try {
                                        // As with the software inventory, the sync result is only
                                        // logged.
                                        SyncHandler.SyncResult status =
                                                HardwareInventoryManager.
                                                        getInstance().sync();
                                        Log.i(TAG, "Hardware inventory sent " +
                                                status.name());

                                    } catch (Exception ex) {
                                        Log.i(TAG, "Exception sending " +
                                                "Hardware inventory");
                                        Log.exception(ex);
                                    }
                                }

                                // Init the alarm
                                AetherScheduler aetherScheduler =
                                        new AetherScheduler();
                                // The alarm is set only after full success, so a device that
                                // failed any step gets no periodic schedule from this method.
                                aetherScheduler.setAlarm(App.getAppContext(),
                                        true);

                                // The first update check and the ConfigStore flag come last, once
                                // all required steps have succeeded.
                                runFirstUpdateInBackground();
                                ConfigStore.setFlag(true);
                            }
                        }
                    } else {
                        Log.e(TAG, "Error at fcm step");
                        result = IntegrationStatus.IntegrationError.eIntegrationErrors_step_fcm;
                    }
                }
            }
        }

        return(result);
    }
}
