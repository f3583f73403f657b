package com.syvetra.antivirus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import com.syvetra.antivirus.dialog.PandaInstallerViewModel;
import com.syvetra.antivirus.dialog.PandaInstallerViewModel.InstallerStep;
import com.syvetra.engine.AnalysisService;
import com.syvetra.updater.UpdateManagerTest;
import com.syvetra.utils.App;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import standin.StandIns;
import standin.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class PandaInstallerActivityTest {

    @BeforeClass
    public static void startServers() throws Exception {
        StandIns.startAll();
    }

    private App app;
    private PandaInstallerActivity activity;

    @Before
    public void bindAnalysisService() {
        app = (App) App.getAppContext();
        AnalysisService service = Robolectric.buildService(AnalysisService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AnalysisService.class),
                service.onBind(new Intent(app, AnalysisService.class)));
    }

    private File apk(String content) throws Exception {
        File file = new File(app.getExternalFilesDir(null), "download.apk");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    private PandaInstallerViewModel install(File apk) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        activity = Robolectric.buildActivity(PandaInstallerActivity.class, intent).setup().get();
        PandaInstallerViewModel viewModel = activity.viewModel;
        for (int i = 0; i < 200 && viewModel.status.get() == InstallerStep.SCANNING.ordinal(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return viewModel;
    }

    @Test
    public void aListedApkIsShownAsMalwareAndCanBeDeleted() throws Exception {
        UpdateServer.INSTANCE.addSignature(UpdateManagerTest.md5("installer test malware".getBytes(StandardCharsets.UTF_8)),
                "Test.Installer.A");
        assertTrue(UpdateManagerTest.runUpdate());
        File apk = apk("installer test malware");

        PandaInstallerViewModel viewModel = install(apk);
        assertEquals(InstallerStep.IS_MALWARE.ordinal(), viewModel.status.get());

        // The second button deletes the APK.
        viewModel.onResume();
        assertEquals(InstallerStep.DELETED.ordinal(), viewModel.status.get());
        assertFalse(apk.exists());
    }

    @Test
    public void aCleanApkGoesOnToTheSystemInstaller() throws Exception {
        ComponentName installer = new ComponentName("com.android.packageinstaller",
                "com.android.packageinstaller.InstallStart");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(installer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("file");
        filter.addDataType("application/vnd.android.package-archive");
        pm.addIntentFilterForActivity(installer, filter);
        File apk = apk("a clean app");

        PandaInstallerViewModel viewModel = install(apk);
        assertEquals(InstallerStep.IS_CLEAN.ordinal(), viewModel.status.get());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(installer, started.getComponent());
        assertEquals(Uri.fromFile(apk), started.getData());
        assertTrue(activity.isFinishing());
        assertTrue(apk.exists());
    }
}
