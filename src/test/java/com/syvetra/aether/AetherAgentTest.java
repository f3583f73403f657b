package com.syvetra.aether;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.syvetra.antitheft.AntitheftManager;
import com.syvetra.aether.tasks.TaskStatus;
import com.syvetra.corporatecommons.ConfigStore;
import com.syvetra.corporatecommons.IntegrationStatus;
import com.syvetra.corporatecommons.ProtectionManager;
import com.syvetra.corporatecommons.StatusProvider;
import com.syvetra.corporatecommons.SyncHandler;
import com.syvetra.corporatecommons.UpdateHandler;
import com.syvetra.engine.AnalysisService;
import com.syvetra.engine.EngineScheduler;
import com.syvetra.engine.ResidentMalwareProtectionManager;
import com.syvetra.firebase.FireBaseNotificationsService;
import com.syvetra.license.LicenseUtils;
import com.syvetra.notifications.PandaNotifications;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaav.eventstore.EventLogProvider;
import com.syvetra.pandaav.eventstore.ThreatEventRecord;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.pcop.IntegrationFileCallback;
import com.syvetra.support.SupportManager;
import com.syvetra.updater.CatalogProvider.UpdateStatus;
import com.syvetra.updater.UpdateManager;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.ExclusionsManager;
import com.syvetra.utils.TimeUtils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import standin.ManagementCloudServer;
import standin.StandIns;
import standin.UpdateServer;

/**
 * The cloud agent's jobs against the management-cloud stand-in. This build's white mark chooses the PCOP
 * integrator, so the factories hand out the PCOP managers: the agent's own managers are called here as the
 * integration wizard, the alarm and the push service of an Aether build call them.
 */
@RunWith(RobolectricTestRunner.class)
public class AetherAgentTest {

    private static final ManagementCloudServer CLOUD = ManagementCloudServer.INSTANCE;
    private static final String SCHEDULER_CHECK = "com.syvetra.aether.scheduler.SCHEDULER_CHECK_INTENT";

    private Application app;
    private ManagementCloudServer.Site site;

    @BeforeClass
    public static void startServers() throws Exception {
        StandIns.startAll();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        site = CLOUD.createSite();
        // A phone has an ANDROID_ID (the registration's MachineInfo.Uuid); Robolectric starts without one.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    /** Imports the site's integration file as the wizard does and runs the integration steps. */
    private IntegrationStatus.IntegrationError integrate() {
        final AtomicReference<IntegrationFileCallback.IntegrationFileStatus> fileStatus = new AtomicReference<>();
        new IntegrationFileManager().handleLink(CLOUD.integrationFileUrl(site), (ok, status) -> fileStatus.set(status));
        for (long end = System.currentTimeMillis() + 10000; fileStatus.get() == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(IntegrationFileCallback.IntegrationFileStatus.INTEGRATIONFILEMAN_OK, fileStatus.get());
        return new AetherIntegrationManager().getError();
    }

    private String integratedDevice() {
        assertEquals(IntegrationStatus.IntegrationError.eIntegrationErrors_success, integrate());
        return AetherUtils.getServerId();
    }

    /** The alarm set for a broadcast action, or null. */
    private ShadowAlarmManager.ScheduledAlarm alarmFor(String action) {
        ShadowAlarmManager.ScheduledAlarm found = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                found = alarm;
            }
        }
        return found;
    }

