/*
 * Hosts a SurfaceView for a Mobile Vision camera preview and starts the camera only when a source
 * has been supplied and the surface exists. setCameraSource raises a pending-start flag and the
 * surface callback tracks readiness. startCameraIfReady is called from both of them and from
 * onLayout, and starts the camera the first time both conditions hold. onLayout sizes every child
 * to fill the layout width at the preview's aspect ratio, and fits the height instead when the
 * full-width preview would be too tall.
 */
package com.syvetra.utils.googlebarcodescanner;

import android.Manifest;
import android.content.Context;
import android.support.annotation.RequiresPermission;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.CameraSource;
import com.syvetra.pandaavapi.utils.Log;

import java.io.IOException;

import static android.content.res.Configuration.ORIENTATION_LANDSCAPE;
import static android.content.res.Configuration.ORIENTATION_PORTRAIT;

public class CameraSourcePreview extends ViewGroup {
    private static final String TAG = "CameraSourcePreview";

    private Context context;
    private SurfaceView surfaceView;
    /**
     * Set when a source is supplied and cleared after a successful start, so repeated layouts or a
     * recreated surface do not start it again until a new source is set.
     */
    private boolean startPending;
    /**
     * True between surfaceCreated and surfaceDestroyed.
     */
    private boolean surfaceReady;
    private CameraSource cameraSource;


    public CameraSourcePreview(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        startPending = false;
        surfaceReady = false;
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(surfaceView);
    }

    @RequiresPermission(Manifest.permission.CAMERA)
    public void setCameraSource(CameraSource source) throws IOException {
        // stop acts on the current source, so it must run before the field is overwritten.
        if (source == null) {
            stop();
        }
        cameraSource = source;

        if (cameraSource != null) {
            startPending = true;
            // Starts immediately if the surface already exists, and can then throw. Otherwise the
            // start is deferred to surfaceCreated or onLayout.
            startCameraIfReady();
        }
    }

    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    public void release() {
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
    }

    @RequiresPermission(Manifest.permission.CAMERA)
    private void startCameraIfReady() throws IOException {
        // If start throws, startPending stays true, so a later layout or surface creation tries
        // again.
        if (startPending && surfaceReady && cameraSource != null) {
            cameraSource.start(surfaceView.getHolder());
            startPending = false;
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            surfaceReady = true;
            try {
                startCameraIfReady();
            } catch (SecurityException se) {
                Log.e(TAG,"Do not have permission to start the camera: " + se);
            } catch (IOException e) {
                Log.e(TAG, "Could not start camera source: " + e);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            surfaceReady = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int layoutWidth = right - left;
        int layoutHeight = bottom - top;
        // Defaults to the layout size when no preview size is known
        int cameraWidth = layoutWidth;
        int cameraHeight = layoutHeight;

        // If camera source is ready, use its preview size
        if (cameraSource != null) {
            Size size = cameraSource.getPreviewSize();
            if (size != null) {
                cameraWidth = size.getWidth();
                cameraHeight = size.getHeight();
            }
        }

        // Computes height and width for potentially doing fit width.
        int childWidth = layoutWidth;
        int childHeight = layoutHeight;

        // Float math keeps the ratio from truncating. Example: a 1080x500 layout with a 1280x720
        // preview gives (1080/1280)*720 = 607. That exceeds 500, so the width becomes
        // (500/720)*1280 = 888 and children are 888x500. A 1080x1920 layout would instead give
        // 1080x607.
        int desiredHeight = (int) (((float) layoutWidth / (float) cameraWidth) * cameraHeight);
        // If the height is greater height than the layout height, scale down preview width
        if (desiredHeight > layoutHeight)
        {
            childWidth = (int) (((float) layoutHeight / (float) cameraHeight) * cameraWidth);
        }
        else
        {
            childHeight = desiredHeight;
        }
        int viewCount = getChildCount();

        for (int i = 0; i < viewCount; ++i)
        {
            View childView = getChildAt(i);
            // Every child, including the SurfaceView, is pinned to the top-left corner at the
            // computed size.
            childView.layout(0, 0, childWidth, childHeight);
        }
        try {
            // Retries a pending start, because layout can happen after the source has been set.
            startCameraIfReady();
        } catch (SecurityException se) {
            Log.e(TAG,"Do not have permission to start the camera: " + se);
        } catch (IOException e) {
            Log.e(TAG, "Could not start camera source: " + e);
        }
    }

    /**
     * Returns true only for a portrait configuration; landscape and any other value give false.
     */
    private boolean isPortraitMode() {

        boolean res = false;

        int orientation = context.getResources().getConfiguration().orientation;

        switch (orientation) {
            case ORIENTATION_PORTRAIT:
                res = true;
                break;
            case ORIENTATION_LANDSCAPE:
                res = false;
                break;
            default:
                Log.d(TAG, "isPortraitMode returning false by default");

        }

        return res;
    }
}
