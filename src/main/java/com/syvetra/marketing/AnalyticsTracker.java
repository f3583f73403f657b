/*
 * Declares the contract of an analytics back end together with the names it uses. AnalyticsEvent
 * maps each event constant to the name that is sent, UserProperty maps each property to a label
 * and a date flag, and CallerIdType gives labels for kinds of caller. Callers pass an event
 * constant with an optional Bundle of parameters to trackEvent, and pass UserProperty labels as
 * plain strings to setUserProperty. In the Firebase implementation in this package, initialize
 * must run before events or properties are sent, and property labels are turned back into
 * constants with UserProperty.fromLabel.
 */
package com.syvetra.marketing;

import android.os.Bundle;

/**
 * Define the interface with the class that describes the methods
 * that must be implemented when send a information to an analytics object.
 *
 */
public interface AnalyticsTracker
{
    /**
     * Enum that describes the names of the events.
     */
    enum AnalyticsEvent
    {
        /**
         * Each constant carries the text returned by getName, and the Firebase implementation
         * sends that text rather than the constant name. Renaming a constant leaves the reported
         * event unchanged, but editing its string changes it.
         */
        EVENT_APP_STARTED("AppStarted"),
        EVENT_VIEW_FEATURE("ViewFeature"),
        EVENT_ANTITHEFT_ACTIVATED("AntitheftActivated"),
        EVENT_REGISTRATION_COMPLETED("RegistrationCompleted"),
        EVENT_ACTIVATION_STARTED("ActivationStarted"),
        EVENT_ACTIVATION_COMPLETED("ActivationCompleted"),
        EVENT_USED_FEATURE_SCAN("UsedFeatureScan"),
        EVENT_USED_FEATURE_ANTITHEFT("UsedFeatureAntitheft"),
        EVENT_USED_FEATURE_BUY("UsedFeatureBuy"),
        EVENT_USED_FEATURE_BUY_INAPP("UsedFeatureBuyInApp"),
        EVENT_INAPP_PURCHASE_STARTED("InAppPurchaseStarted"),
        EVENT_INAPP_PURCHASE_CANCELLED("InAppPurchaseCancelled"),
        EVENT_INAPP_PURCHASE_COMPLETED("InAppPurchaseCompleted"),
        EVENT_NOTIFICATION_RECEIVED("NotificationReceived"),
        EVENT_NOTIFICATION_CLICKED("NotificationClicked"),
        EVENT_WELCOME_BUTTON_CLICKED("WelcomeButtonClicked"),

        /**
         * These names contain spaces; FirebaseAnalyticsHelper.trackEvent turns each space into an
         * underscore, so "Install Source" is logged as "Install_Source".
         */
        EVENT_INSTALL_SOURCE("Install Source"),
        EVENT_LAST_MALWARE_REMOVED_DATE("Malware Removed Date"),
        EVENT_FIRST_BUY_DATE("First Buy Date"),
        EVENT_LAST_BUY_DATE("Last Buy Date"),
        EVENT_FIRST_INAPP_BUY_DATE("First InApp Buy Date"),
        EVENT_LAST_INAPP_BUY_DATE("Last InApp Buy Date"),

        EVENT_DYNAMIC_LINK_INSTALL_CAMPAIGN("DynamicLinkInstallCampaign"),
        EVENT_DYNAMIC_LINK("DynamicLink"),
        EVENT_ADMOB_SCAN("AdmobScan"),
        EVENT_PHONE_CONTROL_ADD_BLOCK("PhoneControlAddBlock"),
        EVENT_PHONE_CONTROL_CALL_BLOCKED("PhoneControlCallBlocked"),

        EVENT_PRODUCT_NOTIFICATION_SHOWN("ProductNotificationShown"),
        EVENT_PRODUCT_NOTIFICATION_CLICKED("ProductNotificationClicked");

        /**
         * Set once by the constructor and only read afterwards.
         */
        private String name;

        private AnalyticsEvent(String name)
        {
            this.name = name;
        }

        public String getName()
        {
            return this.name;
        }
    }

    /**
     * Fields of an interface are implicitly public static final, so these act as shared labels for
     * every implementing class.
     */
    String LOCATE = "Locate";
    String LOCK = "Lock";
    String WIPE = "Wipe";
    String THEFT_ALERT = "Theft Alert";
    String ON_DEMAND_PHOTO_ALERT = "On Demmand Photo Alert";
    String MOTION_ALERT = "Motion Alert";
    String REMOTE_ALARM = "Remote Alarm";
    String WEAR_ALARM = "Wear Alarm";

