/*
 * Device-admin receiver reacting to admin activation and deactivation and to lock-screen password
 * attempts. Enabling and disabling send local broadcasts, update the configuration notification
 * and record the admin state under antiTheftUninstallProtectionActive. Failed unlock attempts are
 * counted in a static counter, and each success resets it. When anti-theft and photo alerts are
 * active and lockout mode is off, the third counted failure launches a theft photo. The static
 * helpers query, remove or resync admin status through DevicePolicyManager.
 */
package com.syvetra.antitheft;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.syvetra.notifications.PandaNotifications;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.pcop.R;
import com.syvetra.utils.Analytics;
import com.syvetra.utils.App;
import com.syvetra.utils.ProductStrings;
import com.syvetra.whitemark.WhiteMarkHelper;

public class DeviceAdminManager extends DeviceAdminReceiver {

    public static final String TAG="DeviceAdminManager";
    public static final String ACTION_ADMIN_ENABLED="com.syvetra.pandaav.DEVICE_ADMIN_ENABLED";
    public static final String ACTION_ADMIN_DISABLED="com.syvetra.pandaav.DEVICE_ADMIN_DISABLED";

    /**
     * Static, so it survives across receiver instances within the process; it is reset on success
     * and after a photo is queued.
     */
    private static int failedPasswordCount = 0;

    @Override
    public void onEnabled(Context context, Intent intent) {

        Log.i(TAG, "onEnabled");

        Analytics.sendEvent("Device_Administrator", "Activate", "");

        Intent broadcastIntent= new Intent();
        broadcastIntent.setAction(ACTION_ADMIN_ENABLED);

        // Inform local listeners that device admin was enabled
        LocalBroadcastManager localBroadcastManager=LocalBroadcastManager.getInstance(App.getAppContext());
        localBroadcastManager.sendBroadcast(broadcastIntent);
        Log.i(TAG, "DeviceAdminManager sent enabled broadcast intent");

        // Store that we no longer need the user to activate dev admin
        SettingsManager manager= new SettingsManager(App.getAppContext());
        // Admin is now granted, so the flag asking for the permission is cleared.
        manager.setConfigBool(PreferenceKeys.antiTheftPhotoAlertRequestPerm,false);

        // Remove notification
        PandaNotifications.dismissNotification(context,PandaNotifications.NotificationId.antitheftConfigNotification_DevAdminID.getId());

        setAdminStateConfig(true);

    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        CharSequence warning="";
        Log.i(TAG, "onDisableRequested");
        // The text returned here is shown to the user when deactivation of the admin is requested.
        warning = ProductStrings.getInstance().getString(R.string.device_admin_deactivation_warning);
        return warning;
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        Log.i(TAG, "onDisabled");

        Analytics.sendEvent("Device_Administrator", "Deactivate", "");


        Intent broadcastIntent= new Intent();
        broadcastIntent.setAction(ACTION_ADMIN_DISABLED);

        // Inform local listeners that device admin was disabled
        LocalBroadcastManager localBroadcastManager=LocalBroadcastManager.getInstance(App.getAppContext());
        localBroadcastManager.sendBroadcast(broadcastIntent);
        Log.i(TAG, "DeviceAdminManager sent disabled broadcast intent");

        // The prompt to re-enable admin appears only while anti-theft is active.
        if(AntitheftManager.getInstance().isActive())
        {
            PandaNotifications.showAntitheftConfigNotification(App.getAppContext(),PandaNotifications.NotificationId.antitheftConfigNotification_DevAdminID.getId());
        }

        setAdminStateConfig(false);
    }

    @Override
    public void onPasswordChanged(Context context, Intent intent) {
        Log.i(TAG, "onPasswordChanged");

    }


    @Override
    public void onPasswordFailed(Context context, Intent intent)
    {
        Log.i(TAG, "Password failed callback");

        // Increase counter for failed password
        failedPasswordCount++;
        Log.i(TAG, "onPasswordFailed: Our counter: "+failedPasswordCount);


        WhiteMarkHelper.getInstance();
        SettingsManager manager=new SettingsManager(context);

        boolean active=AntitheftManager.getInstance().isActive();
        boolean photoFeatureAvailable=
                AntitheftManager.getInstance().isAvailable() &&
                        PhotoAlertManager.getInstance().isAvailable();
        Log.d(TAG, "onPasswordFailed: Photo alert feature availability? "+photoFeatureAvailable);

        boolean photoEnabled=PhotoAlertManager.getInstance().isConfigEnabled();

        boolean pmActive=manager.getConfigBoolean(PreferenceKeys.antiTheftPmActive, false);
        // The photo needs the feature available, anti-theft active, the photo setting on, and
        // lockout mode off.
        if(photoFeatureAvailable && active && photoEnabled)
        {

            if(!pmActive) {

                // Example: failures 1 and 2 only count; the third makes the count 3, which is
                // above 2, so the camera launches and the count returns to 0. While the conditions
                // above fail, the count keeps growing, so once they hold, a single failure can
                // trigger a photo.
                if(failedPasswordCount>2) {
                    Log.i(TAG,"Take photo");
                    Bundle extras = new Bundle();
                    extras.putString("actionType", "alert");
                    // Unlike a remote take-photo request, no taskId is put in the extras.
                    PhotoAlertManager.getInstance().launchCameraTask(extras, PhotoAlertManager.AlertKind.TheftAlert);

                    // Task Queued
                    failedPasswordCount = 0;

                }

            }

        }
    }

    @Override
    public void onPasswordSucceeded(Context context, Intent intent) {
        Log.i(TAG, "Password succeded");
        // Reset password counter
        failedPasswordCount = 0;

    }


    public static boolean isAdminSupported()
    {
        // Always reports admin as unsupported.
        return false;
    }


    public static boolean isAdminActive() {
        ComponentName compName = new ComponentName(App.getAppContext(), DeviceAdminManager.class);
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) App.getAppContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
        boolean isAdmin = devicePolicyManager.isAdminActive(compName);
        Log.d(TAG, "dev admin? "+(isAdmin ? "yes" : "no"));
        return isAdmin;
    }


    public static void removeAdmin()
    {
        ComponentName compName = new ComponentName(App.getAppContext(), DeviceAdminManager.class);
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) App.getAppContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
        devicePolicyManager.removeActiveAdmin(compName);
        Log.d(TAG, "removed devAdmin permissions");
    }

    /**
     * Brings the stored admin flag in line with the system's current state.
     */
    public static void refreshAdminState()
    {
        boolean active=isAdminActive();
        setAdminStateConfig(active);
    }

    private static void setAdminStateConfig(boolean active)
    {
        isAdminActive();
        SettingsManager sm=new SettingsManager(App.getAppContext());
        sm.setConfigBool(PreferenceKeys.antiTheftUninstallProtectionActive,active);
    }
}
