package com.syvetra.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.view.MotionEvent;

import com.syvetra.license.LicenseUtils;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.pcop.R;
import com.syvetra.widgets.keyboard.Keyboard;
import com.syvetra.widgets.keyboard.KeyboardItem;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import java.util.List;

import standin.AntitheftDmpServer;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class AppLockTest {

    private static final String BANK = "com.example.bank";

    private Application app;
    private LocksManager locks;

    @BeforeClass
    public static void startServers() throws Exception {
        StandIns.startAll();
    }

    @Before
    public void arrange() {
        app = RuntimeEnvironment.getApplication();
        // The singleton and its cache outlive a test's Application: reload them from this one's files.
        locks = LocksManager.cacheStates();
        ReflectionHelpers.setStaticField(LocksManager.class, "lastResultCached", false);
        LockMonitorService.running = false;
        // An unlicensed device, as every test here: the module's licence slot stays off.
        locks.initialize();
    }

    /** Presses the keys of the PIN pad on screen, as a finger would. */
    private void type(Keyboard keyboard, String pin) {
        List<KeyboardItem> keys = ReflectionHelpers.getField(keyboard, "items");
        for (char digit : pin.toCharArray()) {
            for (KeyboardItem key : keys) {
                if (key.isNumberItem() && key.getNumber() == digit - '0') {
                    keyboard.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                            key.getRect().centerX(), key.getRect().centerY(), 0));
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withoutALicenceAStoredLockStartsNoMonitor() {
        locks.setEnabled(true);
        AppLockEntry entry = new AppLockEntry();
        entry.setPackageName(BANK);
        locks.addLock(entry);

        assertTrue(locks.containsLock(BANK));
        assertFalse(locks.isActive());
        for (Intent sent; (sent = shadowOf(app).getNextStartedService()) != null; ) {
            assertFalse("start".equals(sent.getStringExtra("action")));
        }
    }

    @Test
    public void aNewPinIsStoredOnlyWhenBothEntriesMatch() {
        LocksManager.setPassword("2580");
        AppLockBlockedFragment pad = new AppLockBlockedFragment();
        Bundle args = new Bundle();
        args.putSerializable(AppLockBlockedFragment.KEY_MODE, AppLockBlockedFragment.AppLockMode.ENTER_NEW_PIN);
        args.putString(AppLockBlockedFragment.KEY_TITLE, "Enter a new PIN");
        pad.setPendingArguments(args);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, pad).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        Keyboard keyboard = (Keyboard) pad.getView().findViewById(R.id.appLockBlockedKeyboard);

        type(keyboard, "1357");
        type(keyboard, "1358");
        assertTrue(LocksManager.checkPassword("2580"));
        type(keyboard, "1357");
        type(keyboard, "1357");
        assertTrue(LocksManager.checkPassword("1357"));
        assertFalse(LocksManager.checkPassword("2580"));
    }
}
