package com.syvetra.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.syvetra.notifications.PandaNotificationProcessService;
import com.syvetra.notifications.PandaNotifications;
import com.syvetra.pandaav.MainActivity;
import com.syvetra.pandaav.PeriodicCheckManager;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.SettingsManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.RssFeedServer;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class ModuleInitTest {

    @BeforeClass
    public static void startServers() throws Exception {
        StandIns.startAll();
    }

    @Test
    public void unlicensedModuleStaysInactiveAndAForcedUpdateFetchesNothing() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        SettingsManager settings = new SettingsManager(context);
        // The user's switch is on, but no licence enables the module (licensemodules.rss is unset).
        settings.setConfigBool(PreferenceKeys.rssActive, true);
        settings.setConfigLong(PreferenceKeys.rssLastCheckDate, 0);
        String guid = "unlicensed-" + System.nanoTime();
        RssFeedServer.INSTANCE.addItem(RssFeedServer.WORLD_FEED, new RssFeedServer.Item(guid,
                "Urgent alert", "http://127.0.0.1/alert", System.currentTimeMillis(), "text", null, "urgent"));

        ModuleInit rss = ModuleInit.getInstance();
        assertFalse(rss.isActive());
        rss.update(true);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, rss.getLastCheckDate());
        for (RssItem item : rss.getRssItems()) assertFalse(guid.equals(item.getGuid()));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(manager).getNotification(PandaNotifications.getDynamicNotificationId(guid)));
    }

    @Test
    public void licensedModuleNotifiesAnUrgentItemWhoseNotificationOpensTheNewsScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        // What a granted licence leaves for this module: its licence slot. The user's switch is on.
        ModuleInit.getInstance().setEnabledByLicense(true);
        new SettingsManager(context).setConfigBool(PreferenceKeys.rssActive, true);
        String guid = "urgent-" + System.nanoTime();
        RssFeedServer.INSTANCE.addItem(RssFeedServer.WORLD_FEED, new RssFeedServer.Item(guid,
                "Urgent alert", "http://127.0.0.1/alert", System.currentTimeMillis(), "text", null, "urgent"));

        // The periodic alarm fires.
        new PeriodicCheckManager().onReceive(context, new Intent(PeriodicCheckManager.PERIODIC_CHECK_ACTION));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int id = PandaNotifications.getDynamicNotificationId(guid);
        for (int i = 0; i < 600 && shadowOf(manager).getNotification(id) == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Notification notification = shadowOf(manager).getNotification(id);
        assertNotNull(notification);

        // The user taps it: the tap goes through the tracking service, which hands on to the news screen; the
        // notification goes.
        Intent tracked = shadowOf(notification.contentIntent).getSavedIntent();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, shadowOf((PendingIntent)
                tracked.getParcelableExtra(PandaNotificationProcessService.EXTRA_FINAL_PENDING_INTENT)).getSavedIntent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RssFragment screen = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof RssFragment) screen = (RssFragment) fragment;
        }
        assertNotNull(screen);
        assertEquals(guid, screen.getItems().get(0).getGuid());
        assertNull(shadowOf(manager).getNotification(id));
    }
}
