package com.syvetra.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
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
import com.syvetra.whitemark.WhiteMarkHelper;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
        locks = LocksManager.getInstance();
        ReflectionHelpers.setStaticField(LocksManager.class, "lastResultCached", false);
        LockMonitorService.running = false;
        // The white mark caches its answers for the activation state it last read (an earlier test's).
        WhiteMarkHelper.getInstance().onItemChangeCallback(PreferenceKeys.licenseStatus, null, null);
        // An unlicensed device to begin with: the module's licence slot stays off.
        locks.initialize();
    }

    @After
    public void stopMonitor() throws InterruptedException {
        if (monitor != null) {
            monitor.destroy();
        }
        // The app's start leaves tasks on AsyncTask's serial executor that write settings: they end within this
        // test, or Robolectric's reset between tests drops their writes and the executor stays blocked.
        CountDownLatch drained = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        for (int i = 0; i < 600 && !drained.await(50, TimeUnit.MILLISECONDS); i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The state a granted licence leaves: the activation valid and the module's licence slot on. */
    private void licensed() {
        LicenseUtils.getInstance().setActivationState(app, LicenseUtils.LicenseStatus.VALID);
        locks.setEnabledByLicense(true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * With a PIN and a lock on BANK, the licence granted: runs the monitor with the command the
     * app sent it, brings BANK to the front and opens the screen the monitor put up.
     */
    private UnlockActivity lockedBankInFront() throws InterruptedException {
        LocksManager.setPassword("2580");
        locks.setEnabled(true);
        AppLockEntry entry = new AppLockEntry();
        entry.setPackageName(BANK);
        locks.addLock(entry);
        licensed();
        Intent start = null;
        for (Intent sent; (sent = shadowOf(app).getNextStartedService()) != null; ) {
            start = sent;
        }
        assertEquals("start", start.getStringExtra("action"));
        monitor = Robolectric.buildService(LockMonitorService.class, start).create().startCommand(0, 1);

        Intent unlock = inFront(BANK);
        assertEquals(UnlockActivity.class.getName(), unlock.getComponent().getClassName());
        assertEquals(BANK, unlock.getStringExtra("packageName"));
        UnlockActivity screen = Robolectric.buildActivity(UnlockActivity.class, unlock).setup().get();
        inFront(app.getPackageName());
        return screen;
    }

    /** Brings an app to the front, waits until the monitor has dealt with it and returns what it opened. */
    private Intent inFront(String packageName) throws InterruptedException {
        while (shadowOf(app).getNextStartedActivity() != null) { }
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usage).addEvent(packageName, System.currentTimeMillis() - 1, UsageEvents.Event.MOVE_TO_FOREGROUND);
        LockMonitorRunnable runnable = ReflectionHelpers.getField(monitor.get(), "monitor");
        for (int i = 0; i < 600 && !packageName.equals(ReflectionHelpers.getField(runnable, "lastPackage")); i++) {
            Thread.sleep(50);
        }
        assertEquals(packageName, ReflectionHelpers.getField(runnable, "lastPackage"));
        return shadowOf(app).getNextStartedActivity();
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
    public void licensedALockedAppInFrontAsksForThePinOnlyTheRightPinLetsItInUntilItIsLeft() throws Exception {
        UnlockActivity screen = lockedBankInFront();
        Keyboard keyboard = (Keyboard) screen.findViewById(R.id.appLockBlockedKeyboard);

        type(keyboard, "1111");
        assertFalse(screen.isFinishing());
        type(keyboard, "2580");
        assertTrue(screen.isFinishing());
        assertNull(inFront(BANK));

        // Left for another app and brought back, it asks again.
        inFront("com.example.other");
        assertEquals(BANK, inFront(BANK).getStringExtra("packageName"));
    }

    @Test
    public void licensedWithTheUnlockTimerOnAnAppUnlockedJustNowOpensAgainWithoutThePin() throws Exception {
        new SettingsManager(app).setConfigBool(PreferenceKeys.appLockUnlockTimerActive, true);
        UnlockActivity screen = lockedBankInFront();
        type((Keyboard) screen.findViewById(R.id.appLockBlockedKeyboard), "2580");
        assertTrue(screen.isFinishing());

        inFront("com.example.other");
        assertNull(inFront(BANK));
    }

    @Test
    public void licensedThreeWrongPinsShutThePadUntilTheLockoutEnds() throws Exception {
        UnlockActivity screen = lockedBankInFront();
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
        UnlockActivity again = Robolectric.buildActivity(UnlockActivity.class, screen.getIntent()).setup().get();
        type((Keyboard) again.findViewById(R.id.appLockBlockedKeyboard), "2580");
        assertFalse(again.isFinishing());

        // The lockout lasts the 20 seconds stored, not less.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        type(keyboard, "2580");
        assertFalse(screen.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        type(keyboard, "2580");
        assertTrue(screen.isFinishing());
    }

    /** Waits for the account check, which runs off the main thread against the IdP stand-in. */
    private void waitFor(UnlockActivity screen, Class<?> shown) throws InterruptedException {
        for (int i = 0; i < 1200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (shown.isInstance(screen.getSupportFragmentManager()
                    .findFragmentById(R.id.activityUnLockMainfragmentLayout))) {
                return;
            }
            Thread.sleep(25);
        }
    }

    @Test
    public void licensedAForgottenPinIsReplacedOnceTheAccountPasswordIsConfirmed() throws Exception {
        LicenseUtils.getInstance().setEmail("owner@example.com");
        AntitheftDmpServer.INSTANCE.addIdpUser("owner@example.com", "s3cret");
        UnlockActivity screen = lockedBankInFront();

        screen.findViewById(R.id.appLockBlockedlinkChangePIN).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) screen.findViewById(R.id.generic_login_pass)).setText("wrong");
        screen.findViewById(R.id.generic_login_positiveAction).performClick();
        TextView description = (TextView) screen.findViewById(R.id.generic_login_description);
        for (int i = 0; i < 1200 && !"The password is not correct.".contentEquals(description.getText()); i++) {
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
    public void licensedTappingAnAppInTheListLocksItAndTappingAgainUnlocksIt() throws Exception {
        locks.setEnabled(true);
        licensed();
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
        for (int i = 0; i < 1200 && (apps.getAdapter() == null || apps.getAdapter().isEmpty()); i++) {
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

    @Test
    public void licensedSwitchingOnWithoutUsageAccessWhereNoSettingsScreenOpensLeavesAppLockOff() throws Exception {
        licensed();
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FragmentApplockAppList list = new FragmentApplockAppList();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        SwitchCompat toggle = (SwitchCompat) list.getView().findViewById(R.id.app_list_activation_toggle);

        // The dialog asks for usage access; neither its settings screen nor the system settings can be opened.
        toggle.setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(toggle.isChecked());
        assertFalse(locks.isActive());
    }
}
