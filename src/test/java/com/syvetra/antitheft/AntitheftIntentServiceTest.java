package com.syvetra.antitheft;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.syvetra.aether.AetherIntegrationManager;
import com.syvetra.aether.IntegrationFileManager;
import com.syvetra.corporatecommons.IntegrationStatus;
import com.syvetra.firebase.FireBaseNotificationsService;
import com.syvetra.firebase.FirebaseInstanceIDService;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.pcop.IntegrationFileCallback;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import standin.AntitheftDmpServer;
import standin.ManagementCloudServer;
import standin.StandIns;

/** Remote commands: a task queued on the anti-theft server reaches the phone by push, runs, and is reported. */
@RunWith(RobolectricTestRunner.class)
public class AntitheftIntentServiceTest {

    private static final AntitheftDmpServer SERVER = AntitheftDmpServer.INSTANCE;
    private static final String ANDROID_ID = "a1b2c3d4e5f60718";
    private static final String SENDER_ID = "555000111";
    private static final String COLLAPSE_KEY = "dmp_devices";

    private Application app;
    private SettingsManager settings;

    @BeforeClass
    public static void startServers() throws Exception {
        StandIns.startAll();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        settings = new SettingsManager(app);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        SERVER.reset();

        // The console licenses anti-theft; the app takes the licence through its management agent.
        ManagementCloudServer.Site site = ManagementCloudServer.INSTANCE.createSite();
        ManagementCloudServer.INSTANCE.setLicence(site.id, System.currentTimeMillis() / 1000 + 30 * 86400, "Security", "Antitheft");
        AtomicReference<IntegrationFileCallback.IntegrationFileStatus> status = new AtomicReference<>();
        new IntegrationFileManager().handleLink(ManagementCloudServer.INSTANCE.integrationFileUrl(site), (ok, s) -> status.set(s));
        for (long end = System.currentTimeMillis() + 10000; status.get() == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(IntegrationStatus.IntegrationError.eIntegrationErrors_success, new AetherIntegrationManager().getError());

        // The account of the activation wizard, made with the app's own clients, and anti-theft switched on.
        SERVER.addIdpUser("owner@example.com", "s3cret");
        String token = new LoginManager().login("owner@example.com", "s3cret").token;
        ServiceBrokerClient client = new ServiceBrokerClient();
        assertNotNull(client.createCommand(token, AntitheftServer.LoginType.Saml2dot0));
        assertTrue(client.hasCommand(FirebaseInstanceIDService.getRegistrationId()));
        AntitheftManager.cacheStates().setEnabled(true);
        assertTrue(AntitheftManager.cacheStates().isActive());

        // The phone's side: device admin granted, location permitted with GPS on, the push sender configured.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, DeviceAdminManager.class));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 100));
        settings.setConfigString(PreferenceKeys.gcmSenderId, SENDER_ID);
        settings.setConfigString(PreferenceKeys.gcmDmpDevicesCollapseKey, COLLAPSE_KEY);
    }

    /** Delivers the server's first pending push to the FCM service and runs the service intent it starts. */
    private void deliverPush() throws Exception {
        assertTrue(!SERVER.pushes().isEmpty());
        Bundle push = new Bundle();
        push.putString("from", SENDER_ID);
        push.putString("collapse_key", COLLAPSE_KEY);
        push.putString("taskId", SERVER.pushes().get(0).taskId);
        shadowOf(app).clearStartedServices();
        Robolectric.buildService(FireBaseNotificationsService.class).create().get().onMessageReceived(new RemoteMessage(push));
        runStartedService();
    }

    /** The next started-service intent for that service, or null. */
    private Intent startedService(Class<?> service) {
        Intent started = shadowOf(app).getNextStartedService();
        while (started != null && !service.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService();
        }
        return started;
    }

    /** Runs the AntitheftIntentService intent last started on a worker thread, as IntentService does, feeding GPS fixes. */
    private void runStartedService() throws Exception {
        final Intent intent = startedService(AntitheftIntentService.class);
        assertNotNull(intent);
        final AntitheftIntentService service = Robolectric.buildService(AntitheftIntentService.class, intent).create().get();
        Thread worker = new Thread(() -> service.onHandleIntent(intent));
        worker.start();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.4168);
        fix.setLongitude(-3.7038);
        fix.setAccuracy(1f);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (long end = System.currentTimeMillis() + 30000; worker.isAlive() && System.currentTimeMillis() < end; ) {
            shadowOf(lm).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idle();
            worker.join(50);
        }
        assertTrue(!worker.isAlive());
    }

