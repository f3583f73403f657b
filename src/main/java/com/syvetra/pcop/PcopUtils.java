package com.syvetra.pcop;

import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.utils.App;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class PcopUtils {

    public static final String LOG_TAG = "PCOPUtils";

    /**
     * Retrieves the Customer Guid from the settings
     *
     * @return
     */
    public static String getCustomerGuid() {

        SettingsManager settings = new SettingsManager(App.getAppContext());
        String guid = settings.getConfigString(PreferenceKeys.pcopCustomerGuid, "");

        return guid;
    }

    /**
     * Retrieves the container name from the settings
     *
     * @return
     */
    public static String getContainerName() {

        SettingsManager settings = new SettingsManager(App.getAppContext());
        String name = settings.getConfigString(PreferenceKeys.pcopContainerName, "");

        return name;
    }

    /**
     * Retrieves the certificate from the settings
     *
     * @return
     */
    public static String getCertificate() {

        SettingsManager settings = new SettingsManager(App.getAppContext());
        String certificate = settings.getConfigString(PreferenceKeys.pcopCertificate, "");

        return certificate;
    }

    /**
     * Retrieves the integration value from the settings
     *
     * @return
     */
    public static String getStoredIntegrationValue() {

        SettingsManager settings = new SettingsManager(App.getAppContext());
        return settings.getConfigString(PreferenceKeys.pcopIntegrationDate, "");
    }

    /**
     * Updates the integration value into the settings
     *
     * @param value
     */
    public static void setStoredIntegrationValue(String value) {

        SettingsManager settings = new SettingsManager(App.getAppContext());
        settings.setConfigString(PreferenceKeys.pcopIntegrationDate, value);
    }

    /**
     * Retrieves if integration is enabled or not
     *
     * @return
     */
    public static boolean isIntegrationEnabled() {

        SettingsManager settings = new SettingsManager(App.getAppContext());
        return settings.getConfigBoolean(PreferenceKeys.pcopWizardCompleted, false);
    }

    /**
     * Sets integration state in settings
     *
     * @param val
     */
    public static void setIntegrationEnabled(boolean val) {

        SettingsManager settings = new SettingsManager(App.getAppContext());
        settings.setConfigBool(PreferenceKeys.pcopWizardCompleted, val);
    }

    /**
     * Gets the pcop directory
     *
     * @return
     */
    public static String getPcopDirectory() {
        return App.getAppContext().getFilesDir().getAbsolutePath() + "/pcop";
    }

    /**
     * Gets the pcop file absolute path
     *
     * @param filename
     * @return
     */
    public static String getPcopFilePath(String filename) {
        return getPcopDirectory() + "/" + filename;
    }

    /**
     * Returns the directory where the policies files are saved
     *
     * @return
     */
    public static String getPoliciesDirectory() {
        return getPcopDirectory() + "/policies";
    }

    /**
     * Returns the file absolute path for a CorporatePolicy
     *
     * @param policy
     * @return
     */
    public static String getPolicyFilePath(String policy) {
        return getPoliciesDirectory() + "/" + policy;
    }

    /**
     * Converts a boolean value provided as a string
     *
     * Accepted values as true: 1, true - whitespaces ignored
     * Accepted values as false: 0, false - whitespaces ignored
     *
     * @param value
     * @return
     */
    public static boolean parseBoolean(String value) {

        boolean boolValue = false;

        String valueNoWhitespace = value.replaceAll("\\s", "");

        if (valueNoWhitespace.equalsIgnoreCase("1") || valueNoWhitespace.equalsIgnoreCase("true")) {
            boolValue = true;
        }
        else if (valueNoWhitespace.equalsIgnoreCase("0") || valueNoWhitespace.equalsIgnoreCase("false")) {
            boolValue = false;
        }
        else {
            //Default value --> false
            Log.e(LOG_TAG, "toBoolean: Generic boolean doesn't match any supported pattern: " + value);
        }

        return boolValue;
    }

    /**
     * Formats the date to yyyy-MM-dd HH:mm:ss with UTC time zone
     * @param date
     * @return
     */
    public static String formatUtcDate(Date date) {

        String result = null;
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            result = formatter.format(date);
        } catch (Exception ex) {
            Log.exception(ex);
        }

        return result;
    }

    /**
     * Returns if a flag is set in a flag set
     *
     * @param set
     * @param flag
     * @return
     */
    public static boolean hasFlag(int set, int flag) {
        return (set & flag) != 0;
    }
}
