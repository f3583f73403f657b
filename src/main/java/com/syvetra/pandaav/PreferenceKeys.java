/*
 * Gives each stored setting and state entry of the app a fixed string name, as public static
 * String fields with dotted, lower-case values grouped by feature segments such as license,
 * antitheft, pcop, ui, support and aether. Code that uses these names reads the field, so the
 * string value identifies the entry, not the field name, and fields holding equal strings address
 * the same entry. The fields are not final: each receives its literal when the class initializes,
 * top to bottom, and the upper-case aliases near the end copy the values of fields declared above
 * them at that moment.
 */
package com.syvetra.pandaav;

/*
This class is used to store all preference keys.
*/
public class PreferenceKeys {
    /**
     * Every value here is compared as a plain string, so case and punctuation matter:
     * "com.syvetra.pandaav.AppInstallDate" would be a different key from this one. Changing a
     * literal changes which entry the field names, and lookups that match by exact string will not
     * reach anything saved under the earlier text.
     */
    public static String appInstallDate = "com.syvetra.pandaav.appinstalldate";
    /**
     * The upper-case FIRST_EXECUTION_DONE near the end copies this string, so both names reach the
     * same entry.
     */
    public static String firstExecutionDone = "com.syvetra.pandaav.firstexecutiondone";
    public static String firebaseFirstExecutionDone = "com.syvetra.pandaav.firebase.firstexecutiondone";
    public static String firstUpdateDone = "com.syvetra.pandaav.firstupdatedone";
    /**
     * This string is a prefix of firstScanDoneTime's string, so a startsWith test on
     * "com.syvetra.pandaav.firstscandone" matches both keys; only an exact comparison tells them
     * apart.
     */
    public static String firstScanDone = "com.syvetra.pandaav.firstscandone";
    public static String firstScanDoneTime = "com.syvetra.pandaav.firstscandonetime";
    public static String firstScanStart = "com.syvetra.pandaav.firstscanstart";
    public static String eulaAccepted = "com.syvetra.pandaav.eulaaccepted";
    public static String eulaShow = "com.syvetra.pandaav.eulashow";
    /**
     * APP_VERSION near the end copies this string at class initialization, so reading or writing
     * through either name touches one entry.
     */
    public static String currentAppVersion = "com.syvetra.pandaav.currentappversion";
    public static String forceUpdateOnCreation = "com.syvetra.pandaav.forceupdateoncreation";
    public static String lastAppVersionAvailable  = "com.syvetra.pandaav.lastappversionavailable";
    public static String userScrolledMainTiles  = "com.syvetra.pandaav.userscrolledmaintiles";
    public static String alertPermissionAsked = "com.syvetra.pandaav.alertpermissionasked";
    public static String periodicCheckInterval = "com.syvetra.pandaav.periodiccheckinterval";
    /**
     * PROTECTION_ENABLED near the end copies this string, so the "permanent" key here and that
     * alias are the same entry.
     */
    public static String activatePermanent = "com.syvetra.pandaav.activatepermanent";
    public static String detectPua = "com.syvetra.pandaav.detectpua";
    /**
     * The three exclusion-list keys differ only in their first word (package, file, folder), and
     * each names its own separate entry.
     */
    public static String packageExclusionList = "com.syvetra.pandaav.packageexclusionlist";
    public static String fileExclusionList = "com.syvetra.pandaav.fileexclusionlist";
    public static String folderExclusionList = "com.syvetra.pandaav.folderexclusionlist";
    public static String scannerScanPackages= "com.syvetra.pandaav.scannerscanpackages";
    public static String scannerScanSdCard =  "com.syvetra.pandaav.scannerscansdcard";
    public static String scannerCurrentClientId = "com.syvetra.pandaav.scannercurrentclientid";
    /**
     * scannerCurrentScanId's string is a prefix of scannerCurrentScanIdStr's, so the two differ
     * only by the trailing "str" and a prefix filter on the first returns both.
     */
    public static String scannerCurrentScanId = "com.syvetra.pandaav.scannercurrentscanid";
    public static String scannerCurrentScanIdStr = "com.syvetra.pandaav.scannercurrentscanidstr";
    public static String automaticUpdates = "com.syvetra.pandaav.automaticupdates";
    public static String updateOnlyWifi = "com.syvetra.pandaav.updateonlywifi";
    public static String checkUpdateIntervalHours = "com.syvetra.pandaav.checkupdateintervalhours";
    public static String lastUpdateTime = "com.syvetra.pandaav.lastupdatetime";
    /**
     * These two keys drop the "pandaav" segment and sit directly under "com.syvetra.", unlike the
     * timeout keys that follow, so a filter on "com.syvetra.pandaav." leaves them out.
     */
    public static String commtouchLicense = "com.syvetra.commtouchlicense";
    public static String commtouchCloudLicense = "com.syvetra.commtouchcloudlicense";
    public static String commtouchUpdateConnectTimeout = "com.syvetra.pandaav.commtouchupdateconnecttimeout";
    public static String commtouchUpdateReadTimeout = "com.syvetra.pandaav.commtouchupdatereadtimeout";
    public static String diagnosisNumberThreats = "com.syvetra.pandaav.diagnosisnumberthreats";
    public static String doNotAnalyzeRom = "com.syvetra.pandaav.donotanalyzerom";
    public static String updateAvSigFilePath = "com.syvetra.pandaav.updateavsigfilepath";
    public static String updateCompleteAnalyticsPendingHit = "com.syvetra.pandaav.updatecompleteanalyticspendinghit";
    public static String updatePeriodicity = "com.syvetra.pandaav.updateperiodicity";
    /**
     * These keys add an ".engine." segment; together with pendingAnalysisPackages,
     * autoRemoveMalwareSdActive, ENGINE_UPDATED and NEED_COMPLETE_UPDATE, eight keys begin
     * "com.syvetra.pandaav.engine.", and "com.syvetra.pandaav.engine.scheduledscan" selects
     * exactly the four scheduled-scan keys.
     */
    public static String scheduledScanList = "com.syvetra.pandaav.engine.scheduledscanlist";
    public static String scheduledScanPendingList = "com.syvetra.pandaav.engine.scheduledscanpendinglist";
    public static String scheduledScanRequestCodeMap = "com.syvetra.pandaav.engine.scheduledscanrequestcodemap";
    public static String scheduledScanFeatureActive = "com.syvetra.pandaav.engine.scheduledscanfeatureactive";
    public static String pendingAnalysisPackages = "com.syvetra.pandaav.engine.pendinganalysispackages";
    /**
     * The last segment mixes in upper-case "SD", so this key must be used through the field; a
     * lower-cased copy of the text would name a different entry.
     */
    public static String autoRemoveMalwareSdActive = "com.syvetra.pandaav.engine.autoremovemalwareSDactive";
    public static String excludeActionAllowed = "com.syvetra.pandaav.excludeactionallowed";
    public static String diagDeviceCurrentlyConnected = "com.syvetra.pandaav.diagdevicecurrentlyconnected";
    public static String updateLastCheckDate = "com.syvetra.pandaav.updatelastcheckdate";
    public static String alarmExec =  "com.syvetra.pandaav.alarmexec";
    public static String licenseMultipleActivationCode = "com.syvetra.pandaav.licensemultipleactivationcode";
    /**
     * ACTIVATION_CODE near the end copies licenseActivationCode, not licenseMultipleActivationCode
     * above; the two strings differ and name separate entries.
     */
    public static String licenseActivationCode = "com.syvetra.pandaav.licenseactivationcode";
    /**
     * LICENSE_VERSION copies this key, while PRODUCT_LICENSE_VERSION copies productLicenseVersion
     * further down; despite the similar names the two aliases resolve to different strings.
     */
    public static String licenseVersionType = "com.syvetra.pandaav.licenseversiontype";
    public static String licenseIdMyAccount = "com.syvetra.pandaav.licenseidmyaccount";
    public static String licenseClientId = "com.syvetra.pandaav.licenseclientid";
    public static String licenseDuration = "com.syvetra.pandaav.licenseduration";
    public static String licenseEmail = "com.syvetra.pandaav.licenseemail";
    /**
     * LICENSE_EXPIRED near the end copies this string.
     */
    public static String licenseExpired = "com.syvetra.pandaav.licenseexpired";
    public static String licenseFinalDate = "com.syvetra.pandaav.licensefinaldate";
    public static String licenseInternalDateTime = "com.syvetra.pandaav.licenseinternaldatetime";
    public static String licensePass = "com.syvetra.pandaav.licensepass";
    /**
     * ACTIVATION_USER near the end copies this string.
     */
    public static String licenseUser = "com.syvetra.pandaav.licenseuser";
    public static String licenseAutoBilling = "com.syvetra.pandaav.licenseautobilling";
    public static String licensePreExpiredDays = "com.syvetra.pandaav.licensepreexpireddays";
    public static String licensePostExpiredDays = "com.syvetra.pandaav.licensepostexpireddays";
    public static String licenseGracePeriodDays = "com.syvetra.pandaav.licensegraceperioddays";
    /**
     * licenseLastCheckDate's string is a prefix of licenseLastCheckDateMyAccount's, so a
     * startsWith test on the first matches both keys.
     */
    public static String licenseLastCheckDate = "com.syvetra.pandaav.licenselastcheckdate";
    public static String licenseLastCheckDateMyAccount = "com.syvetra.pandaav.licenselastcheckdatemyaccount";
    public static String licenseCurrentStatus = "com.syvetra.pandaav.licensecurrentstatus";
    public static String licenseMyAccountValidate = "com.syvetra.pandaav.licensemyaccountvalidate";
    public static String licenseUserCodeEntered = "com.syvetra.pandaav.licenseusercodeentered";
    /**
     * License keys use three different prefixes: ".pandaav.license" run together with the rest of
     * the name above, ".pandaav.license." with a dot from here on, and
     * "com.syvetra.license." further down. Code that groups or clears license state by
     * prefix must list all three.
     */
    public static String showWelcomeWhenExpired =  "com.syvetra.pandaav.license.showwelcomewhenexpired";
    /**
     * The three preinstalled keys share the stem "com.syvetra.pandaav.license.preinstalled", so a
     * prefix filter on that stem selects exactly those three.
     */
    public static String preinstalledModeActive =  "com.syvetra.pandaav.license.preinstalledmodeactive";
    public static String preinstalledFileKey =  "com.syvetra.pandaav.license.preinstalledfilekey";
    public static String preinstalledGaeHitSent =  "com.syvetra.pandaav.license.preinstalledgaehitsent";
    public static String licenseAccData =  "com.syvetra.pandaav.license.accdata";
    /**
     * licenseStatus is a different key from licenseCurrentStatus above, which has no dot after
     * "license"; the two strings name separate entries.
     */
    public static String licenseStatus =  "com.syvetra.pandaav.license.status";
    public static String freeActivationCode = "com.syvetra.pandaav.freeactivationcode";
    /**
     * PRODUCT_LICENSE_VERSION near the end copies this string.
     */
    public static String productLicenseVersion = "com.syvetra.pandaav.productlicenseversion";
    public static String isPremiumProduct = "com.pandasecurit.pandaav.ispremiumproduct";
    /**
     * These two rss date keys sit under "com.syvetra.pandaav." with "rss" run into the segment,
     * while the rss settings further down use "com.syvetra.rss.", so neither prefix covers every
     * rss key.
     */
    public static String rssLastCheckDate = "com.syvetra.pandaav.rsslastcheckdate";
    public static String rssLastDownloadDate = "com.syvetra.pandaav.rsslastdownloaddate";
    public static String shopLaunched = "com.syvetra.pandaav.shoplaunched";
    public static String genericInstallDate = "com.syvetra.pandaav.genericinstalldate";
    /**
     * These three logging keys are copied into LOGCAT_ENABLED, LOGCAT_LEVEL and DISK_LOG_MAX_SIZE
     * at the end of the class.
     */
    public static String logToLogcatEnabled = "com.syvetra.pandaav.logtologcatenabled";
    public static String logcatLevel = "com.syvetra.pandaav.logcatlevel";
    public static String logToDiskMaxSizeBytes = "com.syvetra.pandaav.logtodiskmaxsizebytes";
    /**
     * PRODUCT_ID near the end copies this string; commercialProductId below is a separate key.
     */
    public static String productId = "com.syvetra.pandaav.productid";
    public static String productVersion = "com.syvetra.pandaav.productversion";
    public static String commercialProductId = "com.syvetra.pandaav.commercialproductid";
    public static String customizationId = "com.syvetra.pandaav.customizationid";
    /**
     * Seven keys here begin "com.syvetra.pandaav.url"; urlActivationBegin and urlActivationEnd
     * share the longer stem "urlactivation", and urlIdpServer and urlIdpRealm share "urlidp".
     */
    public static String urlActivationBegin = "com.syvetra.pandaav.urlactivationbegin";
    public static String urlActivationEnd = "com.syvetra.pandaav.urlactivationend";
    public static String urlExpirationControl = "com.syvetra.pandaav.urlexpirationcontrol";
    public static String urlMyAccount = "com.syvetra.pandaav.urlmyaccount";
    public static String urlIdpServer = "com.syvetra.pandaav.urlidpserver";
    public static String urlIdpRealm = "com.syvetra.pandaav.urlidprealm";
    public static String urlUpdateCatalog = "com.syvetra.pandaav.urlupdatecatalog";
    public static String idpSig = "com.syvetra.pandaav.idpsig";
    public static String backendServer = "com.syvetra.pandaav.backendserver";
    /**
     * kdServer's string is a prefix of kdServerGeneric's and kdServerPremium's, declared after
     * prws and iexm, so a startsWith match on kdServer returns all three keys.
     */
    public static String kdServer = "com.syvetra.pandaav.kdserver";
    public static String prws = "com.syvetra.pandaav.prws";
    public static String iexm = "com.syvetra.pandaav.iexm";
    public static String kdServerGeneric = "com.syvetra.pandaav.kdservergeneric";
    public static String kdServerPremium = "com.syvetra.pandaav.kdserverpremium";
    /**
     * Same base, Generic, Premium pattern as kdServer: srfLogs prefixes srfLogsGeneric and
     * srfLogsPremium, and srfOther prefixes srfOtherGeneric and srfOtherPremium.
     */
    public static String srfLogs = "com.syvetra.pandaav.srflogs";
    public static String srfLogsGeneric = "com.syvetra.pandaav.srflogsgeneric";
    public static String srfLogsPremium = "com.syvetra.pandaav.srflogspremium";
    public static String srfOther = "com.syvetra.pandaav.srfother";
    public static String srfOtherGeneric = "com.syvetra.pandaav.srfothergeneric";
    public static String srfOtherPremium = "com.syvetra.pandaav.srfotherpremium";
    public static String emailSupport = "com.syvetra.pandaav.emailsupport";
    public static String emailCustomerService = "com.syvetra.pandaav.emailcustomerservice";
    public static String emailSuggestion = "com.syvetra.pandaav.emailsuggestion";
    /**
     * gcmRegId's string is a prefix of gcmRegIdValid, gcmRegIdsList and gcmRegIdAppVer, so
     * startsWith on it matches four keys; adding the trailing dot narrows the match to the
     * ".valid" and ".ids.list" keys, since gcmRegIdAppVer runs "appver" straight on.
     */
    public static String gcmRegId = "com.syvetra.pandaav.gcmregid";
    public static String gcmRegIdValid = "com.syvetra.pandaav.gcmregid.valid";
    public static String gcmRegIdsList = "com.syvetra.pandaav.gcmregid.ids.list";
    public static String gcmRegIdAppVer = "com.syvetra.pandaav.gcmregidappver";
    public static String gcmOnServerExpiration = "com.syvetra.pandaav.gcmonserverexpiration";
    public static String gcmSenderId = "com.syvetra.pandaav.gcmsenderid";
    /**
     * Unlike its neighbours this key has no "pandaav" segment and sits directly under
     * "com.syvetra.".
     */
    public static String gcmDmpDevicesCollapseKey = "com.syvetra.gcmdmpdevicescollapsekey";
    /**
     * The anti-theft keys from here use "com.syvetra.antitheft." with no "pandaav" segment; that
     * prefix also covers antiTheftDmpServerUrl, antiTheftDmpServerApiType and
     * antiTheftFeatureVisibility further down, and showMotionAlertFragment, whose field name lacks
     * the antiTheft prefix.
     */
    public static String antiTheftActive = "com.syvetra.antitheft.active";
    public static String antiTheftPhotoActive = "com.syvetra.antitheft.photoactive";
    public static String antiTheftWizardCompleted = "com.syvetra.antitheft.wizardcompleted";
    /**
     * The server time offset, auth id and comm key each come as a plain and a "pac" form with
     * distinct strings, so the two forms of each are separate entries.
     */
    public static String antiTheftServerTimeOffset = "com.syvetra.antitheft.servertimeoffset";
    public static String antiTheftPacServerTimeOffset = "com.syvetra.antitheft.pacservertimeoffset";
    public static String antiTheftAuthId = "com.syvetra.antitheft.authid";
    public static String antiTheftCommKey = "com.syvetra.antitheft.commkey";
    public static String antiTheftMyDevicesAccountId = "com.syvetra.antitheft.mydevicesaccountid";
    public static String antiTheftLastKnownLocation = "com.syvetra.antitheft.lastknownlocation";
    public static String antiTheftPacAuthId = "com.syvetra.antitheft.pacauthid";
    public static String antiTheftPacCommKey = "com.syvetra.antitheft.paccommkey";
    public static String antiTheftPacServiceName = "com.syvetra.antitheft.pacservicename";
    public static String antiTheftPacServiceUrl = "com.syvetra.antitheft.pacserviceurl";
    public static String antiTheftPhotoAlertRequestPerm = "com.syvetra.antitheft.photoalertrequestperm";
    public static String antiTheftLastLowBatterySent = "com.syvetra.antitheft.lastlowbatterysent";
    public static String antiTheftReportLocationAllowed = "com.syvetra.antitheft.reportlocationallowed";
    public static String antiTheftPrivacyModeAllowed = "com.syvetra.antitheft.privacymodeallowed";
    public static String antiTheftPhotoRecipientAddresses = "com.syvetra.antitheft.photorecipientaddresses";
    public static String antiTheftPmActive = "com.syvetra.antitheft.pmactive";
    public static String antiTheftPmData = "com.syvetra.antitheft.pmdata";
    public static String antiTheftPhotoPendingId = "com.syvetra.antitheft.photopendingid";
    public static String antiTheftDelayedPhotoNeeded = "com.syvetra.antitheft.delayedphotoneeded";
    /**
     * The motion-alert keys nest one level deeper under
     * "com.syvetra.antitheft.activitymotionalert."; with showMotionAlertFragment that prefix
     * covers eight keys, told apart only by the last segment.
     */
    public static String antiTheftActivityMotionAlertActive = "com.syvetra.antitheft.activitymotionalert.active";
    public static String antiTheftActivityMotionAlertDelay = "com.syvetra.antitheft.activitymotionalert.delay";
    public static String antiTheftActivityMotionAlertSensitivity = "com.syvetra.antitheft.activitymotionalert.sensitivity";
    public static String antiTheftActivityMotionAlertStarted = "com.syvetra.antitheft.activitymotionalert.started";
    public static String antiTheftActivityMotionAlertRememberHelp = "com.syvetra.antitheft.activitymotionalert.rememberhelp";
    public static String antiTheftActivityMotionAlertRinging = "com.syvetra.antitheft.activitymotionalert.ringing";
    public static String antiTheftActivityMotionAlertWidgetCreated = "com.syvetra.antitheft.activitymotionalert.widgetcreated";
    public static String showMotionAlertFragment = "com.syvetra.antitheft.activitymotionalert.showfragment";
    /**
     * ANTI_UNINSTALL_ACTIVE near the end copies this string, whereas LEGACY_ANTI_UNINSTALL_ACTIVE
     * holds a different string under "com.syvetra.pandaav.", so the two upper-case names address
     * separate entries.
     */
    public static String antiTheftUninstallProtectionActive = "com.syvetra.antitheft.uninstallprotection.active";
    public static String antiTheftRemoteAlarmDefaultTimeoutSec = "com.syvetra.antitheft.remotealarmdefaulttimeoutsec";
    public static String antiTheftLocationProblemNotificationShown = "com.syvetra.antitheft.locationproblemnotificationshown";
    /**
     * The only key in the class under "com.syvetra.utils.".
     */
    public static String soundPlayerOriginalVolume = "com.syvetra.utils.soundplayer.originalvolume";
    /**
     * Eight keys start with "com.syvetra.analytics." and the two keep-alive keys add a
     * ".keepalive." level. The report day counters here differ from
     * INSTALLATION_CONTROL_CURRENT_DAY and INSTALLATION_CONTROL_MAX_DAYS at the end, which hold
     * their own strings.
     */
    public static String analyticsLastReportEpochTime = "com.syvetra.analytics.lastreportepochtime";
    public static String analyticsReportCurrentDay = "com.syvetra.analytics.reportcurrentday";
    public static String analyticsReportMaxDays = "com.syvetra.analytics.reportmaxdays";
    public static String analyticsInstallationId = "com.syvetra.analytics.installationid";
    public static String analyticsKeepAliveLastHitEpochTime = "com.syvetra.analytics.keepalive.lasthitepochtime";
    public static String analyticsKeepAliveFrequencyDays = "com.syvetra.analytics.keepalive.frequencydays";
    public static String analyticsActivate = "com.syvetra.analytics.activate";
    public static String analyticsLogging = "com.syvetra.analytics.logging";
    /**
     * The pcop keys use "com.syvetra.pcop."; with PCOP_INTEGRATION_FLAGS near the end that prefix
     * covers twenty keys.
     */
    public static String pcopCustomerGuid =  "com.syvetra.pcop.customerguid";
    public static String pcopContainerName =  "com.syvetra.pcop.containername";
    public static String pcopSafeUrl =  "com.syvetra.pcop.safeurl";
    public static String pcopUnsafeUrl =  "com.syvetra.pcop.unsafeurl";
    public static String pcopCertificate =  "com.syvetra.pcop.certificate";
    public static String pcopAlias =  "com.syvetra.pcop.alias";
    public static String pcopIntegrationDate =  "com.syvetra.pcop.integrationdate";
    public static String pcopWizardCompleted =  "com.syvetra.pcop.wizardcompleted";
    /**
     * pcopCustomerGuid, pcopCustomerId and pcopCustomerData share "com.syvetra.pcop.customer", so
     * that stem selects all three.
     */
    public static String pcopCustomerId =  "com.syvetra.pcop.customerid";
    public static String pcopCustomerData =  "com.syvetra.pcop.customerdata";
    public static String pcopSchedulerPeriod =  "com.syvetra.pcop.schedulerperiod";
    public static String pcopSchedulerLastCheckDate =  "com.syvetra.pcop.schedulerlastcheckdate";
    public static String pcopLicensedUnits =  "com.syvetra.pcop.licensedunits";
    /**
     * The report id, scheduler and status-after-first-update keys here have counterparts under
     * "com.syvetra.aether." further down with the same last segments; the prefixes differ, so the
     * two groups address separate entries.
     */
    public static String pcopLastSentReportId =  "com.syvetra.pcop.lastsentreportid";
    public static String pcopPendingUpdatedReportIds =  "com.syvetra.pcop.pendingupdatedreportids";
    public static String pcopLastCatalogUid =  "com.syvetra.pcop.lastcataloguid";
    public static String pcopLastUpdateFileUrl =  "com.syvetra.pcop.lastupdatefileurl";
    public static String pcopCatalogUrl =  "com.syvetra.pcop.catalogurl";
    public static String pcopStatusAfterFirstUpdateSent =  "com.syvetra.pcop.statusafterfirstupdatesent";
    public static String antiTheftDmpServerUrl =  "com.syvetra.antitheft.dmpserverurl";
    public static String antiTheftDmpServerApiType  =  "com.syvetra.antitheft.dmpserverapitype";
    /**
     * Sixteen keys follow under "com.syvetra.ui."; fourteen end in ".visible", while
     * uiAboutCorporate and uiInfoPanelDisplayLicenseItem do not, so a ".visible" suffix test picks
     * only the fourteen visibility keys.
     */
    public static String uiAntivirusVisible = "com.syvetra.ui.antivirus.visible" ;
    public static String uiAntiTheftVisible = "com.syvetra.ui.antitheft.visible";
    public static String uiPrivacyAuditorVisible = "com.syvetra.ui.privacyauditor.visible" ;
    public static String uiTaskKillerVisible = "com.syvetra.ui.taskkiller.visible" ;
    public static String uiSettingsVisible = "com.syvetra.ui.settings.visible" ;
    public static String uiExclusionsVisible = "com.syvetra.ui.exclusions.visible" ;
    public static String uiEventHistoryVisible = "com.syvetra.ui.eventhistory.visible" ;
    public static String uiBuyVisible = "com.syvetra.ui.buy.visible" ;
    public static String uiLicenseVisible = "com.syvetra.ui.license.visible" ;
    public static String uiMyAccountVisible = "com.syvetra.ui.myaccount.visible";
    public static String uiContactVisible = "com.syvetra.ui.contact.visible";
    public static String uiAboutVisible = "com.syvetra.ui.about.visible";
    public static String uiWearVisible = "com.syvetra.ui.wear.visible";
    public static String uiMotionAlertVisible = "com.syvetra.ui.motionalert.visible";
    /**
     * Shares "com.syvetra.ui.about." with uiAboutVisible; only the last segment separates them.
     */
    public static String uiAboutCorporate =  "com.syvetra.ui.about.corporate";
    public static String uiInfoPanelDisplayLicenseItem = "com.syvetra.ui.infopanel.displaylicenseitem"  ;
    /**
     * Twenty-two keys share the prefix "com.syvetra.support.", ending at
     * supportIsCapturingDiagnose.
     */
    public static String supportUser =  "com.syvetra.support.user";
    public static String supportData = "com.syvetra.support.data";
    public static String supportUrl=  "com.syvetra.support.url";
    public static String supportAutoAlarmPeriodMinutes = "com.syvetra.support.autoalarmperiodminutes";
    public static String supportDescription = "com.syvetra.support.description";
    public static String supportEmail = "com.syvetra.support.email";
    public static String supportActive = "com.syvetra.support.active";
    public static String supportClientId = "com.syvetra.support.clientid";
    public static String supportCustInfo = "com.syvetra.support.custinfo";
    public static String supportGlobalCustomerId = "com.syvetra.support.globalcustomerid";
    public static String supportNatOrg = "com.syvetra.support.natorg";
    public static String supportHostname = "com.syvetra.support.hostname";
    public static String supportAlarmWhen = "com.syvetra.support.alarmwhen";
    /**
     * supportUploadPending's string is a prefix of supportUploadPendingFiles'; the prefix
     * "com.syvetra.support.upload" selects these four keys and supportUploadAetherFiles, five in
     * all.
     */
    public static String supportUploadPending = "com.syvetra.support.uploadpending";
    public static String supportUploadPendingFiles = "com.syvetra.support.uploadpendingfiles";
    public static String supportUploadCustomerInfo = "com.syvetra.support.uploadcustormerinfo";
    public static String supportUploadPcopFiles = "com.syvetra.support.uploadpcopfiles";
    public static String supportNotifyVisibilityChange = "com.syvetra.support.notifyvisibilitychange";
    public static String supportProduct = "com.syvetra.support.product";
    /**
     * A separate key from doNotAnalyzeRom; the strings differ, so this entry and that one are kept
     * apart.
     */
    public static String supportPreviousScannerDoNotAnalyzeRomStatus = "com.syvetra.support.previousscannerdonotanalyzeromstatus";
    public static String supportUploadAetherFiles = "com.syvetra.support.uploadaetherfiles";
    public static String supportIsCapturingDiagnose = "com.syvetra.support.iscapturingdiagnose";
    
