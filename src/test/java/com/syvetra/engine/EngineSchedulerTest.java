package com.syvetra.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.syvetra.engine.datamodel.IResult;
import com.syvetra.engine.datamodel.IScanStats;
import com.syvetra.engine.datamodel.LocatorDevice;
import com.syvetra.pandaav.ConfigKeys;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaav.eventstore.EventItem;
import com.syvetra.pandaav.eventstore.EventLogProvider;
import com.syvetra.pandaav.eventstore.MalwareEventInfo;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.utils.App;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class EngineSchedulerTest {

    @BeforeClass
    public static void startServers() throws Exception {
        StandIns.startAll();
    }

    private App app;

    @Before
    public void bindAnalysisService() {
        app = (App) App.getAppContext();
        // The event store is one per process and outlives a test.
        EventLogProvider.getInstance(app).clearEvents();
        AnalysisService service = Robolectric.buildService(AnalysisService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AnalysisService.class),
                service.onBind(new Intent(app, AnalysisService.class)));
    }

    private Intent waitForBroadcast(String action) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no broadcast " + action);
    }

    /** The scan alarm that EngineScheduler set for scanId, the latest if several. */
    private ShadowAlarmManager.ScheduledAlarm alarmOf(String scanId) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        for (ShadowAlarmManager.ScheduledAlarm scheduled : alarms.getScheduledAlarms()) {
            Intent intent = (scheduled.operation != null) ? shadowOf(scheduled.operation).getSavedIntent() : null;
            if (intent != null && EngineScheduler.SCHEDULED_SCAN_ALARM_ACTION.equals(intent.getAction())
                    && scanId.equals(intent.getStringExtra(EngineScheduler.SCHEDULED_SCAN_ALARM_EXTRA_SCANID))) {
                alarm = scheduled;
            }
        }
        return alarm;
    }

    @Test
    public void alarmOfAScheduledScanRunsADeviceScan() throws Exception {
        Calendar when = Calendar.getInstance();
        when.add(Calendar.HOUR_OF_DAY, 1);
        assertTrue(EngineScheduler.getInstance().createScheduledScan("4711", when, IAvEngine.eScanPeriodicity.NONE, null));

        ShadowAlarmManager.ScheduledAlarm alarm = alarmOf("4711");
        assertNotNull(alarm);
        assertEquals(when.getTimeInMillis(), alarm.getTriggerAtMs());

        // The alarm fires: its broadcast reaches EngineSchedulerReceiver.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        new EngineSchedulerReceiver().onReceive(app, fired);

        Intent finished = waitForBroadcast("com.syvetra.engine.EVENT_SCAN_FINISHED");
        assertEquals("4711", finished.getStringExtra("com.syvetra.engine.EVENT_PARAM_SCANID"));
        assertEquals("SCAN_COMPLETED_OK", finished.getStringExtra("com.syvetra.engine.EVENT_PARAM_SCAN_RESULT"));
        shadowOf(Looper.getMainLooper()).idle();

        List<EventItem> scans = EventLogProvider.getInstance(app).getEventsSimple(0, 10, Collections.singleton(1), true);
        assertEquals(1, scans.size());
        assertEquals("4711", ((MalwareEventInfo) scans.get(0)).getPackageName());
        assertFalse(new SettingsManager(app).getConfigString(ConfigKeys.SCHEDULED_SCAN_ID, "none").equals("4711"));
    }

    @Test
    public void dailyScanIsScheduledAgainForTheNextDay() throws Exception {
        Calendar when = Calendar.getInstance();
        when.add(Calendar.SECOND, 1);
        EngineScheduler.getInstance().createScheduledScan("4712", when, IAvEngine.eScanPeriodicity.DAILY, null);

        // The alarm goes off when it is due.
        for (int i = 0; i < 40 && System.currentTimeMillis() <= when.getTimeInMillis(); i++) {
            Thread.sleep(50);
        }
        new EngineSchedulerReceiver().onReceive(app, shadowOf(alarmOf("4712").operation).getSavedIntent());

        when.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(when.getTimeInMillis(), alarmOf("4712").getTriggerAtMs());
        assertEquals("4712", waitForBroadcast("com.syvetra.engine.EVENT_SCAN_FINISHED")
                .getStringExtra("com.syvetra.engine.EVENT_PARAM_SCANID"));
    }

    @Test
    public void scanDueWithoutNetworkStartsWhenConnectivityRecovers() throws Exception {
        Calendar when = Calendar.getInstance();
        when.add(Calendar.HOUR_OF_DAY, 2);
        EngineScheduler.getInstance().createScheduledScan("4713", when, IAvEngine.eScanPeriodicity.NONE, null);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);

        new EngineSchedulerReceiver().onReceive(app, shadowOf(alarmOf("4713").operation).getSavedIntent());

        ComponentName waiter = new ComponentName(app, EngineSchedulerConnectivityReceiver.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(waiter));
        assertFalse(EngineScheduler.getInstance().isEngineScanRunning());

        shadowOf(cm).setActiveNetworkInfo(network);
        new EngineSchedulerConnectivityReceiver().onReceive(app,
                new Intent("com.syvetra.diagnosis.DiagnosisManager.CONNECTIVITY_RECOVERED"));

        assertEquals("4713", waitForBroadcast("com.syvetra.engine.EVENT_SCAN_FINISHED")
                .getStringExtra("com.syvetra.engine.EVENT_PARAM_SCANID"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(waiter));
    }

    @Test
    public void scanScreenOpenedDuringAScheduledScanFollowsIt() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(Environment.getExternalStorageDirectory(), "many");
        dir.mkdirs();
        for (int i = 0; i < 3000; i++) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, "file" + i + ".txt"))) {
                out.write(i);
            }
        }
        Calendar when = Calendar.getInstance();
        when.add(Calendar.HOUR_OF_DAY, 3);
        EngineScheduler.getInstance().createScheduledScan("4714", when, IAvEngine.eScanPeriodicity.NONE, null);
        new EngineSchedulerReceiver().onReceive(app, shadowOf(alarmOf("4714").operation).getSavedIntent());

        // The scan screen finds the running scan's client through the settings, as ScanFragment does.
        SettingsManager settings = new SettingsManager(app);
        for (int i = 0; i < 200 && settings.getConfigInt(PreferenceKeys.scannerCurrentClientId, 0) == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        int clientId = settings.getConfigInt(PreferenceKeys.scannerCurrentClientId, 0);
        assertEquals("4714", settings.getConfigString(PreferenceKeys.scannerCurrentScanIdStr, null));
        final boolean[] attached = {false};
        final ScanListener.ScanStatus[] end = {null};
        EngineFactory.createEngine(app).attachEngine(new ScanListener() {
            @Override
            public void onScanCompleted(IScanStats stats, ScanStatus status) {
                end[0] = status;
            }

            @Override
            public void onResult(IResult result) {
            }

            @Override
            public void onProgress(String scanId, int id) {
            }

            @Override
            public void onPathScanned(String scanId) {
                attached[0] = true;
            }
        }, clientId, null);

        for (int i = 0; i < 400 && end[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(attached[0]);
        assertEquals(ScanListener.ScanStatus.SCAN_COMPLETED_OK, end[0]);
        assertEquals(0, settings.getConfigInt(PreferenceKeys.scannerCurrentClientId, 0));
    }

    @Test
    public void scanWhoseExecutionWindowHasPassedTimesOutInsteadOfRunning() throws Exception {
        Calendar when = Calendar.getInstance();
        when.add(Calendar.MILLISECOND, 200);
        ScanTimingConfig timing = new ScanTimingConfig();
        timing.executionWindowExpiration = 1;
        EngineScheduler.getInstance().createScheduledScan("4715", when, IAvEngine.eScanPeriodicity.NONE, timing);
        // The alarm is delivered late, after the one-second window.
        for (int i = 0; i < 40 && System.currentTimeMillis() <= when.getTimeInMillis() + 1000; i++) {
            Thread.sleep(50);
        }

        new EngineSchedulerReceiver().onReceive(app, shadowOf(alarmOf("4715").operation).getSavedIntent());

        assertEquals("4715", waitForBroadcast("com.syvetra.engine.EVENT_SCAN_TIMEOUT")
                .getStringExtra("com.syvetra.engine.EVENT_PARAM_SCANID"));
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            assertFalse("com.syvetra.engine.EVENT_SCAN_STARTED".equals(intent.getAction()));
        }
    }

    @Test
    public void alarmDuringARunningScanIsPutOffByFiveToSixMinutes() throws Exception {
        Calendar when = Calendar.getInstance();
        when.add(Calendar.HOUR_OF_DAY, 4);
        EngineScheduler.getInstance().createScheduledScan("4716", when, IAvEngine.eScanPeriodicity.NONE, null);
        final Intent alarm = shadowOf(alarmOf("4716").operation).getSavedIntent();
        final IAvEngine onDemand = EngineFactory.createEngine(app);
        final long[] firedAt = {0};
        final boolean[] over = {false};
        // An on-demand scan is running when the scheduled scan's alarm goes off.
        onDemand.initEngine(new ScanListener() {
            @Override
            public void onScanCompleted(IScanStats stats, ScanStatus status) {
                over[0] = true;
            }

            @Override
            public void onResult(IResult result) {
            }

            @Override
            public void onProgress(String scanId, int clientId) {
                onDemand.scanDevice(new LocatorDevice(), "0", IAvEngine.ScanType.TYPE_ONDEMMAND);
                firedAt[0] = System.currentTimeMillis();
                new EngineSchedulerReceiver().onReceive(app, alarm);
            }

            @Override
            public void onPathScanned(String scanId) {
            }
        }, null);
        for (int i = 0; i < 400 && !over[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        assertTrue(over[0]);
        long delay = alarmOf("4716").getTriggerAtMs() - firedAt[0];
        assertTrue("delay " + delay, delay >= 299000 && delay <= 361000);
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            assertFalse("4716".equals(intent.getStringExtra("com.syvetra.engine.EVENT_PARAM_SCANID")));
        }
    }
}
