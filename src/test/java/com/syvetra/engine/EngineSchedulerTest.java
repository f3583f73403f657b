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
import android.os.Looper;

import com.syvetra.pandaav.ConfigKeys;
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

    @Test
    public void alarmOfAScheduledScanRunsADeviceScan() throws Exception {
        Calendar when = Calendar.getInstance();
        when.add(Calendar.HOUR_OF_DAY, 1);
        assertTrue(EngineScheduler.getInstance().createScheduledScan("4711", when, IAvEngine.eScanPeriodicity.NONE, null));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        for (ShadowAlarmManager.ScheduledAlarm scheduled : alarms.getScheduledAlarms()) {
            if (scheduled.operation != null && EngineScheduler.SCHEDULED_SCAN_ALARM_ACTION.equals(
                    shadowOf(scheduled.operation).getSavedIntent().getAction())) {
                alarm = scheduled;
            }
        }
        assertNotNull(alarm);
        assertEquals(when.getTimeInMillis(), alarm.getTriggerAtMs());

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
}
