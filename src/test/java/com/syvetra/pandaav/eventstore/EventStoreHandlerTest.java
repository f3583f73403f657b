package com.syvetra.pandaav.eventstore;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.StatsManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class EventStoreHandlerTest {

    @BeforeClass
    public static void startServers() throws Exception {
        StandIns.startAll();
    }

    private EventDao dao;

    @Before
    public void clearEvents() {
        // The event store is one per process and outlives a test.
        dao = EventLogProvider.getInstance(App.getAppContext());
        dao.clearEvents();
    }

    private long storeThreat(int severity, String threatName) {
        ThreatEventInfo threat = new ThreatEventRecord();
        threat.setType(2);
        threat.setTime(CommonUtils.getCurrentTimeSeconds());
        threat.setSeverity(severity);
        threat.setThreatName(threatName);
        threat.setPath("Some App");
        threat.setPackageName("Test.Store.A");
        threat.setStatus(1);
        dao.insertEvent(threat);
        long row = 0;
        for (EventItem item : dao.getEventsSimple(0, 0, Collections.singleton(2), true)) {
            row = Math.max(row, item.getId());
        }
        return row;
    }

    @Test
    public void removingAThreatChangesOnlyItsStatusAndReportsItsRow() {
        long appRow = storeThreat(1, "com.example.evil");
        storeThreat(2, "/sdcard/Download/evil.apk");

        // As ActionExecutor marks a removed threat.
        ThreatEventRecord removed = new ThreatEventRecord();
        removed.setType(2);
        removed.setSeverity(1);
        removed.setThreatName("com.example.evil");
        removed.setStatus(4);
        dao.deleteEvent(removed);

        Map<EventDao.FilterKey, Object> stillOpen = new HashMap<>();
        stillOpen.put(EventDao.FilterKey.THREAT_STATUS, 1);
        List<EventItem> open = dao.getEvents(0, 0, Collections.singleton(2), stillOpen, true);
        assertEquals(1, open.size());
        assertEquals("/sdcard/Download/evil.apk", ((ThreatEventInfo) open.get(0)).getThreatName());

        Intent updated = null;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.syvetra.pandaav.eventlog.DATABASE_UPDATED".equals(intent.getAction())) {
                updated = intent;
            }
        }
        assertEquals(EventDao.EventAction.UPDATE,
                updated.getSerializableExtra("com.syvetra.pandaav.eventlog.DATABASE_UPDATED_ACTION_EXTRA"));
        ArrayList<Long> rows = (ArrayList<Long>) updated.getSerializableExtra("com.syvetra.pandaav.eventlog.DATABASE_AFFECTED_THREAT_ROWS");
        assertEquals(Collections.singletonList(appRow), rows);
    }

    @Test
    public void weekStatisticsCountTodaysScannedFilesAndThreats() {
        MalwareEventInfo scan = new MalwareEventRecord();
        scan.setType(1);
        scan.setTime(CommonUtils.getCurrentTimeSeconds());
        scan.setError(1);
        scan.setDetectionId(2);
        scan.setEventId(12);
        dao.insertEvent(scan);
        storeThreat(2, "/sdcard/a.apk");
        storeThreat(2, "/sdcard/b.apk");

        List<EventStoreHandler.DayStat> week = new StatsManager(null).fetchLastWeekStats();

        assertEquals(7, week.size());
        EventStoreHandler.DayStat today = week.get(6);
        assertEquals(14, today.eventCount);
        assertEquals(2, today.threatCount);
        assertEquals(0, week.get(5).eventCount);
    }
}
