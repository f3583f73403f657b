package com.syvetra.pandaav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.syvetra.engine.AnalysisService;
import com.syvetra.pcop.R;
import com.syvetra.updater.UpdateManagerTest;
import com.syvetra.utils.App;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import standin.StandIns;
import standin.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class ScanFragmentTest {

    @BeforeClass
    public static void startServers() throws Exception {
        StandIns.startAll();
    }

    @Test
    public void fullScanShowsTheThreatFound() throws Exception {
        App app = (App) App.getAppContext();
        AnalysisService service = Robolectric.buildService(AnalysisService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AnalysisService.class),
                service.onBind(new Intent(app, AnalysisService.class)));
        UpdateServer.INSTANCE.addSignature(UpdateManagerTest.md5("screen test malware".getBytes(StandardCharsets.UTF_8)),
                "Test.Screen.A");
        assertTrue(UpdateManagerTest.runUpdate());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(Environment.getExternalStorageDirectory(), "Download");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "bad.bin"))) {
            out.write("screen test malware".getBytes(StandardCharsets.UTF_8));
        }

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ScanFragment fragment = new ScanFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragment.startFullScan();

        View threats = fragment.getView().findViewById(R.id.scan_result_threats_layout);
        for (int i = 0; i < 400 && threats.getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(View.VISIBLE, threats.getVisibility());
        assertEquals(activity.getResources().getQuantityString(R.plurals.scan_counter_threats_title, 1, 1L),
                ((TextView) fragment.getView().findViewById(R.id.scanResultThreatsTitleText)).getText().toString());
    }
}
