package com.syvetra.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.LocalWearPeer;
import com.syvetra.antitheft.AntitheftIntentService;
import com.syvetra.antitheft.AntitheftManager;
import com.syvetra.antitheft.DeviceLocationManager;
import com.syvetra.antitheft.OnTopAlertService;
import com.syvetra.license.LicenseUtils;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.utils.App;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.awt.image.BufferedImage;
import java.io.File;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import standin.StandIns;

/** The watch: a request from the paired watch reaches the app, and the app's answer reaches the watch. */
@RunWith(RobolectricTestRunner.class)
public class WearHelperTest {

    private static final String REQUEST_PATH = "/com.syvetra.wearUtils.toHandheld.requestMsg";

    /** What the watch received: {path, DataMap}. */
    private final List<Object[]> received = new CopyOnWriteArrayList<>();
    /** The data items the watch received (photos). */
    private final List<DataItem> items = new CopyOnWriteArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServers() throws Exception {
        StandIns.startAll();
    }

    @Before
    public void setUp() {
        LocalWearPeer.reset();
        LocalWearPeer.setPeer(new LocalWearPeer.Peer() {
            @Override
            public void onMessage(String nodeId, String path, byte[] data) {
                received.add(new Object[]{path, DataMap.fromByteArray(data)});
            }

            @Override
            public void onDataItem(DataItem item) {
                items.add(item);
            }
        });
        // The system runs the app's WearableListenerService, which hears the watch connect.
        Robolectric.buildService(PandaAVWearCommSrv.class).create();
        LocalWearPeer.connectNode(LocalWearPeer.newNode("watch-1", "Test Watch"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void sendFromWatch(String type, DataMap data) {
        DataMap message = new DataMap();
        message.putString("type", type);
        message.putDataMap("data", data);
        message.putLong("timestamp", System.currentTimeMillis());
        LocalWearPeer.sendMessageToApp("watch-1", REQUEST_PATH, message.toByteArray());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The state a granted licence leaves (activation VALID, which the white mark reads, and anti-theft's licence slot); anti-theft on. */
    private static void licenceAntitheft() {
        LicenseUtils.getInstance().setActivationState(App.getAppContext(), LicenseUtils.LicenseStatus.VALID);
        AntitheftManager.getInstance().setEnabledByLicense(true);
        AntitheftManager.getInstance().setEnabled(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AntitheftManager.getInstance().isActive());
    }

    /** The type and data of the last message the watch received. */
    private DataMap lastReply(String type) {
        DataMap reply = (DataMap) received.get(received.size() - 1)[1];
        assertEquals(type, reply.getString("type"));
        return reply.getDataMap("data");
    }

    /** Runs the next OnTopAlertService intent the phone started, as Android would (in the running service if any). */
    private ServiceController<OnTopAlertService> runAlert(ServiceController<OnTopAlertService> running) {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OnTopAlertService.class.getName(), started.getComponent().getClassName());
        ServiceController<OnTopAlertService> alert = running != null ? running.withIntent(started)
                : Robolectric.buildService(OnTopAlertService.class, started).create();
        alert.startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return alert;
    }

    @Test
    public void withAntitheftLicensedTheWatchSoundsAndSilencesThePhonesAlarm() {
        licenceAntitheft();
        shadowOf(app).clearStartedServices();
        DataMap on = new DataMap();
        on.putBoolean("alarm_state", true);

        sendFromWatch("REQUEST_SET_ALARM", on);
        ServiceController<OnTopAlertService> alarm = runAlert(null);
        sendFromWatch("REQUEST_DIAGNOSIS", new DataMap());
        assertTrue(lastReply("RESPONSE_DIAGNOSIS").getBoolean("alarm_state"));

        on.putBoolean("alarm_state", false);
        sendFromWatch("REQUEST_SET_ALARM", on);
        runAlert(alarm);
        assertTrue(shadowOf(alarm.get()).isStoppedBySelf());
        alarm.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        sendFromWatch("REQUEST_DIAGNOSIS", new DataMap());
        assertFalse(lastReply("RESPONSE_DIAGNOSIS").getBoolean("alarm_state"));
    }

    @Test
    public void withAntitheftLicensedTheWatchIsToldWhereThePhoneIs() {
        licenceAntitheft();
        // The phone locates itself (as its anti-theft map does); each fix is kept.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        new DeviceLocationManager().requestLocationAsync(location -> { });
        shadowOf(Looper.getMainLooper()).idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.4168);
        fix.setLongitude(-3.7038);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        sendFromWatch("REQUEST_LOCATE_DEVICE", new DataMap());

        DataMap location = lastReply("RESPONSE_LOCATION");
        assertEquals(40.4168, location.getDouble("latitude"), 1e-6);
        assertEquals(-3.7038, location.getDouble("longitude"), 1e-6);
    }

    @Test
    public void withAntitheftLicensedAPhotoTheWatchAsksForIsTakenDecodedAndSentToIt() throws Exception {
        licenceAntitheft();
        DataMap take = new DataMap();
        take.putInt("photo_action", 0);

        sendFromWatch("REQUEST_PHOTO", take);
        Intent camera = shadowOf(app).getNextStartedActivity();
        // The camera's part: it stores a JPEG and broadcasts it with the context it was started with.
        File photo = new File(app.getFilesDir(), "watch.jpg");
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent("com.syvetra.utils.PICTURE_TAKEN_INTENT")
                .putExtra("com.syvetra.utils.PICTURE_TAKEN_FILENAME", photo.getPath())
                .putExtra("com.syvetra.utils.PICTURE_TAKEN_CONTEXT", camera.getBundleExtra("com.syvetra.utils.CAMERA_TASK_CONTEXT")));
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildService(AntitheftIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        for (long end = System.currentTimeMillis() + 10000; items.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }

        DataMap sent = DataMapItem.fromDataItem(items.get(items.size() - 1)).getDataMap();
        assertEquals("RESPONSE_PHOTO", sent.getString("type"));
        byte[] png = sent.getDataMap("data").getAsset("photo").getData();
        Bitmap shown = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(480, shown.getWidth());
        assertEquals(480, shown.getHeight());
    }

    @Test
    public void aDiagnosisRequestFromTheWatchIsAnsweredWithThePhoneStatus() {
        AntitheftManager.setAnchorEnabled(true);
        received.clear();

        sendFromWatch("REQUEST_DIAGNOSIS", new DataMap());

        assertEquals(1, received.size());
        assertEquals("/com.syvetra.wearUtils.toWear.responseMsg", received.get(0)[0]);
        DataMap reply = (DataMap) received.get(0)[1];
        assertEquals("RESPONSE_DIAGNOSIS", reply.getString("type"));
        assertTrue(reply.getDataMap("data").getBoolean("anchor_state"));
        assertFalse(reply.getDataMap("data").getBoolean("antitheft_enabled"));
    }

    @Test
    public void aRequestOfATypeThisVersionDoesNotKnowIsDroppedAndTheNextOneAnswered() {
        received.clear();

        sendFromWatch("REQUEST_FROM_A_NEWER_WATCH", new DataMap());
        sendFromWatch("REQUEST_DIAGNOSIS", new DataMap());

        assertEquals(1, received.size());
        assertEquals("RESPONSE_DIAGNOSIS", ((DataMap) received.get(0)[1]).getString("type"));
    }

    @Test
    public void requestsAreIgnoredWhenTheUserDisallowedWatchCommands() {
        new SettingsManager(RuntimeEnvironment.getApplication()).setConfigBool(PreferenceKeys.wearAtAllowCommands, false);

        sendFromWatch("REQUEST_DIAGNOSIS", new DataMap());

        assertTrue(received.isEmpty());
    }
}
