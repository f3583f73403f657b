package com.syvetra.utils;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import com.syvetra.pandaavapi.utils.Log;

import java.util.List;

/**
 * Intents util
 */
public class IntentsUtils
{

    public static final String logTag = "IntentsUtils";
    /**
     * Safe start activity for result.
     * If activity is not found, filed is processed. Delegates call to new activity for result
     * @see this#hasActivityHandler
     */
    public static boolean startActivitySecure(Fragment fragment, Intent intent, int requestCode, boolean showAlert) {
        return startActivityInternal(fragment, intent, requestCode, showAlert, true);
    }

    /**
     * Safe start activity.
     * If activity is not found, filed is processed. Delegates call to new activity
     * @see this#hasActivityHandler
     */
    public static boolean startActivityOrSettings(Fragment fragment, Intent intent, boolean showAlert) {
        return startActivityInternal(fragment, intent, 0, showAlert, false);
    }

    /**
     * Check if any application handle request
     *
     * @param intent Intent to check
     * @return True if any application are present, false otherwise
     */
    public static boolean hasActivityHandler(Intent intent) {
        PackageManager packageManager = PackageUtils.getPackageManager();
        if (packageManager != null) {
            List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
            return resolveInfos != null && !resolveInfos.isEmpty();
        } else {
            return false;
        }
    }

    /**
     * Returns true only when the given intent was started. It is false even when Settings is
     * opened instead.
     */
    private static boolean startActivityInternal(Fragment fragment, Intent intent, int requestCode, boolean showFallback, boolean forResult) {
        Log.d(logTag, "startActivityForResultSecure: with intent action: " + intent.getAction());

        boolean bStarted = false;

        if (hasActivityHandler(intent)) {
            if (forResult) {
                // The request code matters only here. The non-result path passes 0.
                fragment.startActivityForResult(intent, requestCode);
            } else {
                fragment.startActivity(intent);
            }

            bStarted = true;
        } else {
            Log.d(logTag, "Not finded manager to intent: " + intent.getAction());
            if (showFallback) {
                // fallbackHandler always returns false, so with showFallback set this branch also
                // opens Settings.
                if (!fallbackHandler(intent, fragment)) {
                    startActivitySecure(fragment, new Intent (Settings.ACTION_SETTINGS), 0, false);
                }
            }
            else
            {
                Log.d(logTag, "Disabled show dialog");
                if (!Settings.ACTION_SETTINGS.equals(intent.getAction())) {
                    startActivitySecure(fragment, new Intent (Settings.ACTION_SETTINGS), 0, false);
                }
            }
        }

        return bStarted;
    }

    /**
     * No fallback is shown; always reports the intent as not handled.
     */
    private static boolean fallbackHandler(Intent intent, Fragment fragment) {
        return false;
    }

    /**
     * Send a broadcast with receiver restricted to the same package
     * @param intentName
     */
    public static void sendLocalBroadcast (String intentName)
    {
        Intent intent = new Intent();
        intent.setAction(intentName);
        // LocalBroadcastManager delivers only to receivers registered with it in this process.
        intent.setPackage(App.getAppContext().getPackageName());
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(App.getAppContext());
        broadcastManager.sendBroadcast(intent);
    }
}
