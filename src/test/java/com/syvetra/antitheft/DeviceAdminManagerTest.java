package com.syvetra.antitheft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.SettingsManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.StandIns;

/** Device admin: the system's enable/disable callbacks keep the uninstall-protection state and tell the screens. */
@RunWith(RobolectricTestRunner.class)
public class DeviceAdminManagerTest {

    @BeforeClass
    public static void startServers() throws Exception {
        StandIns.startAll();
    }

    @Test
    public void grantingAndRevokingTheAdminIsRecordedAndAnnounced() {
        Application app = RuntimeEnvironment.getApplication();
        final List<String> announced = new ArrayList<>();
        IntentFilter filter = new IntentFilter(DeviceAdminManager.ACTION_ADMIN_ENABLED);
        filter.addAction(DeviceAdminManager.ACTION_ADMIN_DISABLED);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced.add(intent.getAction());
            }
        }, filter);
        ComponentName admin = new ComponentName(app, DeviceAdminManager.class);
        SettingsManager settings = new SettingsManager(app);

        // The user grants the admin: the system activates it and calls the receiver.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
        new DeviceAdminManager().onReceive(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.getConfigBoolean(PreferenceKeys.antiTheftUninstallProtectionActive, false));
        assertTrue(DeviceAdminManager.isAdminActive());

        // The user revokes it.
        ((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).removeActiveAdmin(admin);
        new DeviceAdminManager().onReceive(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(admin));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(settings.getConfigBoolean(PreferenceKeys.antiTheftUninstallProtectionActive, true));

        assertEquals(2, announced.size());
        assertEquals(DeviceAdminManager.ACTION_ADMIN_ENABLED, announced.get(0));
        assertEquals(DeviceAdminManager.ACTION_ADMIN_DISABLED, announced.get(1));
    }
}
