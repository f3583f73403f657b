/*
 * Sends usage hits to Google Analytics from anywhere in the app through static methods, and holds
 * the event, category and screen-name strings that callers pass in. init must run first: it reads
 * a white-mark flag and two stored settings, and isEnabled stays false until then because
 * analyticsEnabled starts false. Each send method checks isEnabled, fetches a tracker for a
 * TrackerType from getTracker, which creates and caches one per type from a string-resource
 * property id, and then sends a hit. Every hit gets the same eight custom dimensions, filled from
 * installation, product and license data at the moment of the send. All state is static and
 * shared, and the tracker cache is touched only inside the synchronized getTracker.
 */
package com.syvetra.utils;

import android.content.Context;

import com.syvetra.license.LicenseUtils;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.pcop.R;
import com.syvetra.whitemark.IdsWhiteMark;
import com.syvetra.whitemark.WhiteMarkHelper;

import java.util.HashMap;

public class Analytics {
    /**
     * The strings below are passed by callers as category, action, label or screen name, and the
     * receiving reports group hits by these exact values. Changing a value splits the history of
     * that event under two names, even when the constant's Java name stays the same.
     */
    public static final String pcopAntitheft = "PCOP_Antitheft";
    public static final String pcopSupportMode = "PCOP_Support_Mode";
    public static final String uninstallProtectionDeactDialog = "Uninstall_Protection_Deact_Dialog";
    public static final String supportMode = "Support_mode";
    public static final String noWatchDetectedDialog = "No_Watch_Detected_Dialog";
    public static final String antitheftMain = "Antitheft_Main";

    // AT tutorial views
    public static final String antitheftTutorial = "Antitheft_Tutorial";

    // AT activation steps
    public static final String antitheftTutorialStepEnable = "Antitheft_Tutorial_Step_Enable";
    public static final String antitheftTutorialStepCreateAccount = "Antitheft_Tutorial_Step_Create_Account";
    public static final String antitheftTutorialStepValidateAccount = "Antitheft_Tutorial_Step_Validate_Account";
    public static final String antitheftTutorialStepLoginMyDevicesAutomatic = "Antitheft_Tutorial_Step_Login_MyDevices_Automatic";
    public static final String antitheftTutorialStepLoginMyDevices = "Antitheft_Tutorial_Step_Login_MyDevices";
    public static final String antitheftTutorialStepDevAdmin = "Antitheft_Tutorial_Step_Dev_Admin";
    public static final String antitheftTutorialStepLocation = "Antitheft_Tutorial_Step_Location";
    public static final String antitheftTutorialStepPhotoAlert= "Antitheft_Tutorial_Step_Photo_Alert";

