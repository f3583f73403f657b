/*
 * Detects the next user touch anywhere on screen by covering the screen with an invisible,
 * non-focusable full-screen window while this service runs. onCreate adds the overlay, onTouch
 * reports the first down or up event as a broadcast within the app and stops the service, and
 * onDestroy removes the overlay. The overlayAdded flag ties onCreate to onDestroy: it is set only
 * after addView succeeds, so a failed add is never followed by removeView.
 */
package com.syvetra.utils;

import android.app.AppOpsManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.syvetra.firebase.FirebaseCrashReporter;
import com.syvetra.pandaavapi.utils.Log;

public class GlobalTouchListenerService extends Service implements OnTouchListener{

    /**
     * Action of the broadcast sent for the first reported touch.
     */
    public static final String ACTION_USER_ACTIVITY_INTENT="com.syvetra.utils.USER_ACTIVITY_INTENT";
	private WindowManager windowManager;
    private LinearLayout overlayView;
    private String LOG_TAG="GlobalTouchListenerService";
    private boolean overlayAdded=false;
    /**
     * Limits the broadcast to one per service instance, since more touch events can arrive before
     * stopSelf takes effect.
     */
    private boolean activityReported=false;

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null means the service cannot be bound and runs only when started.
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        overlayView = new LinearLayout(this);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                                                                                    LayoutParams.MATCH_PARENT);
        overlayView.setLayoutParams(linearLayoutParams);
        overlayView.setOnTouchListener(this);

        // The window type depends on this app-ops check: TYPE_SYSTEM_ERROR when it passes,
        // TYPE_SYSTEM_ALERT otherwise.
        boolean isAppOpsPermissionGranted = SystemPermissions.checkAppOpsPermission(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW);
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams params =  new WindowManager.LayoutParams(LayoutParams.MATCH_PARENT,
                                                                            LayoutParams.MATCH_PARENT,
                                                                            isAppOpsPermissionGranted?
                                                                            WindowManager.LayoutParams.TYPE_SYSTEM_ERROR:
                                                                            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                                                                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                                                            PixelFormat.TRANSLUCENT);

        params.gravity= Gravity.TOP | Gravity.LEFT;

        Log.i(LOG_TAG, "add View");

        try {
            windowManager.addView(overlayView, params);
            overlayAdded=true;
        }
        catch(Exception e)
        {
            // On failure no overlay is shown, and the permission state is sent to the crash
            // reporter together with the exception; Settings.canDrawOverlays exists only from API
            // 23 (M), hence the version branch.
            Log.exception(e);

            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {

                FirebaseCrashReporter.logMessage("permission granted " +
                        "AppOps " +
                        isAppOpsPermissionGranted +
                        " " +
                        "Overlay " +
                        Settings.canDrawOverlays(App.getAppContext()));
            }
            else
            {
                FirebaseCrashReporter.logMessage("permission granted " +
                        "AppOps " +
                        isAppOpsPermissionGranted +
                        " " +
                        "android < M");
            }
            
            FirebaseCrashReporter.logException("GlobalTouchListener addview exception: ",
                                            e);
        }

    }

    @Override
    public void onDestroy()
    {
        if (windowManager != null && overlayView != null && overlayAdded==true)
        {
            windowManager.removeView(overlayView);
            overlayAdded=false;
        }
        super.onDestroy();
        Log.i(LOG_TAG, "onDestroy");
    }

    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        if (activityReported==false) {

            if (event.getAction() == MotionEvent.ACTION_UP ||
                    event.getAction() == MotionEvent.ACTION_DOWN) {
                sendUserActivityBroadcast();
                activityReported = true;
                Log.i(LOG_TAG, "Action :" + event.getAction() + "\t X :"
                                        + event.getRawX() + "\t Y :"
                                        + event.getRawY());
            }
        }
        // Every touch event stops the service and is consumed by returning true; an action other
        // than down or up, such as a move, stops it without any broadcast.
        Log.i(LOG_TAG, "onTouch " + event.getAction());
        stopSelf();
        return true;
    }

    private void sendUserActivityBroadcast ()
    {
        Intent iBroadcast = new Intent();

        iBroadcast.setAction(ACTION_USER_ACTIVITY_INTENT);

        // setPackage limits delivery to receivers in this app's own package.
        iBroadcast.setPackage(App.getAppContext().getPackageName());

        App.getAppContext().sendBroadcast(iBroadcast);

        Log.i(LOG_TAG, "User activity intent sent");
    }
}
