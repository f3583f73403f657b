package com.syvetra.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.syvetra.diagnosis.DiagnosisListener;
import com.syvetra.diagnosis.DiagnosisManager;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.utils.App;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

import standin.StandIns;

/**
 * The periodic licence check (App registers LicenseStatusManager with DiagnosisManager) on a device that was never
 * activated: the expiration control runs only for an activated licence, so nothing goes to the licence server.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseExpiryTest {

    @BeforeClass
    public static void startServers() throws Exception {
        StandIns.startAll();
    }

    @Test
    public void withoutAnActivationThePeriodicCheckAsksNoServerAndTellsNoExpiry() throws Exception {
        Context context = App.getAppContext();
        // DiagnosisManager is a process-wide singleton that keeps the first Application it was given; Robolectric
        // makes a new Application for every test in the same process, so it is pointed at this one
        java.lang.reflect.Field kept = DiagnosisManager.class.getDeclaredField("context");
        kept.setAccessible(true);
        kept.set(DiagnosisManager.getInstance(context), context);
        SettingsManager settings = new SettingsManager(context);
        AtomicBoolean done = new AtomicBoolean();

        DiagnosisManager.getInstance(context).checkLicenseAsync(new DiagnosisListener() {
            @Override public void onResult(DiagnosisManager.DiagnosisResult result) { }
            @Override public void onStateChanged(DiagnosisManager.LicenseIssue state, Object data) { done.set(true); }
            @Override public void onProgress(DiagnosisManager.ThreatIssues state, Object data) { }
        }, null, true);
        for (int i = 0; i < 300 && !done.get(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        assertTrue(done.get());
        assertEquals(LicenseUtils.LicenseStatus.NO_ACTIVATED, LicenseUtils.getInstance().getActivationState(context));
        assertEquals(0, settings.getConfigLong(PreferenceKeys.licenseLastCheckDate, 0));
        for (Notification n : shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            assertFalse("Your license has expired".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))));
        }
    }
}
