package com.syvetra.utils;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.LocalBroadcastManager;

import com.syvetra.aether.AetherBroadcastEventReceiver;
import com.syvetra.aether.AetherConfigManager;
import com.syvetra.aether.AetherFeature;
import com.syvetra.aether.AetherScheduler;
import com.syvetra.aether.SigfileCatalogManager;
import com.syvetra.aether.licensing.LicensePayload;
import com.syvetra.antitheft.AntitheftManager;
import com.syvetra.antitheft.DeviceAdminManager;
import com.syvetra.corporatecommons.Messages;
import com.syvetra.corporatecommons.ProductModulesManager;
import com.syvetra.corporatecommons.ReportManagerReceiver;
import com.syvetra.diagnosis.DiagnosisManager;
import com.syvetra.engine.EngineScheduler;
import com.syvetra.engine.EventManager;
import com.syvetra.engine.EventTimerTask;
import com.syvetra.firebase.FirebaseCrashReporter;
import com.syvetra.firebase.RemoteConfigManager;
import com.syvetra.inappg.OfferManager;
import com.syvetra.inappg.PandaPurchaseBroker;
import com.syvetra.inappg.PandaPurchaseManager;
import com.syvetra.inappg.PurchaseHandler;
import com.syvetra.inappg.PurchaseRequest;
import com.syvetra.inappg.RecoveryAlarmReceiver;
import com.syvetra.inappg.SkuData;
import com.syvetra.license.GenericLicenseActuator;
import com.syvetra.license.LicenseStatusManager;
import com.syvetra.license.LicenseUtils;
import com.syvetra.license.PreinstalledInfoUtils;
import com.syvetra.marketing.EventTrackingHelper;
import com.syvetra.marketing.MarketingAnalyticsManager;
import com.syvetra.marketing.AnalyticsTracker.UserProperty;
import com.syvetra.marketing.MixpanelHelper;
import com.syvetra.notifications.PandaNotifications;
import com.syvetra.pandaav.MainActivity;
import com.syvetra.pandaav.PeriodicCheckManager;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.engine.IEventInterface;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.pcop.PCOPScheduler;
import com.syvetra.pcop.PcopCatalogManager;
import com.syvetra.pcop.PcopUtils;
import com.syvetra.pcop.LicenseStatusChecker;
import com.syvetra.pcop.R;
import com.syvetra.phonecallcontrol.CallBlockManager;
import com.syvetra.support.SupportUtils;
import com.syvetra.updater.CatalogManager;
import com.syvetra.updater.UpdateManager;
import com.syvetra.updater.XmlCatalogParser;
import com.syvetra.upgrade.ScanScheduleRestorer;
import com.syvetra.wear.WearHelper;
import com.syvetra.whitemark.IdsWhiteMark;
import com.syvetra.whitemark.WhiteMarkHelper;

import java.io.File;
import java.util.List;
import java.util.Timer;

import org.apache.commons.io.FileUtils;

// class App definition
// Contains the application level code
//
public class App extends MultiDexApplication implements PandaPurchaseManager.Listener {

	private static final String TAG = "App";

	private static App instance = null;

	private UpdateManager updaterManager = null;

	private static Context context = null;

	private DiagnosisManager diagnosisManager = null;

	private static String packageName = "";

	private PandaPurchaseManager inAppManager = null;

	// Method: App
	// Constructor
	//
	public App() {
		Log.d(TAG, "App() -> Constructor");
	}

	// Method: onCreate
	// This method is called the first time the App is launched
	// and the Application class is instantiated.
	// Please note that this method is called before any call to onReceive, onActivityCreated, ...
	//
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate() -> Constructor");

		context = getApplicationContext();
		packageName = getApplicationContext().getPackageName();

		// This is registered before the first SettingsManager is created, in loadLogConfig and
		// checkUpgrade.
		SettingsManager.setFactoryConfigRawResourceIds(R.raw.factory_settings, -1);

		loadLogConfig();

		Log.i(TAG, "onCreate");

		// This is set before initManagers, so code reached from there that calls getInstance gets
		// this object rather than null.
		instance = this;

		// This must run before the asynchronous status check below, because it assigns
		// diagnosisManager.
		initManagers();

		Analytics.init(CommonUtils.getInstallationUuid(this));
		MarketingAnalyticsManager.getInstance();

		// Init Firebase Remote Config
		RemoteConfigManager.getInstance();

		// Init connection with Wear device
        WearHelper.getInstance().initConnection();
        
        //Start an asynchronous license status check
        diagnosisManager.checkStatusAsync(null, false);
        
        startPeriodicChecks();

        // The purchase manager is kept only while a pending fix exists; notifyResult later
        // disposes of it.
        startRecovery("RecoveryFromApp");

