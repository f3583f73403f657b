/*
 * Keeps at most one pending promo code, persisted as JSON under
 * PreferenceKeys.licensePendingPromoData and mirrored in memory. The singleton loads the stored
 * JSON, then drops an expired promo, once, when it is first created. addPromo replaces any
 * existing promo and clearPromo removes it; both write through to settings and then broadcast
 * ACTION_PENDING_PROMOS_CHANGED. Readers get null, false or -1 when no promo is held.
 */
package com.syvetra.license;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.utils.App;
import com.syvetra.utils.TimeUtils;

import java.text.ParseException;
import java.util.Date;

public class PendingPromoManager {
    private static final String TAG = "PendingPromoManager";

    private static PendingPromoManager instance = null;

    // Action broadcasted when the status of the promo changes.
    public static final String ACTION_PENDING_PROMOS_CHANGED = "com.syvetra.license.MESSAGE_PENDING_PROMOS_CHANGED";

    /**
     * Gson maps the capitalized JSON keys onto these fields; expirationDate holds an ISO date
     * string that removeExpiredPromo parses.
     */
    private class PendingPromo
    {
        @SerializedName("Code")
        String code;

        @SerializedName("ExpirationDate")
        String expirationDate;

        @SerializedName("Days")
        int days;
    }

    /**
     * Null means no pending promo; every getter checks it before reading fields.
     */
    PendingPromo promo = null;

    private PendingPromoManager() {
    }

    public static synchronized PendingPromoManager getInstance()
    {
        if (instance == null) {
            instance = new PendingPromoManager();
            // Loading must come first so that removeExpiredPromo has the stored promo to check.
            instance.loadPromo();
            instance.removeExpiredPromo();
        }

        return instance;
    }

    /**
     * Load and parse the promo data in SettingsManager
     */
    private void loadPromo() {
        SettingsManager s = new SettingsManager(App.getAppContext());
        String jsonString = s.getConfigString(PreferenceKeys.licensePendingPromoData, null);
        if (jsonString != null && !jsonString.isEmpty()) {
            try {
                promo = new Gson().fromJson(jsonString, PendingPromo.class);
            } catch(Exception e) {
                // Stored JSON that cannot be parsed is deleted so it is not parsed again on the
                // next start, and promo stays null.
                Log.exception(e);
                Log.i(TAG, "Error corrupted pending promo data. Delete it");
                s.removeItem(PreferenceKeys.licensePendingPromoData);
            }
        }
    }

    public synchronized void addPromo(String code, String expirationDate, int days)
    {
        Log.i(TAG, "addPromo code " + code + " expirationDate " + expirationDate + " days " + days);
        // An existing promo object is overwritten in place, so adding a second code discards the
        // first.
        if (promo == null) {
            promo = new PendingPromo();
        }

        promo.code = code;
        promo.expirationDate = expirationDate;
        promo.days = days;

        Gson gson = new Gson();

        String jsonPromo = gson.toJson(promo);

        SettingsManager s = new SettingsManager(App.getAppContext());
        s.setConfigString(PreferenceKeys.licensePendingPromoData, jsonPromo);

        sendPromoChangedNotification();
    }

    public synchronized void clearPromo()
    {
        Log.i(TAG, "clearPromo");
        promo = null;
        SettingsManager s = new SettingsManager(App.getAppContext());
        s.removeItem(PreferenceKeys.licensePendingPromoData);

        sendPromoChangedNotification();
    }

    /**
     * If the promo is expired delete and notify clients
     */
    public void removeExpiredPromo()
    {
        if (promo != null) {
            Date expDate;
            try {
                expDate = TimeUtils.parseIsoDate(promo.expirationDate);
            } catch (ParseException e) {
                // On a parse failure the expiry becomes the current moment, which lets the strict
                // comparison below clear the promo once the clock has moved past that instant.
                Log.exception(e);
                // Consider the promo is fake and remove it
                expDate = new Date();
            }

            // Example: an expiration date one day in the past is below the current epoch
            // milliseconds, so clearPromo runs and broadcasts the change.
            if (expDate.getTime() < System.currentTimeMillis()) {
                Log.i(TAG, "pending promo is expired. Remove it");
                clearPromo();
            }

        }
    }


    public String getPromoCode()
    {
        String code = null;

        if (promo != null) {
            code = promo.code;
        }
        Log.i(TAG, "getPromoCode " + code);

        return code;
    }

    public boolean hasPromo()
    {
        boolean hasPromo = false;
        if (promo != null) {
            hasPromo = true;
        }

        return hasPromo;
    }

    public int getPromoDays()
    {
        // The value -1 tells "no promo" apart from a promo carrying 0 days.
        int days = -1;
        if (promo != null) {
            days = promo.days;
        }
        Log.i(TAG, "getPromoDays " + days);

        return days;
    }

    private void sendPromoChangedNotification() {
        Intent intent;
        Log.i(TAG, "sendNotificationChanged: Notify about pending promo changes");

        // Create intent to notify the main app
        intent = new Intent();
        intent.setAction(ACTION_PENDING_PROMOS_CHANGED);
        // The same intent goes to in-process receivers through LocalBroadcastManager and then
        // again to system-wide receivers through the context.
        LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(intent);

        // Send the intent also as a global broadcast
        App.getAppContext().sendBroadcast(intent);
    }

}
