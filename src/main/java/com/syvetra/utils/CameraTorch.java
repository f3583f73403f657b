package com.syvetra.utils;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import com.syvetra.pandaavapi.utils.Log;

/**
 * Turns the camera flash on and off as a torch.
 */
public class CameraTorch {

    private static final String TAG = "CameraTorch";

    // Returns true when a camera with a flash was switched
    public static synchronized boolean setTorch(boolean on) {
        CameraManager manager = (CameraManager) App.getAppContext().getSystemService(Context.CAMERA_SERVICE);
        if (manager == null) {
            return false;
        }
        try {
            for (String id : manager.getCameraIdList()) {
                Boolean hasFlash = manager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (hasFlash != null && hasFlash) {
                    manager.setTorchMode(id, on);
                    Log.i(TAG, "setTorch: camera " + id + " torch " + on);
                    return true;
                }
            }
        } catch (CameraAccessException ex) {
            Log.exception(ex);
        } catch (RuntimeException ex) {
            Log.exception(ex);
        }
        Log.w(TAG, "setTorch: no camera with a flash");
        return false;
    }
}
