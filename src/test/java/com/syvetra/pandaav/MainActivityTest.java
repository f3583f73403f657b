package com.syvetra.pandaav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.syvetra.diagnosis.DiagnosisManager;
import com.syvetra.pandaav.eventstore.EventLogProvider;
import com.syvetra.pandaav.eventstore.ThreatEventRecord;
import com.syvetra.utils.CommonUtils;
import com.syvetra.inappg.shop.ShopInAppFragment;
import com.syvetra.license.LicenseMainFragment;
import com.syvetra.pcop.IntegrationWizardActivity;
import com.syvetra.pcop.R;
import com.syvetra.permissions.PermissionListFragment;
import com.syvetra.processmanager.TaskKillerFragment;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.whitemark.IdsWhiteMark;
import com.syvetra.whitemark.WhiteMarkHelper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @BeforeClass
    public static void startServers() throws Exception {
        StandIns.startAll();
    }

    @Before
    public void firstCreationInThisProcess() throws Exception {
        // Static: a MainActivity of an earlier test that was never destroyed leaves it false.
        MainActivity.firstCreation = true;
        // DiagnosisManager is a process-wide singleton that keeps the first Application it was
        // given; Robolectric makes a new one for every test, so it is pointed at this test's.
        Field kept = DiagnosisManager.class.getDeclaredField("context");
        kept.setAccessible(true);
        kept.set(DiagnosisManager.getInstance(RuntimeEnvironment.getApplication()), RuntimeEnvironment.getApplication());
    }

    private static Intent launcherIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    private static Intent startedActivity(android.app.Activity activity, Class<?> cls) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
                return intent;
            }
        }
        return null;
    }

    private static MainActivity launch(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void firstRunShowsTheWelcomeScreenWithItsOptions() {
        MainActivity main = launch(launcherIntent());

        Intent welcome = startedActivity(main, WelcomeActivity.class);
        assertNotNull("the launcher start of a product never activated opens the welcome screen", welcome);
        assertTrue(new SettingsManager(main).getConfigBoolean(PreferenceKeys.firstExecutionDone, false));

        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.welcome_options_normal_pannel).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.welcome_free_promo_option_layout).getVisibility());

        // The code option opens the licence screen for entering an activation code.
        activity.findViewById(R.id.welcome_code_option_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.mainfragmentLayout) instanceof LicenseMainFragment);
    }

    @Test
    public void afterTheWelcomeScreenTheHomeTilesShowTheProtectionStatus() {
        MainActivity main = launch(launcherIntent());
        Intent welcome = startedActivity(main, WelcomeActivity.class);

        shadowOf(main).receiveResult(welcome, 1001, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(!main.isFinishing());
        ListView tiles = (ListView) main.findViewById(R.id.listview_tiles);
        assertEquals(View.VISIBLE, tiles.getVisibility());
        assertTrue(tiles.getAdapter().getCount() > 0);
        View mainTile = tiles.getAdapter().getView(0, null, tiles);
        TextView status = (TextView) mainTile.findViewById(R.id.homeTileMainTextStatus);
        assertNotNull(status);
        String text = status.getText().toString();
        assertTrue(text, text.equals(main.getString(R.string.home_tile_main_title_ok))
                || text.equals(main.getString(R.string.home_tile_main_title_attention)));
    }

    /** Taps the drawer entry of that screen; the screen it shows. */
    public static Fragment openFromDrawer(MainActivity main, SlidingMenuItem.SlidingMenuItemId id) {
        ListView menu = (ListView) main.findViewById(R.id.slidingMenuListView);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            SlidingMenuItem item = (SlidingMenuItem) menu.getAdapter().getItem(i);
            if (item.itemId == id) {
                assertTrue(id + " is enabled in the menu", item.enabled);
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return main.getSupportFragmentManager().findFragmentById(R.id.mainfragmentLayout);
            }
        }
        throw new AssertionError(id + " not in the menu");
    }

    @Test
    public void theDrawerOpensEachScreen() {
        MainActivity main = launch(launcherIntent());

        assertTrue(openFromDrawer(main, SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_SETTINGS) instanceof FragmentSettings);
        assertEquals(View.VISIBLE, main.findViewById(R.id.mainfragmentLayout).getVisibility());
        assertTrue(openFromDrawer(main, SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_EVENTHISTORY) instanceof HistoryFragment);
        assertTrue(openFromDrawer(main, SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_PRIVACY_AUDITOR) instanceof PermissionListFragment);
        assertTrue(openFromDrawer(main, SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_TASK_KILLER) instanceof TaskKillerFragment);
        assertTrue(openFromDrawer(main, SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_PURCHASE) instanceof ShopInAppFragment);
        assertTrue(openFromDrawer(main, SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_LICENSE) instanceof LicenseMainFragment);
        assertTrue(openFromDrawer(main, SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_ABOUT) instanceof AboutFragment);
        Fragment contact = openFromDrawer(main, SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_SUPPORT);
        assertTrue(contact instanceof ContactFragment);
        // The row that opens the web help says so.
        ViewGroup webHelp = (ViewGroup) contact.getView().findViewById(R.id.contact_email_third_button);
        assertEquals(main.getString(R.string.contact_webhelp_button), ((TextView) webHelp.getChildAt(0)).getText().toString());

        openFromDrawer(main, SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_HOME);
        assertEquals(View.VISIBLE, main.findViewById(R.id.listview_tiles).getVisibility());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void aPandaLinkOpensTheIntegrationWizardOfACorporateProduct() throws Exception {
        // The product's white mark picks the startup wizard; this build's default product uses the
        // welcome screen, so the test arranges a corporate-integration product's value.
        Field cache = WhiteMarkHelper.class.getDeclaredField("mListCache");
        cache.setAccessible(true);
        Map<String, Object> values = (Map<String, Object>) cache.get(WhiteMarkHelper.getInstance());
        values.put(IdsWhiteMark.STARTUP_WIZARD_MODE, WhiteMarkHelper.STARTUP_WIZARD_MODE.CORPORATE_INTEGRATION.ordinal());
        try {
            String link = "panda://" + Uri.encode("https://127.0.0.1:18091/integration?id=1");
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            java.util.List<android.content.pm.ResolveInfo> handlers =
                    RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(view, 0);
            assertEquals("the manifest routes panda links to MainActivity",
                    MainActivity.class.getName(), handlers.get(0).activityInfo.name);
            MainActivity main = launch(new Intent(view).setClass(RuntimeEnvironment.getApplication(), MainActivity.class));

            Intent wizard = startedActivity(main, IntegrationWizardActivity.class);
            assertNotNull(wizard);
            assertEquals(link, wizard.getStringExtra("WIZARD_INTENT_PARAM_URI"));
        } finally {
            values.remove(IdsWhiteMark.STARTUP_WIZARD_MODE);
        }
    }

    @Test
    public void theWelcomeScreenAnswersDecideWhatFollows() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity main = controller.get();
        Intent welcome = startedActivity(main, WelcomeActivity.class);

        // 1003: the user needs help, so the support screen opens once the main screen is back.
        controller.pause();
        shadowOf(main).receiveResult(welcome, 1003, null);
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.mainfragmentLayout) instanceof ContactFragment);

        // 1000: the user left the welcome screen, so the app closes.
        shadowOf(main).receiveResult(welcome, 1000, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void aScreenRequestedWhileTheAppIsOpenOpensOnce() {
        MainActivity.firstCreation = false;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();

        controller.pause();
        controller.newIntent(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.SHOW_TYPE_EXTRA_KEY, MainActivity.ShowType.TASK_KILLER));
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity main = controller.get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.mainfragmentLayout) instanceof TaskKillerFragment);

        openFromDrawer(main, SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_ABOUT);
        controller.pause();
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.mainfragmentLayout) instanceof AboutFragment);
    }

    @Test
    public void aScreenResultArrivingWhilePausedIsActedOnAfterResuming() {
        MainActivity.firstCreation = false;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity main = controller.get();

        controller.pause();
        main.onFragmentResult(FragmentResults.FragmentResult.PROCESS_LIST.ordinal(), new Bundle());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, main.getSupportFragmentManager().findFragmentById(R.id.mainfragmentLayout));

        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.mainfragmentLayout) instanceof TaskKillerFragment);
    }

    @Test
    public void theStatusItemOfADeviceWithThreatsOpensTheActionCenter() throws Exception {
        java.io.File infected = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "infected.apk");
        infected.createNewFile();
        ThreatEventRecord threat = new ThreatEventRecord();
        threat.setSeverity(2);
        threat.setThreatName(infected.getAbsolutePath());
        threat.setType(2);
        threat.setTime(CommonUtils.getCurrentTimeSeconds());
        threat.setStatus(1);
        EventLogProvider.getInstance(RuntimeEnvironment.getApplication()).insertEvent(threat);
        new SettingsManager(RuntimeEnvironment.getApplication()).setConfigInt(PreferenceKeys.diagnosisNumberThreats, 1);
        MainActivity.firstCreation = false;
        MainActivity main = launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));

        Fragment history = openFromDrawer(main, SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_STATUS);

        assertTrue(history instanceof HistoryFragment);
        assertEquals(1, ((ViewPager) history.getView().findViewById(R.id.pager)).getCurrentItem());
    }

    private static View findById(View view, int id) {
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findById(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theHomeTilesOpenTheirScreens() {
        MainActivity.firstCreation = false;
        MainActivity main = launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        ListView tiles = (ListView) main.findViewById(R.id.listview_tiles);

        Set<Class<?>> opened = new HashSet<>();
        for (int i = 0; i < tiles.getAdapter().getCount(); i++) {
            View tile = tiles.getAdapter().getView(i, null, tiles);
            View target = findById(tile, R.id.home_tile_graph_main);
            if (target == null) {
                target = findById(tile, R.id.home_tile_generic_counter_main);
            }
            if (target != null) {
                target.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                opened.add(main.getSupportFragmentManager().findFragmentById(R.id.mainfragmentLayout).getClass());
                openFromDrawer(main, SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_HOME);
            }
        }

        // The week graph tile shows only while the licence enables the antivirus; this product
        // is not activated.
        assertTrue(opened.toString(), opened.contains(PermissionListFragment.class));
        assertTrue(opened.toString(), opened.contains(TaskKillerFragment.class));
    }

    @Test
    public void theFreeOptionAcceptsTheTermsAndOpensTheLicenceScreenSetForTheFreeCode() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WelcomeActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        welcome.findViewById(R.id.welcome_free_promo_option_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(new SettingsManager(welcome).getConfigBoolean(PreferenceKeys.eulaAccepted, false));
        Fragment licence = welcome.getSupportFragmentManager().findFragmentById(R.id.mainfragmentLayout);
        assertTrue(licence instanceof LicenseMainFragment);
        assertTrue(licence.getArguments().getBoolean(LicenseMainFragment.ARG_AUTOACTIVATION_ENABLED));
        assertTrue(licence.getArguments().getBoolean(LicenseMainFragment.ARG_FORCE_USE_FREE_CODE));
    }

    @Test
    public void eachScreenANotificationAsksForOpens() {
        Map<MainActivity.ShowType, Class<?>> screens = new java.util.LinkedHashMap<>();
        screens.put(MainActivity.ShowType.SCAN, ScanFragment.class);
        screens.put(MainActivity.ShowType.BUY, ShopInAppFragment.class);
        screens.put(MainActivity.ShowType.TASK_KILLER, TaskKillerFragment.class);
        screens.put(MainActivity.ShowType.PRIVACY_AUDITOR, PermissionListFragment.class);
        screens.put(MainActivity.ShowType.PERMISSION, PermissionListFragment.class);
        screens.put(MainActivity.ShowType.LICENSE, LicenseMainFragment.class);
        screens.put(MainActivity.ShowType.LICENSE_ACTIVATION, LicenseMainFragment.class);
        screens.put(MainActivity.ShowType.HISTORY, HistoryFragment.class);
        screens.put(MainActivity.ShowType.SUPPORT, ContactFragment.class);
        screens.put(MainActivity.ShowType.CONTACT, ContactFragment.class);
        screens.put(MainActivity.ShowType.APPLOCK, com.syvetra.applock.AppLockMainFragment.class);
        screens.put(MainActivity.ShowType.PHONECALLCONTROL, com.syvetra.phonecallcontrol.PhoneCallFragment.class);
        screens.put(MainActivity.ShowType.RSS, com.syvetra.rss.RssFragment.class);
        screens.put(MainActivity.ShowType.ANTITHEFT, com.syvetra.antitheft.AntitheftActivationFragment.class);
        for (Map.Entry<MainActivity.ShowType, Class<?>> screen : screens.entrySet()) {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                            .putExtra(MainActivity.SHOW_TYPE_EXTRA_KEY, screen.getKey())).setup();
            shadowOf(Looper.getMainLooper()).idle();
            Fragment shown = controller.get().getSupportFragmentManager().findFragmentById(R.id.mainfragmentLayout);
            assertTrue(screen.getKey() + " opened " + shown, screen.getValue().isInstance(shown));
            // Closed again, as the user leaves it: the shop, for one, logs to file while it is open.
            controller.pause().stop().destroy();
        }
    }
}