    /**
     * This group of four and the group of eight after it each have their own prefix, and each
     * begins with an activate key followed by a data key.
     */
    public static String adjustActivate = "com.syvetra.adjust.activate";
    public static String adjustData =  "com.syvetra.adjust.data";
    public static String adjustPurchaseSent =  "com.syvetra.adjust.purchasesent";
    public static String adjustMode = "com.syvetra.adjust.mode";
    public static String mixpanelActivate = "com.syvetra.mixpanel.activate";
    public static String mixpanelData = "com.syvetra.mixpanel.data";
    /**
     * The five First...Sent fields share one string stem that ends just before the feature word,
     * so a prefix test on that stem returns exactly those five.
     */
    public static String mixpanelFirstAppUsageSent = "com.syvetra.mixpanel.firstappusagesent";
    public static String mixpanelFirstScanUsedSent = "com.syvetra.mixpanel.firstscanusedsent";
    public static String mixpanelFirstAntiTheftUsedSent = "com.syvetra.mixpanel.firstantitheftusedsent";
    public static String mixpanelFirstBuyUsedSent = "com.syvetra.mixpanel.firstbuyusedsent";
    public static String mixpanelFirstInAppBuyUsedSent = "com.syvetra.mixpanel.firstinappbuyusedsent";
    public static String mixpanelNumberOfScans = "com.syvetra.mixpanel.numberofscans";
    
