package com.syvetra.firebase;

import android.content.ComponentName;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.syvetra.aether.AetherIntentService;
import com.syvetra.antitheft.AntitheftIntentService;
import com.syvetra.marketing.MarketingNotificationManager;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.pcop.PCOPIntentService;
import com.syvetra.utils.App;
import com.syvetra.utils.WakeLockManager;
import com.syvetra.whitemark.IdsWhiteMark;
import com.syvetra.whitemark.WhiteMarkHelper;

/**
 * This class is in charge to manage the firebase notifications
 */
public class FireBaseNotificationsService extends FirebaseMessagingService {

    /**
     * Messages are dispatched only when the sender matches one of the two stored sender ids;
     * otherwise the payload is only logged.
     */
    private static final String TAG = "FireBaseNotificationsService";

    //region public methods
    /**
     * Firebase call this method when a notification arrives
     * @param message The notification object
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {

        Log.d(TAG, "New message");

        // Get the source
        String from = message.getFrom();
        Log.d(TAG, "From: " + from);

        // Check if message contains a data payload.
        if (message.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + message.getData());

        }

        // Check if message contains a notification payload.
        if (message.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + message.getNotification().getBody());
        }

        // Check if message contains a notification type.
        if (message.getMessageType() != null) {
            Log.d(TAG, "Message type: " + message.getMessageType());
        }

        // Check if message contains a notification id
        if (message.getMessageId() != null) {
            Log.d(TAG, "Message id: " + message.getMessageId());
        }

        // The collapse key decides the branch below: an exact match with the stored key goes to
        // the antitheft and PCOP services, and anything else, including null, goes to the Aether
        // service.
        String collapseKey = message.getCollapseKey();
        Log.d(TAG, "Message collapse key: " + collapseKey);


        // The sender ids and the collapse key are read from settings on every message, so changes
        // to them apply to the next message without restarting the service.
        SettingsManager settingsManager = new SettingsManager(App.getAppContext());

        // Check the origin of the message.
        if (from != null && !from.isEmpty()) {
            // If the message is from the product or from aether
            if ( ( from.equals(settingsManager.getConfigString(PreferenceKeys.gcmSenderId, "")) )
                    || (from.equals(settingsManager.getConfigString(PreferenceKeys.aetherGcmSenderId, "")) ) ) {

                // Check if the notifications comes from Mix and Panel project.
                if(message.getData().containsKey("mp_message")) {
                    // An "mp_message" entry takes priority over the collapse key, so such messages
                    // never reach the antitheft, PCOP or Aether services.
                    Log.i(TAG, "Mixpanel notification");
                    for (String key : message.getData().keySet()) {

                        // Each key is logged in its own try so that one failing entry does not
                        // stop the rest from being logged.
                        try {
                            Log.i(TAG, "key " + key + " value " + message.getData().get(key));
                        } catch (Exception e) {
                            com.syvetra.pandaavapi.utils.Log.exception(e);
                        }
                    }

                    Log.i(TAG, message.getData().get("mp_message"));
                    MarketingNotificationManager.handleMessage(message.getData());
                }
                else {
                    String collapseKeyInSettings = settingsManager.getConfigString(PreferenceKeys.gcmDmpDevicesCollapseKey, "");


                    // If the collapse key is the one that means a new notification from mobile
                    // devices manager
                    if ((collapseKey != null) && (collapseKey.compareTo(collapseKeyInSettings) == 0)) {
                        startAntitheftService();

                        // This compares against the enum ordinal, so reordering
                        // LICENSE_CHECKING_MECHANISMS changes which licenses also start the PCOP
                        // service.
                        if (WhiteMarkHelper.getInstance().getIntValue(IdsWhiteMark.LICENSE_CHECKING_MECHANISM)
                                == WhiteMarkHelper.LICENSE_CHECKING_MECHANISMS.ADMINISTRATE_CHECKER.ordinal()) {
                            startPcopService(PCOPIntentService.newIntent(App.getAppContext()));
                        }
                    }
                    else
                    {
                        // Every accepted message without the matching collapse key ends up here.
                        // It is forwarded only when it has a "message" data entry; otherwise it is
                        // dropped with a log line.
                        Log.i(TAG, "Notification from Aether");
                        String message2 = (String) message.getData().get("message");
                        if(message2 != null) {
                            startAetherService(AetherIntentService.createIntent(App.getAppContext()), message2);
                        }
                        else
                        {
                            Log.i(TAG, "Invalid notification, message is null");
                        }
                    }
                }
            }
            else {
                // Unknown senders are logged with their payload but never dispatched.
                Log.i(TAG, "Error, invalid from in the extras: " + from);

                for (String key : message.getData().keySet()) {

                    try {
                        Log.i(TAG, "key " + key + " value " + message.getData().get(key));
                    } catch (Exception e) {
                        com.syvetra.pandaavapi.utils.Log.exception(e);
                    }
                }

            }
        }
        else {
            Log.i(TAG, "Error, no from in the extras");
        }
    }

    /**
     * This only delegates to the superclass.
     */
    @Override
    public void onMessageSent(String s) {
        super.onMessageSent(s);
    }


    //endregion

    //region private methods

    /**
     * Run the antitheft service to notify to Mobile Devices Management the new notification.
     */
    private void startAntitheftService(){
        try {
            Log.i(TAG, "Start antitheft service for new notification");
            Intent intent = new Intent(App.getAppContext(), AntitheftIntentService.class);
            intent.setPackage(App.getAppContext().getPackageName());
            // The action travels as an ordinal, so the receiving service must decode it with the
            // same enum order.
            intent.putExtra("com.syvetra.antitheft.action", AntitheftIntentService.Action.NEW_NOTIFICATION.ordinal());

            // The wake lock is taken before startService so the device stays awake while the
            // service starts. A failure in either step is only logged.
            WakeLockManager.getInstance(App.getAppContext()).acquireWakeLock();
            startService(intent);
        }
        catch (Exception e) {
            com.syvetra.pandaavapi.utils.Log.exception(e);
        }
    }

    /**
     * Run Aether service to notify the new notification.
     * @param intent The intent used to run the service.
     * @param content The content of the notification.
     */
    private void startAetherService(Intent intent, String content)
    {
        try {
            Log.i(TAG, "Start aether service for new notification");
            // This restricts the intent to this app's own package.
            intent.setPackage(App.getAppContext().getPackageName());
            intent.putExtra("com.syvetra.aether.action", AetherIntentService.AetherAction.NEW_NOTIFICATION.ordinal());
            intent.putExtra("com.syvetra.aether.actioncontent", content);

            WakeLockManager.getInstance(App.getAppContext()).acquireWakeLock();
            startService(intent);
        }
        catch (Exception e) {
            com.syvetra.pandaavapi.utils.Log.exception(e);
        }
    }

    /**
     * Run PCOP service for new notification.
     * @param intent The intent to run the service.
     */
    private void startPcopService(Intent intent) {
        try {
            Log.i(TAG, "Start service for new notification");
            intent.putExtra("com.syvetra.pcop.action", PCOPIntentService.Action.NEW_NOTIFICATION.ordinal());
            // PCOP gets an explicit component built from this package and the class name, instead
            // of the setPackage used by the other two services.
            ComponentName componentName = new ComponentName(App.getAppContext().getPackageName(), PCOPIntentService.class.getName());

            // Acquire a wakelock before starting the service
            WakeLockManager.getInstance(App.getAppContext()).acquireWakeLock();


            startService(intent.setComponent(componentName));
        } catch (Exception e) {
            com.syvetra.pandaavapi.utils.Log.exception(e);
        }
    }


    //endregion
}