    public static final String antitheftTutorialCancelled = "Antitheft_Tutorial_Cancelled";
    public static final String antitheftTutorialCompleted = "Antitheft_Tutorial_Completed";
    public static final String antitheftTutorialErrorNoConnection = "Antitheft_Tutorial_Error_No_Connection";
    public static final String antitheftTutorialErrorProductNoActivated = "Antitheft_Tutorial_Error_Product_No_Activated";
    public static final String antitheftTutorialErrorAccountInvalid = "Antitheft_Tutorial_Error_Account_Invalid";
    public static final String antitheftTutorialErrorLoginGeneric = "Antitheft_Tutorial_Error_Login_Generic";
    public static final String antitheftTutorialErrorAutomaticLoginGeneric = "Antitheft_Tutorial_Error_Automatic_Login_Generic";
    public static final String antitheftTutorialErrorLoginPassword = "Antitheft_Tutorial_Error_Login_Password";
    public static final String antitheftTutorialErrorDevAdminInactive = "Antitheft_Tutorial_Error_Dev_Admin_Inactive";
    public static final String antitheftTutorialErrorLocationInactive = "Antitheft_Tutorial_Error_Location_Inactive";
    public static final String antitheftMotionAlerMainView = "Antitheft_Motion_Aler_Main_View";
    public static final String initSession = "Init_Session";
    public static final String taskLock = "Task_Lock";
    public static final String taskWipe = "Task_Wipe";
    public static final String taskTakePhoto = "Task_TakePhoto";
    public static final String taskInfo = "Task_Info";
    public static final String passwordFailPhoto = "Password_Fail_Photo";
    public static final String applock = "Applock";
    public static final String activate ="Activate";
    public static final String deactivate ="Deactivate";
    public static final String lockApp ="LockApp";
    public static final String unlockApp = "UnlockApp";
    public static final String contact = "Contact";
    public static final String sendSuggestion = "Send_Suggestion";
    public static final String sendProblem = "Send_Problem";
    public static final String permanentProtection = "Permanent_Protection";
    public static final String malwareDetected = "Malware_Detected";
    public static final String scan = "Scan";
    public static final String fullScan = "Full_Scan";
    public static final String quickScan = "Quick_Scan";
    public static final String cancelScan = "Cancel_Scan";
    public static final String full = "Full";
    public static final String quick = "Quick";
    public static final String updates = "Updates";
    public static final String definitionsUpdated = "Definitions_Updated";
    public static final String updateGeneralError = "Update_General_Error";
    public static final String updateCommunicationError = "Update_Communication_Error";
    public static final String updateBadSigfileError = "Update_Bad_Sigfile_Error";
    public static final String antitheftMotionAlerRingingAlarmView = "Antitheft_Motion_Aler_Ringing_Alarm_View";
    public static final String antitheftMotionAlerInformationView = "Antitheft_Motion_Aler_Information_View";
    public static final String antitheftMotionAlerWelcomeView = "Antitheft_Motion_Aler_Welcome_View";
    public static final String antitheftMotionAlerPadlockView = "Antitheft_Motion_Aler_Padlock_View";
    public static final String detection = "Detection";
    public static final String detected = "Detected";
    public static final String cancel = "Cancel";
    public static final String delete = "Delete";
    public static final String whitelist = "Whitelist";
    public static final String removeFromWhitelist = "Remove_From_Whitelist";
    public static final String privacyAuditor = "Privacy_Auditor";
    public static final String uninstall = "Uninstall";
    public static final String actionCenter = "Action_Center";
    public static final String taskKiller = "Task_Killer";
    public static final String killTask = "Kill_Task";
    public static final String cancelKillingTask = "Cancel_Killing_Task";
    public static final String deviceAdministrator = "Device_Administrator";
    /**
     * Several constants hold the same value as another one; deactivate, deactivateSecondary and
     * deactivateAlt are all "Deactivate". Once a hit is sent, nothing in the data shows which
     * constant the caller used, so telling uses apart relies on the category or tracker that goes
     * with it.
     */
    public static final String deactivateSecondary = "Deactivate";
    public static final String activateSecondary = "Activate";
    public static final String antiTheft = "AntiTheft";
    public static final String activateAlt = "Activate";
    public static final String deactivateAlt= "Deactivate";
    public static final String deactivateCancel = "Deactivate_Cancel";
    public static final String launchMotionAlert = "Launch Motion Alert";
    public static final String websiteAntitheft = "Website_Antitheft";
    public static final String taskLocate = "Task_Locate";
    public static final String home = "Home";
    public static final String errorLogs = "Error_Logs";
    public static final String purchaseConfirmError = "Purchase_Confirm_Error";
    public static final String fileReadError = "File_Read_Error";
    public static final String fileWriteError = "File_Write_Error";
    public static final String licenseActivationError = "License_Activation_Error";
    public static final String myAccountError = "MyAccount_Error";
    public static final String idpError = "IDP_Error";
    public static final String keepAlive = "Keep_alive";
    public static final String customId = "CustomID";
    public static final String integration = "Integration";
    public static final String integrationResult = "Integration_result";
    public static final String errorProcessingFile = "Error_processing_file";
    public static final String errorQrInvalidUrl = "Error_qr_invalid_url";

