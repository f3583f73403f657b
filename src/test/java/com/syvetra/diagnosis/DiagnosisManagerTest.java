package com.syvetra.diagnosis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.syvetra.pandaav.eventstore.EventLogProvider;
import com.syvetra.pandaav.eventstore.ThreatEventRecord;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class DiagnosisManagerTest {

    @BeforeClass
    public static void startServers() throws Exception {
        StandIns.startAll();
    }

    private final Context context = App.getAppContext();

    private void addPendingAppThreat(String packageName) {
        ThreatEventRecord threat = new ThreatEventRecord();
        threat.setType(2);
        threat.setTime(CommonUtils.getCurrentTimeSeconds());
        threat.setSeverity(1);
        threat.setStatus(1);
        threat.setThreatName(packageName);
        EventLogProvider.getInstance(context).insertEvent(threat);
    }

    @Test
    public void summaryCountsPendingThreatsOfInstalledAppsOnce() throws Exception {
        // The event log is one database for the whole run: start with none.
        EventLogProvider.getInstance(context).clearEvents();
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.bad.app";
        shadowOf(context.getPackageManager()).installPackage(installed);
        addPendingAppThreat("com.bad.app");
        addPendingAppThreat("com.bad.app");
        addPendingAppThreat("com.gone.app");

        final DiagnosisManager.DiagnosisResult[] result = new DiagnosisManager.DiagnosisResult[1];
        DiagnosisListener listener = new DiagnosisListener() {
            @Override
            public void onResult(DiagnosisManager.DiagnosisResult r) {
                result[0] = r;
            }

            @Override
            public void onStateChanged(DiagnosisManager.LicenseIssue newstate, Object data) {
            }

            @Override
            public void onProgress(DiagnosisManager.ThreatIssues newstate, Object data) {
            }
        };
        DiagnosisManager manager = DiagnosisManager.getInstance(context);
        // The manager is one for the whole run. A diagnosis an earlier test started can lose its end
        // (Robolectric drops the main looper's messages between tests) and leave its one-at-a-time
        // flag set for good, which no real process sees.
        java.lang.reflect.Field inProgress = DiagnosisManager.class.getDeclaredField("diagnosticInProgress");
        inProgress.setAccessible(true);
        inProgress.setBoolean(manager, false);
        long end = System.nanoTime() + 60_000_000_000L;
        boolean started = false;
        // The start of the app runs one diagnosis; a new one starts once that is over.
        while (result[0] == null && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!started) started = manager.checkStatusAsync(listener, true);
            Thread.sleep(50);
        }

        assertNotNull(result[0]);
        assertEquals(DiagnosisManager.DiagnosisStatus.ISSUES, result[0].status);
        // The two events of the installed app count once; the uninstalled app's is dropped.
        assertEquals(1, result[0].threatIssues.threatCount);
        assertTrue(result[0].issueTypes.contains(DiagnosisManager.THREATS_ISSUE_TYPE));
        boolean updated = false;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            updated |= DiagnosisManager.ACTION_STATUS_UPDATED.equals(intent.getAction());
        }
        assertTrue(updated);
    }
}
