/*
 * Gives wear features a short vibration alert and two one-time analytics events, one for a
 * detected wearable and one for a connected wearable. Each event is guarded by a stored boolean
 * preference that is set right after sending, so later calls do nothing.
 */
package com.syvetra.wear;

import android.content.Context;
import android.os.Vibrator;

import com.syvetra.marketing.AnalyticsTracker;
import com.syvetra.marketing.MarketingAnalyticsManager;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.utils.Analytics;
import com.syvetra.utils.App;

public class WearNotificationUtils {

    public static String TAG = "WearNotificationUtils";

    public static void vibrate() {

        Context context = App.getAppContext();

        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Start without a delay, vibrate 200 ms, pause 20 ms, vibrate 200 ms
        long[] pattern = {0, 200, 20, 200};

        // -1 = do not repeat
        v.vibrate(pattern, -1); }

    public static void sendUniqueWearDetectedHit() {
        SettingsManager prefs = new SettingsManager(App.getAppContext());
        // The flag defaults to false, so the first call with no stored value sends the event.
        if (prefs.getConfigBoolean(PreferenceKeys.wearAnalyticsUniqueHitWearDetectedSent, false) == false) {
            Log.d(TAG, "sendUniqueHitWearDetected: Sending analytics hit UNIQUE_WEARABLE_DETECTED");
            Analytics.sendEvent("Wear", "Unique_wearable_detected", "");

            // The flag is set even when the user property below is skipped, so a later call will
            // not set that property either.
            prefs.setConfigBool(PreferenceKeys.wearAnalyticsUniqueHitWearDetectedSent, true);

            if (MarketingAnalyticsManager.getInstance().isEnabled() == true) {
                MarketingAnalyticsManager.getInstance().setUserProperty(
                        AnalyticsTracker.UserProperty.PROPERTY_HAS_SMARTWATCH.getLabel(), true);
            }
        }
    }

    public static void sendUniqueWearConnectedHit() {
        SettingsManager prefs = new SettingsManager(App.getAppContext());
        if (prefs.getConfigBoolean(PreferenceKeys.wearAnalyticsUniqueHitWearConnectedSent, false) == false) {
            Log.d(TAG, "sendUniqueHitWearConnected: Sending analytics hit UNIQUE_WEARABLE_CONNECTED");
            Analytics.sendEvent("Wear", "Unique_wearable_connected", "");

            // Unlike detection, the connection event sets no marketing user property.
            prefs.setConfigBool(PreferenceKeys.wearAnalyticsUniqueHitWearConnectedSent, true);
        }
    }

}
