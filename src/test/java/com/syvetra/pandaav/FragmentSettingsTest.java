package com.syvetra.pandaav;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ListView;

import com.syvetra.engine.ResidentMalwareProtectionManager;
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
public class FragmentSettingsTest {

    @BeforeClass
    public static void startServers() throws Exception {
        StandIns.startAll();
    }

    private static ListView openSettings() {
        MainActivity.firstCreation = false;
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment settings = MainActivityTest.openFromDrawer(main, SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_SETTINGS);
        assertTrue(settings instanceof FragmentSettings);
        return (ListView) settings.getView().findViewById(R.id.settings_listview);
    }

    private static View row(ListView list, String key) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((ListItem) list.getAdapter().getItem(i)).getTitle())) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        throw new AssertionError(key + " has no row");
    }

    @Test
    public void switchingPermanentProtectionOffReachesTheProtectionManager() {
        assertTrue(ResidentMalwareProtectionManager.getInstance().isProtectionEnabled());
        ListView list = openSettings();
        View protection = row(list, PreferenceKeys.activatePermanent);
        SwitchCompat toggle = (SwitchCompat) protection.findViewById(R.id.checkbox);
        assertTrue(toggle.isChecked());

        protection.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(toggle.isChecked());
        assertFalse(new SettingsManager(RuntimeEnvironment.getApplication()).getConfigBoolean(PreferenceKeys.activatePermanent, true));
        assertFalse(ResidentMalwareProtectionManager.getInstance().isProtectionEnabled());
        // A list built again shows the stored state.
        assertFalse(((SwitchCompat) row(list, PreferenceKeys.activatePermanent).findViewById(R.id.checkbox)).isChecked());
    }
}