    public static final String pcopLicense = "PCOP_License";

    public static final String licenseInvalid = "License_invalid";
    public static final String pcopAntitheftAlt = "PCOP_Antitheft";

    public static final String privacyModeEnabled = "PrivacyMode_enabled";
    public static final String privacyModeDisabled = "PrivacyMode_disabled";
    public static final String pcopSupportModeAlt = "PCOP_SupportMode";
    public static final String reportSentManually = "Report_sent_manually";
    public static final String reportSentByTimeout = "Report_sent_by_timeout";
    public static final String pcopSupportModeAlt2 = "PCOP_SupportMode";
    public static final String reportSentOk = "Report_sent_ok";
    public static final String reportSentError = "Report_sent_error";
    public static final String wear = "Wear";
    public static final String uniqueWearableDetected = "Unique_wearable_detected";
    public static final String updateLicenseError = "Update_License_Error";
    public static final String installationsControl = "Installations_Control";
    /**
     * The value ends in an underscore, like activationErrorPrefix and expirationErrorPrefix below.
     * No method in this class joins anything to it.
     */
    public static final String dayPrefix = "Day_";

    public static final String newInstall = "New_Install";

    public static final String license = "License";
    public static final String purchaseLicense = "Purchase_License";
    public static final String purchaseLicenseType = "Purchase_License_Type";
    public static final String preinstalledRun = "Preinstalled_Run";
    public static final String preinstalledActivation = "Preinstalled_Activation";
    public static final String proActivation = "Pro_Activation";

    public static final String normal = "Normal";
    public static final String afterShop = "After_Shop";
    /**
     * Unlike most of the values above, these use spaces rather than underscores. Reports match on
     * the exact text, so "New Purchase" and "New_Purchase" would be counted as two separate
     * events.
     */
    public static final String newPurchase = "New Purchase";
    public static final String renewExpired = "Renew Expired";
    public static final String renewNotExpired = "Renew Not Expired";
    public static final String renewPromoExpired = "Renew Promo Expired";
    public static final String renewPromoNotExpired = "Renew Promo Not Expired";
    public static final String smsPremium = "SMS_Premium";



    public static final String group1 = "Group_1";
    public static final String group2 = "Group_2";
    public static final String group3 = "Group_3";
    public static final String group4 = "Group_4";
    public static final String group5 = "Group_5";

    public static final String marketAnalyzed = "Market_Analyzed";
    public static final String marketDetected = "Market_Detected";
    public static final String storageDetected = "Storage_Detected";

    public static final String scanAlt = "Scan";

    /**
     * purchaseLaunched and purchaseLaunchedAlt both hold "Purchase Launched", so hits sent with
     * either constant are counted as the same event.
     */
    public static final String purchaseLaunched = "Purchase Launched";
    public static final String purchaseLaunchOrigin = "Purchase Launch Origin";
    public static final String purchaseFinishedOk = "Purchase Finished OK";
    public static final String purchaseCancelled = "Purchase Cancelled";
    public static final String purchaseGoogleError = "Purchase Google Error";
    public static final String purchaseRecoverableError = "Purchase Recoverable Error";
    public static final String purchaseUnrecoverableError = "Purchase Unrecoverable Error";
    public static final String purchaseRecoveryOk = "Purchase Recovery OK";
    public static final String purchaseRecoveryRecoverableError = "Purchase Recovery Recoverable Error";
    public static final String purchaseRecoveryUnrecoverableError = "Purchase Recovery Unrecoverable Error";

    public static final String analyzedClean = "Analyzed clean";
    public static final String detectedAlt = "Detected";
    public static final String rssNews = "RSS News";
    public static final String postClicked = "Post clicked";

    /**
     * Logging tag for GoogleAnalytics
     */
    private static final String logTag = "GoogleAnalyticsHelper";

    private static final boolean initFlag = true;

    /**
     * Default unit value (1).
     */
    private static final int unitValue = 1;

