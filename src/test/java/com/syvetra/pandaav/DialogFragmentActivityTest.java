package com.syvetra.pandaav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.syvetra.antitheft.NoWatchDetectedDialog;
import com.syvetra.engine.EngineFactory;
import com.syvetra.pandaavapi.commons.IExclusionsManager;
import com.syvetra.pcop.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class DialogFragmentActivityTest {

    @BeforeClass
    public static void startServers() throws Exception {
        StandIns.startAll();
    }

    private static DialogFragment shownDialog(Intent intent) {
        DialogFragmentActivity activity = Robolectric.buildActivity(DialogFragmentActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                    && ((DialogFragment) fragment).getDialog().isShowing()) {
                return (DialogFragment) fragment;
            }
        }
        return null;
    }

    private static Intent dialog(String type) {
        return new Intent(RuntimeEnvironment.getApplication(), DialogFragmentActivity.class).putExtra("dialogType", type);
    }

    @Test
    public void eachDialogTypeOpensItsDialog() {
        assertTrue(shownDialog(dialog("NewDetectionDialogFragment").putExtra("packageName", "com.example.bad")
                .putExtra("appName", "Bad app").putExtra("threatType", 1).putExtra("detectionCode", 0))
                instanceof NewDetectionDialogFragment);
        assertTrue(shownDialog(dialog("RemoveFromWhitelistDialogFragment").putExtra("packageName", "com.example.bad")
                .putExtra("exclusionType", "EXCLUSION_TYPE_PACKAGE")) instanceof ExclusionDialogFragment);
        assertTrue(shownDialog(dialog("CancelScanDialogFragment")) instanceof ScanCancelDialog);
        assertTrue(shownDialog(dialog("ConfirmProcessKilling").putExtra("processName", "com.example.busy"))
                instanceof GenericDialogFragment);
        DialogFragment eula = shownDialog(dialog("EulaConfirmDialog").putExtra("eulaagreementconfirmation", false));
        assertTrue(eula instanceof EulaDialog);
        // Without confirmation only OK shows; with it, only Decline and Accept.
        assertEquals(View.VISIBLE, eula.getView().findViewById(R.id.one_buttonsLayout).getVisibility());
        assertEquals(View.GONE, eula.getView().findViewById(R.id.two_buttonsLayout).getVisibility());
        eula = shownDialog(dialog("EulaConfirmDialog").putExtra("eulaagreementconfirmation", true));
        assertEquals(View.GONE, eula.getView().findViewById(R.id.one_buttonsLayout).getVisibility());
        assertTrue(shownDialog(dialog("AnalysisErrorConnectivityDialog").putExtra("errorPoint", "start"))
                instanceof ErrorDialogFragment);
        assertTrue(shownDialog(dialog("UninstallProtectionDeactivationDialog")) instanceof UninstallProtectionDialog);
        assertTrue(shownDialog(dialog("NoWatchDetectedDialog")) instanceof NoWatchDetectedDialog);
    }

    @Test
    public void aRecreatedActivityShowsItsDialogOnce() {
        ActivityController<DialogFragmentActivity> controller =
                Robolectric.buildActivity(DialogFragmentActivity.class, dialog("UninstallProtectionDeactivationDialog")).setup();
        shadowOf(Looper.getMainLooper()).idle();

        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        int dialogs = 0;
        for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof UninstallProtectionDialog) {
                dialogs++;
            }
        }
        assertEquals(1, dialogs);
    }

    /** The visible text view under view that reads text, case aside, or null. */
    public static View viewWithText(View view, String text) {
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())
                && view.getVisibility() == View.VISIBLE) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void removingAnExclusionAnswersTheExclusionsScreen() {
        Application app = RuntimeEnvironment.getApplication();
        com.syvetra.pandaavapi.commons.IExclusionsManagerEx exclusions = EngineFactory.getExclusionsManager(app);
        exclusions.addExclusion(IExclusionsManager.eExclusionTypes.EXCLUSION_TYPE_PACKAGE, "com.example.trusted");
        exclusions.addExclusion(IExclusionsManager.eExclusionTypes.EXCLUSION_TYPE_PACKAGE, "com.example.kept");
        MainActivity.firstCreation = false;
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment screen = MainActivityTest.openFromDrawer(main, SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_EXCLUSIONS);
        assertTrue(screen instanceof ExclusionsFragment);
        ListView list = (ListView) screen.getView().findViewById(R.id.exclusions_list);
        int before = list.getAdapter().getCount();
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (viewWithText(list.getChildAt(i), "com.example.trusted") != null) {
                row = list.getChildAt(i);
            }
        }
        assertNotNull("the exclusion is listed", row);

        row.findViewById(R.id.remove_exclusion_button).performClick();
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(DialogFragmentActivity.class.getName(), request.getComponent().getClassName());

        ActivityController<DialogFragmentActivity> dialogHost = Robolectric.buildActivity(DialogFragmentActivity.class, request).setup();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment shown = (DialogFragment) dialogHost.get().getSupportFragmentManager().getFragments().get(0);
        View yes = viewWithText(shown.getDialog().getWindow().getDecorView(), app.getString(R.string.yes));
        assertNotNull(yes);
        yes.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(dialogHost.get().isFinishing());
        assertEquals(1001, shadowOf(dialogHost.get()).getResultCode());
        assertFalse(exclusions.isExcluded(IExclusionsManager.eExclusionTypes.EXCLUSION_TYPE_PACKAGE, "com.example.trusted"));

        shadowOf(main).receiveResult(request, 1001, shadowOf(dialogHost.get()).getResultIntent());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(before - 1, list.getAdapter().getCount());
        boolean keptListed = false;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            keptListed |= viewWithText(list.getAdapter().getView(i, null, list), "com.example.kept") != null;
        }
        assertTrue("the other exclusion stays listed", keptListed);
    }

    private static DialogFragmentActivity detection(String target, int threatType, String button) {
        Application app = RuntimeEnvironment.getApplication();
        DialogFragmentActivity host = Robolectric.buildActivity(DialogFragmentActivity.class,
                dialog("NewDetectionDialogFragment").putExtra("packageName", target).putExtra("appName", "Bad")
                        .putExtra("threatType", threatType).putExtra("detectionCode", 7)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment shown = (DialogFragment) host.getSupportFragmentManager().getFragments().get(0);
        View view = viewWithText(shown.getDialog().getWindow().getDecorView(), button);
        assertNotNull(button, view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    @Test
    public void theNewDetectionDialogDeletesAFileOrExcludesAnApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        java.io.File infected = new java.io.File(app.getFilesDir(), "dropped.apk");
        infected.createNewFile();

        DialogFragmentActivity host = detection(infected.getAbsolutePath(), 2, app.getString(R.string.delete_button));
        assertFalse(infected.exists());
        assertEquals(android.app.Activity.RESULT_FIRST_USER + 1, shadowOf(host).getResultCode());
        assertTrue(host.isFinishing());

        host = detection("com.example.suspicious", 1, app.getString(R.string.whitelist));
        assertTrue(EngineFactory.getExclusionsManager(app)
                .isExcluded(IExclusionsManager.eExclusionTypes.EXCLUSION_TYPE_PACKAGE, "com.example.suspicious"));
        assertEquals(android.app.Activity.RESULT_FIRST_USER + 2, shadowOf(host).getResultCode());
        assertTrue(host.isFinishing());
    }
}
