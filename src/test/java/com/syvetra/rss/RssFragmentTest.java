package com.syvetra.rss;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.syvetra.notifications.PandaNotifications;
import com.syvetra.pandaav.MainActivity;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.pcop.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.RssFeedServer;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class RssFragmentTest {

    @BeforeClass
    public static void startServers() throws Exception {
        StandIns.startAll();
    }

    @Test
    public void newsScreenOpenedFromTheNotificationShowsFetchedItemsAndClearsTheNotification() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        new SettingsManager(context).setConfigBool(PreferenceKeys.rssActive, true);
        String guid = "screen-" + System.nanoTime();
        RssFeedServer.INSTANCE.addItem(RssFeedServer.WORLD_FEED, new RssFeedServer.Item(guid, "Urgent on screen",
                "http://127.0.0.1/s", System.currentTimeMillis(), "text", null, "urgent"));
        ModuleInit.cacheStates().update(true);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int id = PandaNotifications.getDynamicNotificationId(guid);
        for (int i = 0; i < 600 && shadowOf(manager).getNotification(id) == null; i++) Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        Intent tap = shadowOf(shadowOf(manager).getNotification(id).contentIntent).getSavedIntent();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        RssFragment screen = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof RssFragment) screen = (RssFragment) fragment;
        }
        assertNotNull(screen);
        assertNull(shadowOf(manager).getNotification(id));
        ListView list = screen.getView().findViewById(R.id.rssListView);
        boolean shown = false;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            shown |= item instanceof RssItem && guid.equals(((RssItem) item).getGuid());
        }
        assertTrue(shown);
    }
}
