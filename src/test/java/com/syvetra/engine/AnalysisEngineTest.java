package com.syvetra.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.syvetra.engine.datamodel.IResult;
import com.syvetra.engine.datamodel.IScanStats;
import com.syvetra.engine.datamodel.LocatorDevice;
import com.syvetra.pandaav.eventstore.EventItem;
import com.syvetra.pandaav.eventstore.EventLogProvider;
import com.syvetra.pandaav.eventstore.MalwareEventInfo;
import com.syvetra.pandaav.eventstore.ThreatEventInfo;
import com.syvetra.updater.UpdateManagerTest;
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

    /** Plays ScanFragment: once the engine is ready it scans the device on demand. */
    private final ScanListener screen = new ScanListener() {
        @Override
        public void onScanCompleted(IScanStats stats, ScanStatus scanStatus) {
            status = scanStatus;
        }

        @Override
        public void onResult(IResult result) {
            results.add(result);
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
    }
}