    public static final String uniqueWearableConnected = "Unique_wearable_connected";


    public static final String photoTake = "Photo_take";
    public static final String photoSaveGallery = "Photo_save_gallery";

    public static final String photoDelete = "Photo_delete";
    public static final String photoShow = "Photo_show";

    public static final String locationGet = "Location_get";

    // Wearable
    public static final String anchorFromWear = "Anchor_from_wear";
    public static final String anchorFromHandheld = "Anchor_from_handheld";
    public static final String scanAltTwo = "Scan";
    public static final String proLicenseNeeded = "PRO_license_needed";
    public static final String atDisabledWarning = "AT_disabled_warning";
    public static final String lock = "Lock";
    public static final String alarmFromWear = "Alarm_from_wear";
    public static final String allowCommands = "Allow_commands";


    public static final String licenseInfo = "License Info";
    public static final String userComercialCodeActivation = "User Comercial Code Activation";
    public static final String preinstalledActivationAlt = "Preinstalled Activation";
    public static final String activationStart = "Activation_Start";
    public static final String activationOk = "Activation_Ok";
    public static final String activationErrorPrefix = "Activation_Error_";
    public static final String expirationErrorPrefix = "Expiration_Error_";

    public static final String pandaStore = "Panda Store";
    public static final String purchaseLaunchedAlt = "Purchase Launched";
    public static final String userType = "User Type";
    public static final String inAppStore = "InApp Store";
    public static final String showShop = "Show Shop";

    public static final String actionCenterAlt = "Action_Center";
    public static final String exclusions = "Exclusions";
    public static final String settings = "Settings";
    public static final String contactAlt = "Contact";
    public static final String about = "About";
    public static final String myWatch = "My_Watch";
    public static final String eula= "Eula";
    public static final String cancelScanDialog= "Cancel_Scan_Dialog";
    public static final String newDetectionDialog= "New_Detection_Dialog";
    public static final String removeFromWhiteListDialog= "Remove_From_WhiteList_Dialog";

    public static final String welcome= "Welcome";
    public static final String welcomeExpired= "Welcome_Expired";
    public static final String myAccount= "MyAccount";

    public static final String licenseAlt = "License";
    public static final String taskKillerAlt = "Task_Killer";
    public static final String privacyAuditorAlt = "Privacy_Auditor";


    public static final String inAppPurchase = "InApp_Purchase";

    // PCOP wizard
    public static final String pcopWizardWelcome = "PCOP_Wizard_Welcome";
    public static final String pcopWizardImportFile = "PCOP_Wizard_ImportFile";
    public static final String pcopWizardResult = "PCOP_Wizard_Result";
    public static final String pcopWizardQrScan = "PCOP_Wizard_QRScan";
    public static final String pcopWizardDevAdmin = "PCOP_Wizard_DevAdmin";
    public static final String pcopWizardAlias = "PCOP_Wizard_Alias";


    /**
     * GoogleAnalytics trackers
     */
    public enum TrackerType {
        /**
         * Each value is mapped to its own string resource in getTrackerKey, and so to its own
         * analytics property. A value added here without a matching case there falls to the
         * default branch, and getTracker then returns null for it.
         */
        APP_TRACKER,
        MARKET_DETECTED_TRACKER,
        INSTALL_EVENTS_TRACKER,
        LICENSE_EVENTS_TRACKER,
        BUG_TRACKING_TRACKER,
        UNKNOWN_SOURCES_INSTALLER_PROTECTION
    }

    /**
     * The ordinal of each constant is the index given to setCustomDimension in buildDefaultParams
     * and buildEventHit. Moving, inserting or removing a constant shifts every index after it, and
     * hits then file their values under the wrong dimensions in the property.
     */
    private enum CustomDimension {
        /**
         * Takes ordinal 0 so that the real dimensions start at 1. That makes UserId index 1,
         * DaysUsingProduct 2, and so on up to ActivationCode at 8.
         */
        INVALID,
        UserId,
        DaysUsingProduct,
        CustomID,
        MyAccountId,
        LicenseData,
        LicenseRemainingDays,
        LicenseProductVersion,
        ActivationCode,
    }

