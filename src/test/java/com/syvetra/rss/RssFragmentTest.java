package com.syvetra.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvetra.pandaav.MainActivity;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaav.SlidingMenuItem;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.pcop.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import standin.RssFeedServer;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class RssFragmentTest {

    @BeforeClass
    public static void startServers() throws Exception {
        StandIns.startAll();
    }

    /** The position of the news entry in the drawer. */
    private static int newsEntry(ListView menu) {
        for (int i = 0; i < menu.getCount(); i++) {
            if (((SlidingMenuItem) menu.getItemAtPosition(i)).itemId
                    == SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_RSSNEWS) return i;
        }
        return -1;
    }

    /** Taps the drawer's news entry; the news screen it shows. */
    private static RssFragment openNewsScreen(MainActivity activity, ListView menu, int news) {
        menu.performItemClick(null, news, news);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof RssFragment) return (RssFragment) fragment;
        }
        return null;
    }

    @Test
    public void newsMenuEntryIsHiddenAndTheScreenRefusesARefreshWhileUnlicensed() {
        shadowOf(Looper.getMainLooper()).idle();
        new SettingsManager(RuntimeEnvironment.getApplication()).setConfigBool(PreferenceKeys.rssActive, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView menu = (ListView) activity.findViewById(R.id.slidingMenuListView);
        int news = newsEntry(menu);
        // A disabled entry is drawn as an empty placeholder row, without its label.
        assertNull(menu.getAdapter().getView(news, null, menu).findViewById(R.id.ItemText));

        // Reached anyway, the news screen turns a pull-to-refresh down at once.
        RssFragment screen = openNewsScreen(activity, menu, news);
        assertNotNull(screen);
        screen.onRefresh();
        assertFalse(screen.binding.swipeRefresh.isRefreshing());
    }

    @Test
    public void licensedNewsScreenListsTheFeedOnAPullAndOpensAnItem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        // What a granted licence leaves for this module: its licence slot. The user's switch is on.
        ModuleInit.getInstance().setEnabledByLicense(true);
        new SettingsManager(app).setConfigBool(PreferenceKeys.rssActive, true);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB), "png", png);
        String link = "http://127.0.0.1/news/screen";
        RssFeedServer.INSTANCE.addItem(RssFeedServer.WORLD_FEED, new RssFeedServer.Item("screen-news", "Screen news",
                link, System.currentTimeMillis(), "text",
                RssFeedServer.INSTANCE.putImage("screen.png", "image/png", png.toByteArray()), "general"));
        // The phone has a browser.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), browser);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView menu = (ListView) activity.findViewById(R.id.slidingMenuListView);
        int news = newsEntry(menu);
        assertNotNull(menu.getAdapter().getView(news, null, menu).findViewById(R.id.ItemText));
        RssFragment screen = openNewsScreen(activity, menu, news);
        screen.onRefresh();
        ListView list = screen.binding.rssListView;
        for (int i = 0; i < 600 && (screen.binding.swipeRefresh.isRefreshing() || list.getAdapter().getCount() == 0); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Screen news", ((TextView) row.findViewById(R.id.rss_item_content_text_title)).getText().toString());
        ImageView thumbnail = (ImageView) row.findViewById(R.id.rss_item_content_image);
        assertEquals(100, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());

        shadowOf(app).clearNextStartedActivities();
        row.findViewById(R.id.rss_item_content_layout).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(link, opened.getDataString());
        assertTrue(ModuleInit.getInstance().getRssItems().get(0).isRead());
    }
}
