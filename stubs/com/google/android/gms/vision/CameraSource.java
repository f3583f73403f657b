// Stand-in for Google Mobile Vision's CameraSource (not served): runs the camera
// (android.hardware.Camera) into a SurfaceHolder and passes preview frames, one at a time on a
// worker thread (frames that come while one is being read are skipped), to its Detector.
package com.google.android.gms.vision;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.SurfaceHolder;

import com.google.android.gms.common.images.Size;

import java.io.IOException;
import java.util.List;

@SuppressWarnings("deprecation")
public class CameraSource {
    public static final int CAMERA_FACING_BACK = 0;

    public static class Builder {
        private final Detector<?> detector;
        private int facing = CAMERA_FACING_BACK;
        private int width = 1024;
        private int height = 768;
        private float fps = 30.0f;
        private boolean autoFocus;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        public Builder setFacing(int facing) {
            this.facing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            this.fps = fps;
            return this;
        }

        public Builder setAutoFocusEnabled(boolean autoFocus) {
            this.autoFocus = autoFocus;
            return this;
        }

        public CameraSource build() {
            return new CameraSource(this);
        }
    }

    private final Builder settings;
    private Camera camera;
    private Size previewSize;
    private HandlerThread worker;
    private volatile boolean busy;

    private CameraSource(Builder settings) {
        this.settings = settings;
    }

    public synchronized CameraSource start(SurfaceHolder holder) throws IOException {
        if (camera != null) {
            return this;
        }
        camera = openCamera(settings.facing);
        Camera.Parameters params = camera.getParameters();
        Camera.Size size = closestSize(params.getSupportedPreviewSizes());
        if (size != null) {
            params.setPreviewSize(size.width, size.height);
        }
        int[] range = closestFpsRange(params.getSupportedPreviewFpsRange());
        if (range != null) {
            params.setPreviewFpsRange(range[0], range[1]);
        }
        List<String> focusModes = params.getSupportedFocusModes();
        if (settings.autoFocus && focusModes != null
                && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        camera.setParameters(params);
        Camera.Size actual = camera.getParameters().getPreviewSize();
        previewSize = new Size(actual.width, actual.height);

        worker = new HandlerThread("CameraSource");
        worker.start();
        final Handler handler = new Handler(worker.getLooper());
        final int width = previewSize.getWidth();
        final int height = previewSize.getHeight();
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(final byte[] data, Camera cam) {
                if (busy || data == null) {
                    return;
                }
                busy = true;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            settings.detector.receiveFrame(data, width, height);
                        } finally {
                            busy = false;
                        }
                    }
                });
            }
        });
        camera.setPreviewDisplay(holder);
        camera.startPreview();
        return this;
    }

    public synchronized void stop() {
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
        if (worker != null) {
            worker.quitSafely();
            worker = null;
        }
    }

    public void release() {
        stop();
        settings.detector.release();
    }

    public Size getPreviewSize() {
        return previewSize;
    }

    private static Camera openCamera(int facing) throws IOException {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                try {
                    return Camera.open(i);
                } catch (RuntimeException e) {
                    throw new IOException("Could not open camera " + i, e);
                }
            }
        }
        throw new IOException("No camera facing " + facing);
    }

    private Camera.Size closestSize(List<Camera.Size> sizes) {
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        if (sizes != null) {
            for (Camera.Size s : sizes) {
                int diff = Math.abs(s.width - settings.width) + Math.abs(s.height - settings.height);
                if (diff < bestDiff) {
                    best = s;
                    bestDiff = diff;
                }
            }
        }
        return best;
    }

    private int[] closestFpsRange(List<int[]> ranges) {
        int wanted = (int) (settings.fps * 1000.0f);
        int[] best = null;
        int bestDiff = Integer.MAX_VALUE;
        if (ranges != null) {
            for (int[] r : ranges) {
                int diff = Math.abs(wanted - r[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                        + Math.abs(wanted - r[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
                if (diff < bestDiff) {
                    best = r;
                    bestDiff = diff;
                }
            }
        }
        return best;
    }
}