    /**
     * The first four wear keys sit under "com.syvetra.wear", while the feature dependency
     * keys below sit under "com.syvetra.pandaav.wear". Anything that lists wear settings by
     * prefix needs both.
     */
    public static String wearAtAnchoredToWearable = "com.syvetra.wear.at.anchoredtowearable";
	/**
	 * wearAtAnchoredToWearable and wearAtAllowCommands nest under "com.syvetra.wear.at.";
	 * SMARTWATCH_PAIRED near the end also starts with "com.syvetra.wear.", a fifth key under that
	 * prefix.
	 */
	public static String wearAtAllowCommands = "com.syvetra.wear.at.allowcommands";
	public static String wearAnalyticsUniqueHitWearDetectedSent = "com.syvetra.wear.analytics.uniquehitweardetectedsent";
	public static String wearAnalyticsUniqueHitWearConnectedSent = "com.syvetra.wear.analytics.uniquehitwearconnectedsent";
    /**
     * Each feature dependency key has the form
     * "com.syvetra.pandaav.wear.feature.<feature>.antitheftdependency" for six features (scan,
     * ondemandphoto, alarm, lock, anchor, locate), and a suffix test on ".antitheftdependency"
     * selects exactly these six.
     */
    public static String wearFeatureScanAntiTheftDependency = "com.syvetra.pandaav.wear.feature.scan.antitheftdependency";
    public static String wearFeatureOnDemandPhotoAntiTheftDependency = "com.syvetra.pandaav.wear.feature.ondemandphoto.antitheftdependency";
    public static String wearFeatureAlarmAntiTheftDependency = "com.syvetra.pandaav.wear.feature.alarm.antitheftdependency";
    public static String wearFeatureLockAntiTheftDependency = "com.syvetra.pandaav.wear.feature.lock.antitheftdependency";
    public static String wearFeatureAnchorAntiTheftDependency = "com.syvetra.pandaav.wear.feature.anchor.antitheftdependency";
    public static String wearFeatureLocateAntiTheftDependency = "com.syvetra.pandaav.wear.feature.locate.antitheftdependency";
    public static String antiTheftFeatureVisibility = "com.syvetra.antitheft.featurevisibility";
    public static String settingsReceiverMessageKey = "com.syvetra.pandaav.settings.receivermessagekey";
    /**
     * Seven in-app keys share "com.syvetra.inappg."; the three recovery keys add a common
     * "recovery" stem, and the two server keys share another stem.
     */
    public static String inAppRecoveryStatus = "com.syvetra.inappg.recoverystatus";
    public static String inAppRecoveryData = "com.syvetra.inappg.recoverydata";
    public static String inAppRecoveryStartDateTime = "com.syvetra.inappg.recoverystartdatetime";
    public static String inAppPandaServerUrl = "com.syvetra.inappg.pandaserverurl";
    public static String inAppPandaServerData = "com.syvetra.inappg.pandaserverdata";
     public static String inAppLastPurchasedCode= "com.syvetra.inappg.lastpurchasedcode";
    public static String inAppPurchaseInProgress = "com.syvetra.inappg.purchaseinprogress";
    /**
     * Four keys share "com.syvetra.eventtrack."; the two url keys and the two sent markers are
     * each separate entries.
     */
    public static String eventTrackDeviceUrl = "com.syvetra.eventtrack.deviceurl";
    public static String eventTrackInstallUrl = "com.syvetra.eventtrack.installurl";
    public static String eventTrackActiveLastSent = "com.syvetra.eventtrack.activelastsent";
    public static String eventTrackInstallEventSent = "com.syvetra.eventtrack.installeventsent";
    
