/*
 * Background worker that records a notification click in marketing analytics and then fires the
 * PendingIntent the notification carried as its real action. The starting intent carries the
 * notification id and the final PendingIntent under the two extras below, and either may be
 * absent. Work runs on the IntentService worker thread, one intent at a time.
 */
package com.syvetra.notifications;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.syvetra.marketing.AnalyticsTracker;
import com.syvetra.marketing.MarketingAnalyticsManager;
import com.syvetra.pandaavapi.utils.Log;

public class PandaNotificationProcessService extends IntentService {

    private static final String TAG = "PandaNotificationProcessService";
    public static final String EXTRA_NOTIFICATION_ID = "panda_notification_id";
    public static final String EXTRA_FINAL_PENDING_INTENT = "panda_final_pendingintent";

    /**
     * Services are created by the system through a public no-argument constructor, so this one
     * must stay; it names the worker thread.
     */
    public PandaNotificationProcessService() {
        super("PandaNotificationProcessService");
    }

    public PandaNotificationProcessService(String name) {
        super(name);
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

        Log.i(TAG, "onHandleIntent " + intent);
        // A null intent does nothing: no event is tracked and no PendingIntent is sent.
        if (intent != null) {

            final String notificationId = intent.getStringExtra(EXTRA_NOTIFICATION_ID);

            Bundle notificationBundle = new Bundle();
            // Without an id the click event is still tracked, just with an empty bundle.
            if (notificationId != null) {
                notificationBundle.putString(AnalyticsTracker.UserProperty.PROPERTY_NOTIFICATION_ID.getLabel(), notificationId);
            }

            Log.i(TAG, "Launch notification click event with notification id: " + notificationId);
            MarketingAnalyticsManager.getInstance().trackEvent(AnalyticsTracker.AnalyticsEvent.EVENT_PRODUCT_NOTIFICATION_CLICKED, notificationBundle);

            // Perform final operation
            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_FINAL_PENDING_INTENT);
            // Tracking always happens before the final action, so the click is counted even when
            // the PendingIntent is missing or fails.
            if (pendingIntent != null) {
                try {
                    // send() throws CanceledException if the PendingIntent was cancelled; every
                    // exception is only logged, so a failed action does not crash the worker
                    // thread.
                    pendingIntent.send();
                }
                catch (Exception e) {
                    Log.exception(e);
                }
            }
        }

    }



}