    /** What the camera activity broadcasts once it has taken a photo alert (to the manifest's PhotoAlertReceiver). */
    private File takePhoto() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        File photo = new File(app.getFilesDir(), "alert.jpg");
        Files.write(photo.toPath(), jpeg.toByteArray());
        Bundle context = new Bundle();
        context.putString("actionType", "alert");
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent("com.syvetra.utils.PICTURE_TAKEN_INTENT")
                .putExtra("com.syvetra.utils.PICTURE_TAKEN_FILENAME", photo.getPath())
                .putExtra("com.syvetra.utils.PICTURE_TAKEN_CONTEXT", context));
        shadowOf(Looper.getMainLooper()).idle();
        return photo;
    }

    private static JsonObject results(AntitheftDmpServer.Task task) {
        assertEquals(AntitheftDmpServer.STATUS_EXECUTED, task.status);
        return task.results;
    }

    @Test
    public void lockTaskLocksThePhoneAndReportsOk() throws Exception {
        AntitheftDmpServer.Task lock = SERVER.queueTask(ANDROID_ID, AntitheftDmpServer.TYPE_LOCK,
                "{\"Password\":\"4321\",\"Message\":\"Please call me\",\"PhoneNumber\":\"600000000\"}");

        deliverPush();

        assertEquals("4321", shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).getLastSetPassword());
        assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
        assertEquals(2, lock.updates.get(0).get("Status").getAsInt());
        assertEquals(1, results(lock).get("Result").getAsInt());
        assertNotNull(startedService(OnTopAlertService.class));
    }

    @Test
    public void locateWipeInfoAndAlarmTasksRunAndReportTheirResults() throws Exception {
        AntitheftDmpServer.Task locate = SERVER.queueTask(ANDROID_ID, AntitheftDmpServer.TYPE_LOCATE, "{}");
        AntitheftDmpServer.Task wipe = SERVER.queueTask(ANDROID_ID, AntitheftDmpServer.TYPE_WIPE, null);
        AntitheftDmpServer.Task info = SERVER.queueTask(ANDROID_ID, AntitheftDmpServer.TYPE_INFO, null);
        AntitheftDmpServer.Task alarm = SERVER.queueTask(ANDROID_ID, AntitheftDmpServer.TYPE_ALARM,
                "{\"Message\":\"This phone is lost\",\"Sound\":true,\"TimeoutSeconds\":60}");

        deliverPush();

        assertEquals(1, results(locate).get("Result").getAsInt());
        assertEquals(40.4168, results(locate).get("Latitude").getAsDouble(), 1e-6);
        assertEquals(-3.7038, results(locate).get("Longitude").getAsDouble(), 1e-6);
        assertEquals(1, shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).getWipeCalledTimes());
        assertEquals(1, results(wipe).get("Result").getAsInt());
        assertEquals(1, results(info).get("Result").getAsInt());
        assertEquals(42, results(info).get("Battery").getAsInt());
        assertEquals(1, results(alarm).get("Result").getAsInt());
        // The alert runs on the phone: it sounds and is silenced by a timeout 60 s later.
        long shown = System.currentTimeMillis();
        Robolectric.buildService(OnTopAlertService.class, startedService(OnTopAlertService.class)).create().startCommand(0, 1);
        Intent status = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(OnTopAlertService.ALARM_STATUS_CHANGE_ACTION, status.getAction());
        assertTrue(status.getBooleanExtra(OnTopAlertService.ALARM_STARTED_EXTRA, false));
        long due = 0;
        for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent timeout = shadowOf(scheduled.operation).getSavedIntent();
            if (OnTopAlertService.class.getName().equals(timeout.getComponent().getClassName())) due = scheduled.triggerAtTime;
        }
        assertTrue(due >= shown + 59000 && due <= System.currentTimeMillis() + 61000);
    }

    @Test
    public void commandsTheSettingsForbidAreAnsweredNotAvailable() throws Exception {
        settings.setConfigBool(PreferenceKeys.antiTheftReportLocationAllowed, false);
        AntitheftDmpServer.Task locate = SERVER.queueTask(ANDROID_ID, AntitheftDmpServer.TYPE_LOCATE, "{}");
        AntitheftDmpServer.Task photo = SERVER.queueTask(ANDROID_ID, AntitheftDmpServer.TYPE_PHOTO, "{\"PhotoMode\":\"immediate\"}");

        deliverPush();

        assertEquals(3, results(locate).get("Result").getAsInt());
        assertTrue(!results(locate).has("Latitude"));
        assertEquals(3, results(photo).get("Result").getAsInt());
    }

    @Test
    public void aPhotoAlertIsUploadedAndReportedWithTheLocation() throws Exception {
        File photo = takePhoto();
        byte[] jpeg = Files.readAllBytes(photo.toPath());

        runStartedService();

        assertEquals(1, SERVER.uploads().size());
        assertArrayEquals(jpeg, SERVER.uploads().get(0).bytes);
        AntitheftDmpServer.Report report = SERVER.device(ANDROID_ID).reports.get(0);
        assertEquals(SERVER.uploads().get(0), report.upload);
        assertEquals(40.4168, report.body.getAsJsonObject("Location").get("Latitude").getAsDouble(), 1e-6);
        assertFalse(photo.exists());
    }

    @Test
    public void aPhotoAlertThatCannotBeSentIsKeptAndSentWhenTheConnectionIsBack() throws Exception {
        String pacUrl = settings.getConfigString(PreferenceKeys.antiTheftPacServiceUrl, null);
        settings.setConfigString(PreferenceKeys.antiTheftPacServiceUrl, "http://127.0.0.1:9/pac");
        File photo = takePhoto();
        runStartedService();
        assertTrue(photo.exists());
        assertEquals(1, PendingPhotoAlertStore.getInstance(app).getPendingCount());
        assertTrue(SERVER.uploads().isEmpty());

        settings.setConfigString(PreferenceKeys.antiTheftPacServiceUrl, pacUrl);
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent("com.syvetra.diagnosis.DiagnosisManager.CONNECTIVITY_RECOVERED"));
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService();

        assertEquals(1, SERVER.device(ANDROID_ID).reports.size());
        assertEquals(0, PendingPhotoAlertStore.getInstance(app).getPendingCount());
        assertFalse(photo.exists());
    }

    @Test
    public void aRenewedPushTokenIsBoundAgain() throws Exception {
        SERVER.device(ANDROID_ID).registrationId = "token-before-renewal";
        shadowOf(app).clearStartedServices();

        Robolectric.buildService(FirebaseInstanceIDService.class).create().get().onTokenRefresh();
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService();

        assertEquals(FirebaseInstanceIDService.getRegistrationId(), SERVER.device(ANDROID_ID).registrationId);
    }

    @Test
    public void inPrivacyModeOnlyALocateCarryingTheOwnersHashIsAnswered() throws Exception {
        settings.setConfigBool(PreferenceKeys.antiTheftPmActive, true);
        settings.setConfigString(PreferenceKeys.antiTheftPmData, "owner-hash");
        AntitheftDmpServer.Task owner = SERVER.queueTask(ANDROID_ID, AntitheftDmpServer.TYPE_LOCATE, "{\"PrivateHash\":\"owner-hash\"}");
        AntitheftDmpServer.Task other = SERVER.queueTask(ANDROID_ID, AntitheftDmpServer.TYPE_LOCATE, "{\"PrivateHash\":\"someone-else\"}");
        AntitheftDmpServer.Task none = SERVER.queueTask(ANDROID_ID, AntitheftDmpServer.TYPE_LOCATE, "{}");

        deliverPush();

        assertEquals(1, results(owner).get("Result").getAsInt());
        assertEquals(40.4168, results(owner).get("Latitude").getAsDouble(), 1e-6);
        assertEquals(3, results(other).get("Result").getAsInt());
        assertEquals(3, results(none).get("Result").getAsInt());
    }

    @Test
    public void aLowBatteryIsReportedWithTheLocationAtMostOnceInTwelveHours() throws Exception {
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService();

        JsonObject info = SERVER.device(ANDROID_ID).info;
        assertTrue(info.get("LowBatteryEvent").getAsBoolean());
        assertEquals(40.4168, info.getAsJsonObject("Location").get("Latitude").getAsDouble(), 1e-6);
        assertEquals(1, SERVER.device(ANDROID_ID).infoHistory.size());

        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService();
        assertEquals(1, SERVER.device(ANDROID_ID).infoHistory.size());
    }
}
