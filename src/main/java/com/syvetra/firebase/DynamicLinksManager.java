/*
 * Stores the latest dynamic link in app settings, sends a local broadcast when the stored value
 * changes, and reports the link's campaign parameters as an analytics event. setDynamicLink is the
 * entry point: it reads the previous value, writes the new one, broadcasts on a change, then hands
 * a non-empty link to sendDynamicLinkEvent for parsing and tracking. Every method is static and
 * synchronized on the class, so storing, reading and clearing the link never interleave. A link
 * typed as install_campaign produces an event only once, tracked by a separate first-execution
 * flag in the same settings.
 */
package com.syvetra.firebase;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.syvetra.marketing.AnalyticsTracker;
import com.syvetra.marketing.MarketingAnalyticsManager;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.utils.App;

public class DynamicLinksManager {

    private static final String TAG = "DynamicLinksManager";
    /**
     * Action of the local broadcast sent when setDynamicLink stores a value different from the
     * previous one.
     */
    public static final String ACTION_DYNAMIC_LINK_RECEIVED = "com.syvetra.firebase.newdynamiclinkreceived";

    public static synchronized void setDynamicLink(String firebaseDynamicLink, boolean isFromPlayStore)
    {
        Log.d(TAG, "setDynamicLink -> ENTER with link: "+firebaseDynamicLink+" isFromPlayStore: "+isFromPlayStore);
        // A null link is stored as given and still compared against the old value.
        SettingsManager sm = new SettingsManager(App.getAppContext());
        // Get the old value
        String oldValue = sm.getConfigString(PreferenceKeys.firebaseDynamicLink, null);
        // Set the new value
        sm.setConfigString(PreferenceKeys.firebaseDynamicLink, firebaseDynamicLink);

        // If there was no old value or it differs from the new one, notifies dynamic link has changed
        if (oldValue != null && oldValue.equals(firebaseDynamicLink))
        {
            Log.d(TAG, "setDynamicLink -> The value is the same, not do anything. OldValue: "+oldValue);
        }
        else
        {
            // Reached when there was no previous value (so null over null also broadcasts) or the
            // text differs, e.g. stored "a" and then "b".
            Log.d(TAG, "setDynamicLink -> The new value and old value are different. OldValue: "+oldValue+" NewValue: "+firebaseDynamicLink);
            broadcastDynamicLinkReceived();
        }

        // The event is sent on every call with a non-empty link, even when the link is unchanged;
        // only the broadcast depends on a change.
        if (firebaseDynamicLink != null && !(firebaseDynamicLink.isEmpty()))
        {
            sendDynamicLinkEvent(firebaseDynamicLink, isFromPlayStore);
        } else {
            Log.d(TAG, "setDynamicLink -> Dynamic link invalid");
        }

        Log.d(TAG, "setDynamicLink -> EXIT");

    }

    /**
     * Returns null when no link has been set or it has been cleared.
     */
    public static synchronized String getDynamicLink()
    {
        SettingsManager sm = new SettingsManager(App.getAppContext());
        return sm.getConfigString(PreferenceKeys.firebaseDynamicLink, null);
    }

    /**
     * No broadcast is sent here, so the next setDynamicLink compares against null and always
     * broadcasts, whatever link it stores.
     */
    public static synchronized void clearDynamicLink()
    {
        SettingsManager sm = new SettingsManager(App.getAppContext());
        sm.removeItem(PreferenceKeys.firebaseDynamicLink);
    }

    private static synchronized void broadcastDynamicLinkReceived()
    {
        // The intent carries no extras; receivers learn only that the link changed.
        Intent intent = new Intent();
        intent.setAction(ACTION_DYNAMIC_LINK_RECEIVED);
        LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(intent);
    }

