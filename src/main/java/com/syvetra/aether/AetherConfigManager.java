/*
 * Fetches device configuration and licence data through ServiceBroker, applies it to the security
 * modules, and caches it in config.json as a single shared UpdateHandler. update sends the feature
 * and container names held in the cached file. On an HTTP 200 reply it applies the Core feature's
 * containers first, then the licence-driven feature switches, then the other features' action
 * items, and finally merges the reply into the file. Licence feature lists are compared with the
 * copy kept in settings, so a module is toggled only when its feature's presence changes. JSON
 * payloads inside items are parsed with Gson into the nested config classes declared here.
 */
package com.syvetra.aether;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.syvetra.aether.licensing.ContentBase;
import com.syvetra.aether.licensing.ContentItem;
import com.syvetra.aether.licensing.ContentValue;
import com.syvetra.aether.licensing.FeatureData;
import com.syvetra.aether.licensing.FeatureEntry;
import com.syvetra.aether.licensing.LicenseInfo;
import com.syvetra.aether.licensing.LicensePayload;
import com.syvetra.aether.licensing.LicenseResponse;
import com.syvetra.antitheft.AntitheftManager;
import com.syvetra.antitheft.PhotoAlertManager;
import com.syvetra.antivirus.InstallerProtectionModule;
import com.syvetra.corporatecommons.UpdateHandler;
import com.syvetra.engine.ResidentMalwareProtectionManager;
import com.syvetra.license.LicenseUtils;
import com.syvetra.notifications.PandaNotifications;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.commons.IExclusionsManager;
import com.syvetra.pandaavapi.commons.IExclusionsManagerEx;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.updater.UpdateManager;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.ExclusionsManager;
import com.syvetra.utils.ProductInfoUtils;
import com.syvetra.whitemark.IdsWhiteMark;
import com.syvetra.whitemark.WhiteMarkHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

public class AetherConfigManager implements UpdateHandler {
    private static final String LOG_TAG = "AetherConfigManager";
    /**
     * Resolved through AetherUtils.getDirPath on each access; read by readConfigFileText and
     * overwritten whole by saveToFile.
     */
    private static final String CONFIG_FILE_NAME = "config.json";

    /**
     * Created lazily by getInstance under the class lock and kept afterwards; update and the file
     * methods synchronize on this one object.
     */
    private static AetherConfigManager instance = null;

    /**
     * All callers share one instance, so concurrent update calls and file reads or writes run one
     * at a time on its monitor.
     */
    public static synchronized AetherConfigManager getInstance(Context context) {
        if(instance == null) {
            instance = new AetherConfigManager();
        }
        return instance;
    }

    private AetherConfigManager() {
    }