        ProductModulesManager.getInstance().start();
	}

	// Method: getAppContext
	// Gets the static native android context
	//
	public static Context getAppContext() {
		
		// This can still return null after the report, so callers must cope with a null context.
		if (context == null) {
			FirebaseCrashReporter.logProductException("Invalid App context");
		}
		return context;
	}

	public static Context getContext() { return getAppContext(); }

	// Method: setContext
	// Sets the static android context
	//
	public static void setContext(Context context1) {
		context = context1;
	}

	// Method: initManagers
	// Manager initialization method.
	//
	public void initManagers() {		
		
		// The upgrade runs first, so migrated settings are in place before the license checker and
		// updater are chosen.
		checkUpgrade();
		
        setLicenseCheckers();
        
		setUpdaters();
	}
	
	public void startPcopScheduler() {
		// The managed-environment alarm is set only when integration is enabled.
		if (PcopUtils.isIntegrationEnabled()){
			PCOPScheduler.setAlarm(getAppContext(),true);
		} 
	}

    public void startAetherScheduler() {
        // The cloud alarm is set only when the integrator is active.
        if (ProductInfoUtils.isIntegratorActive()) {
            AetherScheduler.setAlarm(getAppContext(), true);
        }
    }

	private void startRecovery(String origin) {
		inAppManager = new PandaPurchaseManager(this, new PandaPurchaseBroker(), origin);
		// When no fix is pending, the manager is dropped at once and notifyResult has nothing to
		// dispose.
		if (!inAppManager.checkPendingFix()) {
			inAppManager = null;
		}
	}
	
	// Method: checkUpgrade
	// This method checks if the current version of the installed 
	// app corresponds to a version without any change on its settings 
	// or it is an upgrade and some settings must me changed.
	//
	private void checkUpgrade() {
		
		Log.i(TAG, "checkUpgrade");
		
		SettingsManager settings = new SettingsManager(this);		

		// This holds the "done" flag, so true means the app has run before and false takes the
		// first-execution branch. This method never writes that key.
		boolean firstExecution = settings.getConfigBoolean(PreferenceKeys.FIRST_EXECUTION_DONE, false);

		// A missing APP_VERSION reads as 1, which every migration block excludes.
		int currentAppVersion = settings.getConfigInt(PreferenceKeys.APP_VERSION, 1);
		
		int newAppVersion = PackageUtils.getCurrentVersionCode();
		
		// A zero version is only logged. Zero is not greater than a stored version of 1 or more,
		// so no upgrade steps run.
		if (newAppVersion==0){
			FirebaseCrashReporter.logMessage("App: Check upgrade app version failed equals zero");
		}
		
		if (firstExecution) {
			// Not first execution
			Log.i(TAG, "currentAppVersion " + currentAppVersion + " newAppVersion " + newAppVersion);

			// If the new version of the app is greater than the stored version, we have an upgrade
			if (newAppVersion > currentAppVersion) {

                // Each block below runs only for the stored version range it tests. The shared
                // lower bound of more than 1 skips installs whose APP_VERSION read back as the
                // default 1. For example, upgrading from 20 runs every block from "<= 20" onward,
                // but neither the "<= 13" block nor the 61..71 block.
                Log.i(TAG, "Upgrading");

                //Refresh settings map
                settings.upgradeConfig();

                if ((currentAppVersion > 1) && (currentAppVersion <= 13)) {
                    // This is an upgrade, not a new install
                    // Delete the "defs" folder and force an update.
                    deleteLegacyFiles();
                    //Restore admin enabled flag
                    setDeviceAdminFlag();
                }

                if ((currentAppVersion > 1) && (currentAppVersion <= 20)) {
                    // This is an upgrade, not a new install
                    //Save the current network status
                    InternetUtils.saveConnectedState();
                    //Init license check alarm
                    DiagnosisManager.scheduleLicenseCheckAlarm(this);
                }

                if ((currentAppVersion > 1) && (currentAppVersion <= 26)) {
                    //For old versions, scheduled scans are always active
                    EngineScheduler.setScheduledScansActive(true);
                }

				//When license scheme changed, we Need to check if the user is valid and
				// set the activation state status
                if ((currentAppVersion > 1) && (currentAppVersion <= 27)) {

                	// This block must stay ahead of the later blocks that read PRODUCT_ID, because
                	// for any stored id without 5451 it rewrites PRODUCT_ID to 4051 or 4052.
                	boolean bActivated=false;
                	SettingsManager settingsMgr = new SettingsManager(this);

					boolean bExpired = settingsMgr.getConfigBoolean(PreferenceKeys.LICENSE_EXPIRED, false);
					boolean bFreemiumVersion = false;
					String productId = ProductInfoUtils.getStoredProductId(this);
					Log.i(TAG, "Previous product id: " + productId);

					// The stored id is matched as text, so any id containing 5451 keeps its saved
					// integration state and PRODUCT_ID is not rewritten.
					if (productId.contains("5451")) {

						Log.i(TAG, "PCOP version detected, activated status is:" + PcopUtils.isIntegrationEnabled());

						//PCOP version. Restore saved status
						bActivated = PcopUtils.isIntegrationEnabled();

					}else {
						long lastCheckTime = LicenseUtils.getInstance().getLastCheckTime(this);
						// Only a stored last-check value of exactly 7 selects 4052 and the free
						// flag; every other value gives 4051.
						if (lastCheckTime == 7) {

							Log.i(TAG, "Detect free version, change product id to 4052");

							//It's freemium version
							bFreemiumVersion = true;
							settingsMgr.setConfigLong(PreferenceKeys.PRODUCT_ID, 4052L);
						}else{
							Log.i(TAG, "Detect pro version, change product id to 4051");

							settingsMgr.setConfigLong(PreferenceKeys.PRODUCT_ID, 4051L);
						}

                        //For next logic. Check if license is valid
                        bActivated = (settingsMgr.getConfigString(PreferenceKeys.ACTIVATION_CODE, "").length() > 0) &&
                                (settingsMgr.getConfigString(PreferenceKeys.ACTIVATION_USER, "").length() > 0) &&
                                (settingsMgr.getConfigLong(PreferenceKeys.ACTIVATION_TIME, 0L) != 0L);

                    }

					//We need to set the activation state if the check of license is valid and
					// the expiration date

					if (!bActivated) {
						// For ids without 5451, bActivated needs a non-empty activation code, a
						// non-empty activation user and a non-zero activation time. An expired
						// product flagged free above still ends up VALID.
						LicenseUtils.getInstance().setActivationState(
								this, LicenseUtils.LicenseStatus.NO_ACTIVATED);
					} else {
						//The license had been activated
						//Get expiration status
						if (bExpired && !bFreemiumVersion) {
							LicenseUtils.getInstance().setActivationState(
									this, LicenseUtils.LicenseStatus.EXPIRED);
						} else {
							LicenseUtils.getInstance().setActivationState(
									this, LicenseUtils.LicenseStatus.VALID);
						}
					}
				}


				Log.i(TAG, "upgrade pcop currentAppVersion " + currentAppVersion + " productId " + settings.getConfigLong(PreferenceKeys.PRODUCT_ID, 0));

				// This reads PRODUCT_ID after the "<= 27" block may have rewritten it. Only 5451
				// installs upgraded from 2..24 whose license is expired take the backup values.
				if ((currentAppVersion > 1) && (currentAppVersion <= 24)
						&& (settings.getConfigLong(PreferenceKeys.PRODUCT_ID, 0) == 5451)) {
					// This is an upgrade, not a new install

					if (LicenseUtils.getInstance().isExpired(this)) {
						Log.i(TAG, "upgrade pcop restoring backup config");

						// The defaults apply to keys missing from the backup preferences:
						// protection, auto-update and scan-on-install default to true, and
						// scheduled scan defaults to false.
						SettingsManager backupSettings = new SettingsManager(getAppContext(), "com.syvetra.pandaav.backup");

						SettingsManager currentSettings = new SettingsManager(getAppContext());

						currentSettings.setConfigBool(PreferenceKeys.PROTECTION_ENABLED,
								backupSettings.getConfigBoolean(PreferenceKeys.PROTECTION_ENABLED, true));
						currentSettings.setConfigBool(PreferenceKeys.AUTO_UPDATE_ENABLED,
								backupSettings.getConfigBoolean(PreferenceKeys.AUTO_UPDATE_ENABLED, true));
						currentSettings.setConfigBool(PreferenceKeys.SCHEDULED_SCAN_ENABLED,
								backupSettings.getConfigBoolean(PreferenceKeys.SCHEDULED_SCAN_ENABLED, false));
						currentSettings.setConfigBool(PreferenceKeys.SCAN_ON_INSTALL_ENABLED,
								backupSettings.getConfigBoolean(PreferenceKeys.SCAN_ON_INSTALL_ENABLED, true));
					} else {
						Log.i(TAG, "upgrade pcop is not expired");
					}
				} else {
					Log.i(TAG, "upgrade pcop no need to upgrade");
				}

                if ((currentAppVersion > 1) && (currentAppVersion <= 38)) {

					// Copy the website downloads value from its previous key
					boolean webSiteDownloads = settings.getConfigBoolean(PreferenceKeys.LEGACY_WEBSITE_DOWNLOADS, false);
					// The legacy value is copied, false when absent, and the time of the copy is
					// stored in milliseconds.
					settings.setConfigBool(PreferenceKeys.WEBSITE_DOWNLOADS, webSiteDownloads);
					settings.setConfigLong(PreferenceKeys.WEBSITE_DOWNLOADS_TIME, System.currentTimeMillis());

					// If the user has no account, clear the stored e-mail
					if (!LicenseUtils.getInstance().hasMyAccount(getAppContext()))
						LicenseUtils.getInstance().setEmail("");

				}

				//Version 28 handled free products wrongly. Set their license status to VALID.
				if (currentAppVersion == 28) {

					// This check matches only an exact stored version of 28, not a range.
					long productId = settings.getConfigLong(PreferenceKeys.PRODUCT_ID, 0);
					if (productId == 4052L) {

						Log.i(TAG, "Detected version bugged with free product. Set status license to VALID");
						LicenseUtils.getInstance().setActivationState(this, LicenseUtils.LicenseStatus.VALID);
					}
				}

				//Mark installations upgraded from versions before 31
				if ((currentAppVersion > 1) && (currentAppVersion < 31)) {
					// The value 1 marks upgrades from 2..30. First installs store 0 instead.
					settings.setConfigInt(PreferenceKeys.UPGRADED_FROM_OLD_VERSION, 1);
				}

				// Set the marketing user properties
				if ((currentAppVersion > 1) && (currentAppVersion < 36)) {
					if (MarketingAnalyticsManager.getInstance().isEnabled()) {
						// Check if paired with smartwatch
						boolean smartwatchPaired = settings.getConfigBoolean(PreferenceKeys.SMARTWATCH_PAIRED, false);
						if (smartwatchPaired) {
							MarketingAnalyticsManager.getInstance().setUserProperty(UserProperty.PROPERTY_HAS_SMARTWATCH.getLabel(), true);
						}
						// Get the product ID
						MarketingAnalyticsManager.getInstance().setUserProperty(UserProperty.PROPERTY_ACTIVATION_TYPE.getLabel(), ProductInfoUtils.getStoredProductId(getAppContext()));
						// Get the anti-theft status
						boolean isAntitheftActive = AntitheftManager.getInstance().isActive();
						MarketingAnalyticsManager.getInstance().setUserProperty(UserProperty.PROPERTY_ANTITHEFT_ACTIVE.getLabel(), isAntitheftActive);
						// Get the registered account status and method
						if (LicenseUtils.getInstance().isRegisteredUser(getAppContext()) && LicenseUtils.getInstance().hasMyAccount(getAppContext())) {
							MarketingAnalyticsManager.getInstance().setUserProperty(UserProperty.PROPERTY_REGISTERED_USER.getLabel(), true);
							MarketingAnalyticsManager.getInstance().setUserProperty(UserProperty.PROPERTY_REGISTRATION_METHOD.getLabel(), "Email");
						} else {
							MarketingAnalyticsManager.getInstance().setUserProperty(UserProperty.PROPERTY_REGISTERED_USER.getLabel(), false);
						}
					}
				}

				//Send the license version type and custom id
				if ((currentAppVersion > 1) && (currentAppVersion<44)) {
					if (MarketingAnalyticsManager.getInstance().isEnabled()) {
						MarketingAnalyticsManager.getInstance().setUserProperty(UserProperty.PROPERTY_LICENSE_VERSION_TYPE.getLabel(), LicenseUtils.getInstance().getLicenseVersion(getAppContext()).ordinal());
						MarketingAnalyticsManager.getInstance().setUserProperty(UserProperty.PROPERTY_CUSTOM_ID.getLabel(), ProductInfoUtils.getCustomId());
					}

					//If product id is pro, clean the offers
					if (settings.getConfigLong(PreferenceKeys.PRODUCT_ID, 0) == 4051L){

						OfferManager.getInstance().clearOffers();

					}
				}

				// For PCOP products, copy the previous anti-uninstall setting into its new key
				if ((currentAppVersion > 1) && (currentAppVersion < 42)) {
					// New configuration keys should be loaded by now
					if (settings.getConfigLong(PreferenceKeys.PRODUCT_ID, 0) == 5451L) {
						// This relies on upgradeConfig having already added the new key. The
						// legacy value defaults to false when absent.
						settings.setConfigBool(PreferenceKeys.ANTI_UNINSTALL_ACTIVE,
								settings.getConfigBoolean(PreferenceKeys.LEGACY_ANTI_UNINSTALL_ACTIVE, false));
					}
				}

                if ((currentAppVersion > 1) && (currentAppVersion < 45)) {
                	//Commercial notifications are active by default
	                if (MarketingAnalyticsManager.getInstance().isEnabled())
		                MarketingAnalyticsManager.getInstance().setUserProperty(UserProperty.PROPERTY_COMMERCIAL_NOTIFICATIONS_ACTIVE.getLabel(), true);
				}

                if ((currentAppVersion>1)&&(currentAppVersion<49)){
                	//Send license status to marketing server
			        if (MarketingAnalyticsManager.getInstance().isEnabled()) {
				        MarketingAnalyticsManager.getInstance().setUserProperty(UserProperty.PROPERTY_LICENSE_STATUS.getLabel(), LicenseUtils.getInstance().getActivationState(this).name());
				        MarketingAnalyticsManager.getInstance().setUserProperty(UserProperty.PROPERTY_LICENSE_EXPIRATION_DATE.getLabel(), Long.valueOf(LicenseUtils.getInstance().getExpirationDate(this)));
				        MarketingAnalyticsManager.getInstance().setUserProperty(UserProperty.PROPERTY_LICENSE_REMAINING_DAYS.getLabel(), (int) LicenseUtils.getInstance().getRemainDays(this));
			        }
                }

				if ((currentAppVersion > 1) && (currentAppVersion < 63)) {
					//Send license status to marketing server
					if (MarketingAnalyticsManager.getInstance().isEnabled()) {
						MarketingAnalyticsManager.getInstance().setUserProperty(UserProperty.PROPERTY_LICENSE_STATUS.getLabel(), LicenseUtils.getInstance().getActivationState(this).name());
						MarketingAnalyticsManager.getInstance().setUserProperty(UserProperty.PROPERTY_LICENSE_EXPIRATION_DATE.getLabel(), Long.valueOf(LicenseUtils.getInstance().getExpirationDate(this)));
						MarketingAnalyticsManager.getInstance().setUserProperty(UserProperty.PROPERTY_LICENSE_REMAINING_DAYS.getLabel(), (int) LicenseUtils.getInstance().getRemainDays(this));
						//Send account status to marketing server
						if (LicenseUtils.getInstance().isRegisteredUser(getAppContext())) {
							MarketingAnalyticsManager.getInstance().setUserProperty(UserProperty.PROPERTY_REGISTERED_USER.getLabel(), true);
							MarketingAnalyticsManager.getInstance().setUserProperty(UserProperty.PROPERTY_REGISTRATION_METHOD.getLabel(), "Email");
							Long timeNow = CommonUtils.getCurrentTimeSeconds();
							MarketingAnalyticsManager.getInstance().setUserProperty(UserProperty.PROPERTY_REGISTRATION_DATE.getLabel(), timeNow);
						} else
							MarketingAnalyticsManager.getInstance().setUserProperty(UserProperty.PROPERTY_REGISTERED_USER.getLabel(), false);
						//Send anti-theft status to marketing server
						MarketingAnalyticsManager.getInstance().setUserProperty(UserProperty.PROPERTY_ANTITHEFT_ACTIVE.getLabel(), AntitheftManager.getInstance().isActive());
						//Send product type to marketing server
						MarketingAnalyticsManager.getInstance().setUserProperty(UserProperty.PROPERTY_ACTIVATION_TYPE.getLabel(), ProductInfoUtils.getStoredProductId(getAppContext()));
						//Send license version to marketing server
						MarketingAnalyticsManager.getInstance().setUserProperty(UserProperty.PROPERTY_LICENSE_VERSION_TYPE.getLabel(), LicenseUtils.getInstance().getLicenseVersion(getAppContext()).ordinal());
						//Send custom id to marketing server
						MarketingAnalyticsManager.getInstance().setUserProperty(UserProperty.PROPERTY_CUSTOM_ID.getLabel(), ProductInfoUtils.getCustomId());
						//Send license product version type to marketing server
						String productVersion = settings.getConfigString(PreferenceKeys.PRODUCT_LICENSE_VERSION, null);
						if (productVersion != null)
							MarketingAnalyticsManager.getInstance().setUserProperty(UserProperty.PROPERTY_LICENSE_PRODUCT_LICENSE_VERSION.getLabel(), productVersion);
						//Send Commercial notifications status to marketing server
						boolean commercialNotifications = settings.getConfigBoolean(PreferenceKeys.COMMERCIAL_NOTIFICATIONS, false);
						MarketingAnalyticsManager.getInstance().setUserProperty(UserProperty.PROPERTY_COMMERCIAL_NOTIFICATIONS_ACTIVE.getLabel(), commercialNotifications);
					}
				}

				if ((currentAppVersion > 1) && (currentAppVersion < 68)){
					// If this a PCOP version:
					if (settings.getConfigLong(PreferenceKeys.PRODUCT_ID, 0) == 5451) {
						// Get the anti-uninstall value
						boolean isAntiUninstallActive = settings.getConfigBoolean(PreferenceKeys.ANTI_UNINSTALL_ACTIVE, false);
						// Apply it to the anti-theft manager
						AntitheftManager.getInstance().setAntiUninstallEnabled(isAntiUninstallActive);
						// Restore the scan schedules
						ScanScheduleRestorer.restoreScanSchedules();
					}

				}

				// Unlike the other blocks, this range starts above 60, so only stored versions
				// 61..71 run it. A failure is logged and the upgrade carries on.
				if ((currentAppVersion > 60) && (currentAppVersion < 72)) {
					if (MixpanelHelper.getInstance().isEnabled()) {
						try {
							MixpanelHelper.getInstance().fixMixpanelDates();
						} catch(Exception e){
							Log.exception(e);
						}
					}
				}

				// This step needs the telephony feature, so devices without it never get the
				// notification.
				if ((currentAppVersion > 1) && (currentAppVersion < 73) && PhoneUtils.hasTelephonyFeature()) {
					// Get phone call control state
					boolean feat_phone = CallBlockManager.getInstance().isEnabled();
					// If phone call control is enabled
					if (feat_phone) {
						// Show the Phone Call Control upgrade notification
						PandaNotifications.showPhoneCallControlUpgradeNotification();
					}
				}

				if ((currentAppVersion > 1) && (currentAppVersion < 75)) {
					if (MixpanelHelper.getInstance().isEnabled()) {
						// Get the anti-theft status
						MarketingAnalyticsManager.getInstance().setUserProperty(UserProperty.PROPERTY_ANTITHEFT_ACTIVE.getLabel(), AntitheftManager.getInstance().isActive());
					}
				}

				// Migrate the product name and decide the adaptive defense flag
				if ((currentAppVersion > 1) && (currentAppVersion < 77)) {
					// Migrate the product name to its new key
					String currProdName = settings.getConfigString(PreferenceKeys.LEGACY_PRODUCT_NAME, null);
					// The name moves only when the legacy value is non-empty. Otherwise the legacy
					// key stays and PRODUCT_NAME is left unchanged.
					if ((currProdName != null) && (!currProdName.isEmpty())){
						settings.setConfigString(PreferenceKeys.PRODUCT_NAME, currProdName);
						settings.removeItem(PreferenceKeys.LEGACY_PRODUCT_NAME);
					}

					// Decide the flag from the product id
					long productId = settings.getConfigLong(PreferenceKeys.PRODUCT_ID, 0);
					// The flag is true for 4051, for 5451 only when integration flag 64 is set,
					// and for 6202 only when the local payload lists AdaptiveDefense. Any other
					// id, a null payload or a null feature list gives false.
					boolean adaptiveDefenseFlag = false;
					if (productId == 4051L){
						adaptiveDefenseFlag = true;
					} else if (productId == 5451L) {
						// Retrieve the corresponding integrations flags
						int pcopIntegrationFlags = settings.getConfigInt(PreferenceKeys.PCOP_INTEGRATION_FLAGS, 0);
						// Aggregate the corresponding flags
						if (PcopUtils.hasFlag(pcopIntegrationFlags, 64)) {
							adaptiveDefenseFlag = true;
						}
					} else if (productId == 6202L){
						LicensePayload licensePayload = AetherConfigManager.loadLocalConfig();
						if (licensePayload != null && licensePayload.features != null && licensePayload.features.contains(AetherFeature.AdaptiveDefense.name())){
							adaptiveDefenseFlag = true;
						}
					}
					ProductInfoUtils.migrateConfigStrings(adaptiveDefenseFlag);
				}

				//Update the app version stored in the settings
				settings.setConfigInt(PreferenceKeys.APP_VERSION, newAppVersion);

				//Disable the Installation Control mechanism
				checkInstallationControl();

				// APP_VERSION was written just above, after every migration block. If any block
				// throws, that write is never reached, so the next launch enters the upgrade
				// branch again and repeats the migrations.
				checkLicenseVersionWeb();

				// Notify the product upgrade event
				EventManager.startEventService(EventManager.createEventIntent(IEventInterface.eEventIdentifiers.ProductUpgrade, null));

				//Refresh the device admin state
				DeviceAdminManager.refreshAdminState();

				//Report the product version
				MarketingAnalyticsManager.getInstance().setUserProperty(UserProperty.PROPERTY_PRODUCT_VERSION.getLabel(), newAppVersion);

	            //Broadcast for the upgrade process
	            broadcastAsyncUpgrade();
            } else {
				// Equal or lower version codes, including a zero one, change nothing here.
				Log.i(TAG, "Not an upgrade");
			}
		} else {

			// This is a first execution of the App.
			Log.i(TAG, "First execution not done yet. No need to upgrade. Initializing config.");
			// The current version is stored so the next launch sees no upgrade.
			// UPGRADED_FROM_OLD_VERSION is set to 0 here to tell fresh installs from upgrades
			// marked with 1.
			settings.setInitialConfig();
			settings.setConfigInt(PreferenceKeys.APP_VERSION, newAppVersion);
			settings.setConfigInt(PreferenceKeys.UPGRADED_FROM_OLD_VERSION, 0);

			// Set the installation time stamp
			settings.setConfigLong(PreferenceKeys.INSTALLATION_TIME, CommonUtils.getCurrentTimeSeconds());

			//Save the current network status
			InternetUtils.saveConnectedState();

			//Set the preinstalled mode
			setPreinstalledMode();

			//Init the state of the Device Admin
			DeviceAdminManager.refreshAdminState();

			//Report the product version
			MarketingAnalyticsManager.getInstance().setUserProperty(UserProperty.PROPERTY_PRODUCT_VERSION.getLabel(), newAppVersion);

			//Base notifications is active by default
			MarketingAnalyticsManager.getInstance().setUserProperty(UserProperty.PROPERTY_COMMERCIAL_NOTIFICATIONS_ACTIVE.getLabel(), true);

			//Update license status
			MarketingAnalyticsManager.getInstance().setUserProperty(UserProperty.PROPERTY_LICENSE_STATUS.getLabel(), LicenseUtils.getInstance().getActivationState(this).name());

			//Send the install event
			EventTrackingHelper.sendInstallEvent();

			//Schedule product install event and installed apps event
			scheduleInstallEvents();
		}
	}

	private void scheduleInstallEvents(){
		//Schedule product install event

		EventTimerTask task = new EventTimerTask(IEventInterface.eEventIdentifiers.ProductInstall);
		Timer timer = new Timer();
		// 1000 * 60 = 60,000 ms. Each event gets its own Timer and so its own background thread.
		long delay = 1000*60; //1 min
		timer.schedule(task, delay);

		//Schedule installed apps event
		task = new EventTimerTask(IEventInterface.eEventIdentifiers.InstalledApps);
		timer = new Timer();
		// 1000 * 60 * 15 = 900,000 ms after startup.
		delay = 1000*60*15; //15 min
		timer.schedule(task, delay);
	}

	// Method: deleteLegacyFiles
	// This method deletes the legacy signature files to keep the folders clean
	// in case of upgrades.
	//
	private void deleteLegacyFiles() {
		try {
			String externalDef = getFilesDir().getAbsolutePath() + File.separator + "defs";
			// deleteQuietly does not throw when the folder is missing; other errors are logged by
			// the catch.
			FileUtils.deleteQuietly(new File(externalDef));

			Log.i(TAG, "Legacy files deleted");
		}catch(Exception e){
			Log.exception(e);
		}

		// Set the flag that forces an update
		Log.d(TAG, "UpgradeTech. Setting flag to force an update");
		// The forced-update flag is set even when the deletion above failed.
		MainActivity.launchAccountOrLicense(true);
	}

    public void setDeviceAdminFlag() {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getAppContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (devicePolicyManager != null) {
            boolean adminActive = devicePolicyManager.isAdminActive(new ComponentName(getAppContext(), DeviceAdminManager.class));
            // This only ever sets the flag to true; an inactive admin leaves the stored value
            // unchanged.
            if (adminActive) {
                SettingsManager settings = new SettingsManager(getAppContext());
                settings.setConfigBool(PreferenceKeys.DEVICE_ADMIN_ACTIVE, true);
            }
        }
    }

	/**
	 * Gets the static application class instance
	 * 
	 * @return the static application class instance
	 */
	public static App getInstance() {
		return instance;
	}


    // Apply logging preferences
    public void loadLogConfig() {

	    // This uses the static context set through setContext, not this instance.
	    SettingsManager settings = new SettingsManager(context);

        Log.setLogcatEnabled(settings.getConfigBoolean(PreferenceKeys.LOGCAT_ENABLED, false));

        // The default cap is 10 * 1024 * 1024 = 10,485,760 bytes.
        Log.setDiskLogTotalMaxSizeBytes(settings.getConfigLong(PreferenceKeys.DISK_LOG_MAX_SIZE, 10*1024*1024));

        int index = settings.getConfigInt(PreferenceKeys.LOGCAT_LEVEL, 0);
        // The stored level is used as a LogLevelTag ordinal, so it must lie within values(); index
        // 0 is the default.
        Log.setLogcatLevel(Log.LogLevelTag.values()[index]);

        boolean state = Log.getPersistentLogConfigState(context);
        // The persistent log is only switched on here, never off.
        if (state) {
            // If the persistent log is active, apply it
            SupportUtils.setPersistentLog(state);
        }
    }

    //Check if the Installation Control mechanism must be disabled
    private void checkInstallationControl() {

        Log.d(TAG, "disableInstallationControlMechanism: Checking if the Installation Control mechanism has to be deactivated.");

        SettingsManager settings = new SettingsManager(getAppContext());

        if (settings == null) {
            Log.e(TAG, "disableInstallationControlMechanism: Can't get an instance of settings manager!!");
            return;
        }

        int current = settings.getConfigInt(PreferenceKeys.INSTALLATION_CONTROL_CURRENT_DAY, -1);
        // -1 is the read default and means the key is absent, so nothing is changed.
        if (current == -1) {
            Log.e(TAG, "disableInstallationControlMechanism: Can't get the max number of days!!");
            return;
        }

        // Only when the current value is zero the mechanism has to be disabled
        if (current == 0) {
            // Disable it by setting the current value past the maximum
            int total = settings.getConfigInt(PreferenceKeys.INSTALLATION_CONTROL_MAX_DAYS, -1);
            if (total == -1) {
                Log.w(TAG, "disableInstallationControlMechanism: Can't get the max number of days!!");
                // Fall back to 20 when the maximum is not configured
                total = 20;
            }
            // For example, with current 0 and a maximum of 20, the current day becomes 21, one
            // past the maximum.
            current = total + 1;
            Log.d(TAG, "disableInstallationControlMechanism: Disabling mechanism by setting current day to " + current);
            settings.setConfigInt(PreferenceKeys.INSTALLATION_CONTROL_CURRENT_DAY, current);
        }
    }

    // Method: checkLicenseVersionWeb
    // This method verify it the existing product is a webRetail install
    //
    private void checkLicenseVersionWeb() {

        SettingsManager settings = new SettingsManager(getAppContext());

        String licenseVersion= settings.getConfigValue(PreferenceKeys.LICENSE_VERSION);

        // The web-retail decision is made only when LICENSE_VERSION has no stored value; an
        // existing value is left alone.
        if (licenseVersion == null) {
            LicenseUtils.LicenseVersion generalLicenseVersion = LicenseUtils.getInstance().getLicenseVersion(this);
            //If is webRetail mark this variable
            boolean isWebRetail=false;
            if (generalLicenseVersion == LicenseUtils.LicenseVersion.VERSION_WEB) {
                //This product is webRetail
                isWebRetail=true;
            }
            LicenseUtils.getInstance().setPendingAutoActivation(isWebRetail);
        }
    }

    // Method: setUpdaters
    // This method loads from whitemarking the way this version will be
    // updated and configures the update manager accordingly.
    //
    private void setUpdaters() {
        
        WhiteMarkHelper helper = WhiteMarkHelper.getInstance();
        
        updaterManager = UpdateManager.getInstance(this);

        int updatingMechanismTypeValue = helper.getIntValue(IdsWhiteMark.UPDATING_MECHANISM_TYPE);
	    // The whitemark integer is compared with enum ordinals, so reordering
	    // UPDATING_MECHANISM_TYPES changes which updater a given value selects.
	    if (updatingMechanismTypeValue == WhiteMarkHelper.UPDATING_MECHANISM_TYPES.NORMAL_UPDATER.ordinal()) {

        	Log.d(TAG, "setUpdaters: Setting SigFile updater");
        	updaterManager.setUpdateListener(new XmlCatalogParser());
            updaterManager.setCatalog(new CatalogManager());

	    } else if (updatingMechanismTypeValue == WhiteMarkHelper.UPDATING_MECHANISM_TYPES.ADMINISTRATE_UPDATER.ordinal()) {
	    	
        	Log.d(TAG, "setUpdaters: Setting Managed environment updater");
        	updaterManager.setUpdateListener(new com.syvetra.pcop.SigfileCatalogParser());
            updaterManager.setCatalog(new PcopCatalogManager());
            //Start the scheduler for checking the tasks in the managed environment
            startPcopScheduler();
            //Disable Report manager receiver
            ReportManagerReceiver.setEnabled(false);

        } else if (updatingMechanismTypeValue == WhiteMarkHelper.UPDATING_MECHANISM_TYPES.AETHER_ADMINISTRATE_UPDATER.ordinal()) {

            Log.d(TAG, "setUpdaters: Setting Aether Managed environment updater");
            updaterManager.setUpdateListener(new com.syvetra.aether.SigfileCatalogParser());
            updaterManager.setCatalog(new SigfileCatalogManager());
            //Start the scheduler for checking the tasks in the managed environment in Cloud
            startAetherScheduler();
            //The FCM id change is broadcast locally, so its receiver is registered here
            LocalBroadcastManager.getInstance(getAppContext()).registerReceiver(
                    new AetherBroadcastEventReceiver(), new IntentFilter(Messages.FCM_ID_CHANGED));

        } else {
	    	
	        // With an unknown type, neither an update listener nor a catalog is set on the update
	        // manager.
	        Log.e(TAG, "setUpdaters: Unknown update mechanism type. Do nothing. ");        
	    }        
    }
    
    // Method: setLicenseCheckers
    // This method reads from whitemarking the way this version will check
    // the license and sets the correct license checker.
    //
    private void setLicenseCheckers() {

        // This is assigned here, and onCreate calls checkStatusAsync on it after initManagers.
        diagnosisManager = DiagnosisManager.getInstance(this);

        // Set the license actuator
        diagnosisManager.setLicenseActuator(new GenericLicenseActuator());

        WhiteMarkHelper helper = WhiteMarkHelper.getInstance();
        
        updaterManager = UpdateManager.getInstance(this);
        
        int licenseMechanism = helper.getIntValue(IdsWhiteMark.LICENSE_CHECKING_MECHANISM);

        // This is the same ordinal rule as for the updaters, applied to
        // LICENSE_CHECKING_MECHANISMS.
        if (licenseMechanism == WhiteMarkHelper.LICENSE_CHECKING_MECHANISMS.NORMAL_CHECKER.ordinal()) {

            Log.d(TAG, "setLicenseDependencies: Setting retail license checker");
            diagnosisManager.setLicenseChecker(LicenseStatusManager.getInstance());

	    } else if (licenseMechanism == WhiteMarkHelper.LICENSE_CHECKING_MECHANISMS.ADMINISTRATE_CHECKER.ordinal()){
	    	
	    	Log.d(TAG, "setLicenseDependencies: Setting pcop license checker");    	
	    	diagnosisManager.setLicenseChecker(new LicenseStatusChecker());
	    	
	    } else {
	    	
	    	Log.e(TAG, "setLicenseDependencies: Unknown license checker mechanism. Do nothing.");
	    }
    }
    
    /**
	 * Sets the preinstalled mode according to the presence of a license file,
	 * copying it to the external storage when it is found in the internal one.
	 */
	private void setPreinstalledMode() {

		boolean preinstalledMode;

		// The internal license file is checked first and copied out. The external file alone also
		// enables preinstalled mode.
		if (PreinstalledInfoUtils.isLicenseFilePresent(false)) {

			// Copy the license file to the external storage
			PreinstalledInfoUtils.copyLicenseFileToExternal(true);

			preinstalledMode = true;

		} else if (PreinstalledInfoUtils.isLicenseFilePresent(true)) {
			// Preinstalled mode because a license file exists in the external folder
			preinstalledMode = true;
		} else {
			// No license file is detected
			preinstalledMode = false;
		}

		PreinstalledInfoUtils.setPreinstalledMode(preinstalledMode);
	}	

    /**
	 * Gets a value that says if there is an upgrade pending to run.
	 * 
	 * @return True if the upgrade pending exists. False otherwise.
	 */
	public static boolean isUpgradePending() {

		SettingsManager settings = new SettingsManager(getAppContext());

	    // The pending version is read as a long and compared with the int APP_VERSION. With both
	    // keys absent, 0 > 1 is false, so no upgrade is pending.
	    return ( settings.getConfigLong(PreferenceKeys.PENDING_UPGRADE_VERSION, 0) > 
	    			settings.getConfigInt(PreferenceKeys.APP_VERSION, 1) );
	}

    /**
     * Sets the recovery alarm when there is a pending recovery.
     */
    private void registerRecoveryAlarm() {
        if (PandaPurchaseManager.hasPendingRecovery()) {
            new RecoveryAlarmReceiver().setRecoveryAlarm(this, true);
        }
    }

    private void startPeriodicChecks() {
        DiagnosisManager.scheduleLicenseCheckAlarm(context);

        registerRecoveryAlarm();

        PeriodicCheckManager.scheduleAlarm(this, true);
    }

    /**
     * Broadcast to notify other processes of upgrade
     */

    private void broadcastAsyncUpgrade() {
        // We create a broadcast to tell the external app we have an upgrade
        Log.i(TAG, "broadcastAsyncUpgrade");
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.syvetra.upgrade.PRODUCT_UPGRADE_INTENT");
        // Setting the package limits delivery of the broadcast to components of this application's
        // package.
        broadcastIntent.setPackage(App.getAppContext().getPackageName());
        App.getAppContext().sendBroadcast(broadcastIntent);
    }

	public static String getAppPackageName() {

		return App.packageName;
	}

	/**
	 * Only notifyResult acts on purchase callbacks; the other listener methods are intentionally
	 * empty.
	 */
	@Override
	public void notifySkus(PurchaseHandler.PurchaseResult result, List<SkuData> skus) {

	}

	@Override
	public void notifyPending(PurchaseHandler.PurchaseResult result, boolean pendingExists) {

	}

	@Override
	public void notifyPurchase(PurchaseHandler.PurchaseResult result, PurchaseRequest request) {

	}

	@Override
	public void notifyFinalize(PurchaseHandler.PurchaseResult result, String externalId) {

	}

	@Override
	public void notifyResult(PurchaseHandler.PurchaseResult result) {

		try {
			// The null check and reset make disposal happen at most once per manager, even if
			// several results arrive.
			if (inAppManager != null) {
				inAppManager.dispose();
				inAppManager = null;
			}
		} catch (Exception e) {
			Log.exception(e);
		}
	}
}