    /**
     * Called from setDynamicLink only with a non-empty link. Any exception thrown while parsing or
     * tracking is logged and swallowed, so setDynamicLink never fails because of a malformed link.
     */
    private static synchronized void sendDynamicLinkEvent(String firebaseDynamicLink, boolean isFromPlayStore)
    {
        boolean sendEvent = false;

        try
        {
            // Get the parameters contained on the dynamic link and sent them to an event
            Uri uriLink = Uri.parse(firebaseDynamicLink);

            // A missing parameter comes back as null and is simply left out of the event bundle
            // below.
            String utmSource = uriLink.getQueryParameter("utm_source");
            String utmMedium = uriLink.getQueryParameter("utm_medium");
            String utmCampaign = uriLink.getQueryParameter("utm_campaign");
            String typeDynamic = uriLink.getQueryParameter("type_dynamic");
            String anid = uriLink.getQueryParameter("anid");

            Log.d(TAG, "sendDynamicLinkEvent -> UtmSource: "+utmSource+" UtmMedium: "+utmMedium+" UtmCampaign: "+utmCampaign+" anid: "+anid+" type_dynamic: "+typeDynamic);

            // if dynamic link is an "install_campaign", check if it has been already launched
            if (typeDynamic != null && !typeDynamic.isEmpty() && typeDynamic.contentEquals("install_campaign"))
            {
                Log.d(TAG, "sendDynamicLinkEvent -> The dynamic link is install event. Check if is first execution");
                SettingsManager sm = new SettingsManager(App.getAppContext());
                // Defaults to false, so the first install_campaign link on a fresh install gets
                // through.
                boolean firebaseFirstExecution = sm.getConfigBoolean(PreferenceKeys.firebaseFirstExecutionDone, false);
                if (firebaseFirstExecution)
                {
                    Log.d(TAG, "sendDynamicLinkEvent -> Is not first execution.");
                    //Is not first execution, do nothing
                    sendEvent = false;
                }
                else
                {
                    // The flag is set before the event is tracked. A first call with
                    // type_dynamic=install_campaign sends the install event; a second identical
                    // call sends nothing, even if tracking failed the first time.
                    sm.setConfigBool(PreferenceKeys.firebaseFirstExecutionDone, true);
                    Log.d(TAG, "setDynamicLink -> Is first execution.");
                    sendEvent = true;
                }
            } else {

                Log.d(TAG, "sendDynamicLinkEvent -> Is not install dynamic link. TypeDynamic: "+typeDynamic);
                // Any other type, including a missing type_dynamic, always produces an event.
                sendEvent = true;
            }

            if (sendEvent)
            {
                // Keys are renamed for the event: utm_campaign becomes campaign, utm_medium
                // becomes medium and utm_source becomes source, while anid keeps its name. Null or
                // empty values are omitted, so the bundle may be empty.
                Bundle paramsUtm = new Bundle();
                if (utmCampaign != null && !utmCampaign.isEmpty())
                {
                    paramsUtm.putString("campaign", utmCampaign);
                } else {
                    Log.d(TAG, "sendDynamicLinkEvent -> The utm campaign is null or empty");
                }
                if (utmMedium != null && !utmMedium.isEmpty())
                {
                    paramsUtm.putString("medium", utmMedium);
                } else {
                    Log.d(TAG, "sendDynamicLinkEvent -> The utm medium is null or empty");
                }
                if (utmSource != null && !utmSource.isEmpty())
                {
                    paramsUtm.putString("source", utmSource);
                } else {
                    Log.d(TAG, "sendDynamicLinkEvent -> The utm source is null or empty");
                }

                if (anid != null && !anid.isEmpty())
                {
                    paramsUtm.putString("anid", anid);
                } else {
                    Log.d(TAG, "sendDynamicLinkEvent -> The anid is null or empty");
                }

                // Install links reach this point only on first execution; every other link gets
                // the general event.
                if (typeDynamic != null && typeDynamic.contentEquals("install_campaign")){
                    Log.d(TAG, "sendDynamicLinkEvent -> Send event to "+AnalyticsTracker.AnalyticsEvent.EVENT_DYNAMIC_LINK_INSTALL_CAMPAIGN);
                    MarketingAnalyticsManager.getInstance().trackEvent(AnalyticsTracker.AnalyticsEvent.EVENT_DYNAMIC_LINK_INSTALL_CAMPAIGN, paramsUtm);
                } else {
                    Log.d(TAG, "sendDynamicLinkEvent -> Send event to "+AnalyticsTracker.AnalyticsEvent.EVENT_DYNAMIC_LINK);
                    MarketingAnalyticsManager.getInstance().trackEvent(AnalyticsTracker.AnalyticsEvent.EVENT_DYNAMIC_LINK, paramsUtm);
                }

            }
            else
            {
                Log.d(TAG, "sendDynamicLinkEvent -> Not send event");
            }
        } catch (Exception e)
        {
            Log.exception(e);
        }
    }
}