    /**
     * Starts true and is replaced in init by the white-mark value. Before init runs, isEnabled is
     * still false because analyticsEnabled starts false.
     */
    private static boolean analyticsEngineAvailable = true;
    private static boolean analyticsEnabled = false;
    /**
     * Read only in init, where it turns on verbose library logging once the app tracker has been
     * created.
     */
    private static boolean detailedReporting = false;

    /**
     * Holds at most one tracker per TrackerType, created on first request. A type whose key lookup
     * gave null is never stored, so the next request for it tries the lookup again. It is read and
     * written only inside the synchronized getTracker.
     */
    private static HashMap<TrackerType, com.google.android.gms.analytics.Tracker> trackerCache = new HashMap<>();


    /**
     * Checks if Google Analytics is enabled by the product configuration.
     * @return True if its enabled, false otherwise
     */
    public static boolean isEnabled() {
        // Both flags must be true. All send methods return without doing anything while this is
        // false.
        return analyticsEngineAvailable && analyticsEnabled;
    }

    /**
     * Initialize GoogleAnalytics with the default tracker.
     */
    public static void init (String arg) {
        // Assigned on every call, so calling init again re-reads the white-mark flag and both
        // settings, and can switch analytics on or off at run time.
        analyticsEngineAvailable = WhiteMarkHelper.getInstance().getBooleanValue(IdsWhiteMark.HAS_ANALYTICS_ENGINE);
        Log.i(logTag, "GoogleAnalytics. Analytics Engine Available: " + analyticsEngineAvailable);


        // Obtain preferences manager
        SettingsManager storageSettings = new SettingsManager(App.getAppContext());

        // Get configured values
        analyticsEnabled = storageSettings.getConfigBoolean(PreferenceKeys.analyticsActivate, false);
        // Both settings default to false when they have not been stored, so a fresh install stays
        // disabled until analyticsActivate is set to true.
        detailedReporting = storageSettings.getConfigBoolean(PreferenceKeys.analyticsLogging, false);

        Log.i(logTag, "GoogleAnalytics " + (analyticsEnabled ? "enabled" : "disabled"));

        // Init google analytics API if enabled
        if (isEnabled()) {
            // Any exception while creating the tracker is logged and swallowed, so a failure here
            // leaves init returning normally. Later sends will try to create the tracker again
            // through getTracker.
            try {
                // Creates and caches the app tracker early, so the first screen or event hit does
                // not pay for creating it.
                com.google.android.gms.analytics.Tracker myTracker = getAppTracker();
                Log.d(logTag, "GoogleAnalytics initialized " + ((myTracker != null) ? "succesfully" : "with error!"));
                if(detailedReporting) {
                    // Verbose library logging
                    com.google.android.gms.analytics.GoogleAnalytics.getInstance(App.getAppContext()).getLogger().setLogLevel(0);
                }
            } catch (Exception exception) {
                Log.e(logTag, "Exception initializing GoogleAnalytics");
                Log.exception(exception);
            }
        }
    }

    /**
     * Returns the app tracker.
     * @return GoogleAnalytics tracker.
     */
    public static com.google.android.gms.analytics.Tracker getAppTracker() {
        // Same as getTracker(APP_TRACKER). It can return null only if the key lookup for that type
        // returns null.
        return getTracker(TrackerType.APP_TRACKER);
    }

