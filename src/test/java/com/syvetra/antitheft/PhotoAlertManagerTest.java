package com.syvetra.antitheft;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.syvetra.diagnosis.DiagnosisManager;
import com.syvetra.firebase.FirebaseInstanceIDService;
import com.syvetra.license.LicenseUtils;
import com.syvetra.utils.CameraManagerActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;


import standin.AntitheftDmpServer;
import standin.StandIns;

/** Photo alert: failed unlocks take a photo of the thief, uploaded with a report to the anti-theft servers. */
@RunWith(RobolectricTestRunner.class)
public class PhotoAlertManagerTest {

    private static final AntitheftDmpServer SERVER = AntitheftDmpServer.INSTANCE;
    private static final String ANDROID_ID = "a1b2c3d4e5f60718";

    @BeforeClass
    public static void startServers() throws Exception {
        StandIns.startAll();
    }

    /** The next AntitheftIntentService intent started. */
    private static Intent startedAlertService(Application app) {
        Intent intent = shadowOf(app).getNextStartedService();
        while (!AntitheftIntentService.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(app).getNextStartedService();
        }
        return intent;
    }

    /** Runs a service intent on a worker thread, as IntentService does, while the GPS has a fix. */
    private static void run(Application app, Intent intent) throws Exception {
        AntitheftIntentService service = Robolectric.buildService(AntitheftIntentService.class, intent).create().get();
        Thread worker = new Thread(() -> service.onHandleIntent(intent));
        worker.start();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.4168);
        fix.setLongitude(-3.7038);
        fix.setAccuracy(1f);
        fix.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (long end = System.currentTimeMillis() + 30000; worker.isAlive() && System.currentTimeMillis() < end; ) {
            shadowOf(locations).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idle();
            worker.join(50);
        }
        assertFalse(worker.isAlive());
    }

    @Test
    public void failedUnlocksTakeAPhotoKeptWhileTheServerIsOutAndSentWithAReportWhenConnectivityReturns() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        // Anti-theft bound to its account by the activation wizard, with the app's own clients.
        SERVER.reset();
        SERVER.addIdpUser("owner@example.com", "s3cret");
        String token = new LoginManager().login("owner@example.com", "s3cret").token;
        ServiceBrokerClient client = new ServiceBrokerClient();
        assertNotNull(client.createCommand(token, AntitheftServer.LoginType.Saml2dot0));
        assertTrue(client.hasCommand(FirebaseInstanceIDService.getRegistrationId()));
        // What a granted licence leaves: activation state VALID (the white mark reads it) and the anti-theft and
        // photo alert modules' licence slots. The user's switches are on.
        LicenseUtils.getInstance().setActivationState(app, LicenseUtils.LicenseStatus.VALID);
        AntitheftManager.cacheStates().setEnabledByLicense(true);
        PhotoAlertManager.cacheStates().setEnabledByLicense(true);
        AntitheftManager.cacheStates().setEnabled(true);
        PhotoAlertManager.cacheStates().setEnabled(true);

        // The phone's side: location permitted with GPS on.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // Three wrong unlocks, as the system tells the device admin: the camera takes a photo for an alert.
        ComponentName admin = new ComponentName(app, DeviceAdminManager.class);
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
        for (int i = 0; i < 3; i++) {
            new DeviceAdminManager().onReceive(app, new Intent(DeviceAdminReceiver.ACTION_PASSWORD_FAILED).setComponent(admin));
        }
        Intent camera = shadowOf(app).getNextStartedActivity();
        assertEquals(CameraManagerActivity.class.getName(), camera.getComponent().getClassName());
        shadowOf(app).clearStartedServices();
        Robolectric.buildActivity(CameraManagerActivity.class, camera).setup();
        shadowOf(Looper.getMainLooper()).idle();

        Intent alert = startedAlertService(app);
        File photo = new File(alert.getStringExtra("com.syvetra.antitheft.photoalertnameextra"));
        byte[] jpeg = Files.readAllBytes(photo.toPath());
        assertTrue(jpeg.length > 0);

        // The anti-theft server is out of reach when the alert service runs: the photo is kept for later.
        SERVER.stop();
        run(app, alert);
        SERVER.start(18083);
        assertTrue(SERVER.uploads().isEmpty());
        assertTrue(photo.isFile());

        // Connectivity returns: the kept alert is sent, the photo uploaded with a report naming it.
        app.sendBroadcast(new Intent(DiagnosisManager.ACTION_CONNECTIVITY_RECOVERED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        run(app, startedAlertService(app));
        AntitheftDmpServer.Upload upload = SERVER.uploads().get(0);
        assertArrayEquals(jpeg, upload.bytes);
        assertSame(upload, SERVER.device(ANDROID_ID).reports.get(0).upload);
        assertFalse(photo.exists());
    }
}
