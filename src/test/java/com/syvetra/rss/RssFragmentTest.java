package com.syvetra.rss;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;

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

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class RssFragmentTest {

    @BeforeClass
    public static void startServers() throws Exception {
        StandIns.startAll();
    }

    @Test
    public void newsMenuEntryIsHiddenAndTheScreenRefusesARefreshWhileUnlicensed() {
        shadowOf(Looper.getMainLooper()).idle();
        new SettingsManager(RuntimeEnvironment.getApplication()).setConfigBool(PreferenceKeys.rssActive, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView menu = (ListView) activity.findViewById(R.id.slidingMenuListView);
        int news = -1;
        for (int i = 0; i < menu.getCount(); i++) {
            if (((SlidingMenuItem) menu.getItemAtPosition(i)).itemId
                    == SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_RSSNEWS) news = i;
        }
        // A disabled entry is drawn as an empty placeholder row, without its label.
        assertNull(menu.getAdapter().getView(news, null, menu).findViewById(R.id.ItemText));

        // Reached anyway, the news screen turns a pull-to-refresh down at once.
        menu.performItemClick(null, news, news);
        shadowOf(Looper.getMainLooper()).idle();
        RssFragment screen = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof RssFragment) screen = (RssFragment) fragment;
        }
        assertNotNull(screen);
        screen.onRefresh();
        assertFalse(screen.binding.swipeRefresh.isRefreshing());
    }
}
