package com.syvetra.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;

import com.syvetra.pandaavapi.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes one photo with the front camera (the back one when there is none) without showing a
 * preview, stores it as a JPEG file, broadcasts PICTURE_TAKEN_INTENT with the file name and the
 * task context Bundle it was started with, and finishes.
 */
public class CameraManagerActivity extends Activity {

    private static final String TAG = "CameraManagerActivity";

    public static final String EXTRA_CAMERA_TASK_CONTEXT = "com.syvetra.utils.CAMERA_TASK_CONTEXT";
    public static final String ACTION_PICTURE_TAKEN = "com.syvetra.utils.PICTURE_TAKEN_INTENT";
    public static final String EXTRA_PICTURE_TAKEN_FILENAME = "com.syvetra.utils.PICTURE_TAKEN_FILENAME";
    public static final String EXTRA_PICTURE_TAKEN_CONTEXT = "com.syvetra.utils.PICTURE_TAKEN_CONTEXT";

    private static final String PHOTO_DIR = "photoalert";

    private Camera camera = null;
    private SurfaceTexture previewTexture = null;
    private Bundle taskContext = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        taskContext = intent != null ? intent.getBundleExtra(EXTRA_CAMERA_TASK_CONTEXT) : null;
        takePicture();
    }

    @Override
    protected void onDestroy() {
        releaseCamera();
        super.onDestroy();
    }

    private void takePicture() {
        try {
            camera = Camera.open(findCamera());
            if (camera == null) {
                Log.e(TAG, "takePicture: no camera");
                finish();
                return;
            }
            // A preview must run before a picture can be taken; it goes to an unseen texture.
            previewTexture = new SurfaceTexture(0);
            camera.setPreviewTexture(previewTexture);
            camera.startPreview();
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera cam) {
                    onPicture(data);
                }
            });
        } catch (IOException ex) {
            Log.exception(ex);
            releaseCamera();
            finish();
        } catch (RuntimeException ex) {
            Log.e(TAG, "takePicture: camera not available");
            releaseCamera();
            finish();
        }
    }

    private void onPicture(byte[] data) {
        String path = savePicture(data);
        releaseCamera();
        if (path != null) {
            Intent result = new Intent(ACTION_PICTURE_TAKEN);
            result.setPackage(getPackageName());
            result.putExtra(EXTRA_PICTURE_TAKEN_FILENAME, path);
            if (taskContext != null) {
                result.putExtra(EXTRA_PICTURE_TAKEN_CONTEXT, taskContext);
            }
            sendBroadcast(result);
            Log.i(TAG, "onPicture: picture stored in " + path);
        }
        finish();
    }

    private String savePicture(byte[] data) {
        if (data == null) {
            return null;
        }
        File dir = new File(getFilesDir(), PHOTO_DIR);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.e(TAG, "savePicture: cannot create " + dir.getAbsolutePath());
            return null;
        }
        File file = new File(dir, "photo_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(data);
            return file.getAbsolutePath();
        } catch (IOException ex) {
            Log.exception(ex);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                    Log.exception(ex);
                }
            }
        }
        return null;
    }

    private static int findCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }
        return 0;
    }

    private void releaseCamera() {
        if (camera != null) {
            try {
                camera.stopPreview();
            } catch (RuntimeException ex) {
                Log.exception(ex);
            }
            camera.release();
            camera = null;
        }
        if (previewTexture != null) {
            previewTexture.release();
            previewTexture = null;
        }
    }
}
