/*
 * Holds string keys, each valued exactly as its own field name, arranged in groups. The fields are
 * static but not final, so an assignment anywhere changes the key for every later reader in the
 * process.
 */
package com.syvetra.whitemark;

public class IdsWhiteMark {
    /**
     * Keys up to ABOUT_MODE_TYPE form the first group. Most start with HAS_, and a few end in
     * _MODE or _MODE_TYPE.
     */
    public static String HAS_AV_PERMANENT_PROTECTION = "HAS_AV_PERMANENT_PROTECTION";
    public static String HAS_AV_ON_DEMAND = "HAS_AV_ON_DEMAND";
    public static String HAS_AV_UPDATES = "HAS_AV_UPDATES";
    public static String HAS_SCHEDULED_SCANS = "HAS_SCHEDULED_SCANS";
    public static String HAS_ANTITHEFT = "HAS_ANTITHEFT";
    public static String ANTITHEFT_MODE = "ANTITHEFT_MODE";
    public static String HAS_PRIVACY_AUDITOR = "HAS_PRIVACY_AUDITOR";
    public static String HAS_TASK_KILLER = "HAS_TASK_KILLER";
    public static String HAS_SETTINGS = "HAS_SETTINGS";
    public static String HAS_EXCLUSIONS = "HAS_EXCLUSIONS";
    public static String HAS_EVENT_HISTORY = "HAS_EVENT_HISTORY";
    public static String HAS_WEAR = "HAS_WEAR";
    public static String HAS_MOTION_ALERT = "HAS_MOTION_ALERT";
    public static String HAS_SUPPORT = "HAS_SUPPORT";
    public static String SUPPORT_MODE_TYPE = "SUPPORT_MODE_TYPE";
    public static String HAS_ABOUT = "HAS_ABOUT";
    public static String ABOUT_MODE_TYPE = "ABOUT_MODE_TYPE";

    /**
     * Further keys in the same HAS_ style, kept as a separate group.
     */
    public static String HAS_FREE_OPTION = "HAS_FREE_OPTION";
    public static String USE_EXTERNAL_POLICIES = "USE_EXTERNAL_POLICIES";
    public static String HAS_REMOTE_ALARM = "HAS_REMOTE_ALARM";
    public static String HAS_PHOTO_ALERT = "HAS_PHOTO_ALERT";

    // Wear features
    public static String HAS_WEAR_SCAN = "HAS_WEAR_SCAN";
    /**
     * These six keys repeat the eWearFeatureId constant names with a HAS_WEAR_ prefix.
     * HAS_WEAR_SCAN, with no number, opens the group ahead of this one.
     */
    public static String HAS_WEAR_ALARM = "HAS_WEAR_ALARM";
    public static String HAS_WEAR_ANCHOR = "HAS_WEAR_ANCHOR";
    public static String HAS_WEAR_TAKE_PHOTO = "HAS_WEAR_TAKE_PHOTO";
    public static String HAS_WEAR_LOCATE = "HAS_WEAR_LOCATE";
    public static String HAS_WEAR_LOCK = "HAS_WEAR_LOCK";

    /**
     * The key string is spelled exactly as the field name, and any lookup must use that same
     * spelling.
     */
    public static String CAMPAING_CUSTOMID_ENABLED = "CAMPAING_CUSTOMID_ENABLED";

    public static String STARTUP_WIZARD_MODE = "STARTUP_WIZARD_MODE";

    public static String UPDATING_MECHANISM_TYPE = "UPDATING_MECHANISM_TYPE";

