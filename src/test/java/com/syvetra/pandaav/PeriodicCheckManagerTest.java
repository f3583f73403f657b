package com.syvetra.pandaav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;

import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.rss.ModuleInit;
import com.syvetra.rss.RssItem;
import com.syvetra.utils.CommonUtils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.EventTrackingServer;
import standin.RssFeedServer;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class PeriodicCheckManagerTest {

    private Context context;
    private SettingsManager settings;

    @BeforeClass
    public static void startServers() throws Exception {
        StandIns.startAll();
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        settings = new SettingsManager(context);
    }

    private ShadowAlarmManager.ScheduledAlarm periodicAlarm() {
        for (ShadowAlarmManager.ScheduledAlarm alarm :
                shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (alarm.operation != null && PeriodicCheckManager.PERIODIC_CHECK_ACTION.equals(
                    shadowOf(alarm.operation).getSavedIntent().getAction())) return alarm;
        }
        return null;
    }

    @Test
    public void alarmRunsTheUpdateAndEventStepsAndSkipsTheUnlicensedRss() throws Exception {
        // App's start scheduled the hourly alarm (factory periodicCheckInterval 3600 s).
        ShadowAlarmManager.ScheduledAlarm alarm = periodicAlarm();
        assertNotNull(alarm);
        assertEquals(3600 * 1000L, alarm.getIntervalMs());

        // The user's RSS switch is on and its interval due, but no licence enables the module.
        settings.setConfigBool(PreferenceKeys.rssActive, true);
        settings.setConfigLong(PreferenceKeys.rssLastCheckDate, 0);
        settings.setConfigLong(PreferenceKeys.updateLastCheckDate, 0);
        settings.setConfigLong(PreferenceKeys.eventTrackActiveLastSent, 0);
        int eventsBefore = EventTrackingServer.INSTANCE.getEvents().size();
        long start = CommonUtils.getCurrentTimeSeconds();

        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        boolean activeSent = false;
        for (int i = 0; i < 600 && !activeSent; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            for (EventTrackingServer.Event event : EventTrackingServer.INSTANCE.getEvents().subList(eventsBefore,
                    EventTrackingServer.INSTANCE.getEvents().size())) activeSent |= "active".equals(event.type);
        }
        assertTrue(activeSent);
        assertTrue(settings.getConfigLong(PreferenceKeys.updateLastCheckDate, 0) >= start);
        assertEquals(0, settings.getConfigLong(PreferenceKeys.rssLastCheckDate, -1));
    }

    /** Runs the alarm and waits until the news module holds an item with that guid. */
    private boolean alarmFetches(ShadowAlarmManager.ScheduledAlarm alarm, String guid) throws Exception {
        alarm.operation.send();
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (RssItem item : ModuleInit.getInstance().getRssItems()) {
                if (item.getGuid().equals(guid) && !ModuleInit.getInstance().isUpdating()) return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    public void alarmAddsANewsItemTheFeedPublishedSinceTheLastDownload() throws Exception {
        // What a granted licence leaves for the news module: its licence slot. The user's switch is on.
        ModuleInit.getInstance().setEnabledByLicense(true);
        settings.setConfigBool(PreferenceKeys.rssActive, true);
        String first = "first-" + System.nanoTime(), later = "later-" + System.nanoTime();
        RssFeedServer.INSTANCE.addItem(RssFeedServer.WORLD_FEED, new RssFeedServer.Item(first, "First news",
                "http://127.0.0.1/first", System.currentTimeMillis(), "text", null, "general"));
        ShadowAlarmManager.ScheduledAlarm alarm = periodicAlarm();
        assertTrue(alarmFetches(alarm, first));

        // The feed publishes another item; two days go by (past the check's 3-hour and the download's 24-hour
        // intervals: one day would leave the download due only once the clock passes the feed's Last-Modified second).
        RssFeedServer.INSTANCE.addItem(RssFeedServer.WORLD_FEED, new RssFeedServer.Item(later, "Later news",
                "http://127.0.0.1/later", System.currentTimeMillis(), "text", null, "general"));
        for (String date : new String[]{PreferenceKeys.rssLastCheckDate, PreferenceKeys.rssLastDownloadDate}) {
            settings.setConfigLong(date, settings.getConfigLong(date, 0) - 2 * 86400);
        }
        assertTrue(alarmFetches(alarm, later));
        assertEquals(first, ModuleInit.getInstance().getRssItems().get(0).getGuid());
    }
}
