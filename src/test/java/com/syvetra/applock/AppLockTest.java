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
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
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
    private ServiceController<LockMonitorService> monitor;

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

    @After
    public void stopMonitor() {
        if (monitor != null) {
            monitor.destroy();
        }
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

    private ActivityController<UnlockActivity> unlockScreen(Intent intent) {
        return Robolectric.buildActivity(UnlockActivity.class, intent).setup();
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

    /** The monitor service itself checks no licence: started with the app's "start" command. */
    @Test
    public void aLockedAppInFrontAsksForThePinAndTheRightPinLetsItThrough() throws Exception {
        assertTrue(LocksManager.setPassword("2580"));
        locks.setEnabled(true);
        AppLockEntry entry = new AppLockEntry();
        entry.setPackageName(BANK);
        locks.addLock(entry);

        Intent start = new Intent(app, LockMonitorService.class).putExtra("action", "start");
        monitor = Robolectric.buildService(LockMonitorService.class, start).create().startCommand(0, 1);

        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usage).addEvent(BANK, System.currentTimeMillis() - 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        Intent unlock = null;
        for (int i = 0; i < 100 && unlock == null; i++) {
            Thread.sleep(50);
            unlock = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(unlock);
        assertEquals(UnlockActivity.class.getName(), unlock.getComponent().getClassName());
        assertEquals(BANK, unlock.getStringExtra("packageName"));

        UnlockActivity screen = unlockScreen(unlock).get();
        inFront(app.getPackageName(), usage);
        type((Keyboard) screen.findViewById(R.id.appLockBlockedKeyboard), "2580");
        assertTrue(screen.isFinishing());

        // Back in the unlocked app, the monitor lets it be.
        while (shadowOf(app).getNextStartedActivity() != null) { }
        inFront(BANK, usage);
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    /** Brings an app to the front and waits until the monitor has dealt with it. */
    private void inFront(String packageName, UsageStatsManager usage) throws InterruptedException {
        shadowOf(usage).addEvent(packageName, System.currentTimeMillis() - 1, UsageEvents.Event.MOVE_TO_FOREGROUND);
        LockMonitorRunnable runnable = ReflectionHelpers.getField(monitor.get(), "monitor");
        for (int i = 0; i < 100 && !packageName.equals(ReflectionHelpers.getField(runnable, "lastPackage")); i++) {
            Thread.sleep(50);
        }
        assertEquals(packageName, ReflectionHelpers.getField(runnable, "lastPackage"));
    }

    @Test
    public void threeWrongPinsShutThePadUntilTheCountdownEnds() {
        LocksManager.setPassword("2580");
        Intent unlock = new Intent(app, UnlockActivity.class).putExtra("packageName", BANK);
        UnlockActivity screen = unlockScreen(unlock).get();
        Keyboard keyboard = (Keyboard) screen.findViewById(R.id.appLockBlockedKeyboard);
        TextView title = (TextView) screen.findViewById(R.id.appLockBlockedTitle);

        type(keyboard, "1111");
        assertEquals("Wrong PIN. 2 tries left.", title.getText().toString());
        type(keyboard, "2222");
        type(keyboard, "3333");
        type(keyboard, "2580");
        assertFalse(screen.isFinishing());
        assertTrue(title.getText().toString().startsWith("Too many wrong PINs."));

        // Reopened during the lockout, the pad stays shut: the lockout is stored.
        UnlockActivity again = unlockScreen(unlock).get();
        type((Keyboard) again.findViewById(R.id.appLockBlockedKeyboard), "2580");
        assertFalse(again.isFinishing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        type(keyboard, "2580");
        assertTrue(screen.isFinishing());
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

    @Test
    public void anUnlockedAppAsksAgainAfterLeavingUnlessTheUnlockTimerRuns() {
        AppLockEntry entry = new AppLockEntry();
        entry.setPackageName(BANK);
        locks.addLock(entry);
        SettingsManager settings = new SettingsManager(app);

        locks.markLoginSuccess(BANK);
        assertFalse(locks.requiresUnlock(BANK));
        locks.changeForegroundPackage(BANK);
        assertTrue(locks.requiresUnlock(BANK));

        settings.setConfigBool(PreferenceKeys.appLockUnlockTimerActive, true);
        locks.markLoginSuccess(BANK);
        locks.changeForegroundPackage(BANK);
        assertFalse(locks.requiresUnlock(BANK));
        // The last login five minutes ago (the app reads the wall clock, which Robolectric leaves running).
        locks.findLock(BANK).setLastLoginTime(System.currentTimeMillis() - Duration.ofMinutes(5).toMillis());
        assertTrue(locks.requiresUnlock(BANK));
    }

    /** Waits for the account check, which runs off the main thread against the IdP stand-in. */
    private void waitFor(UnlockActivity screen, Class<?> shown) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (shown.isInstance(screen.getSupportFragmentManager()
                    .findFragmentById(R.id.activityUnLockMainfragmentLayout))) {
                return;
            }
            Thread.sleep(25);
        }
    }

    @Test
    public void aForgottenPinIsReplacedOnceTheAccountPasswordIsConfirmed() throws Exception {
        LocksManager.setPassword("2580");
        LicenseUtils.getInstance().setEmail("owner@example.com");
        AntitheftDmpServer.INSTANCE.addIdpUser("owner@example.com", "s3cret");
        UnlockActivity screen = unlockScreen(new Intent(app, UnlockActivity.class).putExtra("packageName", BANK)).get();

        screen.findViewById(R.id.appLockBlockedlinkChangePIN).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) screen.findViewById(R.id.generic_login_pass)).setText("wrong");
        screen.findViewById(R.id.generic_login_positiveAction).performClick();
        TextView description = (TextView) screen.findViewById(R.id.generic_login_description);
        for (int i = 0; i < 200 && !"The password is not correct.".contentEquals(description.getText()); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("The password is not correct.", description.getText().toString());

        ((EditText) screen.findViewById(R.id.generic_login_pass)).setText("s3cret");
        screen.findViewById(R.id.generic_login_positiveAction).performClick();
        waitFor(screen, AppLockBlockedFragment.class);
        Keyboard keyboard = (Keyboard) screen.findViewById(R.id.appLockBlockedKeyboard);
        type(keyboard, "1470");
        type(keyboard, "1470");

        assertTrue(screen.isFinishing());
        assertTrue(LocksManager.checkPassword("1470"));
    }

    @Test
    public void tappingAnAppInTheListLocksItAndTappingAgainUnlocksIt() throws Exception {
        locks.setEnabled(true);
        for (String launcher : new String[] {BANK, "com.android.settings", app.getPackageName()}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = launcher;
            info.activityInfo.name = launcher + ".Main";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
        }
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FragmentApplockAppList list = new FragmentApplockAppList();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commitNow();
        ListView apps = (ListView) list.getView().findViewById(R.id.app_listview);
        for (int i = 0; i < 200 && (apps.getAdapter() == null || apps.getAdapter().isEmpty()); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The app itself and the system settings are not offered.
        assertEquals(1, apps.getAdapter().getCount());
        View row = apps.getAdapter().getView(0, null, apps);
        row.performClick();
        assertTrue(locks.containsLock(BANK));
        row.performClick();
        assertFalse(locks.containsLock(BANK));
    }
}
