package com.syvetra.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.SettingsManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @BeforeClass
    public static void startServers() throws Exception {
        StandIns.startAll();
    }

    @Test
    public void startsOnAFirstRunAndAgainAfterAnUpgrade() {
        // Robolectric created App from the manifest and ran its onCreate: the first run.
        App app = (App) RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        SettingsManager settings = new SettingsManager(app);
        assertEquals(79, settings.getConfigInt(PreferenceKeys.APP_VERSION, 1));
        assertTrue(settings.getConfigLong(PreferenceKeys.INSTALLATION_TIME, 0) > 0);

        // A second start after the app was upgraded from version 70.
        settings.setConfigBool(PreferenceKeys.FIRST_EXECUTION_DONE, true);
        settings.setConfigInt(PreferenceKeys.APP_VERSION, 70);
        app.onCreate();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(79, settings.getConfigInt(PreferenceKeys.APP_VERSION, 1));
        boolean upgradeSent = false;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            upgradeSent |= "com.syvetra.upgrade.PRODUCT_UPGRADE_INTENT".equals(intent.getAction());
        }
        assertTrue(upgradeSent);
    }
}
