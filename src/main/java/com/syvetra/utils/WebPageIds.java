/*
 * String identifiers of web pages, held as constants; code passes or compares the values, so it is
 * the value, not the constant name, that identifies a page.
 */
package com.syvetra.utils;

public class WebPageIds {
    
    /**
     * Each field is a compile-time String constant that Java inlines into calling code, so
     * changing a value only takes effect in callers once they are recompiled.
     */
    public final static String UTIL_DOWNLOAD = "UtilDownload";
    public final static String WINSOCK2_HELP = "Winsock2Help";
    public final static String SUSPICIOUS_SCAN_ACTIVATION_HELP = "SuspiciousScanActivationHelp";
    public final static String PERSONAL_DOWNLOAD = "PersonalDownload";
    public final static String SPECIFIC_KRE_INFO = "SpecificKREInfo";
    public final static String WINDOWS_UPDATE = "WindowsUpdate";
    public final static String HOAXES_INFO = "HoaxesInfo";
    public final static String BAD_PRODUCT_USER_PASSWORD_INFO = "BadProductUserPasswordInfo";
    public final static String DEALERS_LIST = "DealersList";
    public final static String BACKUP_ONLINE = "BackupOnline";
    public final static String TOTAL_SCAN_PRO = "TotalScanPro";
    public final static String UPDATE_ERROR2_NO_HTTP = "UpdateError2NoHTTP";
    public final static String PRODUCT_ACTIVATION_HELP = "ProductActivationHelp";
    public final static String SAFE_DISK = "SafeDisk";
    public final static String FORUM = "Forum";
    /**
     * The value is spelled "ActivactionErrorHelp", unlike the constant name; a match must use this
     * exact string.
     */
    public final static String ACTIVATION_ERROR_HELP = "ActivactionErrorHelp";
    public final static String UPDATES_ERROR_HELP = "UpdatesErrorHelp";
    public final static String UPSELLING = "Upselling";
    public final static String UPSELLING_PROMO = "UpsellingPromo";
    public final static String SAFE_BROWSING_DOWNLOAD = "SafeBrowsingDownload";
    public final static String COLLECTIVE_INTELLIGENCE_HELP = "CollectiveIntelligenceHelp";
    /**
     * The Retail and Community variants of a social link are separate ids with separate values.
     */
    public final static String FACEBOOK_RETAIL = "FacebookRetail";
    public final static String TWITTER_RETAIL = "TwitterRetail";
    public final static String GOOGLE_PLUS_RETAIL = "GooglePlusRetail";
    public final static String FACEBOOK_COMMUNITY = "FacebookCommunity";
    public final static String TWITTER_COMMUNITY = "TwitterCommunity";
    public final static String WEB_HELP = "WebHelp";
    public final static String BLOG_RETAIL = "BlogRetail";
    public final static String TRIAL_PCOP = "TrialPCOP";
    public final static String LEGAL_NOTICE = "LegalNotice";
    public final static String PRIVACY_POLICY = "PrivacyPolicy";
    public final static String SEND_TO_SUPPORT = "SendToSupport";
    public final static String LIVE_CARE = "LiveCare";
    public final static String REGISTER_ERROR_HELP = "RegisterErrorHelp";
    public final static String MULTI_DEVICE_PROTECTION = "MultiDeviceProtection";
    public final static String MY_ACCOUNT = "MyAccount";
    public final static String MY_ACC_HELP = "MyAccHelp";
    public final static String FILE_SHARING = "FileSharing";
    public final static String ANTITHEFT = "Antitheft";
    public final static String NEWS = "News";
    public final static String CREATE_IDP_ACCOUNT = "CreateIdpAccount";
    public final static String DOC_DOWNLOAD = "DocDownload";
    public final static String DOWNLOADS = "Downloads";
    public final static String EXPIRED_LICENSE_HELP = "ExpiredLicenseHelp";
    public final static String HOME = "Home";
    public final static String KEYS_SUPPORT = "KeysSupport";
    public final static String MALWARE_ENCYCLOPEDIA = "MalwareEncyclopedia";
    public final static String MALWARE_INFO = "MalwareInfo";
    public final static String MALWARE_MAP = "MalwareMap";
    public final static String MALWARE_METER = "MalwareMeter";
    public final static String NEW_FEATURES = "NewFeatures";
    public final static String PRODUCTS = "Products";
    public final static String REGISTER = "Register";
    public final static String RENEWALS = "Renewals";
    public final static String RENEWALS_PROMO = "RenewalsPromo";
    public final static String RESELLER = "Reseller";
    public final static String SHOP = "Shop";
    public final static String SOFTWARE_DOWNLOAD = "SoftwareDownload";
    public final static String SOS = "Sos";
    public final static String SPECIFIC_MALWARE_INFO = "SpecificMalwareInfo";
    public final static String SUPPORT = "Support";
    public final static String SYSTEM_VULNERABILITY_INFO = "SystemVulnerabilityInfo";
    /**
     * This value is all upper case, unlike the camel-case values around it, so it cannot be
     * derived from the constant name by a naming pattern.
     */
    public final static String TITANIUM_PRODUCT = "TITANIUMPRODUCT";
    public final static String UNINSTALLATION_SURVEY = "UninstallationSurvey";
    public final static String UPDATE_CONFIGURATION_HELP = "UpdateConfigurationHelp";
    public final static String UPDT_DOWNLOAD = "UpdtDownload";
}
