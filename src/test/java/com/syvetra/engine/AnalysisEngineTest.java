package com.syvetra.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import com.syvetra.engine.datamodel.IResult;
import com.syvetra.engine.datamodel.IScanStats;
import com.syvetra.engine.datamodel.LocatorDevice;
import com.syvetra.notifications.PandaNotifications;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaav.eventstore.EventItem;
import com.syvetra.pandaav.eventstore.EventLogProvider;
import com.syvetra.pandaav.eventstore.MalwareEventInfo;
import com.syvetra.pandaav.eventstore.ThreatEventInfo;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.updater.UpdateManagerTest;
import com.syvetra.pcop.R;
import com.syvetra.utils.App;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.StandIns;
import standin.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class AnalysisEngineTest {

    @BeforeClass
    public static void startServers() throws Exception {
        StandIns.startAll();
    }

    private App app;
    private IAvEngine engine;
    private final List<IResult> results = new ArrayList<>();
    private ScanListener.ScanStatus status;
    private boolean cancelOnFirstResult;

    /** Plays ScanFragment: once the engine is ready it scans the device on demand. */
    private final ScanListener screen = new ScanListener() {
        @Override
        public void onScanCompleted(IScanStats stats, ScanStatus scanStatus) {
            status = scanStatus;
        }

        @Override
        public void onResult(IResult result) {
            results.add(result);
            if (cancelOnFirstResult && results.size() == 1) {
                engine.suspendScan();
            }
        }

        @Override
        public void onProgress(String scanId, int clientId) {
            engine.scanDevice(new LocatorDevice(), "0", IAvEngine.ScanType.TYPE_ONDEMMAND);
        }

        @Override
        public void onPathScanned(String scanId) {
        }
    };

    @Before
    public void bindAnalysisService() {
        app = (App) App.getAppContext();
        // The event store is one per process and outlives a test.
        EventLogProvider.getInstance(app).clearEvents();
        AnalysisService service = Robolectric.buildService(AnalysisService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AnalysisService.class),
                service.onBind(new Intent(app, AnalysisService.class)));
    }

    private void waitForScanEnd() throws InterruptedException {
        for (int i = 0; i < 400 && status == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("scan did not finish", status);
    }

    private static File write(File dir, String name, String content) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    private List<EventItem> events(int type) {
        return EventLogProvider.getInstance(app).getEventsSimple(0, 10, Collections.singleton(type), true);
    }

    private Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    private IResult resultFor(File file) {
        for (IResult result : results) {
            if (file.getAbsolutePath().equals(result.getName())) {
                return result;
            }
        }
        throw new AssertionError("no result for " + file);
    }

    @Test
    public void onDemandScanReportsAListedFileAsMalwareAndStoresIt() throws Exception {
        UpdateServer.INSTANCE.addSignature(UpdateManagerTest.md5("scan test malware".getBytes(StandardCharsets.UTF_8)),
                "Test.Scan.A");
        assertTrue(UpdateManagerTest.runUpdate());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File downloads = new File(Environment.getExternalStorageDirectory(), "Download");
        File bad = write(downloads, "bad.bin", "scan test malware");
        File good = write(downloads, "good.txt", "a harmless note");

        engine = EngineFactory.createEngine(app);
        assertTrue(engine.initEngine(screen, null));
        waitForScanEnd();

        assertEquals(ScanListener.ScanStatus.SCAN_COMPLETED_OK, status);
        assertTrue(resultFor(bad).getAnalysisResult().isDetection());
        assertFalse(resultFor(good).getAnalysisResult().isDetection());

        List<EventItem> threats = EventLogProvider.getInstance(app).getEventsSimple(0, 10, Collections.singleton(2), true);
        assertEquals(1, threats.size());
        ThreatEventInfo threat = (ThreatEventInfo) threats.get(0);
        assertEquals(bad.getAbsolutePath(), threat.getThreatName());
        assertEquals("Test.Scan.A", threat.getPackageName());

        List<EventItem> scans = EventLogProvider.getInstance(app).getEventsSimple(0, 10, Collections.singleton(1), true);
        assertEquals(1, scans.size());
        assertEquals(1, ((MalwareEventInfo) scans.get(0)).getDetectionId());

        Intent finished = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.syvetra.engine.EVENT_SCAN_FINISHED".equals(intent.getAction())) {
                finished = intent;
            }
        }
        assertNotNull(finished);
        assertEquals("SCAN_COMPLETED_OK", finished.getStringExtra("com.syvetra.engine.EVENT_PARAM_SCAN_RESULT"));
        assertFalse(engine.isScanRunning());

        // The progress notification ends as a dismissible "completed" one.
        Notification done = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(PandaNotifications.NotificationId.scanProgressNotificationId.getId());
        assertEquals(app.getString(R.string.scan_progress_notification_completed_title),
                shadowOf(done).getContentTitle().toString());
        assertEquals(0, done.flags & Notification.FLAG_ONGOING_EVENT);

        // The screen releases the engine when the scan is over: the service lets the client go.
        engine.runPendingScans();
        for (int i = 0; i < 100 && shadowOf(app).getUnboundServiceConnections().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void autoRemoveDeletesADetectedFileAndMarksItsThreatRemoved() throws Exception {
        UpdateServer.INSTANCE.addSignature(UpdateManagerTest.md5("auto remove malware".getBytes(StandardCharsets.UTF_8)),
                "Test.Scan.B");
        assertTrue(UpdateManagerTest.runUpdate());
        new SettingsManager(app).setConfigBool(PreferenceKeys.autoRemoveMalwareSdActive, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File bad = write(new File(Environment.getExternalStorageDirectory(), "Download"), "bad.bin", "auto remove malware");

        engine = EngineFactory.createEngine(app);
        engine.initEngine(screen, null);
        waitForScanEnd();

        assertFalse(bad.exists());
        ThreatEventInfo threat = (ThreatEventInfo) events(2).get(0);
        assertEquals(bad.getAbsolutePath(), threat.getThreatName());
        assertEquals(4, threat.getStatus());
    }

    @Test
    public void cancelledScanIsStoredAndBroadcastAsCancelled() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(Environment.getExternalStorageDirectory(), "many");
        for (int i = 0; i < 2000; i++) {
            write(dir, "file" + i + ".txt", "content " + i);
        }
        cancelOnFirstResult = true;

        engine = EngineFactory.createEngine(app);
        engine.initEngine(screen, null);
        waitForScanEnd();

        assertEquals(ScanListener.ScanStatus.SCAN_CANCELLED, status);
        assertTrue(results.size() < 2001);
        assertEquals(1, ((MalwareEventInfo) events(1).get(0)).getThreatStatus());
        assertEquals("SCAN_CANCELLED", lastBroadcast("com.syvetra.engine.EVENT_SCAN_FINISHED")
                .getStringExtra("com.syvetra.engine.EVENT_PARAM_SCAN_RESULT"));
        assertFalse(engine.isScanRunning());
    }

    @Test
    public void aListedInstalledAppIsStoredAsAPackageThreatWithItsName() throws Exception {
        UpdateServer.INSTANCE.addSignature(UpdateManagerTest.md5("package test malware".getBytes(StandardCharsets.UTF_8)),
                "Test.Package.A");
        assertTrue(UpdateManagerTest.runUpdate());
        File apk = write(app.getFilesDir(), "evil.apk", "package test malware");
        PackageInfo evil = new PackageInfo();
        evil.packageName = "com.example.evil";
        evil.applicationInfo = new ApplicationInfo();
        evil.applicationInfo.packageName = evil.packageName;
        evil.applicationInfo.sourceDir = apk.getAbsolutePath();
        evil.applicationInfo.name = "Evil App";
        evil.applicationInfo.nonLocalizedLabel = "Evil App";
        shadowOf(app.getPackageManager()).installPackage(evil);

        engine = EngineFactory.createEngine(app);
        engine.initEngine(screen, null);
        waitForScanEnd();

        ThreatEventInfo threat = (ThreatEventInfo) events(2).get(0);
        assertEquals(1, threat.getSeverity());
        assertEquals("com.example.evil", threat.getThreatName());
        assertEquals("Evil App", threat.getPath());
        assertEquals("Test.Package.A", threat.getPackageName());
    }
}
