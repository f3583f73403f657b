/*
 * Handles a tap on a marketing notification on the IntentService worker thread. It reads the
 * extras bundle from the incoming intent and reports EVENT_NOTIFICATION_CLICKED, with the campaign
 * id when one is present. It then fires the PendingIntent stored in that same bundle.
 */
package com.syvetra.marketing;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.syvetra.pandaavapi.utils.Log;

public class MarketingNotificationService extends IntentService
{
    public static final String TAG = "MarketingNotificationService";
    public static final String LAUNCH_INTENT_ACTION = "com.syvetra.marketing.notifications.LAUNCH_INTENT";
    public static final String EXTRA_MAIN_CONTAINER = "PARAM_EXTRA_MAIN_CONTAINER";

    /**
     * Key of the pending intent to be executed.
     */
    public static final String EXTRA_INTENT = "MARKETING_EXTRA_INTENT";
    public static final String EXTRA_CAMPAIGN_ID = "PARAM_EXTRA_CAMPAIGN_ID";

    public MarketingNotificationService()
    {
        // The name passed to super labels the worker thread that IntentService uses to run
        // onHandleIntent.
        super("MarketingNotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Log.i(TAG, "onHandleIntent event");
        if (intent != null)
        {
            // Both steps below read from this bundle. If it is missing, each step throws and its
            // own catch logs the error, so a failure in one step does not skip the other.
            final Bundle launchBundle = intent.getParcelableExtra("panda_notification_extras_bundle");

            // mixpanel params loaded
            try
            {
                String campaignId = launchBundle.getString(EXTRA_CAMPAIGN_ID);
                Bundle b = new Bundle();
                // The campaign id key is added only when present; the click event is still sent
                // without it.
                if (campaignId != null)
                {
                    b.putString(AnalyticsTracker.UserProperty.PROPERTY_CAMPAIGN_ID.getLabel(), campaignId);
                }
                Log.i(TAG, "Launch mixpanel click event with campaign id: " + campaignId);
                MarketingAnalyticsManager.getInstance().trackEvent(AnalyticsTracker.AnalyticsEvent.EVENT_NOTIFICATION_CLICKED, b);

            }
            catch (Exception e)
            {
                Log.e(TAG, "onHandleIntent: Error parsing mix panel params in marketing notification service");
            }

            // launch pending intent
            try
            {
                // Fired after the click is tracked. A missing PendingIntent is skipped without
                // logging, and an exception from send, such as for a canceled PendingIntent, is
                // caught and logged.
                PendingIntent launchIntent = launchBundle.getParcelable(EXTRA_INTENT);

                if (launchIntent != null)
                {
                    launchIntent.send();
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "onHandleIntent: Error Launching intent");
            }

        }

    }
}