    /**
     * Five keys sit under "com.syvetra.rss."; rssFeedUrl and rssFeedSpainUrl are separate entries
     * and neither string is a prefix of the other.
     */
    public static String rssActive = "com.syvetra.rss.active";
    public static String rssShowOnlyUnread = "com.syvetra.rss.showonlyunread";
    public static String rssShowDialogToSetAllNotifications = "com.syvetra.rss.showdialogtosetallnotifications";
    public static String rssFeedUrl = "com.syvetra.rss.feedurl";
    public static String rssFeedSpainUrl = "com.syvetra.rss.feedspainurl";
    
    /**
     * All five app-lock keys share "com.syvetra.applock."; appLockActive ends in ".active" and is
     * not a prefix of any other key.
     */
    public static String appLockActive = "com.syvetra.applock.active";
    public static String appLockData = "com.syvetra.applock.data";
    public static String appLockUnlockTimerActive = "com.syvetra.applock.unlocktimeractive";
    public static String appLockLockSystemSettingsActive = "com.syvetra.applock.locksystemsettingsactive";
    public static String appLockTimeToAllowEnterCode = "com.syvetra.applock.timetoallowentercode";
    
    /**
     * The only key under "com.syvetra.phonecallcontrol."; licenseModulesPhoneControl below ends in
     * "phonecontrol", a different segment, so a text search for one does not find the other.
     */
    public static String phoneCallControlActive = "com.syvetra.phonecallcontrol.active";
    