    /**
     * When c_bIgnoreSIM is true an empty message is sent. A non-200 result or a licence token that
     * cannot be verified gives ERROR. A 200 reply that lacks the config, featureContents or
     * licenseInfo still returns OK, but nothing is applied or saved.
     */
    @Override
    public synchronized UpdateResult update(boolean c_bIgnoreSIM) {
        UpdateResult updateResult = UpdateResult.OK;
        // When the cached file is used, the message is filled with each cached feature's name and
        // its containers' name and tag pairs, without their content values.
        ConfigMessage msg = new ConfigMessage();

        if (!c_bIgnoreSIM) {
            LicenseResponse lrFile;
            // loadFromFile returns a fresh LicenseResponse instead of null when the file is
            // missing, so the null check only matters when Gson parses the file text to null.
            lrFile = loadFromFile();
            if (lrFile != null) {
                if ((lrFile.featureContents != null) && (lrFile.featureContents.size() > 0)) {
                    for (FeatureEntry feature : lrFile.featureContents) {
                        FeatureData fd = new FeatureData();
                        fd.feature = feature.feature;
                        // feature.contents is iterated without a null check, so every cached
                        // feature entry must carry a container list.
                        for (ContentItem contentItem : feature.contents) {
                            ContentBase cb = new ContentBase();
                            cb.contentName = contentItem.contentName;
                            cb.contentTag = contentItem.contentTag;
                            fd.contents.add(cb);
                        }
                        msg.addItem(fd);
                    }
                }
            }
        }
        ServiceBroker mgr = ServiceBroker.getInstance(App.getAppContext());
        // The reply is read back afterwards from msg through getConfig, so send and getConfig must
        // use the same message object.
        int iResult = mgr.send(msg);
        if (iResult != 200) // Http Result = 200 (means everything is ok)
        {
            Log.e(LOG_TAG, "Error at config step");
            updateResult = UpdateResult.ERROR;
        } else {
            LicenseResponse newLr = msg.getConfig();
            if (newLr == null) {
                return updateResult;
            }
            if (newLr.featureContents == null) {
                return updateResult;
            }
            if (newLr.licenseInfo == null) {
                return updateResult;
            }
            // A licence token that cannot be verified grants nothing, and the config step fails.
            if (newLr.licenseInfo.getPayload() == null) {
                return UpdateResult.ERROR;
            }

            // at first the core configuration has to be applied.
            for (FeatureEntry feature : newLr.featureContents) {
                // Only the first entry named Core is applied, because break stops there. A failure
                // is only logged, so the licence and the other features are still processed.
                if (feature.feature.equals(AetherFeature.Core.name())) {
                    if (applyContainer(feature) == false) {
                        Log.i(LOG_TAG, "Error processing core feature");
                    }
                    break;
                }
            }

            // after of the core has been configured, the features.
            applyFeatureChanges(newLr.licenseInfo);

            // Apply the rest of features contained in the response
            for (FeatureEntry feature : newLr.featureContents) {
                // Non-Core features skip applyContainer. Each of their containers is treated as a
                // list of action items keyed by name.
                if (!feature.feature.equals(AetherFeature.Core.name())) {
                    applyCommunicationsConfig(feature.contents);
                }
            }

            // Saving comes after every apply step and runs even when individual steps failed, so
            // the file then lists what the next update sends.
            mergeConfigFilesAndSave(newLr);
        }
        return updateResult;
    }

    /**
     * Returns the payload saved by the previous applyFeatureChanges, or a payload with an empty
     * feature list when nothing is stored or parsing throws. With the empty list, every feature in
     * the first licence counts as newly added.
     */
    public static LicensePayload loadLocalConfig() {
        LicensePayload lp = new LicensePayload();
        lp.features = new ArrayList<>();

        SettingsManager sm = new SettingsManager(App.getAppContext());
        // The stored value is the Gson JSON of the last applied payload, written by
        // saveLocalConfig.
        String szLicensePayload = sm.getConfigString(PreferenceKeys.aetherLastLicenseInfo, null);
        if (szLicensePayload == null || szLicensePayload.isEmpty()) {
            return lp;
        }
        Gson gson = new Gson();
        try {
            // On a parse exception lp keeps the empty default built above.
            lp = gson.fromJson(szLicensePayload, LicensePayload.class);
        } catch (Exception e) {
            Log.exception(e);
        }

        return lp;
    }

    /**
     * Overwrites the single stored copy that serves as the baseline for the next licence
     * comparison.
     */
    private void saveLocalConfig(LicensePayload lp) {
        Gson gson = new Gson();
        String szLicensePayload = gson.toJson(lp);

        SettingsManager sm = new SettingsManager(App.getAppContext());
        sm.setConfigString(PreferenceKeys.aetherLastLicenseInfo, szLicensePayload);
    }