    /**
     * Keys for mechanisms and engines, followed by more HAS_ flags through HAS_STEP_ENTER_ALIAS.
     */
    public static String LICENSE_CHECKING_MECHANISM = "LICENSE_CHECKING_MECHANISM";
    public static String HAS_ANALYTICS_ENGINE = "HAS_ANALYTICS_ENGINE";
    public static String HAS_MARKETING_DATA_ENGINE = "HAS_MARKETING_DATA_ENGINE";
    public static String HAS_FIREBASE_ANALYTICS_ENGINE = "HAS_FIREBASE_ANALYTICS_ENGINE";
    public static String HAS_EVENT_TRACK = "HAS_EVENT_TRACK";
    public static String HAS_FAQ_WEB = "HAS_FAQ_WEB";
    public static String HAS_NEWS_RSS = "HAS_NEWS_RSS";
    public static String HAS_APP_LOCK = "HAS_APP_LOCK";
    public static String HAS_INSTALLER_PROTECTION = "HAS_INSTALLER_PROTECTION";
    public static String HAS_PHONE_CALL_CONTROL = "HAS_PHONE_CALL_CONTROL";
    public static String HAS_ADMOB = "HAS_ADMOB";
    public static String HAS_SCAN_PROGRESS_NOTIFICATION = "HAS_SCAN_PROGRESS_NOTIFICATION";
    public static String INTEGRATOR_MECHANISM = "INTEGRATOR_MECHANISM";
    public static String HAS_STEP_QR = "HAS_STEP_QR";
    public static String HAS_STEP_ENTER_ALIAS = "HAS_STEP_ENTER_ALIAS";

    /**
     * Two inventory keys kept as their own group.
     */
    public static String HAS_SOFTWARE_INVENTORY = "HAS_SOFTWARE_INVENTORY";
    public static String HAS_HARDWARE_INVENTORY = "HAS_HARDWARE_INVENTORY";

    /**
     * Keys for license, buy and expiration handling. They mix HAS_, SHOW_ and CAN_ prefixes, with
     * AV_EXPIRABLE as the only key without a prefix.
     */
    public static String HAS_LICENSE = "HAS_LICENSE";
    public static String HAS_MYACCOUNT = "HAS_MYACCOUNT";
    public static String HAS_EXPAND_LICENSE = "HAS_EXPAND_LICENSE";
    public static String HAS_AUTOACTIVATION = "HAS_AUTOACTIVATION";
    public static String HAS_BUY = "HAS_BUY";
    public static String HAS_BUY_MODE_TYPE = "HAS_BUY_MODE_TYPE";
    public static String SHOW_EXPIRED_MESSAGES= "SHOW_EXPIRED_MESSAGES";
    public static String SHOW_EXPIRATION_DATE= "SHOW_EXPIRATION_DATE";
    public static String AV_EXPIRABLE = "AV_EXPIRABLE";
    public static String SHOW_LICENSE_INFORMATION = "SHOW_LICENSE_INFORMATION";
    public static String SHOW_WELCOME_WHEN_EXPIRED = "SHOW_WELCOME_WHEN_EXPIRED";
    public static String HAS_EXPIRATION_CONTROL = "HAS_EXPIRATION_CONTROL";
    public static String CAN_ACTIVATION_ENTER_CODE = "CAN_ACTIVATION_ENTER_CODE";


    /**
     * Each key here is an earlier key with _BUY appended, covering the motion and photo alerts and
     * all six wear keys.
     */
    public static String HAS_MOTION_ALERT_BUY = "HAS_MOTION_ALERT_BUY";
    public static String HAS_PHOTO_ALERT_BUY = "HAS_PHOTO_ALERT_BUY";
    public static String HAS_WEAR_SCAN_BUY = "HAS_WEAR_SCAN_BUY";
    public static String HAS_WEAR_ALARM_BUY = "HAS_WEAR_ALARM_BUY";
    public static String HAS_WEAR_ANCHOR_BUY = "HAS_WEAR_ANCHOR_BUY";
    public static String HAS_WEAR_TAKE_PHOTO_BUY = "HAS_WEAR_TAKE_PHOTO_BUY";
    public static String HAS_WEAR_LOCATE_BUY = "HAS_WEAR_LOCATE_BUY";
    public static String HAS_WEAR_LOCK_BUY = "HAS_WEAR_LOCK_BUY";


    /**
     * Each key here is an earlier key with _USE_ALLOWED appended, covering four of the earlier
     * keys.
     */
    public static String HAS_ANTITHEFT_USE_ALLOWED = "HAS_ANTITHEFT_USE_ALLOWED";
    public static String HAS_PHOTO_ALERT_USE_ALLOWED = "HAS_PHOTO_ALERT_USE_ALLOWED";
    public static String HAS_MOTION_ALERT_USE_ALLOWED = "HAS_MOTION_ALERT_USE_ALLOWED";
    public static String HAS_REMOTE_ALARM_USE_ALLOWED = "HAS_REMOTE_ALARM_USE_ALLOWED";
}