    /**
     * COMMERCIAL_NOTIFICATIONS near the end copies notificationsCommercialActive; the five
     * notification keys share "com.syvetra.notifications.".
     */
    public static String notificationsCommercialActive = "com.syvetra.notifications.commercialnotificationsactive";
    public static String notificationsRssActive = "com.syvetra.notifications.rssnotificationsactive";
    public static String notificationsRssNonUrgentActive = "com.syvetra.notifications.rssnotificationsnonurgentactive";
    public static String notificationsAnalysisActive = "com.syvetra.notifications.analysisnotificationsactive";
    public static String notificationsDynamicIdsList = "com.syvetra.notifications.dynamicidslist";
    
    /**
     * The only key under "com.syvetra.license." with a dot; the licenseModules keys below begin
     * "com.syvetra.licensemodules.", so a startsWith test on "com.syvetra.license" without the
     * trailing dot matches this key and all ten module keys.
     */
    public static String licensePendingPromoData = "com.syvetra.license.pendingpromodata";
    /**
     * These two keys share one prefix; licenseModulesInstaller further down is a separate key
     * under "com.syvetra.licensemodules.".
     */
    public static String pandaInstallerActive = "com.syvetra.pandainstaller.active";
    public static String pandaInstallerExtractFileFromContent = "com.syvetra.pandainstaller.extractfilefromcontent";
    public static String firebaseDynamicLink = "com.syvetra.firebase.dynamiclink";
    
