/*
 * Builds a support text from the license client id, email, activation code and expiry text, the
 * stored product id and the app version name, each on its own labelled line. Values are joined by
 * string concatenation, so a null value appears as the text "null".
 */
package com.syvetra.utils;

import android.annotation.SuppressLint;

import com.syvetra.license.LicenseUtils;
import com.syvetra.pandaavapi.utils.SettingsManager;

public class CustomerInfo {
    final public static String TAG = "CustomerInfo";

    @SuppressLint("NewApi")
    public static String getCustomerInfo()
    {
        SettingsManager settings = new SettingsManager(App.getAppContext());
        // The header comes first, and each later field starts with a newline, so the text ends
        // without a trailing newline.
        String ret = "Customer info:\n";

        // Client id
        ret += " ClientID: ";
        ret += LicenseUtils.getInstance().getClientId(App.getAppContext());

        // email
        ret += "\n Email: ";
        ret += LicenseUtils.getInstance().getEmail(App.getAppContext());

        // Activation code
        ret += "\n ActivationCode: ";
        ret += LicenseUtils.getInstance().getLicenseCode(App.getAppContext());

        // license end
        ret += "\n LicenseEnd: ";
        ret += LicenseUtils.getInstance().getExpirationDateText(App.getAppContext());

        // product id
        ret += "\n ProductID: ";
        ret += ProductInfoUtils.getStoredProductId(App.getAppContext());

        // product version
        ret += "\n ProductVersion: ";
        ret += CommonUtils.getAppVersionName(App.getAppContext());

        return ret;
    }
}
