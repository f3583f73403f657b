package com.syvetra.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.syvetra.notifications.PandaNotifications;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.SettingsManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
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

        ModuleInit rss = ModuleInit.cacheStates();
        assertFalse(rss.isActive());
        rss.update(true);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, rss.getLastCheckDate());
        for (RssItem item : rss.registerReceiver2()) assertFalse(guid.equals(item.getGuid()));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(manager).getNotification(PandaNotifications.getDynamicNotificationId(guid)));
    }
}