    /**
     * Compares the feature names in the new token payload with those saved last time, and touches
     * a module only when its name enters or leaves the list. For example, old [Core, Security] and
     * new [Core] disables resident and installer protection by licence, while unchanged features
     * are left alone. The payload must be non-null, which update checks before calling this.
     */
    boolean applyFeatureChanges(LicenseInfo licenseInfo) {
        new SettingsManager(App.getAppContext());

        LicensePayload oldConfig = loadLocalConfig();
        LicensePayload newConfig = licenseInfo.getPayload();

        boolean bOldFeatureStatus = oldConfig.features.contains(AetherFeature.Security.name());
        boolean bNewFeatureStatus = newConfig.features.contains(AetherFeature.Security.name());
        Log.i(LOG_TAG, "security previous " + bOldFeatureStatus + " new " + bNewFeatureStatus);

        if (bNewFeatureStatus != bOldFeatureStatus) {
            ResidentMalwareProtectionManager.getInstance().setEnabledByLicense(bNewFeatureStatus);
            InstallerProtectionModule.getInstance().setEnabledByLicense(bNewFeatureStatus);
        }

        bOldFeatureStatus = oldConfig.features.contains(AetherFeature.SoftwareInventory.name());
        bNewFeatureStatus = newConfig.features.contains(AetherFeature.SoftwareInventory.name());
        Log.i(LOG_TAG, "software inventory previous " + bOldFeatureStatus + " new " + bNewFeatureStatus);

        if (bNewFeatureStatus != bOldFeatureStatus) {
            Log.i(LOG_TAG, "set software inventory feature activation " + bNewFeatureStatus);
            // For both inventory managers the active flag and the licence flag follow the new
            // status together.
            SoftwareInventoryManager.getInstance().setActive(bNewFeatureStatus);
            SoftwareInventoryManager.getInstance().setEnabledByLicense(bNewFeatureStatus);
        }

        bOldFeatureStatus = oldConfig.features.contains(AetherFeature.HardwareInventory.name());
        bNewFeatureStatus = newConfig.features.contains(AetherFeature.HardwareInventory.name());
        Log.i(LOG_TAG, "hardware inventory previous " + bOldFeatureStatus + " new " + bNewFeatureStatus);
        if (bNewFeatureStatus != bOldFeatureStatus) {
            Log.i(LOG_TAG, "set hardware inventory feature activation " + bNewFeatureStatus);
            HardwareInventoryManager.getInstance().setActive(bNewFeatureStatus);
            HardwareInventoryManager.getInstance().setEnabledByLicense(bNewFeatureStatus);
        }

        bOldFeatureStatus = oldConfig.features.contains(AetherFeature.Antitheft.name());
        bNewFeatureStatus = newConfig.features.contains(AetherFeature.Antitheft.name());
        Log.i(LOG_TAG, "antitheft previous " + bOldFeatureStatus + " new " + bNewFeatureStatus);
        if (bNewFeatureStatus != bOldFeatureStatus) {
            // The manager's own licence flag can already match even when the saved payload
            // differed, so the broadcast goes out only when that flag really changes.
            boolean previousFeatureValue = AntitheftManager.getInstance().isEnabledByLicense();
            AntitheftManager.getInstance().setEnabledByLicense(bNewFeatureStatus);

            // If the new state is diferent to the previous we have to update the UI
            if (previousFeatureValue != bNewFeatureStatus) {
                // Notifies that the visibility of the antitheft feature has changed.
                Intent i = new Intent();
                i.setAction("com.syvetra.antitheft.ANTITHEFT_FEATURE_VISIBILITY_CHANGED_INTENT");
                LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(i);
            }
        }

        bOldFeatureStatus = oldConfig.features.contains(AetherFeature.AdaptiveDefense.name());
        bNewFeatureStatus = newConfig.features.contains(AetherFeature.AdaptiveDefense.name());
        Log.i(LOG_TAG, "adaptive defense previous " + bOldFeatureStatus + " new " + bNewFeatureStatus);

        // Only the new presence is passed on; nothing happens when AdaptiveDefense stays present
        // or stays absent.
        if (bNewFeatureStatus != bOldFeatureStatus)
            ProductInfoUtils.migrateConfigStrings(bNewFeatureStatus);

        // A licence is VALID when it lists at least one feature other than Core: an empty list or
        // [Core] gives EXPIRED, while [Core, Antitheft] gives VALID.
        if (!newConfig.features.isEmpty() && !(newConfig.features.size() == 1 && newConfig.features.contains(AetherFeature.Core.name()))) {
            LicenseUtils.getInstance().setActivationState(App.getAppContext(), LicenseUtils.LicenseStatus.VALID);
        } else {
            Log.i(LOG_TAG, "The license is empty or the unique module is core" + bNewFeatureStatus);
            LicenseUtils.getInstance().setActivationState(App.getAppContext(), LicenseUtils.LicenseStatus.EXPIRED);
        }

        // Save the current config to compare next time
        saveLocalConfig(newConfig);
        return false;
    }

