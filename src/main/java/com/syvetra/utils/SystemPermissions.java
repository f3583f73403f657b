package com.syvetra.utils;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;

import java.util.ArrayList;

/**
 * Requests for required dangerous permissions in runtime
 */
public class SystemPermissions {
    private final static String TAG = "SystemPermissions";

    // Avoids permission checks in test environment
    private static Boolean hasEspresso = null;

    /**
     * Checks if the calling context has a permission.
     *
     * @param context Custom context
     * @param permission The permission to check
     * @return value of PackageManager.PERMISSION_GRANTED constant if the permission is
     * granted or PackageManager.PERMISSION_DENIED if otherwise.
     */
    public static int checkPermission(Context context,  String permission) {
        // Check permissions only on Android 6(API 23) and above, before that
        // return PERMISSION_GRANTED
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M || isTestEnvironment() == true ) {
            // Below API 23, or under test, every check reports granted without asking the system.
            return PackageManager.PERMISSION_GRANTED;
        } else {
            return ContextCompat.checkSelfPermission(context, permission);
        }
    }

    /**
     * Checks if the calling context has a permission.
     *
     * @param context Custom context
     * @param permissions The array of permissions to check
     * @return value of PackageManager.PERMISSION_GRANTED constant when all permissions are
     * granted or PackageManager.PERMISSION_DENIED if at least one permission is not granted.
     */
    public static int checkPermissions(Context context,  String[] permissions) {
        // Check permissions only on Android 6(API 23) and above, before that
        // return PERMISSION_GRANTED
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M || isTestEnvironment() == true ) {
            return PackageManager.PERMISSION_GRANTED;
        }

        // Stops at the first permission not granted. An empty array yields PERMISSION_GRANTED.
        for( String permission : permissions ) {
            if(ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED ) {
                return PackageManager.PERMISSION_DENIED;
            }
        }

        return PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checks whether all granted result are PERMISSION_GRANTED
     * @param grant_result The permissions results array
     * @return Whether all permissions are granted
     */
    public static boolean allGranted(@NonNull int[] grant_result) {
        // An empty results array returns true.
        for( int result : grant_result ) {
            if( result != PackageManager.PERMISSION_GRANTED ) {
                return false;
            }
        }

        return true;
    }

    /**
     * Requests for an array of permissions asynchronously. On permissions
     * result the given activity will receive
     * onRequestPermissionsResult callback
     *
     * @param activity The listener for permissions requests result
     * @param permissions The array of permissions
     * @param permission_request_id The id assigned to the permission request
     */
    public static void requestPermissions(Activity activity, String[] permissions, int permission_request_id, boolean log_permission) {
        // Request permissions only on Android 6(API 23) and above, before that
        // nothing is requested
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M || isTestEnvironment() == true ) {
            return;
        }

        // Build temp array with permissions that may be asked with request permission
        ArrayList<String> temp_permissions = new ArrayList<String>();
        for( String permission : permissions ) {
            if( checkPermission(activity, permission ) != PackageManager.PERMISSION_GRANTED ) {
                // With log_permission false, permissions whose rationale should be shown are
                // skipped rather than asked again. True asks them anyway.
                if( ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) && log_permission == false ) {
                    // This permission should not be requested again
                    Log.i(TAG, "Permision " + permission + " should not show request permission");
                } else {
                    temp_permissions.add(permission);
                }
            }
        }

        // Copy permisions array with valid permissions to request
        if( temp_permissions.size() > 0 ) {
            String[] permissions_array = temp_permissions.toArray(new String[temp_permissions.size()]);

            Log.i(TAG, "Request permissions " + permissions_array );
            ActivityCompat.requestPermissions(activity, permissions_array, permission_request_id);
        }
    }

    /**
     * Requests for an array of permissions asynchronously. On permissions
     * result the given fragment will receive
     * onRequestPermissionsResult callback
     *
     * @param fragment The listener for permissions requests result
     * @param permissions The array of permissions
     * @param permission_request_id The id assigned to the permission request
     */
    public static void requestFragmentPermissions(Fragment fragment, String[] permissions, int permission_request_id, boolean log_permission) {
        // Request permissions only on Android 6(API 23) and above, before that
        // nothing is requested
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M || isTestEnvironment() == true ) {
            return;
        }

        // Build temp array with permissions that may be asked with request permission
        ArrayList<String> temp_permissions = new ArrayList<String>();
        for( String permission : permissions ) {
            // Checked against the application context rather than the fragment's activity.
            if( checkPermission(App.getAppContext(), permission ) != PackageManager.PERMISSION_GRANTED ) {
                if( fragment.shouldShowRequestPermissionRationale(permission) && log_permission == false ) {
                    // This permission should not be requested again
                    Log.i(TAG, "Permision " + permission + " should not show request permission");
                } else {
                    temp_permissions.add(permission);
                }
            }
        }

        // Copy permisions array with valid permissions to request
        if( temp_permissions.size() > 0 ) {
            String[] permissions_array = temp_permissions.toArray(new String[temp_permissions.size()]);

            Log.i(TAG, "Request permissions " + permissions_array );
            // The result goes to the fragment's onRequestPermissionsResult, not the activity's.
            fragment.requestPermissions(permissions_array, permission_request_id);
        }
    }

    /**
     * Requests for overlay permission, this permission will be shown on top of the settings activity and
     * won't be notified back using onRequestPermissionsResult
     */
    public static void requestOverlayPermission(Activity activity, int request_id) {
        // Check permissions only on Android 6(API 23) and above, before that
        // Overlay allowed permission is granted by default
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M || isTestEnvironment() == true ) {
            return;
        }

        // Does nothing when overlay drawing is already allowed.
        if (!Settings.canDrawOverlays(activity)) {
            SettingsManager settings_man = new SettingsManager(App.getAppContext());
            // Ask for the permission only once
            if( !settings_man.getConfigBoolean(PreferenceKeys.alertPermissionAsked, false) ) {
                try {
                    Log.i(TAG, "ask for alert permission");
                    activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + App.getAppContext().getPackageName())),
                            request_id);
                    // Set only after the settings screen launches without an exception, so a
                    // failed launch is retried on the next call.
                    settings_man.setConfigBool(PreferenceKeys.alertPermissionAsked,true);
                }
                catch (Exception e) {
                    Log.exception(e);
                }
            } else {
                Log.i(TAG, "Alert permission already asked, skip");
            }
        }
    }

    /**
     * Checks whether the calling process is allowed to access special protected functions specified by op string.
     * @param op High-level Operating System (OS) operation or action that is protected by special permissions
     * @return Whether the operation is allowed for the calling process.
     */
    public static boolean checkAppOpsPermission(String op){
        boolean granted = true;

        // Below Lollipop this returns true without checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                AppOpsManager appOpsManager = (AppOpsManager) App.getAppContext().getSystemService(Context.APP_OPS_SERVICE);
                int mode = appOpsManager.checkOpNoThrow(op, android.os.Process.myUid(), App.getAppContext().getPackageName());
                granted = (mode == AppOpsManager.MODE_ALLOWED);
            } catch (IllegalArgumentException ex) {
                Log.exception(ex);
            } catch (Exception ex) {
                granted = false;
                Log.exception(ex);
            }
        }

        Log.i(TAG,"checkAppOpsPermissionGranted " + op + " granted " + granted);
        return granted;
    }

    /**
     * Returns whether the app is running in test environment
     * @return Whether the app is running in test environment
     */
    public static synchronized boolean isTestEnvironment() {
        // The class lookup runs once. Synchronized keeps concurrent first calls from racing on the
        // cache.
        if(hasEspresso == null ) {
            boolean isTest = false;
            try {
                Class.forName("android.support.test.espresso.Espresso");
                isTest = true;
            } catch (ClassNotFoundException e) {
            }
            hasEspresso = isTest;
        }

        return hasEspresso;
    }
}