    /** Runs the AetherIntentService intents the app started (Robolectric only records them); returns how many. */
    private int runStartedAgentService() {
        int ran = 0;
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (AetherIntentService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(AetherIntentService.class, started).create().get().onHandleIntent(started);
                ran++;
            }
        }
        return ran;
    }

    @Test
    public void integratesFromTheIntegrationFile() {
        assertEquals(IntegrationStatus.IntegrationError.eIntegrationErrors_success, integrate());

        assertEquals(1, CLOUD.devices(site.id).size());
        String deviceId = CLOUD.devices(site.id).get(0).id;
        assertEquals(deviceId, AetherUtils.getServerId());
        assertNotNull(CLOUD.recipientId(deviceId));
        assertEquals(1, CLOUD.statuses(deviceId).size());
        assertTrue(ConfigStore.getFlag());
    }

    @Test
    public void anIntegrationFileTheConsoleDoesNotServeImportsNothing() {
        final AtomicReference<IntegrationFileCallback.IntegrationFileStatus> fileStatus = new AtomicReference<>();
        new IntegrationFileManager().handleLink(CLOUD.integrationFileUrl(site) + "-unknown", (ok, status) -> fileStatus.set(status));
        for (long end = System.currentTimeMillis() + 10000; fileStatus.get() == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(IntegrationFileCallback.IntegrationFileStatus.INTEGRATIONFILEMAN_ERROR_SERVER_ERROR, fileStatus.get());
        assertEquals("", AetherUtils.getAuthKey());
    }

    @Test
    public void registersAgainAfterAnUpgrade() {
        String deviceId = integratedDevice();
        // What UpgradeReceiver starts on an integrated Aether device after the app was upgraded.
        Intent intent = AetherIntentService.createIntent(app)
                .putExtra(AetherIntentService.EXTRA_ACTION, AetherIntentService.AetherAction.SEND_UPGRADE_DEVICE_MSG.ordinal());
        Robolectric.buildService(AetherIntentService.class, intent).create().get().onHandleIntent(intent);

        assertEquals(1, CLOUD.lastRegisterReason(deviceId));
        assertEquals(deviceId, AetherUtils.getServerId());
    }

    /** The console's licence token always refuses (expired, no features): the protection and anti-theft stay off. */
    @Test
    public void theRefusingLicenceGrantsNoFeature() {
        integratedDevice();

        assertEquals(UpdateHandler.UpdateResult.OK, AetherConfigManager.getInstance(app).update(false));

        assertEquals(LicenseUtils.LicenseStatus.EXPIRED, LicenseUtils.getInstance().getActivationState(app));
        assertFalse(ResidentMalwareProtectionManager.getInstance().isEnabledByLicense());
        assertFalse(SoftwareInventoryManager.getInstance().isEnabledByLicense());
        assertFalse(HardwareInventoryManager.getInstance().isEnabledByLicense());
        assertFalse(AntitheftManager.getInstance().isEnabledByLicense());
    }

    @Test
    public void aLicenceTokenTheAppCannotVerifyGrantsNothing() {
        CLOUD.setJwtData("a key this app does not hold");
        try {
            assertEquals(IntegrationStatus.IntegrationError.eIntegrationErrors_step_checkpolicy_failed, integrate());
        } finally {
            CLOUD.setJwtData(ManagementCloudServer.JWT_DATA);
        }
        assertFalse(LicenseUtils.LicenseStatus.VALID == LicenseUtils.getInstance().getActivationState(app));
        assertFalse(ResidentMalwareProtectionManager.getInstance().isEnabledByLicense());
        assertFalse(ConfigStore.getFlag());
    }

    @Test
    public void appliesTheConsolesPeriodsAndUpdatePolicy() {
        integratedDevice();
        CLOUD.setPeriod(site.id, "State", 30);
        CLOUD.setPeriod(site.id, "Scheduler", 20);
        CLOUD.setUpdatePolicy(site.id, false, true);

        assertEquals(UpdateHandler.UpdateResult.OK, AetherConfigManager.getInstance(app).update(false));

        assertEquals(30, ScheduleManager.getInstance(app).getSchedules().get("status").interval);
        assertEquals(20 * 60 * 1000L, alarmFor(SCHEDULER_CHECK).interval);
        assertFalse(UpdateManager.isAutoUpdateEnabled());
        assertTrue(new SettingsManager(app).getConfigBoolean(PreferenceKeys.updateOnlyWifi, false));
    }

    @Test
    public void reportsNoProtectionForAnUnlicensedDevice() {
        String deviceId = integratedDevice();

        List<JsonObject> statuses = CLOUD.statuses(deviceId);
        assertFalse(statuses.get(statuses.size() - 1).getAsJsonObject("Features").has("Security"));
    }

    @Test
    public void whileTheLicenceIsExpiredTheAlarmSendsNoDueStatus() throws Exception {
        String deviceId = integratedDevice();
        int before = CLOUD.statuses(deviceId).size();

        alarmFor(SCHEDULER_CHECK).operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, runStartedAgentService());
        assertEquals(before, CLOUD.statuses(deviceId).size());
        assertEquals(0, ScheduleManager.getInstance(app).getSchedules().get("status").lastSent);
    }

    /** Begins behind the licence check: the test leaves what a granted Security licence leaves (VALID, protection licensed). */
    @Test
    public void withTheLicenceGrantedTheAlarmSendsTheDueStatus() throws Exception {
        String deviceId = integratedDevice();
        LicenseUtils.getInstance().setActivationState(app, LicenseUtils.LicenseStatus.VALID);
        ResidentMalwareProtectionManager.getInstance().setEnabledByLicense(true);
        int before = CLOUD.statuses(deviceId).size();
        long now = CommonUtils.getCurrentTimeSeconds();

        alarmFor(SCHEDULER_CHECK).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        runStartedAgentService();

        List<JsonObject> statuses = CLOUD.statuses(deviceId);
        assertEquals(before + 1, statuses.size());
        JsonObject security = statuses.get(before).getAsJsonObject("Features").getAsJsonObject("Security");
        assertTrue(security.getAsJsonArray("Protections").get(0).getAsJsonObject().get("Activated").getAsBoolean());
        assertTrue(ScheduleManager.getInstance(app).getSchedules().get("status").lastSent >= now);
    }

    @Test
    public void sendsEachSecurityEventOnce() {
        String deviceId = integratedDevice();
        EventLogProvider.getInstance(app).clearEvents();
        // A detection as the scan client stores it.
        ThreatEventRecord threat = new ThreatEventRecord();
        threat.setType(2);
        long detected = CommonUtils.getCurrentTimeSeconds();
        threat.setTime(detected);
        threat.setSeverity(2);
        threat.setThreatName("/sdcard/Download/sample.apk");
        threat.setStatus(1);
        threat.setHash("scan-1");
        EventLogProvider.getInstance(app).insertEvent(threat);

        assertTrue(SecurityEventManager.getInstance(app).sendReport());
        // A later detection: only the new one goes.
        threat.setThreatName("/sdcard/Download/later.apk");
        EventLogProvider.getInstance(app).insertEvent(threat);
        assertTrue(SecurityEventManager.getInstance(app).sendReport());

        List<JsonObject> events = CLOUD.securityEvents(deviceId);
        assertEquals(2, events.size());
        assertEquals("/sdcard/Download/sample.apk",
                events.get(0).getAsJsonObject("DetectedMalware").getAsJsonObject("Location").get("Path").getAsString());
        assertEquals("/sdcard/Download/later.apk",
                events.get(1).getAsJsonObject("DetectedMalware").getAsJsonObject("Location").get("Path").getAsString());
        assertEquals(TimeUtils.formatIsoDate(new Date(detected * 1000L)),
                events.get(0).get("Date").getAsString());
    }

    @Test
    public void sendsEventsInBatchesOf25AndSendsAnUpdatedOneAgain() {
        String deviceId = integratedDevice();
        EventLogProvider.getInstance(app).clearEvents();
        long firstId = 0;
        for (int i = 0; i < 30; i++) {
            ThreatEventRecord threat = new ThreatEventRecord();
            threat.setType(2);
            threat.setTime(CommonUtils.getCurrentTimeSeconds());
            threat.setSeverity(2);
            threat.setThreatName("/sdcard/Download/sample" + i + ".apk");
            threat.setStatus(1);
            long id = EventLogProvider.getInstance(app).insertEvent(threat);
            firstId = i == 0 ? id : firstId;
        }
        assertTrue(SecurityEventManager.getInstance(app).sendReport());
        assertEquals(2, CLOUD.uploads(deviceId, "Security", "data", "Events").size());
        assertEquals(30, CLOUD.securityEvents(deviceId).size());

        // The first one changed after it was sent (the user removed the threat).
        SecurityEventManager.getInstance(app).addUpdatedEvents(new ArrayList<>(Collections.singletonList(firstId)));
        assertTrue(SecurityEventManager.getInstance(app).sendReport());

        List<JsonObject> events = CLOUD.securityEvents(deviceId);
        assertEquals(31, events.size());
        assertEquals("/sdcard/Download/sample0.apk",
                events.get(30).getAsJsonObject("DetectedMalware").getAsJsonObject("Location").get("Path").getAsString());
    }

    @Test
    public void sendsTheSoftwareAndHardwareInventories() {
        String deviceId = integratedDevice();

        assertTrue(SoftwareInventoryManager.getInstance().sendSoftwareInventory() != StatusProvider.Status.ERROR);
        assertTrue(HardwareInventoryManager.getInstance().sync() != SyncHandler.SyncResult.ERROR);

        List<JsonObject> software = CLOUD.uploads(deviceId, "SoftwareInventory", "data", "Data");
        assertTrue(software.get(software.size() - 1).getAsJsonArray("SoftwareInventory").size() > 0);
        List<JsonObject> hardware = CLOUD.uploads(deviceId, "HardwareInventory", "data", "Data");
        assertTrue(hardware.get(hardware.size() - 1).getAsJsonObject("HardwareInventory").has("CPU"));
    }

    @Test
    public void sendsTheSoftwareInventoryAgainOnlyWhenTheAppsChanged() {
        String deviceId = integratedDevice();
        assertEquals(StatusProvider.Status.OK, SoftwareInventoryManager.getInstance().sendSoftwareInventory());
        assertEquals(StatusProvider.Status.UPTODATE, SoftwareInventoryManager.getInstance().sendSoftwareInventory());

        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.newapp";
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = "com.example.newapp";
        installed.applicationInfo.sourceDir = "/data/app/com.example.newapp/base.apk";
        shadowOf(app.getPackageManager()).installPackage(installed);

        assertEquals(StatusProvider.Status.OK, SoftwareInventoryManager.getInstance().sendSoftwareInventory());
        List<JsonObject> sent = CLOUD.uploads(deviceId, "SoftwareInventory", "data", "Data");
        assertEquals(2, sent.size());
        assertTrue(sent.get(1).getAsJsonArray("SoftwareInventory").toString().contains("com.example.newapp"));
    }

    @Test
    public void aQueuedScanTaskRunsAScanAndReportsItsStatus() throws Exception {
        String deviceId = integratedDevice();
        String startTime = AetherUtils.formatDate(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
        String taskId = CLOUD.queueTask(deviceId, ManagementCloudServer.SCHEDULE_NOW, startTime, 0, false, 3600, 3600);
        // The engine's scan service, bound by the scheduled scan.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AnalysisService.class),
                Robolectric.buildService(AnalysisService.class).create().get().onBind(new Intent(app, AnalysisService.class)));

        new ScheduledTaskManager().runTask(false);

        alarmFor(EngineScheduler.SCHEDULED_SCAN_ALARM_ACTION).operation.send();
        for (long end = System.currentTimeMillis() + 20000;
             CLOUD.taskJobStatus(deviceId, taskId) != TaskStatus.Succeeded.getCode() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedAgentService();
            Thread.sleep(20);
        }
        assertEquals(TaskStatus.Succeeded.getCode(), CLOUD.taskJobStatus(deviceId, taskId));
        List<JsonObject> reports = CLOUD.uploads(deviceId, "Security", "events", "TaskStatus");
        JsonObject execution = reports.get(reports.size() - 1).getAsJsonArray("Events").get(0).getAsJsonObject()
                .getAsJsonObject("TaskExecution");
        assertEquals(startTime, execution.get("ScheduledDate").getAsString());
    }

    @Test
    public void aCancelledTaskUnschedulesItsScan() {
        String deviceId = integratedDevice();
        Calendar tomorrow = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        String taskId = CLOUD.queueTask(deviceId, ManagementCloudServer.SCHEDULE_ONCE, AetherUtils.formatDate(tomorrow),
                0, false, 3600, 3600);
        new ScheduledTaskManager().runTask(false);
        assertNotNull(EngineScheduler.getInstance().getScheduledScan(taskId));

        CLOUD.cancelTask(deviceId, taskId);
        new ScheduledTaskManager().runTask(false);

        assertNull(EngineScheduler.getInstance().getScheduledScan(taskId));
    }

    @Test
    public void aTaskStartTimeWithSevenFractionDigitsIsScheduledAtThatTime() {
        String deviceId = integratedDevice();
        String taskId = CLOUD.queueTask(deviceId, ManagementCloudServer.SCHEDULE_ONCE, "2040-01-02T03:04:05.1234567Z",
                0, false, 3600, 3600);
        new ScheduledTaskManager().runTask(false);

        Calendar start = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        start.clear();
        start.set(2040, Calendar.JANUARY, 2, 3, 4, 5);
        start.set(Calendar.MILLISECOND, 123);
        assertEquals(start.getTimeInMillis(), EngineScheduler.getInstance().getScheduledScan(taskId).when);
    }

    @Test
    public void retriesWithTheServersTimeWhenTheClocksDiffer() {
        String deviceId = integratedDevice();
        int before = CLOUD.statuses(deviceId).size();
        CLOUD.setClockOffsetSeconds(2 * 3600);
        try {
            assertEquals(ProtectionManager.Result.OK, new StatusManager().checkProtection(false, true));
        } finally {
            CLOUD.setClockOffsetSeconds(0);
        }
        assertEquals(before + 1, CLOUD.statuses(deviceId).size());
    }

    @Test
    public void runsAQueuedSupportAction() {
        String deviceId = integratedDevice();
        CLOUD.queueSupportAction(deviceId, "The phone is slow", "user@example.com", "cust-1", "gcust-1", "org-1");

        assertTrue(UserActionsManager.getInstance().checkUserActions(false));

        assertEquals("The phone is slow", SupportManager.getDescription());
        assertEquals("user@example.com", SupportManager.getEmail());
    }

    @Test
    public void updatesTheCatalogueOnlyWhenItsEtagChanged() {
        integratedDevice();

        assertEquals(UpdateStatus.OK, new SigfileCatalogManager().checkForUpdate().status);
        String[] catalogues = new File(CommonUtils.getUpdatesDirPath()).list((dir, name) -> name.startsWith("sigcat_") && name.endsWith(".json"));
        assertEquals(1, catalogues.length);
        assertEquals(UpdateServer.INSTANCE.getPublished().getTime() / 1000,
                new SigfileCatalogManager().getCatalogDate().getTime() / 1000);

        assertEquals(UpdateStatus.UPTODATE, new SigfileCatalogManager().checkForUpdate().status);
    }

    @Test
    public void aPushFromTheConsoleRunsItsCommand() {
        String deviceId = integratedDevice();
        CLOUD.takePushes(deviceId);
        CLOUD.queueSupportAction(deviceId, "No sound", "other@example.com", "cust-2", "gcust-2", "org-2");

        for (String push : CLOUD.takePushes(deviceId)) {
            Bundle bundle = new Bundle();
            bundle.putString("from", ManagementCloudServer.SENDER_ID);
            bundle.putString("message", push);
            Robolectric.buildService(FireBaseNotificationsService.class).create().get()
                    .onMessageReceived(new RemoteMessage(bundle));
        }
        assertEquals(1, runStartedAgentService());

        assertEquals("No sound", SupportManager.getDescription());
    }

    @Test
    public void theFirstUpdateOfABuildWithAnotherIntegratorLeavesTheAgentAlone() throws Exception {
        AtomicReference<Throwable> crash = new AtomicReference<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        try {
            app.sendBroadcast(new Intent("com.syvetra.updater.updatemanager.UPDATE_OK").setPackage(app.getPackageName()));
            shadowOf(Looper.getMainLooper()).idle();
            for (long end = System.currentTimeMillis() + 1500; crash.get() == null && System.currentTimeMillis() < end; ) {
                Thread.sleep(50);
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertNull(crash.get());
        assertFalse(new SettingsManager(app).getConfigBoolean(PreferenceKeys.aetherStatusAfterFirstUpdateSent, false));
    }
}