    /**
     * Hands the value list of each container of a non-Core feature to applyActionItems; a null
     * container list counts as success.
     */
    boolean applyCommunicationsConfig(ArrayList<ContentItem> listContent) {
        boolean result = true;

        if (listContent == null)
            return true;

        for (ContentItem item : listContent) {
            applyActionItems(item.contents);
        }

        return result;
    }

    /**
     * Dispatches each value by its name. The result reflects only the last recognised item, so an
     * earlier failure followed by a success returns true, and a list with no recognised names
     * returns false.
     */
    boolean applyActionItems(ArrayList<ContentValue> listContent) {
        boolean result = false;

        if (listContent == null)
            return false;

        for (ContentValue value : listContent) {
            Log.d(LOG_TAG, "parseAndProcessContent Process item: " + value.name);

            // value.name must be non-null, because a switch on a null String throws
            // NullPointerException.
            switch (value.name) {
                case "201":
                    result = applyResidentProtectionConfig(value.value);
                    break;
                case "211":
                    result = applyAntitheftConfig(value.value);
                    break;
                default:
                    Log.d(LOG_TAG, "parseAndProcessContent -> Unknown item " + value.name);
                    break;
            }
        }

        return result;
    }

    /**
     * Gson target for the JSON in items named 201. Keys match through the SerializedName
     * annotations, and absent keys leave false, zero or null.
     */
    public class ResidentProtectionConfig {
        @SerializedName("Version")
        public int version;

        @SerializedName("Active")
        public boolean active;

        @SerializedName("UnknownSources")
        public boolean unknownSources;

        @SerializedName("MalwareToDetect")
        public MalwareToDetectConfig malwareToDetect;

        @SerializedName("Exclusions")
        public ExclusionsConfig exclusions;

        public class MalwareToDetectConfig {
            @SerializedName("PUP")
            boolean pup;
        }

        public class ExclusionsConfig {
            @SerializedName("Packages")
            public ArrayList<String> packages;
        }
    }

    /**
     * Gson target for the value named 200 in the GroupConfig container. Each section holds a
     * periodicity, and Update also holds the auto-update switches.
     */
    public class PolicyConfig {
        @SerializedName("State")
        public StatePeriod state;
        @SerializedName("CheckPolicies")
        public CheckPoliciesPeriod checkPolicies;
        @SerializedName("Report")
        public ReportPeriod report;
        @SerializedName("Update")
        public UpdatePeriod update;
        @SerializedName("Scheduler")
        public SchedulerPeriod scheduler;
        @SerializedName("SoftwareInventory")
        public SoftwareInventoryPeriod softwareInventory;
        @SerializedName("HardwareInventory")
        public HardwareInventoryPeriod hardwareInventory;
        @SerializedName("Tasks")
        public TasksPeriod tasks;
        @SerializedName("Actions")
        public ActionsPeriod actions;

        public class StatePeriod {
            @SerializedName("Periodicity")
            public long periodicity;
        }

        public class CheckPoliciesPeriod {
            @SerializedName("Periodicity")
            public long periodicity;
        }

        public class ReportPeriod {
            @SerializedName("Periodicity")
            public long periodicity;
        }

        public class UpdatePeriod {
            @SerializedName("Periodicity")
            public long periodicity;
            @SerializedName("Config")
            public UpdateConfig config;

            public class UpdateConfig {
                @SerializedName("Active")
                public boolean active;
                @SerializedName("OnlyWithWiFi")
                public boolean onlyWithWiFi;
            }
        }

        public class SchedulerPeriod {
            @SerializedName("Periodicity")
            public long periodicity;
        }

        public class SoftwareInventoryPeriod {
            @SerializedName("Periodicity")
            public long periodicity;
        }

        public class HardwareInventoryPeriod {
            @SerializedName("Periodicity")
            public long periodicity;
        }