    // Caller ID type
    enum CallerIdType
    {
        /**
         * Labels for how a caller was identified; getLabel returns the text in brackets.
         */
        TYPE_UNKNOWN("Unknown"),
        TYPE_HIDE("Hide"),
        TYPE_NUMBER("Number"),
        TYPE_CONTACT("Contact"),
        TYPE_REGISTRY("FromRegistry");


        private String label;

        private CallerIdType(String label)
        {
            this.label = label;
        }

        public String getLabel()
        {
            return this.label;
        }
    }

    /**
     * Each property has a label, which is the lookup key for fromLabel, and an isDate flag that is
     * true only where a second constructor argument of true is given.
     */
    enum UserProperty
    {
        PROPERTY_USAGE("Usage"),
        /**
         * The two-argument constructor sets isDate; here it is true, so isDate() reports this
         * property as a date.
         */
        PROPERTY_FIRST_APP_INIT_DATE("First App Init Date", true),
        PROPERTY_LAST_APP_OPEN_DATE("Last App Open Date", true),
        PROPERTY_FEATURE("Feature"),
        PROPERTY_REGISTRATION_METHOD("Registration Method"),
        PROPERTY_REGISTRATION_DATE("Registration Date", true),
        PROPERTY_ACTIVATION_STATUS("Status"),
        PROPERTY_ACTIVATION_START_DATE("Activation Start Date", true),
        PROPERTY_ACTIVATION_COMPLETE_DATE("Activation Complete Date", true),
        PROPERTY_ACTIVATION_TYPE("Activation Type"),
        PROPERTY_FIRST_SCAN_DATE("First Scan Date", true),
        PROPERTY_CURRENT_SCAN_DATE("Current Scan Date", true),
        PROPERTY_COUNT_OF_SCANS("Count Of Scans"),
        PROPERTY_FIRST_ANTITHEFT_USE_DATE("First Antitheft Use Date", true),
        PROPERTY_LAST_ANTITHEFT_USE_DATE("Last Antitheft Use Date", true),
        PROPERTY_LAST_ANTITHEFT_ACTIVATION_DATE("Last Antitheft Activation Date", true),
        PROPERTY_ANTITHEFT_FEATURE("Antitheft Feature"),
        PROPERTY_FIRST_BUY_DATE("First Buy Date", true),
        PROPERTY_LAST_BUY_DATE("Last Buy Date", true),
        PROPERTY_FIRST_INAPP_BUY_DATE("First InApp Buy Date", true),
        PROPERTY_LAST_INAPP_BUY_DATE("Last InApp Buy Date", true),
        PROPERTY_BUY_SOURCE("Buy Source"),
        PROPERTY_CULTURE("Culture"),
        PROPERTY_DATE("Date", true),
        PROPERTY_PRODUCTREF("ProductRef"),
        PROPERTY_CAMPAIGN_ID("CampaignID"),
        PROPERTY_INSTALL_SOURCE("Install Source"),
        PROPERTY_REGISTERED_USER("Registered User"),
        PROPERTY_ANTITHEFT_ACTIVE("Antitheft Active"),
        PROPERTY_PRODUCT_VERSION("Product Version"),
        PROPERTY_HAS_SMARTWATCH("Has Smartwatch"),
        PROPERTY_FREE_SUPPORT_USED_DATE("Free Support Used Date", true),
        PROPERTY_LAST_MALWARE_REMOVED_DATE("Last Malware Removed Date", true),
        PROPERTY_APPLOCK_ACTIVE("Applock Active"),
        PROPERTY_COMMERCIAL_NOTIFICATIONS_ACTIVE("Commercial Notifications Active"),
        PROPERTY_LICENSE_VERSION_TYPE("License Version Type"),
        PROPERTY_CUSTOM_ID("Custom ID"),
        PROPERTY_LICENSE_STATUS("License Status"),
        PROPERTY_LICENSE_EXPIRATION_DATE("License Expiration Date", true),
        PROPERTY_LICENSE_REMAINING_DAYS("License Remaining Days"),
        PROPERTY_LICENSE_PRODUCT_LICENSE_VERSION("License Product License Version"),
        PROPERTY_DAYS_USING_PRODUCT("Days Using Product"),
        PROPERTY_BUTTON("Button"),
        PROPERTY_ADMOB_RESULT("Result"),
        PROPERTY_ADMOB_LOCATION("Location"),
        /**
         * The label is only "Type", and fromLabel("Type") returns this constant because no other
         * UserProperty has that exact label.
         */
        PROPERTY_PHONE_CALL_TYPE("Type"),
        PROPERTY_PACKAGE_NAME("PackageName"),
        PROPERTY_SHOW_ALL_RSS_NOTIFICATIONS("ShowAllRssNotifications"),
        PROPERTY_NOTIFICATION_ID("NotificationId");

