/*
 * Validates the stored customer credentials with the Pcop service and mirrors the outcome in the
 * local license state. setLicenseKey and setLicenseToken write the two settings that checkLicense
 * later reads back as user name and password. checkLicense sends the request through
 * ServiceBroker, parses the reply and stores VALID or EXPIRED. It broadcasts a local
 * license-change intent only when the expired state flips. One shared instance is handed out by
 * getInstance.
 */
package com.syvetra.pcop;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.syvetra.license.LicenseUtils;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.utils.Analytics;
import com.syvetra.utils.App;

/**
 * Checks the license against Pcop and keeps the local license state in sync
 */
public class PcopLicenseManager {
    public static final String TAG = "PCOPLicenseManager";
    private static PcopLicenseManager INSTANCE = null;

    /**
     * Internal c'tor. Part of the internal workflow of Singleton
     */
    private PcopLicenseManager() {

    }
    /**
     * The context argument is not used; the lazily created instance does not depend on it.
     */
    public static synchronized PcopLicenseManager getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new PcopLicenseManager();
        }
        return INSTANCE;
    }

    /**
     * Contact Pcop to get license validation status
     * @return true when the validation request succeeded
     */
    public synchronized boolean checkLicense(boolean bHttpReq) {

        boolean bResult = false;

        ValidationMessage request = new ValidationMessage();

        // Missing credentials fall back to empty strings, so a request is still sent, with blank
        // values.
        SettingsManager settingsManager = new SettingsManager(App.getAppContext());
        request.setUserName(settingsManager.getConfigString(PreferenceKeys.pcopCustomerId, ""));
        request.setPassword(settingsManager.getConfigString(PreferenceKeys.pcopCustomerData,""));

        if (ServiceBroker.getInstance(App.getAppContext()).sendValidateUser(bHttpReq, request)) {

            // The previous expiry state must be read before setActivationState below overwrites
            // it, because it is compared afterwards to detect a transition.
            boolean originallyExpired = LicenseUtils.getInstance().isExpired(App.getAppContext());
            boolean actuallyExpired;
            ValidationMessage.ValidationResult vr = request.parseResponse();

            actuallyExpired = !vr.isValid;
            if (vr.isValid) {
                LicenseUtils.getInstance().setActivationState(App.getAppContext(), LicenseUtils.LicenseStatus.VALID);
                Log.i(TAG, "is valid " + vr.isValid + " with end date " + vr.endDate);
            } else {
                LicenseUtils.getInstance().setActivationState(App.getAppContext(), LicenseUtils.LicenseStatus.EXPIRED);
                Log.i(TAG, "is valid " + vr.isValid + " with state " + vr.state);
            }

            // Broadcasts on a flip in either direction. For example, expired before and valid now
            // sends the intent but no analytics event, while valid before and invalid now sends
            // both, with the response state code as the label.
            if(actuallyExpired != originallyExpired) {
                Intent intent = new Intent();
                intent.setAction("com.syvetra.pandaav.PRODUCT_LICENSE_CHANGE");
                LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(intent);
                if(actuallyExpired) {
                    Analytics.sendEvent("PCOP_License", "License_invalid", Integer.toString(vr.state));
                }
            }

            // True means the request went through, not that the license is valid.
            bResult = true;
        }
        else {
            Log.i(TAG, "Error checking license");
        }

        return bResult;
    }


    /**
     * Inject a key on Settings Manager
     */
    public void setLicenseKey(String key) {
        SettingsManager sm = new SettingsManager(App.getAppContext());
        sm.setConfigString(PreferenceKeys.pcopCustomerId, key);
    }

    /**
     * Inject an authorization token on SettingsManager
     */
    public void setLicenseToken(String token) {
        SettingsManager sm = new SettingsManager(App.getAppContext());
        sm.setConfigString(PreferenceKeys.pcopCustomerData, token);
    }

}