    /**
     * These two are the only keys in the class whose strings contain underscores, and they must be
     * matched with the underscores exactly as written.
     */
    public static String admobIdsIntersticialAfterScan = "com.syvetra.admob.ids.intersticial_after_scan";
    public static String admobIdsBannerRssList = "com.syvetra.admob.ids.banner_rss_list";

    // Aether
    public static String aetherServerUrl = "com.syvetra.aether.aetherserverurl";
    /**
     * aetherServerUrl's string is a prefix of this one, so a startsWith test on the former also
     * matches the scheme key.
     */
    public static String aetherServerUrlScheme = "com.syvetra.aether.aetherserverurlscheme";
    public static String aetherUrlSites = "com.syvetra.aether.urlsites";
    public static String aetherSiteInitData = "com.syvetra.aether.siteinitdata";
    /**
     * Five keys begin "com.syvetra.aether.site": the init data and sec pair, the plain data and
     * sec pair, and aetherSiteId; aetherUrlSites ends in "urlsites" and is not among them.
     */
    public static String aetherSiteInitSec = "com.syvetra.aether.siteinitsec";
    public static String aetherSiteData = "com.syvetra.aether.sitedata";
    public static String aetherSiteSec = "com.syvetra.aether.sitesec";
    public static String aetherServerDateOffset = "com.syvetra.aether.serverdateoffset";
    /**
     * aetherSiteId and aetherDeviceId keep an upper-case "I" in their strings; with
     * autoRemoveMalwareSdActive they are the only three keys that are not all lower case, so
     * lookups must use the exact casing.
     */
    public static String aetherSiteId= "com.syvetra.aether.siteId";
    public static String aetherDeviceId= "com.syvetra.aether.deviceId";
    public static String aetherUpdateCatalogEtag= "com.syvetra.aether.updatecatalogetag";
    public static String aetherLastSentReportId= "com.syvetra.aether.lastsentreportid";
    public static String aetherPendingUpdatedReportIds= "com.syvetra.aether.pendingupdatedreportids";
    public static String aetherSchedulerLastCheckDate= "com.syvetra.aether.schedulerlastcheckdate";
    public static String aetherSchedulerPeriod= "com.syvetra.aether.schedulerperiod";
    public static String aetherStatusAfterFirstUpdateSent= "com.syvetra.aether.statusafterfirstupdatesent";
    /**
     * Three last-hash keys cover software inventory, status and hardware inventory;
     * softwareInventoryActive and hardwareInventoryActive below are separate keys outside the
     * aether prefix.
     */
    public static String aetherSoftwareInventoryLastHash= "com.syvetra.aether.softwareinventorylasthash";
    public static String aetherStatusLastHash= "com.syvetra.aether.statuslasthash";
    public static String aetherHardwareInventoryLastHash= "com.syvetra.aether.hardwareinventorylasthash";
    public static String aetherGroupId= "com.syvetra.aether.groupid";
    public static String aetherGcmSenderId= "com.syvetra.aether.gcmsenderid";
    public static String aetherJwtData= "com.syvetra.aether.jwtdata";
    public static String aetherLastLicenseInfo= "com.syvetra.aether.lastlicenseinfo";
    public static String aetherIntegrationFileProcessData= "com.syvetra.aether.integrationfileprocessdata";
    public static String aetherIntegrationFileInit= "com.syvetra.aether.integrationfileinit";
    public static String aetherActionSetag= "com.syvetra.aether.actionsetag";

