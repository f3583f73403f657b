package com.syvetra.pandaav;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.pcop.R;
import com.syvetra.support.SupportManager;
import com.syvetra.utils.App;
import com.syvetra.whitemark.WhiteMarkHelper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.StandIns;
import standin.SupportUploadServer;

@RunWith(RobolectricTestRunner.class)
public class SupportModeFragmentTest {

    @BeforeClass
    public static void startServers() throws Exception {
        StandIns.startAll();
    }

    /** A support report whose upload ends after the user has left the screen does not crash the app. */
    @Test
    public void aReportThatEndsAfterTheUserLeftTheScreenDoesNotCrash() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(new SupportManager().startNewTicket("CUST5", "leftphone"));
        new SettingsManager(App.getAppContext()).setConfigBool(PreferenceKeys.supportIsCapturingDiagnose, false);
        MainActivity.firstCreation = false;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(App.getAppContext(), MainActivity.class)).setup();
        // The product's white mark opens the email mode; the report mode is hosted as launchSupportMode does.
        SupportModeFragment fragment = new SupportModeFragment();
        Bundle args = new Bundle();
        args.putString(SupportModeFragment.SUPPORT_MODE_TYPE_ARG, WhiteMarkHelper.SUPPORT_MODE_TYPE.ADMINISTRATE.name());
        fragment.setArguments(args);
        fragment.onItemSelected(controller.get());
        controller.get().getSupportFragmentManager().beginTransaction().replace(R.id.mainfragmentLayout, fragment).commitNow();
        View screen = fragment.getView();
        screen.findViewById(R.id.SupportMode_buttonSingle).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ((EditText) screen.findViewById(R.id.SupportMode_FormEmail)).setText("user@example.com");
        ((EditText) screen.findViewById(R.id.SupportMode_FormDescription)).setText("The phone is slow");
        screen.findViewById(R.id.SupportMode_buttonDoubleRight).performClick();
        controller.pause().stop().destroy();

        // The serial executor runs this only once the upload task has posted its result.
        CountDownLatch uploadEnded = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(uploadEnded::countDown);
        assertTrue(uploadEnded.await(60, TimeUnit.SECONDS));
        assertTrue(SupportUploadServer.INSTANCE.fileNames().stream().anyMatch(n -> n.startsWith("leftphone_") && n.endsWith(".dat")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
