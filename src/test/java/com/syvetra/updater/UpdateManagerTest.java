package com.syvetra.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.syvetra.engine.EngineFactory;
import com.syvetra.engine.IAvEngine;
import com.syvetra.engine.TechEngineLoader;
import com.syvetra.engine.TechInterfaceProvider;
import com.syvetra.pandaav.PeriodicCheckManager;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaav.eventstore.EventItem;
import com.syvetra.pandaav.eventstore.EventLogProvider;
import com.syvetra.pandaavapi.datamodel.eResultClassification;
import com.syvetra.pandaavapi.datamodel.eSampleType;
import com.syvetra.pandaavapi.datamodel.eScanType;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import standin.StandIns;
import standin.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

    @BeforeClass
    public static void startServers() throws Exception {
        StandIns.startAll();
    }

    /** Runs the update the way MainActivity starts it; true once UPDATE_OK is broadcast, false if DONE comes alone. */
    public static boolean runUpdate() throws Exception {
        App app = (App) App.getAppContext();
        shadowOf(app).clearBroadcastIntents();
        final boolean[] done = {false};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                done[0] = true;
            }
        }, new IntentFilter(UpdateManager.ACTION_UPDATENOW_DONE));
        assertTrue(UpdateManager.getInstance(app).startUpdateCheck(app));
        int grace = 20;
        for (int i = 0; i < 600 && grace > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                if (UpdateManager.ACTION_UPDATE_OK.equals(intent.getAction())) {
                    return true;
                }
            }
            if (done[0]) {
                grace--;
            }
            Thread.sleep(50);
        }
        assertTrue("update did not finish", done[0]);
        return false;
    }

    public static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            sb.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return sb.toString();
    }

    @Before
    public void clearEvents() {
        // The event store is one per process and outlives a test.
        EventLogProvider.getInstance(App.getAppContext()).clearEvents();
    }

    @Test
    public void updateInstallsTheNewSignatureForTheEngine() throws Exception {
        byte[] sample = "update test sample".getBytes(StandardCharsets.UTF_8);
        UpdateServer.INSTANCE.addSignature(md5(sample), "Test.Update.A");

        assertTrue(runUpdate());

        // The catalogue of the server is stored and its date is the catalogue version.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals(format.format(UpdateServer.INSTANCE.getPublished()),
                UpdateManager.getInstance(App.getAppContext()).getCatalogVersion());
        assertTrue(new File(CommonUtils.getUpdateFilePath("0x10000099")).isFile());
        SettingsManager settings = new SettingsManager(App.getAppContext());
        assertTrue(settings.getConfigBoolean(PreferenceKeys.firstUpdateDone, false));
        IAvEngine.ScanInfo info = EngineFactory.createEngine(App.getAppContext()).getEngineInfo();
        assertEquals(format.format(UpdateServer.INSTANCE.getPublished()), info.definitionsVersion);
        assertNotNull(info.engineVersion);

        // The detection technology now knows the new signature.
        File file = new File(App.getAppContext().getFilesDir(), "sample.bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(sample);
        }
        Map<String, Object> map = new HashMap<>();
        map.put("SampleType", eSampleType.SAMPLE_TYPE_SDFILE);
        map.put("SampleDescriptor", file.getAbsolutePath());
        TechEngineLoader.startUsingTech(false);
        Map<String, Object> result;
        try {
            result = TechInterfaceProvider.getTechnology(TechInterfaceProvider.TECH_TYPE_AV)
                    .analyzeSample(map, eScanType.SCAN_ON_DEMAND);
        } finally {
            TechEngineLoader.stopUsingTech(false);
        }
        assertEquals(eResultClassification.CLASS_MALWARE, result.get("ResultClassification"));

        // An update event (type 3) is in the history.
        List<EventItem> events = EventLogProvider.getInstance(App.getAppContext())
                .getEventsSimple(0, 10, Collections.singleton(3), true);
        assertEquals(1, events.size());
    }

    @Test
    public void laterChecksDownloadOnlyANewerCatalogue() throws Exception {
        assertTrue(runUpdate());
        SettingsManager settings = new SettingsManager(App.getAppContext());
        settings.setConfigBool(PreferenceKeys.updateOnlyWifi, false);

        // Nothing new on the server: the catalogue the app holds is current, nothing is installed.
        settings.setConfigLong(PreferenceKeys.updateLastCheckDate, 0);
        assertFalse(runUpdate());

        // A new signature makes a newer catalogue, which the next check installs.
        byte[] sample = "second update sample".getBytes(StandardCharsets.UTF_8);
        UpdateServer.INSTANCE.addSignature(md5(sample), "Test.Update.B");
        settings.setConfigLong(PreferenceKeys.updateLastCheckDate, 0);
        assertTrue(runUpdate());
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals(format.format(UpdateServer.INSTANCE.getPublished()),
                UpdateManager.getInstance(App.getAppContext()).getCatalogVersion());
        assertEquals(UpdateServer.INSTANCE.getPublished(),
                UpdateManager.getInstance(App.getAppContext()).getTechSigfileDate());
    }

    @Test
    public void afterTheFirstUpdateOnlyWifiIsUsedByDefault() throws Exception {
        assertTrue(runUpdate());
        SettingsManager settings = new SettingsManager(App.getAppContext());
        ConnectivityManager cm = (ConnectivityManager) App.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        UpdateServer.INSTANCE.addSignature(md5("wifi rule sample".getBytes(StandardCharsets.UTF_8)), "Test.Update.C");
        String before = UpdateManager.getInstance(App.getAppContext()).getCatalogVersion();

        settings.setConfigLong(PreferenceKeys.updateLastCheckDate, 0);
        assertFalse(runUpdate());
        assertEquals(before, UpdateManager.getInstance(App.getAppContext()).getCatalogVersion());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        settings.setConfigLong(PreferenceKeys.updateLastCheckDate, 0);
        assertTrue(runUpdate());
    }

    @Test
    public void periodicCheckUpdatesOnlyWhenAutomaticUpdatesAreOn() throws Exception {
        App app = (App) App.getAppContext();
        Intent periodic = new Intent(app, PeriodicCheckManager.class).setAction(PeriodicCheckManager.PERIODIC_CHECK_ACTION);

        UpdateManager.setAutoUpdateEnabled(false);
        new PeriodicCheckManager().onReceive(app, periodic);
        assertFalse(UpdateManager.getInstance(app).isUpdateInProgress());

        UpdateManager.setAutoUpdateEnabled(true);
        new PeriodicCheckManager().onReceive(app, periodic);
        assertTrue(UpdateManager.getInstance(app).isUpdateInProgress());
        for (int i = 0; i < 400 && !new SettingsManager(app).getConfigBoolean(PreferenceKeys.firstUpdateDone, false); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(new File(CommonUtils.getUpdateFilePath("0x10000099")).isFile());
        for (int i = 0; i < 100 && UpdateManager.getInstance(app).isUpdateInProgress(); i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void recoveredConnectivityStartsAnUpdateOnlyUntilTheFirstOneIsDone() throws Exception {
        App app = (App) App.getAppContext();
        Intent recovered = new Intent("com.syvetra.diagnosis.DiagnosisManager.CONNECTIVITY_RECOVERED");

        new UpdateManagerReceiver().onReceive(app, recovered);
        assertTrue(UpdateManager.getInstance(app).isUpdateInProgress());
        for (int i = 0; i < 400 && UpdateManager.getInstance(app).isUpdateInProgress(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(new SettingsManager(app).getConfigBoolean(PreferenceKeys.firstUpdateDone, false));

        new SettingsManager(app).setConfigLong(PreferenceKeys.updateLastCheckDate, 0);
        new UpdateManagerReceiver().onReceive(app, recovered);
        assertFalse(UpdateManager.getInstance(app).isUpdateInProgress());
    }
}
