package com.syvetra.antitheft;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DeviceAdminReceiver;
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
import com.syvetra.diagnosis.DiagnosisManager;
import com.syvetra.firebase.FireBaseNotificationsService;
import com.syvetra.firebase.FirebaseInstanceIDService;
import com.syvetra.license.LicenseUtils;
import com.syvetra.utils.CameraManagerActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import standin.AntitheftDmpServer;
import standin.StandIns;

/**
 * Remote commands and reports: anti-theft is switched on and bound to its account. Without a licence
 * AntitheftManager.isActive() (white mark and licence) stays false, so the service runs only what it runs unchecked;
 * with one, the commands queued at the server reach the phone by push, run, and are reported.
 */
@RunWith(RobolectricTestRunner.class)
public class AntitheftIntentServiceTest {

    private static final AntitheftDmpServer SERVER = AntitheftDmpServer.INSTANCE;
    private static final String ANDROID_ID = "a1b2c3d4e5f60718";

    private Application app;

    @BeforeClass
    public static void startServers() throws Exception {
        StandIns.startAll();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        SERVER.reset();

        // The account of the activation wizard, made with the app's own clients, and anti-theft switched on.
        SERVER.addIdpUser("owner@example.com", "s3cret");
        String token = new LoginManager().login("owner@example.com", "s3cret").token;
        ServiceBrokerClient client = new ServiceBrokerClient();
        assertNotNull(client.createCommand(token, AntitheftServer.LoginType.Saml2dot0));
        assertTrue(client.hasCommand(FirebaseInstanceIDService.getRegistrationId()));
        AntitheftManager.getInstance().setEnabled(true);
        assertFalse(AntitheftManager.getInstance().isActive());

        // The phone's side: device admin granted, location permitted with GPS on.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, DeviceAdminManager.class));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /** Delivers the server's first pending push to the FCM service and runs the service intent it starts. */
    private void deliverPush() throws Exception {
        assertTrue(!SERVER.pushes().isEmpty());
        AntitheftDmpServer.Push sent = SERVER.pushes().get(0);
        Bundle push = new Bundle();
        push.putString("from", sent.from);
        push.putString("collapse_key", sent.collapseKey);
        push.putString("taskId", sent.taskId);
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
        run(startedService(AntitheftIntentService.class));
    }

    private void run(Intent intent) throws Exception {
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

    /** The state a granted licence leaves: activation VALID (which the white mark reads) and the modules' licence slots. */
    private void grantLicence() {
        LicenseUtils.getInstance().setActivationState(app, LicenseUtils.LicenseStatus.VALID);
        AntitheftManager.getInstance().setEnabledByLicense(true);
        PhotoAlertManager.getInstance().setEnabledByLicense(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AntitheftManager.getInstance().isActive());
    }

    /** The results the phone reported for an executed task, after its receipt. */
    private static JsonObject results(AntitheftDmpServer.Task task) {
        assertEquals(AntitheftDmpServer.STATUS_RECEIVED, task.updates.get(0).get("Status").getAsInt());
        assertEquals(AntitheftDmpServer.STATUS_EXECUTED, task.status);
        assertEquals(1, task.results.get("Result").getAsInt());
        return task.results;
    }

    /** What the camera activity broadcasts once it has taken a photo alert (to the manifest's PhotoAlertReceiver). */
    private File takePhoto() throws Exception {
        Bundle context = new Bundle();
        context.putString("actionType", "alert");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        File photo = new File(app.getFilesDir(), "alert.jpg");
        Files.write(photo.toPath(), jpeg.toByteArray());
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent("com.syvetra.utils.PICTURE_TAKEN_INTENT")
                .putExtra("com.syvetra.utils.PICTURE_TAKEN_FILENAME", photo.getPath())
                .putExtra("com.syvetra.utils.PICTURE_TAKEN_CONTEXT", context));
        shadowOf(Looper.getMainLooper()).idle();
        return photo;
    }

    /** Runs the camera activity the app started, which takes the photo; the service intent its broadcast starts. */
    private Intent photoTakenBy(Intent camera) {
        assertEquals(CameraManagerActivity.class.getName(), camera.getComponent().getClassName());
        shadowOf(app).clearStartedServices();
        Robolectric.buildActivity(CameraManagerActivity.class, camera).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return startedService(AntitheftIntentService.class);
    }

    @Test
    public void withoutALicenceAPushedCommandIsNeitherFetchedNorRun() throws Exception {
        AntitheftDmpServer.Task lock = SERVER.queueTask(ANDROID_ID, AntitheftDmpServer.TYPE_LOCK,
                "{\"Password\":\"4321\",\"Message\":\"Please call me\",\"PhoneNumber\":\"600000000\"}");
        AntitheftDmpServer.Task wipe = SERVER.queueTask(ANDROID_ID, AntitheftDmpServer.TYPE_WIPE, null);

        deliverPush();

        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        assertNull(shadowOf(dpm).getLastSetPassword());
        assertEquals(0, shadowOf(dpm).getWipeCalledTimes());
        assertTrue(lock.updates.isEmpty());
        assertFalse(AntitheftDmpServer.STATUS_EXECUTED == lock.status || AntitheftDmpServer.STATUS_EXECUTED == wipe.status);
    }

    @Test
    public void withALicenceLocateInfoAndWipeRunAndReportTheirResults() throws Exception {
        grantLicence();
        AntitheftDmpServer.Task locate = SERVER.queueTask(ANDROID_ID, AntitheftDmpServer.TYPE_LOCATE, "{}");
        AntitheftDmpServer.Task info = SERVER.queueTask(ANDROID_ID, AntitheftDmpServer.TYPE_INFO, null);
        AntitheftDmpServer.Task wipe = SERVER.queueTask(ANDROID_ID, AntitheftDmpServer.TYPE_WIPE, null);

        deliverPush();

        assertEquals(40.4168, results(locate).get("Latitude").getAsDouble(), 1e-6);
        assertEquals(-3.7038, results(locate).get("Longitude").getAsDouble(), 1e-6);
        assertEquals(42, results(info).get("Battery").getAsInt());
        results(wipe);
        assertEquals(1, shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).getWipeCalledTimes());
    }

