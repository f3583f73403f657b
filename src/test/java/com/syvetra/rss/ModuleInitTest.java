package com.syvetra.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.syvetra.notifications.PandaNotifications;
import com.syvetra.pandaav.MainActivity;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.utils.CommonUtils;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import standin.RssFeedServer;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class ModuleInitTest {

    private Context context;
    private SettingsManager settings;
    private String prefix;

    @BeforeClass
    public static void startServers() throws Exception {
        StandIns.startAll();
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        settings = new SettingsManager(context);
        settings.setConfigBool(PreferenceKeys.rssActive, true);
        prefix = "guid-" + System.nanoTime() + "-";
    }

    private RssItem waitForItem(String guid) throws InterruptedException {
        ModuleInit rss = ModuleInit.cacheStates();
        for (int i = 0; i < 600; i++) {
            for (RssItem item : rss.registerReceiver2()) {
                if (item.getGuid().equals(guid) && !rss.isUpdating()) {
                    shadowOf(Looper.getMainLooper()).idle();
                    return item;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    private Notification notificationFor(String guid) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(PandaNotifications.getDynamicNotificationId(guid));
    }

    @Test
    public void itemsAddedOnTheServerAppearAndAnUrgentOneIsNotified() throws Exception {
        settings.setConfigBool(PreferenceKeys.notificationsRssNonUrgentActive, false);
        String image = RssFeedServer.INSTANCE.putImage(prefix + "pic.png", "image/png", new byte[]{1, 2, 3});
        RssFeedServer.INSTANCE.addItem(RssFeedServer.WORLD_FEED, new RssFeedServer.Item(prefix + "news",
                "Plain news", "http://127.0.0.1/news", System.currentTimeMillis(), "text", image, "general"));
        RssFeedServer.INSTANCE.addItem(RssFeedServer.WORLD_FEED, new RssFeedServer.Item(prefix + "alert",
                "Urgent alert", "http://127.0.0.1/alert", System.currentTimeMillis(), "text", image, "urgent"));

        assertTrue(ModuleInit.cacheStates().isActive());
        ModuleInit.cacheStates().update(true);

        RssItem alert = waitForItem(prefix + "alert");
        assertNotNull(alert);
        assertEquals("Urgent alert", alert.getTitle());
        assertTrue(alert.isCritical());
        assertTrue(new File(alert.getImagePath()).isFile());
        assertTrue(FileUtils.readFileToString(new File(CommonUtils.getRssFilePath("rssData.json")), "UTF-8")
                .contains(prefix + "news"));

        Notification notification = notificationFor(prefix + "alert");
        assertNotNull(notification);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.ShowType.RSS, tap.getSerializableExtra("SHOW_TYPE_EXTRA"));
        assertNull(notificationFor(prefix + "news"));
    }

    @Test
    public void laterUpdateTakesANewerFeedMergedByGuidKeepingReadMarks() throws Exception {
        String image = RssFeedServer.INSTANCE.putImage(prefix + "old.png", "image/png", new byte[]{4, 5});
        RssFeedServer.INSTANCE.addItem(RssFeedServer.WORLD_FEED, new RssFeedServer.Item(prefix + "kept",
                "Kept news", "http://127.0.0.1/kept", System.currentTimeMillis(), "text", null, "general"));
        RssFeedServer.INSTANCE.addItem(RssFeedServer.WORLD_FEED, new RssFeedServer.Item(prefix + "dropped",
                "Dropped news", "http://127.0.0.1/dropped", System.currentTimeMillis(), "text", image, "general"));
        ModuleInit rss = ModuleInit.cacheStates();
        rss.update(true);
        RssItem dropped = waitForItem(prefix + "dropped");
        assertTrue(new File(dropped.getImagePath()).isFile());
        rss.setItemRead(waitForItem(prefix + "kept"), true);

        RssFeedServer.INSTANCE.removeItem(RssFeedServer.WORLD_FEED, prefix + "dropped");
        RssFeedServer.INSTANCE.addItem(RssFeedServer.WORLD_FEED, new RssFeedServer.Item(prefix + "new",
                "New news", "http://127.0.0.1/new", System.currentTimeMillis(), "text", null, "general"));

        // Checked an hour ago: an unforced update waits for the 3-hour interval.
        long anHourAgo = CommonUtils.getCurrentTimeSeconds() - 3600;
        settings.setConfigLong(PreferenceKeys.rssLastCheckDate, anHourAgo);
        rss.update(false);
        assertEquals(anHourAgo, rss.getLastCheckDate());

        // Past the interval, and the last download over a day old: the newer feed is taken.
        settings.setConfigLong(PreferenceKeys.rssLastCheckDate, 0);
        settings.setConfigLong(PreferenceKeys.rssLastDownloadDate, CommonUtils.getCurrentTimeSeconds() - 2 * 86400);
        rss.update(false);
        assertNotNull(waitForItem(prefix + "new"));
        boolean keptRead = false, droppedLeft = false;
        for (RssItem item : rss.registerReceiver2()) {
            keptRead |= item.getGuid().equals(prefix + "kept") && item.isRead();
            droppedLeft |= item.getGuid().equals(prefix + "dropped");
        }
        assertTrue(keptRead);
        assertFalse(droppedLeft);
        assertFalse(new File(dropped.getImagePath()).exists());
    }

    @Test
    public void turningOnAllNewsNotificationsSkipsItemsAlreadyFetched() throws Exception {
        settings.setConfigBool(PreferenceKeys.notificationsRssNonUrgentActive, false);
        RssFeedServer.INSTANCE.addItem(RssFeedServer.WORLD_FEED, new RssFeedServer.Item(prefix + "before",
                "Before", "http://127.0.0.1/before", System.currentTimeMillis(), "text", null, "general"));
        ModuleInit.cacheStates().update(true);
        assertNotNull(waitForItem(prefix + "before"));
        assertNull(notificationFor(prefix + "before"));

        // The user asks for every news item from now on (the RSS screen's dialog).
        settings.setConfigBool(PreferenceKeys.notificationsRssNonUrgentActive, true);
        RssFeedServer.INSTANCE.addItem(RssFeedServer.WORLD_FEED, new RssFeedServer.Item(prefix + "after",
                "After", "http://127.0.0.1/after", System.currentTimeMillis(), "text", null, "general"));
        ModuleInit.cacheStates().update(true);
        assertNotNull(waitForItem(prefix + "after"));
        assertNotNull(notificationFor(prefix + "after"));
        assertNull(notificationFor(prefix + "before"));
    }
}