        private String label;
        private boolean isDate;

        /**
         * The single-argument form leaves isDate false, which is the case for most properties
         * here.
         */
        private UserProperty(String label)
        {
            this.label = label;
            this.isDate = false;
        }

        private UserProperty(String label, boolean isDate)
        {
            this.label = label;
            this.isDate = isDate;
        }

        public String getLabel()
        {
            return this.label;
        }

        public boolean isDate()
        {
            return this.isDate;
        }

        /**
         * Scans values() in declaration order and returns the first constant whose label equals
         * the argument exactly, case included. For example, "Custom ID" gives PROPERTY_CUSTOM_ID,
         * while "custom id" or null give null.
         */
        public static UserProperty fromLabel(String label) {
            for (UserProperty up : values()) {
                if (up.getLabel().equals(label)) {
                    return up;
                }
            }
            return null;
        }
    }

    String MOTION_ALERT_ACTIVITY = "MotionAlertActivity";

    String MY_ACCOUNT = "MyAccount";

    String MY_ACCOUNT_WEB = "MyAccountWeb";
    String MY_WATCH = "MyWatch";
    String TASK_KILLER = "TaskKiller";
    String RSS = "Rss";
    String SMARTWATCH_ON_DEMAND_PHOTO = "Smartwatch On Demmand Photo";
    String SMARTWATCH_ALARM = "Smartwatch Alarm";
    String SMARTWATCH_ANCHOR = "Smartwatch Anchor";
    String CODE = "Code";
    String SOURCE_TYPE = "SourceType";
    String CAMPAIGN = "campaign";
    String MEDIUM = "medium";
    String SOURCE = "source";
    String ANID = "anid";
    String LOAD_OK = "load_ok";
    String LOAD_ERROR = "load_error";
    String SCAN = "Scan";
    String FIRST = "First";
    String RECURRING = "Recurring";
    String ANTI_THEFT = "Anti-theft";
    String ANTI_THEFT_CORPORATE = "Anti-theft-Corporate";
    String ANTI_THEFT_ACTIVATION = "Anti-theft-Activation";
    String PHONE_CALL_CONTROL = "Phone Call Control";
    String ABOUT = "About";
    String APP_INFO = "AppInfo";
    String APP_LOCK = "AppLock";
    String CONTACT = "Contact";
    String EVENT_HISTORY = "EventHistory";
    String EXCLUSIONS = "Exclusions";
    String LICENSE = "License";
    String HOME = "Home";
    String EMAIL = "Email";
    String INTEGRATION_WIZARD = "IntegrationWizard";
    String STARTED = "Started";
    String COMPLETED = "Completed";
    String FREE = "Free";
    String PRO = "Pro";
    /**
     * SCAN_SCREEN and SCAN hold the same text "Scan", so code comparing strings cannot tell which
     * constant was passed.
     */
    String SCAN_SCREEN = "Scan";
    String SETTINGS = "Settings";
    String SHOP_IN_APP = "ShopInApp";
    String SHOP_WEB = "ShopWeb";
    String SUPPORT = "Support";
    String BUY = "Buy";

    /**
     * Prepares the back end; in FirebaseAnalyticsHelper, trackEvent and the property setters only
     * write a log line until it has run.
     */
    void initialize();

    /**
     * In FirebaseAnalyticsHelper this gates trackEvent only, not the property setters.
     */
    boolean isEnabled();

    /**
     * The Bundle may be null, in which case FirebaseAnalyticsHelper logs the event without
     * parameters.
     */
    void trackEvent(AnalyticsEvent eventName, Bundle properties);

    /**
     * FirebaseAnalyticsHelper leaves this method and setUserId empty.
     */
    void flush();

    void setUserId(String id);

    /**
     * The property argument is expected to be a UserProperty label, since FirebaseAnalyticsHelper
     * looks it up with UserProperty.fromLabel. The typed overloads convert their value to text
     * before sending.
     */
    void setUserProperty(String property, String value);

    void setUserProperty(String property, boolean value);

    void setUserProperty(String property, int value);

    /**
     * Takes a boxed Long, unlike the primitive int and boolean overloads.
     */
    void setUserProperty(String property, Long value);

}
