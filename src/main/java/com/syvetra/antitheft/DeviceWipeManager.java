/*
 * Factory-resets the device through the device policy service and also erases external storage on
 * Gingerbread and later. It returns false only when that service is unavailable.
 */
package com.syvetra.antitheft;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Build;

import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.utils.App;

public class DeviceWipeManager {
    private static final String TAG = "DeviceWipeManager";

    public boolean wipeDevice() {

        boolean ret = false;
        DevicePolicyManager mDPM = (DevicePolicyManager) App.getAppContext().getSystemService(Context.DEVICE_POLICY_SERVICE);

        if (mDPM != null) {
            // WIPE_EXTERNAL_STORAGE exists only from Gingerbread on, so older releases pass no
            // flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                Log.i(TAG, "Perform Device wipe");
                mDPM.wipeData(DevicePolicyManager.WIPE_EXTERNAL_STORAGE);
                Log.i(TAG, "Device wipe ok");
            } else {
                Log.i(TAG, "Perform Device wipe");
                mDPM.wipeData(0);
                Log.i(TAG, "Device wipe ok");
            }
            ret = true;
        }
        return ret;
    }
}