    /**
     * Lookup or create if needed a tracker of the given type. The kind is determined by the ID
     * configured in the strings.xml file.
     * @param type Tracker type.
     * @return A GoogleAnalytics tracker of the indicated type.
     */
    synchronized public static com.google.android.gms.analytics.Tracker getTracker(TrackerType type) {
        // Synchronized on the class, so two threads asking for the same type at once cannot both
        // create a tracker and overwrite each other's cache entry.
        Log.i(logTag, "getTracker " + type.name());
        // The first call for a type does the resource lookup and creation. Later calls skip
        // straight to the cache read below.
        if (!trackerCache.containsKey(type)) {
            Log.i(logTag, "tracker not found. Loading");

            // Get context
            Context context = App.getAppContext();

            // Obtain GoogleAnalytics property key from resources
            String gaKey = getTrackerKey(type);
            // A null key leaves the cache without an entry for this type, so the get below returns
            // null and callers log "Can't get tracker instance".
            if (gaKey != null) {
                Log.i(logTag, "GAkey " + gaKey);
                // The GoogleAnalytics singleton is fetched with the application context, which
                // lives as long as the process does.
                com.google.android.gms.analytics.Tracker tracker = com.google.android.gms.analytics.GoogleAnalytics.getInstance(context).newTracker(gaKey);
                trackerCache.put(type, tracker);
            }
        }
        // Returns either the tracker just created or the one cached earlier. It is null when no
        // key was found.
        com.google.android.gms.analytics.Tracker tracker = trackerCache.get(type);
        Log.i(logTag, "getTracker returns " + tracker);
        return tracker;
    }

