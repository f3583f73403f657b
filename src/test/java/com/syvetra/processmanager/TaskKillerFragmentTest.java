package com.syvetra.processmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.databinding.DataBindingUtil;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import com.syvetra.pandaav.DialogFragmentActivity;
import com.syvetra.pandaav.DialogFragmentActivityTest;
import com.syvetra.pandaav.MainActivity;
import com.syvetra.pandaav.MainActivityTest;
import com.syvetra.pandaav.SlidingMenuItem;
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
public class TaskKillerFragmentTest {

    @BeforeClass
    public static void startServers() throws Exception {
        StandIns.startAll();
    }

    /** The row of that pid in the screen's list, or -1. */
    private static int rowOf(ListView list, long pid) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((ProcessEntry) list.getAdapter().getItem(i)).pid == pid) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void listsProcessesWithTheirMemoryAndAConfirmedKillRemovesTheRow() throws Exception {
        // An app's process: a uid in the users' range (ours is root's), which the screen lets the user kill.
        Process app = new ProcessBuilder("setpriv", "--reuid=10123", "--regid=10123", "--clear-groups", "sleep", "60").start();
        try {
            MainActivity.firstCreation = false;
            MainActivity main = Robolectric.buildActivity(MainActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            TaskKillerFragment screen = (TaskKillerFragment) MainActivityTest.openFromDrawer(main,
                    SlidingMenuItem.SlidingMenuItemId.SLIDING_MENU_ITEM_TASK_KILLER);
            ListView list = (ListView) screen.getView().findViewById(R.id.taskkiller_listview);
            for (long end = System.currentTimeMillis() + 30000; list.getAdapter() == null && System.currentTimeMillis() < end; ) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertNotNull("the refresh made the list", list.getAdapter());
            int row = rowOf(list, app.pid());
            assertTrue("the started process is listed", row >= 0);
            assertTrue("with the memory it uses", ((ProcessEntry) list.getAdapter().getItem(row)).memorySize > 0);
            int before = list.getAdapter().getCount();

            list.getAdapter().getView(row, null, list).findViewById(R.id.kill_button).performClick();
            Intent request = shadowOf(main).getNextStartedActivity();
            assertEquals(DialogFragmentActivity.class.getName(), request.getComponent().getClassName());
            ActivityController<DialogFragmentActivity> dialogHost = Robolectric.buildActivity(DialogFragmentActivity.class, request).setup();
            shadowOf(Looper.getMainLooper()).idle();
            DialogFragment shown = (DialogFragment) dialogHost.get().getSupportFragmentManager().getFragments().get(0);
            DataBindingUtil.getBinding(shown.getView()).executePendingBindings();
            DialogFragmentActivityTest.viewWithText(shown.getDialog().getWindow().getDecorView(), main.getString(R.string.yes)).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1001, shadowOf(dialogHost.get()).getResultCode());

            shadowOf(main).receiveResult(request, 1001, shadowOf(dialogHost.get()).getResultIntent());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(before - 1, list.getAdapter().getCount());
            assertEquals(-1, rowOf(list, app.pid()));
            ActivityManager am = (ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE);
            assertTrue(shadowOf(am).getBackgroundPackage().startsWith("sleep"));
        } finally {
            app.destroy();
        }
    }
}