    public static String softwareInventoryActive = "com.syvetra.softwareinventory.active";
    public static String hardwareInventoryActive = "com.syvetra.hardwareinventory.active";

    /**
     * Shares "com.syvetra.product." with PRODUCT_NAME, WEBSITE_DOWNLOADS and
     * WEBSITE_DOWNLOADS_TIME at the end, four keys in all; antiTheftWizardCompleted and
     * pcopWizardCompleted are separate strings.
     */
    public static String productWizardCompleted = "com.syvetra.product.wizardcompleted";

    // License modules
    /**
     * Indicates which antitheft module is active
     */
    public static String licenseModulesAntiTheft = "com.syvetra.licensemodules.antitheft";
    /**
     * Indicates which installer module is active
     */
    public static String licenseModulesInstaller = "com.syvetra.licensemodules.installer";
    /**
     * Indicates which applock module is active
     */
    public static String licenseModulesAppLock = "com.syvetra.licensemodules.applock";

    /**
     * Indicates which av module is active
     */
    public static String licenseModulesAv = "com.syvetra.licensemodules.av";

    /**
     * Indicates which phone control  module is active
     */
    public static String licenseModulesPhoneControl = "com.syvetra.licensemodules.phonecontrol";

    /**
     * Indicates which rss module is active
     */
    public static String licenseModulesRss = "com.syvetra.licensemodules.rss";

    /**
     * Indicates which software inventory  module is active
     */
    public static String licenseModulesInventorySoftware = "com.syvetra.licensemodules.inventorysoftware";

