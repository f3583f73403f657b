/*
 * Reads the install referrer broadcast and, when the white-mark flag CAMPAING_CUSTOMID_ENABLED is
 * on, takes the utm_campaign value from the referrer extra, saves it as the product's custom id
 * and reports it as an event to the default analytics tracker and to the install events tracker.
 * The referrer string is split into key/value pairs by parseReferrerParams before the lookup.
 * Whether or not the flag is on, the same intent is then handed to the Google Analytics
 * CampaignTrackingReceiver.
 */
package com.syvetra.pandaav;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.util.ArrayMap;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.utils.Analytics;
import com.syvetra.utils.ProductInfoUtils;
import com.syvetra.whitemark.IdsWhiteMark;
import com.syvetra.whitemark.WhiteMarkHelper;

import java.util.Set;

public class InstallReferrerReceiver extends BroadcastReceiver {

    private final static String logTag = "InstallReferrerReceiver";

    /**
     * App Install Referrer to detect CustomId in GooglePlay
     *
     */

    public InstallReferrerReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(logTag,"onReceive");

        if (WhiteMarkHelper.getInstance().getBooleanValue(IdsWhiteMark.CAMPAING_CUSTOMID_ENABLED)) {
            handleReferrer(intent);
        } else {
            Log.d(logTag, "onReceive: Campaing customId is disabled by whiteMark. Custom Id not saved to settings");
        }

        // Forwarded after the custom id is handled, and also when the flag is off.
        CampaignTrackingReceiver ctReceiver = new CampaignTrackingReceiver();
        ctReceiver.onReceive(context, intent);
    }



    private ArrayMap<String,String> parseReferrerParams(String referrer) {
        ArrayMap<String,String> result = new ArrayMap<String,String>();
        try {
            // Splits on both '=' and '&' and pairs the tokens in order:
            // "utm_source=x&utm_campaign=abc" gives utm_source→x and utm_campaign→abc. An odd
            // token count drops the last token, "a=" yields no pair because split removes the
            // trailing empty token, and a repeated key keeps its last value.
            String [] params = referrer.split("=|&");
            if (params.length > 0) {
                for (int i = 0; i < (params.length - 1); ) {
                    result.put(params[i++], params[i++]);
                }
            }

            Set<String> keyset = result.keySet();
            for (String key : keyset) {
                Log.i(logTag,"key " + key  + " value " + result.get(key));
            }
        } catch (Exception e) {
            // Any exception is logged and the pairs gathered so far are still returned.
            Log.exception(e);
        }
        return result;
    }

    private void handleReferrer(Intent intent) {

        String referrer = null;

        if (intent.getExtras() != null) {
            referrer = intent.getExtras().getString("referrer");
        }

        if (referrer != null) {
            Log.i(logTag,"Referrer " + referrer);

            ArrayMap<String,String> params = this.parseReferrerParams(referrer);

            // A null result means either no referrer pairs or no utm_campaign key; in both cases
            // nothing is saved or sent.
            String customId = params.get("utm_campaign");

            if (customId != null) {
                Log.i(logTag, "found customID " + customId);
                ProductInfoUtils.setCustomId(customId);
                Analytics.sendEvent("Installations_Control", "CustomID", customId);
                // Also report to the install events tracker
                Analytics.sendEvent(
                        Analytics.TrackerType.INSTALL_EVENTS_TRACKER,
                        "Installations_Control",
                        "CustomID",
                        customId);
            } else {
                Log.i(logTag,"customId not found");
            }
        } else {
            Log.i(logTag,"no referrer extra");
        }
    }
}
