package com.syvetra.pandaavapi.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.syvetra.pandaav.PreferenceKeys;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class SettingsManagerTest {

    private static final String CONFIG_VERSION = "com.syvetra.pandaav.currentconfigversion";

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

    @Test
    public void firstRunStoresTheFactoryDefaults() {
        assertEquals("http://127.0.0.1:18088/mediacenter/feed/movil",
                settings.getConfigString(PreferenceKeys.rssFeedUrl, null));
        assertEquals(3600, settings.getConfigLong(PreferenceKeys.periodicCheckInterval, 0));
        assertTrue(settings.getConfigBoolean(PreferenceKeys.notificationsCommercialActive, false));
        assertEquals(1, context.getSharedPreferences(SettingsManager.PREFERENCES_STORE_DEFAULT_NAME,
                Context.MODE_PRIVATE).getInt(CONFIG_VERSION, 0));
    }

    @Test
    public void upgradeKeepsUserValuesOfItemsNotNewerThanTheStoredConfig() {
        settings.setConfigLong(PreferenceKeys.periodicCheckInterval, 7200);
        settings.upgradeConfig();
        assertEquals(7200, settings.getConfigLong(PreferenceKeys.periodicCheckInterval, 0));

        // A store from before any config version takes every factory item again.
        settings.removeItem(CONFIG_VERSION);
        settings.upgradeConfig();
        assertEquals(3600, settings.getConfigLong(PreferenceKeys.periodicCheckInterval, 0));
    }

    @Test
    public void listenersHearRealChangesOnTheMainThread() throws Exception {
        final List<Object> heard = new ArrayList<>();
        SettingsManager.OnItemChange listener = new SettingsManager.OnItemChange() {
            @Override
            public void onItemChangeCallback(String itemName, Object oldValue, Object newValue) {
                assertTrue(Looper.myLooper() == Looper.getMainLooper());
                heard.add(oldValue + "->" + newValue);
            }
        };
        settings.addListener(PreferenceKeys.notificationsRssActive, listener);

        settings.setConfigBool(PreferenceKeys.notificationsRssActive, true);
        Thread writer = new Thread(() -> settings.setConfigBool(PreferenceKeys.notificationsRssActive, false));
        writer.start();
        writer.join(5000);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, heard.size());
        assertEquals("true->false", heard.get(0));
        assertTrue(listener != null); // listeners are held weakly: keep this one reachable until here
    }
}
