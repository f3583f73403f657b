package com.syvetra.pandaav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.syvetra.diagnosis.DiagnosisManager;
import com.syvetra.engine.EngineFactory;
import com.syvetra.pandaav.eventstore.EventLogProvider;
import com.syvetra.pandaav.eventstore.ThreatEventRecord;
import com.syvetra.pandaav.tiles.ShowcaseItem;
import com.syvetra.pandaav.tiles.ShowcaseItemThreat;
import com.syvetra.pandaavapi.commons.IExclusionsManager;
import com.syvetra.utils.CommonUtils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syvetra.pcop.R;

import org.robolectric.Robolectric;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class ActionCenterTest {

    private Application app;
    private File infected;

    @BeforeClass
    public static void startServers() throws Exception {
        StandIns.startAll();
    }

    @Before
    public void pendingThreat() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // DiagnosisManager is a process-wide singleton, while Robolectric makes a new Application
        // and main looper for every test: it is pointed at this test's Application, and a diagnosis
        // whose completion was still queued when an earlier test ended no longer counts as running.
        Field kept = DiagnosisManager.class.getDeclaredField("context");
        kept.setAccessible(true);
        kept.set(DiagnosisManager.getInstance(app), app);
        Field inProgress = DiagnosisManager.class.getDeclaredField("diagnosticInProgress");
        inProgress.setAccessible(true);
        inProgress.set(DiagnosisManager.getInstance(app), false);
        shadowOf(Looper.getMainLooper()).idle();
        infected = new File(app.getFilesDir(), "infected.apk");
        try (FileOutputStream out = new FileOutputStream(infected)) {
            out.write("X5O!P%@AP".getBytes("US-ASCII"));
        }
        // A detected file, stored as the scan screen stores it.
        ThreatEventRecord threat = new ThreatEventRecord();
        threat.setSeverity(2);
        threat.setThreatName(infected.getAbsolutePath());
        threat.setType(2);
        threat.setTime(CommonUtils.getCurrentTimeSeconds());
        threat.setStatus(1);
        // The event store is a process-wide singleton too: events of earlier tests are cleared.
        EventLogProvider.getInstance(app).clearEvents();
        EventLogProvider.getInstance(app).insertEvent(threat);
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 500 && !met; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            met = condition.getAsBoolean();
        }
        assertTrue(what, met);
    }

    private ShowcaseItemThreat threatCard() {
        for (ShowcaseItem item : PendingActionsManager.getInstance().getActions()) {
            if (item instanceof ShowcaseItemThreat && item.getDescription().startsWith(infected.getAbsolutePath() + " ")) {
                return (ShowcaseItemThreat) item;
            }
        }
        return null;
    }

    /** Runs a diagnosis to its end, as the device does after each change of the event store. */
    private void diagnose() throws InterruptedException {
        final java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean();
        com.syvetra.diagnosis.DiagnosisListener listener = new com.syvetra.diagnosis.DiagnosisListener() {
            @Override
            public void onResult(DiagnosisManager.DiagnosisResult result) {
                done.set(true);
            }

            @Override
            public void onProgress(DiagnosisManager.ThreatIssues threats, Object arg) {
            }

            @Override
            public void onStateChanged(DiagnosisManager.LicenseIssue issue, Object arg) {
            }
        };
        waitFor("a diagnosis starts", () -> DiagnosisManager.getInstance(app).checkStatusAsync(listener, false));
        waitFor("the diagnosis ends", done::get);
    }

    @Test
    public void aPendingThreatBecomesACardAndExcludingItRemovesIt() throws Exception {
        diagnose();
        waitFor("the pending threat shows as a card", () -> threatCard() != null);

        threatCard().onSecondClick();   // "Exclude"
        diagnose();

        waitFor("the card is gone", () -> threatCard() == null);
        assertTrue(EngineFactory.getExclusionsManager(app)
                .isExcluded(IExclusionsManager.eExclusionTypes.EXCLUSION_TYPE_FILE, infected.getAbsolutePath()));
        assertTrue("excluding keeps the file", infected.exists());
    }

    @Test
    public void fixingACardDeletesTheFileAndRemovesIt() throws Exception {
        diagnose();
        waitFor("the pending threat shows as a card", () -> threatCard() != null);

        threatCard().onAction();   // "Delete"
        diagnose();

        waitFor("the card is gone", () -> threatCard() == null);
        assertFalse(infected.exists());
        assertEquals(0, DiagnosisManager.getInstance(app).getDiagnosisResult().threatIssues == null ? 0
                : DiagnosisManager.getInstance(app).getDiagnosisResult().threatIssues.threatCount);
    }

    @Test
    public void aRecycledRowOfAThreatWithoutDetectionNameShowsNone() {
        ThreatEventRecord named = new ThreatEventRecord();
        named.setType(2);
        named.setSeverity(2);
        named.setThreatName("/sdcard/Download/a.apk");
        named.setPackageName("Trj/Test.A");
        ThreatEventRecord unnamed = new ThreatEventRecord();
        unnamed.setType(2);
        unnamed.setSeverity(2);
        unnamed.setThreatName("/sdcard/Download/b.apk");
        ActionCenterListAdapter adapter = new ActionCenterListAdapter(app, null, R.layout.action_center_issue_item,
                new java.util.ArrayList<com.syvetra.pandaav.eventstore.EventItem>(java.util.Arrays.asList(named, unnamed)));

        View row = adapter.getView(1, adapter.getView(0, null, null), null);

        assertEquals("", ((TextView) row.findViewById(R.id.DetectionName)).getText().toString());
    }

    private ListView openActionCenter() {
        // A later start: the first run's tasks, which add an event and so start a diagnosis of
        // their own, are done.
        new com.syvetra.pandaavapi.utils.SettingsManager(app).setConfigBool(PreferenceKeys.firstExecutionDone, true);
        MainActivity.firstCreation = true;
        Bundle page = new Bundle();
        page.putInt("page", 1);
        Intent intent = new Intent(app, MainActivity.class)
                .putExtra(MainActivity.SHOW_TYPE_EXTRA_KEY, MainActivity.ShowType.HISTORY)
                .putExtra(MainActivity.SHOW_TYPE_EXTRA_PARAMS_KEY, page);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Fragment history = main.getSupportFragmentManager().findFragmentById(R.id.mainfragmentLayout);
        FragmentActionCenter actionCenter = null;
        for (Fragment page1 : history.getChildFragmentManager().getFragments()) {
            if (page1 instanceof FragmentActionCenter) {
                actionCenter = (FragmentActionCenter) page1;
            }
        }
        return (ListView) actionCenter.getView().findViewById(R.id.ListViewActions);
    }

    @Test
    public void deletingOneOfTwoThreatsLeavesTheOtherListed() throws Exception {
        File other = new File(app.getFilesDir(), "other.apk");
        other.createNewFile();
        ThreatEventRecord threat = new ThreatEventRecord();
        threat.setSeverity(2);
        threat.setThreatName(other.getAbsolutePath());
        threat.setType(2);
        threat.setTime(CommonUtils.getCurrentTimeSeconds());
        threat.setStatus(1);
        EventLogProvider.getInstance(app).insertEvent(threat);
        diagnose();
        final ListView list = openActionCenter();
        waitFor("both threats are listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2
                && list.getChildCount() == 2);
        // The rows show the date the threats were found, as the history does.
        assertEquals(CommonUtils.getRelativeTimeString(app, threat.getTime()),
                ((TextView) list.getChildAt(1).findViewById(R.id.dateText)).getText().toString());

        list.getChildAt(0).findViewById(R.id.uninstall_Layout).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(1, list.getAdapter().getCount());
        assertTrue(infected.exists() != other.exists());
    }

    @Test
    public void tappingAPendingThreatInTheHistoryJumpsToTheActionCenter() throws Exception {
        diagnose();
        new com.syvetra.pandaavapi.utils.SettingsManager(app).setConfigBool(PreferenceKeys.firstExecutionDone, true);
        MainActivity.firstCreation = false;
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra(MainActivity.SHOW_TYPE_EXTRA_KEY, MainActivity.ShowType.HISTORY)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment history = main.getSupportFragmentManager().findFragmentById(R.id.mainfragmentLayout);
        final android.support.v4.view.ViewPager pager =
                (android.support.v4.view.ViewPager) history.getView().findViewById(R.id.pager);
        assertEquals(0, pager.getCurrentItem());
        FragmentHistoryEventPage complete = null;
        for (Fragment page : history.getChildFragmentManager().getFragments()) {
            if (page instanceof FragmentHistoryEventPage && page.getArguments().getInt(HistoryPagerAdapter.PAGE_ID_ARG) == 0) {
                complete = (FragmentHistoryEventPage) page;
            }
        }
        final ListView events = (ListView) complete.getView().findViewById(R.id.ListViewActivity);
        final View[] row = new View[1];
        waitFor("the threat is in the history", () -> {
            for (int i = 0; i < events.getChildCount(); i++) {
                if (events.getChildAt(i).getTag(R.id.TAG_EVENTLIST_DATA) instanceof EventListAdapter.ThreatEntry) {
                    row[0] = events.getChildAt(i);
                }
            }
            return row[0] != null;
        });

        int position = events.getPositionForView(row[0]);
        events.performItemClick(row[0], position, events.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(HistoryPagerAdapter.PAGE_PENDING, pager.getCurrentItem());
    }

    @Test
    public void aThreatFoundWhileTheMainScreenIsOpenTurnsItsStatusItemToThreats() throws Exception {
        EventLogProvider.getInstance(app).clearEvents();
        diagnose();
        new com.syvetra.pandaavapi.utils.SettingsManager(app).setConfigBool(PreferenceKeys.firstExecutionDone, true);
        MainActivity.firstCreation = false;
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = (ListView) main.findViewById(R.id.slidingMenuListView);
        final SlidingMenuItem status = (SlidingMenuItem) menu.getAdapter().getItem(0);
        assertEquals(SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_STATUS, status.itemId);
        assertEquals(app.getString(R.string.sliding_menu_status_ok), status.title);

        pendingThreat();
        diagnose();

        waitFor("the status item shows the threats", () -> app.getString(R.string.sliding_menu_status_threats).equals(status.title));
        assertEquals(SlidingMenuItem.GlobalItemState.SLIDING_MENU_GLOBAL_ITEM_THREATS, status.globalState);
    }
}