    /**
     * Checks the type and returns the appropiate key id.
     * @param type Tracker type.
     * @return Key for the given tracker type.
     */
    private static String getTrackerKey(TrackerType type) {
        // Stays null only when the type reaches the default branch. Each of the six current
        // TrackerType values has its own case.
        String result = null;
        // Context.getString throws for an unknown resource id instead of returning null, so a
        // missing property-id resource surfaces as an exception to the caller.
        switch (type) {
            case APP_TRACKER:
                result = App.getAppContext().getString(R.string.google_analytics_property_id);
                break;
            case MARKET_DETECTED_TRACKER:
                result = App.getAppContext().getString(R.string.google_analytics_market_detections_property_id);
                break;
            case LICENSE_EVENTS_TRACKER:
                result = App.getAppContext().getString(R.string.google_analytics_license_events_property_id);
                break;
            case INSTALL_EVENTS_TRACKER:
                result = App.getAppContext().getString(R.string.google_analytics_install_events_property_id);
                break;
            case BUG_TRACKING_TRACKER:
                result = App.getAppContext().getString(R.string.google_analytics_bug_tracking_property_id);
                break;
            case UNKNOWN_SOURCES_INSTALLER_PROTECTION:
                result = App.getAppContext().getString(R.string.google_analytics_unknown_sources_installer_protection_property_id);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * This method sends a screen hit using a default tracker with the given screen name.
     * @param screenName Screen name to report.
     */
    public static void sendScreenView(String screenName) {
        // The app tracker is the one init creates in advance.
        sendScreenViewWithTracker(TrackerType.APP_TRACKER, screenName);
    }

    /**
     * This method sends a screen hit with the given tracker type and screen name.
     * @param type Tracker type.
     * @param screenName Screen name to report.
     */
    public static void sendScreenViewWithTracker(TrackerType type, String screenName) {
        // Exceptions from building or sending the hit, including exceptions from the license and
        // product lookups that fill the dimensions, are logged here and not passed on to the
        // screen that reported the view.
        try {
            if (isEnabled()) {
                Log.d(logTag, "Sending analytics hit for screen: " + screenName);

                com.google.android.gms.analytics.Tracker myTracker = getTracker(type);

                // getTracker returns null when no property key was found for the type. The view is
                // then dropped and only logged.
                if (null == myTracker) {
                    Log.e(logTag, "Can't get tracker instance");
                    return;
                }

                // The tracker keeps this screen name, so both hits sent below, and any later hit
                // from the same tracker, carry it until another screen name is set.
                myTracker.setScreenName(screenName);

                com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder hitBuilder = null;

                // buildDefaultParams never returns null, so the null check below always passes and
                // this hit is always sent with the eight custom dimensions.
                hitBuilder = buildDefaultParams();

                if (null!=hitBuilder) {
                    myTracker.send(hitBuilder.build());
                }

                // Sends a second screen view for the same screen, this time with none of the
                // custom dimensions. Each call therefore adds two screen hits to the property.
                myTracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());

            }
        } catch (Exception e) {
            Log.exception(e);
        }
    }

    /**
     * This method sends an action hit using a default tracker with the given category  and action..
     * @param category Category to report.
     * @param action Action to report.
     */
    public static void sendEvent(String category, String action, String label) {
        // Sends through the app tracker. Use sendEvent with a TrackerType to report to one of the
        // other properties.
        sendActionEvent(TrackerType.APP_TRACKER, category, action, label);
    }

    /**
     * This method sends an action hit using a default tracker with the given category and action
     * @param category Category to report.
     * @param action Action to report.
     */
    public static void sendEventWithValue(String category, String action, String label, long value) {
        // The value is sent as the event's numeric value on the app tracker. For example, passing
        // 3 reports the event with value 3.
        sendActionEventWithValue(TrackerType.APP_TRACKER, category, action, label, value);
    }

    /**
     * Does exactly the same as sendTrackerEvent and sendActionEvent. Each passes its arguments
     * straight through.
     */
    public static void sendEvent(TrackerType trackerType, String category, String action, String label) {
        sendActionEvent(trackerType, category, action, label);
    }

    /**
     * Same behaviour as the TrackerType overload of sendEvent.
     */
    public static void sendTrackerEvent(TrackerType trackerType, String category, String action, String label) {
        sendActionEvent(trackerType, category, action, label);
    }

    /**
     * This method sends an action hit using the given tracker with the given category  and action.
     * @param category Category to report.
     * @param action Action to report.
     */
    public static void sendActionEvent(TrackerType trackerType, String category, String action, String label) {
        // Exceptions, including exceptions from the dimension lookups inside buildEventHit, are
        // caught and logged, so reporting an event never throws into the caller.
        try {
            if (isEnabled()) {
                // The label is not part of this log line, so two events that differ only by label
                // show up the same in the log.
                Log.d(logTag, "Sending action hit: " + category + "-" + action);

                com.google.android.gms.analytics.Tracker myTracker = getTracker(trackerType);

                if (null == myTracker) {
                    Log.e(logTag, "Can't get tracker instance");
                    return;
                }

                // Fill in hit parameters with common app values
                com.google.android.gms.analytics.HitBuilders.EventBuilder hitBuilder = null;

                // Builds a new builder on every call, so the dimension values reflect the license
                // and product state at the time of the send.
                hitBuilder = buildEventHit(category, action, label);

                if (hitBuilder != null) {
                    myTracker.send(hitBuilder.build());
                }
            }
        } catch (Exception e) {
            Log.exception(e);
        }
    }


    /**
     * This method sends an action hit using the given tracker with the given category  and action
     * @param category Category to report.
     * @param action Action to report.
     */
    public static void sendActionEventWithValue(TrackerType trackerType, String category, String action,
                                                String label, long value) {
        // Same flow as sendActionEvent, with the value added to the hit.
        try {
            if (isEnabled()) {
                Log.d(logTag, "Sending action hit: " + category + "-" + action + "-" + value);

                com.google.android.gms.analytics.Tracker myTracker = getTracker(trackerType);

                if (null == myTracker) {
                    Log.e(logTag, "Can't get tracker instance");
                    return;
                }

                // Fill in hit parameters with common app values
                com.google.android.gms.analytics.HitBuilders.EventBuilder hitBuilder = null;

                hitBuilder = buildEventHit(category, action, label);

                if (hitBuilder != null) {
                    // The value is set on the builder after the category, action, label and
                    // dimensions, so it applies to this hit only.
                    myTracker.send(hitBuilder.setValue(value).build());
                }
            }
        } catch (Exception e) {
            Log.exception(e);
        }
    }



    /**
     * Build a HitBuilder Screen View object and set custom dimension/metric/... parameters.
     * @return A HitBuilder Screen View object.
     */
    private static com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder buildDefaultParams() {
        // Calls every lookup once per hit, including buildLicenseData and three LicenseUtils
        // queries. A lookup that throws stops the hit and leaves the exception to the caller's
        // catch block. The indices come from CustomDimension ordinals, running from 1 for UserId
        // to 8 for ActivationCode.
        com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder builder = new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder()
            .setCustomDimension(CustomDimension.UserId.ordinal(), CommonUtils.getInstallationUuid(App.getAppContext()))
            .setCustomDimension(CustomDimension.DaysUsingProduct.ordinal(), String.valueOf(CommonUtils.getDaysUsingProduct()))
            .setCustomDimension(CustomDimension.CustomID.ordinal(), ProductInfoUtils.getCustomId())
            .setCustomDimension(CustomDimension.MyAccountId.ordinal(), LicenseUtils.getInstance().getLicenseKey(App.getAppContext()))
            .setCustomDimension(CustomDimension.LicenseData.ordinal(), buildLicenseData())
            .setCustomDimension(CustomDimension.LicenseRemainingDays.ordinal(), String.valueOf(LicenseUtils.getInstance().getRemainDays(App.getAppContext())))
            .setCustomDimension(CustomDimension.LicenseProductVersion.ordinal(), LicenseUtils.getInstance().getProductLicenseVersion())
            .setCustomDimension(CustomDimension.ActivationCode.ordinal(), LicenseUtils.getInstance().getLicenseCode(App.getAppContext()))
        ;

        return builder;
    }

    /**
     * Sets the same eight dimensions as buildDefaultParams, but on an event hit that also has a
     * category, action and label. A change to the dimension list has to be made in both builders
     * to keep screen and event hits alike.
     */
    private static com.google.android.gms.analytics.HitBuilders.EventBuilder buildEventHit(String category, String action, String label) {
        com.google.android.gms.analytics.HitBuilders.EventBuilder builder = new com.google.android.gms.analytics.HitBuilders.EventBuilder()
            .setCategory(category)
            .setAction(action)
            .setLabel(label)
            .setCustomDimension(CustomDimension.UserId.ordinal(), CommonUtils.getInstallationUuid(App.getAppContext()))
            .setCustomDimension(CustomDimension.DaysUsingProduct.ordinal(), String.valueOf(CommonUtils.getDaysUsingProduct()))
            .setCustomDimension(CustomDimension.CustomID.ordinal(), ProductInfoUtils.getCustomId())
            .setCustomDimension(CustomDimension.MyAccountId.ordinal(), LicenseUtils.getInstance().getLicenseKey(App.getAppContext()))
            .setCustomDimension(CustomDimension.LicenseData.ordinal(), buildLicenseData())
            .setCustomDimension(CustomDimension.LicenseRemainingDays.ordinal(), String.valueOf(LicenseUtils.getInstance().getRemainDays(App.getAppContext())))
            .setCustomDimension(CustomDimension.LicenseProductVersion.ordinal(), LicenseUtils.getInstance().getProductLicenseVersion())
            .setCustomDimension(CustomDimension.ActivationCode.ordinal(), LicenseUtils.getInstance().getLicenseCode(App.getAppContext()))
        ;

        return builder;
    }

    /**
     * Joins the stored product id and the stored secret with a colon, then appends the ordinal of
     * the activation state with no separator. For example, product id "A", secret "B" and a state
     * with ordinal 2 give "A:B2". The value is rebuilt from stored data on every hit.
     */
    private static String buildLicenseData() {
        return ProductInfoUtils.getStoredProductId(App.getAppContext()) + ":" + ProductInfoUtils.getStoredProductSecret(App.getAppContext()) + (LicenseUtils.getInstance().getActivationState(App.getAppContext()).ordinal());
    }
}