        public class TasksPeriod {
            @SerializedName("Periodicity")
            public long periodicity;
        }

        public class ActionsPeriod {
            @SerializedName("Periodicity")
            public long periodicity;
        }
    }

    /**
     * Gson target for items named 211. applyAntitheftConfig reads Photo and Location without null
     * checks, so both objects must be present.
     */
    public class CommunicationsConfig {
        @SerializedName("Version")
        public int version;

        @SerializedName("Active")
        public boolean active;

        @SerializedName("PrivacyMode")
        public boolean privacyMode;

        @SerializedName("Photo")
        public PhotoConfig photo;

        @SerializedName("Location")
        public LocationConfig location;

        public class PhotoConfig {
            @SerializedName("Active")
            public boolean active;

            @SerializedName("SendTo")
            public PhotoSendTo sendTo;

            public class PhotoSendTo {
                @SerializedName("Emails")
                public ArrayList<String> emails;
            }
        }

        public class LocationConfig {
            @SerializedName("Active")
            public boolean active;
        }
    }

    /**
     * Parses the JSON, sets resident protection and unknown-sources checking, stores the PUP
     * detection flag, then rebuilds the package exclusions. Any exception is logged and gives
     * false, and the steps done before it stay in effect.
     */
    boolean applyResidentProtectionConfig(String szjson) {
        Gson gson = new Gson();
        try {
            ResidentProtectionConfig antivirusConfig = gson.fromJson(szjson, ResidentProtectionConfig.class);
            if (antivirusConfig != null) {
                SettingsManager sm = new SettingsManager(App.getAppContext());
                // Load whitemark if is not already loaded
                WhiteMarkHelper.getInstance();

                Log.d(LOG_TAG, "parseAndProcessFileResident. AV_PERMANENT_PROTECTION active: " + antivirusConfig.active);
                ResidentMalwareProtectionManager.getInstance().setActive(antivirusConfig.active);
                InstallerProtectionModule.getInstance().setUnknownSourcesEnabled(antivirusConfig.unknownSources);
                // malwareToDetect is dereferenced directly. A payload without MalwareToDetect
                // throws here, after the two protection switches above are already set.
                sm.setConfigBool(PreferenceKeys.detectPua, antivirusConfig.malwareToDetect.pup);
                // Protections
                IExclusionsManagerEx exclusionsManager = ExclusionsManager.getInstance(App.getAppContext());
                // Packages
                exclusionsManager.removeAllExclusions(IExclusionsManager.eExclusionTypes.EXCLUSION_TYPE_PACKAGE);

                if (antivirusConfig.exclusions != null && antivirusConfig.exclusions.packages != null) {
                    for (String szPackageName : antivirusConfig.exclusions.packages) {
                        exclusionsManager.addExclusion(IExclusionsManager.eExclusionTypes.EXCLUSION_TYPE_PACKAGE, szPackageName);
                    }
                } else {
                    Log.e(LOG_TAG, "parseAndProcessAntivirusConfigProtections: Excluded list is null");
                }
                return true;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error processing file resident content");
        }
        return false;
    }

    /**
     * Applies each Core container by name: Communications goes to CommsManager, GroupConfig goes
     * to the policy parser, and any other name is logged and skipped. The result is the outcome of
     * the last known container, so a failing Communications followed by a successful GroupConfig
     * returns true. A null or empty list returns false.
     */
    boolean applyContainer(FeatureEntry featureEntry) {
        boolean result = false;

        if (featureEntry.contents == null)
            return result;

        // Process all elements
        for (ContentItem item : featureEntry.contents) {
            Log.d(LOG_TAG, "parseAndProcessContent Process container: " + item.contentName);

            // contentName must be non-null, because equals is called on it.
            if (item.contentName.equals("Communications")) {
                result = applyCommunications(item);
                if (result == false) {
                    Log.i(LOG_TAG, "Error processing communications config");
                }
                continue;
            }

            if (item.contentName.equals("GroupConfig")) {
                result = applyGeneralGroupConfig(item);
                if (result == false) {
                    Log.i(LOG_TAG, "Error processing general group config");
                }
                continue;
            } else {
                Log.i(LOG_TAG, "Unknown container " + item.contentName);
                continue;
            }
        }
        return result;
    }

    boolean applyAntitheftConfig(String szjson) {
        Gson gson = new Gson();
        try {
            CommunicationsConfig antitheftConfig = gson.fromJson(szjson, CommunicationsConfig.class);
            if (antitheftConfig != null) {
                SettingsManager sm = new SettingsManager(App.getAppContext());

                // photo is dereferenced first. When Photo is missing, the exception is caught and
                // false is returned before any setting is written.
                PhotoAlertManager.getInstance().setActive(antitheftConfig.photo.active);

                // if privacy mode isn't allowed, deactivate PM
                sm.setConfigBool(PreferenceKeys.antiTheftPrivacyModeAllowed, antitheftConfig.privacyMode);
                // The active flag is read before it is cleared, so the notification fires only
                // when privacy mode was on and is now disallowed.
                if (!antitheftConfig.privacyMode) {
                    // if it's already active, notify related event
                    if (sm.getConfigBoolean(PreferenceKeys.antiTheftPmActive, false))
                        PandaNotifications.showAntitheftConfigNotification(App.getAppContext(), PandaNotifications.NotificationId.antitheftConfigNotification_PrivateModeID.getId());

                    sm.setConfigBool(PreferenceKeys.antiTheftPmActive, false);
                }

                sm.setConfigBool(PreferenceKeys.antiTheftReportLocationAllowed, antitheftConfig.location.active);

                // Recipients are joined with ';' and no trailing separator: [A, B, C] gives A;B;C
                // and a single entry gives just that entry. A missing or empty list stores an
                // empty string, which replaces the previous recipients.
                String szRecipientList = new String();

                if (antitheftConfig.photo.sendTo != null && antitheftConfig.photo.sendTo.emails != null) {
                    int i = 0;
                    int iLength = antitheftConfig.photo.sendTo.emails.size();
                    for (String szRecipientAddress : antitheftConfig.photo.sendTo.emails) {
                        szRecipientList += szRecipientAddress;
                        if (i < iLength - 1) {
                            szRecipientList += ";";
                        }
                        i++;
                    }
                } else {
                    Log.e(LOG_TAG, "parseAndProcessAntitheft: Address list is null");
                }
                sm.setConfigString(PreferenceKeys.antiTheftPhotoRecipientAddresses, szRecipientList);

                // The overall antitheft switch is set last, after its photo, privacy and location
                // settings are stored.
                AntitheftManager.getInstance().setActive(antitheftConfig.active);
                return true;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error processing file resident content");
        }
        return false;
    }

    /**
     * The result is whatever CommsManager reports for the container's values.
     */
    boolean applyCommunications(ContentItem ci) {
        CommsManager mgr = CommsManager.getInstance();
        return mgr.updateSettings(ci.contents);
    }

    /**
     * Parses only values named 200. Each nonzero periodicity is passed to the scheduler under its
     * task key, and a zero or missing section leaves that period untouched. Returns true if at
     * least one such value was applied to the end; a value that throws is logged and skipped.
     */
    boolean applyGeneralGroupConfig(ContentItem item) {
        boolean result = false;

        for (ContentValue value : item.contents) {
            if (value.name.equals("200")) {
                String szjson = value.value;

                if (szjson == null) {
                    continue;
                }

                Gson gson = new Gson();
                try {
                    PolicyConfig policyConfig = gson.fromJson(szjson, PolicyConfig.class);
                    if (policyConfig != null) {
                        AetherScheduler as = new AetherScheduler();

                        // Check policies period (long)
                        if ((policyConfig.checkPolicies != null) && (policyConfig.checkPolicies.periodicity != 0)) {
                            as.updateLastSent("checkpolicy", policyConfig.checkPolicies.periodicity);
                        }

                        // Check state period (long)
                        if ((policyConfig.state != null) && (policyConfig.state.periodicity != 0)) {
                            as.updateLastSent("status", policyConfig.state.periodicity);
                        }

                        // Check report period (long)
                        if ((policyConfig.report != null) && (policyConfig.report.periodicity != 0)) {
                            as.updateLastSent("report", policyConfig.report.periodicity);
                        }

                        // Hardware inventory period
                        if ((policyConfig.hardwareInventory != null) && (policyConfig.hardwareInventory.periodicity != 0)) {
                            as.updateLastSent("hardwareinventory", policyConfig.hardwareInventory.periodicity);
                        }

                        // Application list
                        if ((policyConfig.softwareInventory != null) && (policyConfig.softwareInventory.periodicity != 0)) {
                            as.updateLastSent("softwareinventory", policyConfig.softwareInventory.periodicity);
                        }

                        // check tasks period
                        if ((policyConfig.tasks != null) && (policyConfig.tasks.periodicity != 0)) {
                            as.updateLastSent("checktasks", policyConfig.tasks.periodicity);
                        }

                        // check actions period
                        if ((policyConfig.actions != null) && (policyConfig.actions.periodicity != 0)) {
                            as.updateLastSent("checkactions", policyConfig.actions.periodicity);
                        }

                        // The scheduler's own period goes through the static setIntervalMinutes
                        // rather than the per-task updateLastSent.
                        if ((policyConfig.scheduler != null) && (policyConfig.scheduler.periodicity != 0)) {
                            AetherScheduler.setIntervalMinutes(policyConfig.scheduler.periodicity);
                        }

                        Log.d(LOG_TAG, "parseAndProcessGeneralGroupConfig. UPDATE availability: " + WhiteMarkHelper.getInstance().isAvailable(IdsWhiteMark.HAS_AV_UPDATES));
                        SettingsManager sm = new SettingsManager(App.getAppContext());
                        // Update and its Config are not null-checked. Without them this line
                        // throws: the item is logged as failed and result keeps its earlier value,
                        // although the periods above were already applied.
                        UpdateManager.setAutoUpdateEnabled(policyConfig.update.config.active);

                        sm.setConfigBool(PreferenceKeys.updateOnlyWifi, policyConfig.update.config.onlyWithWiFi);
                        UpdateManager um = UpdateManager.getInstance(App.getAppContext());
                        // The periodicity is multiplied by 60 before it is passed on: a value of
                        // 30 becomes 1800.
                        um.setCheckInterval(policyConfig.update.periodicity * 60L);

                        result = true;
                    }
                } catch (Exception e) {
                    Log.exception(e);
                    Log.e(LOG_TAG, "Error processing general group content");
                    continue;
                }
            } else {
                Log.i(LOG_TAG, "unknown item " + value.name);
            }
        }
        return result;
    }

    /**
     * Merges the reply into the cached file instead of replacing it. Features match by name, then
     * containers by contentName. A matched container takes the new contents and tag, an unmatched
     * one is appended, and containers found only in the old file are kept. For example, old
     * Core{GroupConfig, Communications} merged with new Core{GroupConfig} replaces GroupConfig and
     * keeps Communications.
     */
    private synchronized void mergeConfigFilesAndSave(LicenseResponse newLr) {
        Log.i(LOG_TAG, "mergeConfigFilesAndSave -> ENTER");
        LicenseResponse oldLr = loadFromFile();
        // Three options:
        // - Exists new information and previous file, only replace the last data for the new.
        // - Exists only new information, save data in the file
        // - Not exists new information, nothing to do
        if (oldLr != null) {
            // The else branch runs only when Gson parses the file text to null, since loadFromFile
            // returns a new object when the file is missing.
            Log.i(LOG_TAG, "mergeConfigFilesAndSave -> Exist previous config file, merge data");
            if (newLr.featureContents != null) {
                for (FeatureEntry newFeature : newLr.featureContents) {
                    boolean bFeatureFound = false;
                    // oldLr.featureContents is iterated without a null check, and new features are
                    // appended to this same list.
                    for (FeatureEntry oldFeature : oldLr.featureContents) {
                        if (newFeature.feature.contentEquals(oldFeature.feature)) {
                            for (ContentItem newContainer : newFeature.contents) {
                                boolean bContainerFound = false;
                                for (ContentItem oldContainer : oldFeature.contents) {
                                    if (newContainer.contentName.contentEquals(oldContainer.contentName)) {
                                        Log.i(LOG_TAG, "mergeConfigFilesAndSave -> Contain " + newContainer.contentName + " exist, copy new data to previous.");
                                        // Whole value lists are swapped, not merged value by
                                        // value, so a value absent from the new container
                                        // disappears from the file.
                                        oldContainer.contents = newContainer.contents;
                                        oldContainer.contentTag = newContainer.contentTag;
                                        bContainerFound = true;
                                        break;
                                    }
                                }
                                if (bContainerFound == false) {
                                    Log.i(LOG_TAG, "mergeConfigFilesAndSave -> Container " + newContainer.contentName + " not exist, add.");
                                    oldFeature.contents.add(newContainer);
                                }
                            }
                            bFeatureFound = true;
                            break;
                        }
                    }
                    if (bFeatureFound == false) {
                        Log.i(LOG_TAG, "mergeConfigFilesAndSave -> Feature " + newFeature.feature + " not exist, add.");
                        oldLr.featureContents.add(newFeature);
                    }
                }
            }

            Log.i(LOG_TAG, "mergeConfigFilesAndSave -> Save config data");
            // The merged old object is written back, so features absent from the reply stay in the
            // file and are sent again on the next update.
            saveToFile(oldLr);

        } else {
            Log.i(LOG_TAG, "mergeConfigFilesAndSave -> NOT exist previous config file, save data directly");
            saveToFile(newLr);
        }

        Log.i(LOG_TAG, "mergeConfigFilesAndSave -> EXIT");
    }

    /**
     * Serialises the whole response and overwrites config.json. An IOException is only logged and
     * is not reported to the caller.
     */
    private synchronized void saveToFile(LicenseResponse newLicenseResponse) {
        Log.i(LOG_TAG, "saveToFile -> ENTER");
        Gson gson = new Gson();

        String jsonInString = gson.toJson(newLicenseResponse);
        try {
            FileUtils.writeStringToFile(new File(AetherUtils.getDirPath(CONFIG_FILE_NAME)), jsonInString);
        } catch (IOException e) {
            Log.exception(e);
        }
    }

    /**
     * Returns the parsed cached response, or a new empty LicenseResponse when the path is not a
     * regular file. A JSON syntax error from Gson is not caught here and reaches the caller.
     */
    private synchronized LicenseResponse loadFromFile() {
        Log.i(LOG_TAG, "loadFromFile -> ENTER");
        String jsonInString = readConfigFileText();

        LicenseResponse licenseResponse;
        if (jsonInString != null) {
            Log.i(LOG_TAG, "loadFromFile -> File exist, get object from file");
            Gson gson = new Gson();
            licenseResponse = gson.fromJson(jsonInString, LicenseResponse.class);
        } else {
            licenseResponse = new LicenseResponse();
            Log.i(LOG_TAG, "loadFromFile -> File NOT exist, create empty object");
        }

        return licenseResponse;
    }

    /**
     * Returns null only when the path is not a regular file. Each line is appended with a trailing
     * newline, and if reading fails midway the text read so far is returned.
     */
    private synchronized String readConfigFileText() {
        String szFileText = null;
        StringBuilder licenseFile = null;
        if (CommonUtils.isRegularFile(AetherUtils.getDirPath(CONFIG_FILE_NAME))) {
            licenseFile = new StringBuilder();
            try {
                BufferedReader br = new BufferedReader(new FileReader(AetherUtils.getDirPath(CONFIG_FILE_NAME)));
                String line;
                try {
                    while ((line = br.readLine()) != null) {
                        licenseFile.append(line);
                        licenseFile.append('\n');
                    }
                } finally {
                    // The finally block closes the reader whether the read loop finishes or
                    // throws.
                    br.close();
                }
            } catch (Exception e) {
                Log.i(LOG_TAG, "Error parsing offers file");
                Log.exception(e);
            }
        }
        if (licenseFile != null) {
            szFileText = licenseFile.toString();
        }
        return szFileText;
    }
}
