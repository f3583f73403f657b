package com.syvetra.pandaav;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syvetra.pandaav.eventstore.EventLogProvider;
import com.syvetra.pandaav.eventstore.MalwareEventInfo;
import com.syvetra.pandaav.eventstore.MalwareEventRecord;
import com.syvetra.pandaav.eventstore.ThreatEventInfo;
import com.syvetra.pandaav.eventstore.ThreatEventRecord;
import com.syvetra.pcop.R;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class FragmentHistoryEventPageTest {

    @BeforeClass
    public static void startServers() throws Exception {
        StandIns.startAll();
    }

    @Before
    public void clearEvents() {
        // The event store is one per process and outlives a test.
        EventLogProvider.getInstance(App.getAppContext()).clearEvents();
    }

    @Test
    public void threatsPageListsTheStoredDetection() throws Exception {
        // A detection and a scan, stored as DefaultScanClient stores them.
        ThreatEventInfo threat = new ThreatEventRecord();
        threat.setType(2);
        threat.setTime(CommonUtils.getCurrentTimeSeconds());
        threat.setSeverity(2);
        threat.setThreatName("/sdcard/Download/bad.apk");
        threat.setPackageName("Test.History.A");
        threat.setStatus(1);
        threat.setHash("0");
        EventLogProvider.getInstance(App.getAppContext()).insertEvent(threat);
        MalwareEventInfo scan = new MalwareEventRecord();
        scan.setType(1);
        scan.setTime(CommonUtils.getCurrentTimeSeconds());
        scan.setError(1);
        scan.setDetectionId(1);
        scan.setEventId(12);
        scan.setPackageName("0");
        EventLogProvider.getInstance(App.getAppContext()).insertEvent(scan);

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FragmentHistoryEventPage page = new FragmentHistoryEventPage();
        Bundle args = new Bundle();
        args.putInt("FragmentHistoryPagerAdapter.pageId", 1);
        page.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();

        ListView list = page.getView().findViewById(R.id.ListViewActivity);
        for (int i = 0; i < 400 && list.getAdapter() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("bad.apk", ((TextView) row.findViewById(R.id.descriptionTextTop)).getText().toString());
        assertEquals("Test.History.A", ((TextView) row.findViewById(R.id.DescriptionTextBottom)).getText().toString());
    }
}
