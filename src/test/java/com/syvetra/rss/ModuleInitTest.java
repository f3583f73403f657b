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
        for (int i = 0; i < 200; i++) {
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
}
