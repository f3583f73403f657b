package com.syvetra.firebase;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigManagerTest {

    @BeforeClass
    public static void startServers() throws Exception {
        StandIns.startAll();
    }

    @Test
    public void advertisingStaysOffByTheBundledDefaults() {
        shadowOf(Looper.getMainLooper()).idle();
        // No config server answers: the value comes from res/xml/remote_config_defaults, not the caller's default.
        assertFalse(RemoteConfigManager.getInstance().getBoolean("advertising_enabled", true));
        assertFalse(AdMobManager.getInstance().isEnabled());
    }
}
