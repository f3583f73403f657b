package com.syvetra.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ExpandableListView;

import com.syvetra.pandaav.MainActivity;
import com.syvetra.pcop.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class PermissionListFragmentTest {

    @BeforeClass
    public static void startServers() throws Exception {
        StandIns.startAll();
    }

    private static void install(String packageName, int flags, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.requestedPermissions = permissions;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void thePrivacyAuditorGroupsThirdPartyAppsByPermission() throws Exception {
        install("com.example.maps", 0, "android.permission.ACCESS_FINE_LOCATION", "android.permission.CAMERA");
        install("com.example.walk", 0, "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION");
        install("com.example.preinstalled", ApplicationInfo.FLAG_SYSTEM, "android.permission.ACCESS_FINE_LOCATION");
        install("com.syvetra.companion", 0, "android.permission.ACCESS_FINE_LOCATION");

        MainActivity.firstCreation = false;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.SHOW_TYPE_EXTRA_KEY, MainActivity.ShowType.PERMISSION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment screen = main.getSupportFragmentManager().findFragmentById(R.id.mainfragmentLayout);
        assertTrue(screen instanceof PermissionListFragment);

        ExpandableListView list = (ExpandableListView) screen.getView().findViewById(R.id.permission_listview);
        for (int i = 0; i < 500 && (list.getExpandableListAdapter() == null || list.getExpandableListAdapter().getGroupCount() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        PermissionListFragment.PermissionListAdapter groups =
                (PermissionListFragment.PermissionListAdapter) list.getExpandableListAdapter();
        assertEquals(Arrays.asList(PermissionListFragment.PermissionGroup.eGroupTrackLocation,
                PermissionListFragment.PermissionGroup.eGroupAccessMedia), groups.groups);
        assertEquals(Arrays.asList(Arrays.asList("com.example.maps", "com.example.walk"),
                Arrays.asList("com.example.maps")), groups.childPackages);
    }
}