    @Test
    public void withALicenceLockAndAlarmLockThePhoneAndSoundTheAlarm() throws Exception {
        grantLicence();
        AntitheftDmpServer.Task lock = SERVER.queueTask(ANDROID_ID, AntitheftDmpServer.TYPE_LOCK,
                "{\"Password\":\"4321\",\"Message\":\"Please call me\",\"PhoneNumber\":\"600000000\"}");
        AntitheftDmpServer.Task alarm = SERVER.queueTask(ANDROID_ID, AntitheftDmpServer.TYPE_ALARM,
                "{\"Message\":\"This phone is lost\",\"Sound\":true,\"TimeoutSeconds\":60}");

        deliverPush();

        results(lock);
        assertEquals("4321", shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).getLastSetPassword());
        assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
        results(alarm);
        assertNotNull(startedService(OnTopAlertService.class)); // the lock's message
        Intent alert = startedService(OnTopAlertService.class);
        Robolectric.buildService(OnTopAlertService.class, alert).create().startCommand(0, 1);
        Intent status = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(OnTopAlertService.ALARM_STATUS_CHANGE_ACTION, status.getAction());
        assertTrue(status.getBooleanExtra(OnTopAlertService.ALARM_STARTED_EXTRA, false));
    }

    @Test
    public void withALicenceAPhotoTaskTakesAPhotoThatIsUploadedAndReported() throws Exception {
        grantLicence();
        AntitheftDmpServer.Task photoTask = SERVER.queueTask(ANDROID_ID, AntitheftDmpServer.TYPE_PHOTO, "{\"PhotoMode\":\"immediate\"}");

        deliverPush();
        Intent taken = photoTakenBy(shadowOf(app).getNextStartedActivity());
        File photo = new File(taken.getStringExtra(AntitheftIntentService.EXTRA_PHOTO_ALERT_NAME));
        byte[] jpeg = Files.readAllBytes(photo.toPath());
        assertTrue(jpeg.length > 0);
        run(taken);

        assertEquals(AntitheftDmpServer.STATUS_RECEIVED, photoTask.updates.get(0).get("Status").getAsInt());
        assertEquals(AntitheftDmpServer.STATUS_EXECUTED, photoTask.status);
        assertArrayEquals(jpeg, photoTask.report.upload.bytes);
        assertEquals(40.4168, photoTask.report.body.getAsJsonObject("Location").get("Latitude").getAsDouble(), 1e-6);
        assertFalse(photo.exists());
    }

    @Test
    public void withALicenceFailedUnlocksTakeAPhotoKeptWhileTheServerIsOutAndSentWithAReportWhenConnectivityReturns()
            throws Exception {
        grantLicence();
        PhotoAlertManager.getInstance().setEnabled(true);

        // Three wrong unlocks, as the system tells the device admin: the camera takes a photo for an alert.
        ComponentName admin = new ComponentName(app, DeviceAdminManager.class);
        for (int i = 0; i < 3; i++) {
            new DeviceAdminManager().onReceive(app, new Intent(DeviceAdminReceiver.ACTION_PASSWORD_FAILED).setComponent(admin));
        }
        Intent alert = photoTakenBy(shadowOf(app).getNextStartedActivity());
        File photo = new File(alert.getStringExtra(AntitheftIntentService.EXTRA_PHOTO_ALERT_NAME));
        byte[] jpeg = Files.readAllBytes(photo.toPath());
        assertTrue(jpeg.length > 0);

        // The anti-theft server is out of reach when the alert service runs: the photo is kept for later.
        SERVER.stop();
        run(alert);
        SERVER.start(18083);
        assertTrue(SERVER.uploads().isEmpty());
        assertTrue(photo.isFile());

        // Connectivity returns: the kept alert is sent, the photo uploaded with a report naming it.
        app.sendBroadcast(new Intent(DiagnosisManager.ACTION_CONNECTIVITY_RECOVERED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService();
        AntitheftDmpServer.Upload upload = SERVER.uploads().get(0);
        assertArrayEquals(jpeg, upload.bytes);
        assertSame(upload, SERVER.device(ANDROID_ID).reports.get(0).upload);
        assertFalse(photo.exists());
    }

    @Test
    public void withoutALicenceAPhotoAlertIsNotSent() throws Exception {
        takePhoto();

        runStartedService();

        assertTrue(SERVER.uploads().isEmpty());
        assertTrue(SERVER.device(ANDROID_ID).reports.isEmpty());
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
    public void withoutALicenceALowBatteryIsNotReported() throws Exception {
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService();

        assertTrue(SERVER.device(ANDROID_ID).infoHistory.isEmpty());
    }
}