    /**
     * Indicates which hardware inventory  module is active
     */
    public static String licenseModulesInventoryHardware = "com.syvetra.licensemodules.inventoryhardware";
   
    /**
     * Indicate if the motion alert is available
     */
    public static String licenseModulesMotionAlert = "com.syvetra.licensemodules.motionalert";

    /**
     * Indicate if the picture alert is available
     */
    public static String licenseModulesPhotoAlert = "com.syvetra.licensemodules.photoalert";

    // Upper-case names used by App and others for keys defined above.
    public static String FIRST_EXECUTION_DONE = firstExecutionDone;
    /**
     * Each alias takes the value its source field holds when the class initializes; static
     * initializers run in declaration order, so the sources above are already set. Moving an alias
     * above its source would be an illegal forward reference at compile time. Because none of
     * these fields is final, reassigning a source later leaves its alias with the old string, and
     * none of them can serve as a case label in a switch on String.
     */
    public static String APP_VERSION = currentAppVersion;
    public static String LOGCAT_ENABLED = logToLogcatEnabled;
    public static String LOGCAT_LEVEL = logcatLevel;
    public static String DISK_LOG_MAX_SIZE = logToDiskMaxSizeBytes;
    public static String PRODUCT_ID = productId;
    public static String LICENSE_EXPIRED = licenseExpired;
    public static String PRODUCT_LICENSE_VERSION = productLicenseVersion;
    public static String COMMERCIAL_NOTIFICATIONS = notificationsCommercialActive;
    public static String AUTO_UPDATE_ENABLED = automaticUpdates;
    /**
     * PROTECTION_ENABLED resolves to activatePermanent's string, not to a key containing
     * "protection"; the only such string belongs to antiTheftUninstallProtectionActive, which
     * ANTI_UNINSTALL_ACTIVE copies.
     */
    public static String PROTECTION_ENABLED = activatePermanent;
    public static String ANTI_UNINSTALL_ACTIVE = antiTheftUninstallProtectionActive;
    public static String ACTIVATION_CODE = licenseActivationCode;
    public static String ACTIVATION_USER = licenseUser;
    public static String LICENSE_VERSION = licenseVersionType;
    /**
     * INSTALLATION_TIME copies appInstallDate, not genericInstallDate; those two strings differ
     * and name separate entries.
     */
    public static String INSTALLATION_TIME = appInstallDate;
    /**
     * SCHEDULED_SCAN_ENABLED copies scheduledScanFeatureActive, so its string sits under the
     * ".engine." segment.
     */
    public static String SCHEDULED_SCAN_ENABLED = scheduledScanFeatureActive;
    /**
     * EXCLUSIONS_ENABLED and EXCLUDE_ENABLED both copy excludeActionAllowed, so three field names
     * address one key and a write through any of them is read back through the others.
     */
    public static String EXCLUSIONS_ENABLED = excludeActionAllowed;
    public static String EXCLUDE_ENABLED = excludeActionAllowed;

    // Keys with no counterpart above.
    public static String ACTIVATION_TIME = "com.syvetra.pandaav.activationtime";
    /**
     * Each field in this last group holds its own literal; none repeats a string declared above,
     * so each names an entry no other field in the class reaches.
     */
    public static String DEVICE_ADMIN_ACTIVE = "com.syvetra.pandaav.deviceadminactive";
    public static String INSTALLATION_CONTROL_CURRENT_DAY = "com.syvetra.pandaav.installationcontrolcurrentday";
    public static String INSTALLATION_CONTROL_MAX_DAYS = "com.syvetra.pandaav.installationcontrolmaxdays";
    public static String LEGACY_ANTI_UNINSTALL_ACTIVE = "com.syvetra.pandaav.antiuninstallactive";
    /**
     * LEGACY_PRODUCT_NAME and PRODUCT_NAME differ in prefix ("com.syvetra.pandaav." versus
     * "com.syvetra.product.") and in last segment; LEGACY_WEBSITE_DOWNLOADS and WEBSITE_DOWNLOADS
     * differ in prefix only. Each pair names two separate entries.
     */
    public static String LEGACY_PRODUCT_NAME = "com.syvetra.pandaav.productname";
    public static String LEGACY_WEBSITE_DOWNLOADS = "com.syvetra.pandaav.websitedownloads";
    /**
     * Shares the stem "com.syvetra.pcop.integration" with pcopIntegrationDate, so a prefix test on
     * that stem matches both.
     */
    public static String PCOP_INTEGRATION_FLAGS = "com.syvetra.pcop.integrationflags";
    public static String PENDING_UPGRADE_VERSION = "com.syvetra.pandaav.pendingupgradeversion";
    public static String PRODUCT_NAME = "com.syvetra.product.name";
    public static String SCAN_ON_INSTALL_ENABLED = "com.syvetra.pandaav.scanoninstallenabled";
    public static String SMARTWATCH_PAIRED = "com.syvetra.wear.smartwatchpaired";
    public static String UPGRADED_FROM_OLD_VERSION = "com.syvetra.pandaav.upgradedfromoldversion";
    /**
     * WEBSITE_DOWNLOADS's string is a prefix of WEBSITE_DOWNLOADS_TIME's, so only an exact
     * comparison separates the two.
     */
    public static String WEBSITE_DOWNLOADS = "com.syvetra.product.websitedownloads";
    public static String WEBSITE_DOWNLOADS_TIME = "com.syvetra.product.websitedownloadstime";
    /**
     * Both of these sit under "com.syvetra.pandaav.engine." with the scheduled-scan keys, not
     * beside update keys such as firstUpdateDone or lastUpdateTime near the top.
     */
    public static String ENGINE_UPDATED = "com.syvetra.pandaav.engine.engineupdated";
    public static String NEED_COMPLETE_UPDATE = "com.syvetra.pandaav.engine.needcompleteupdate";

}
