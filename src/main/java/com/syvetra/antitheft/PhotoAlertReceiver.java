package com.syvetra.antitheft;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;

import java.util.ArrayList;

/**
 * Hands the work to AntitheftIntentService through startWakefulService. The wake lock it takes is
 * held until that service calls completeWakefulIntent.
 */
public class PhotoAlertReceiver extends WakefulBroadcastReceiver
{
    public static final String TAG = "PhotoAlertReceiver";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action=intent.getAction();

        Log.i(TAG,"onReceive with action "+action);

        // New photo comes from alert (taken by myself)
        if (action.compareTo("com.syvetra.utils.PICTURE_TAKEN_INTENT")==0)
        {
            Log.i(TAG,"picture taken intent received");

            String path=intent.getStringExtra("com.syvetra.utils.PICTURE_TAKEN_FILENAME");
            if (path!=null)
            {
                // The bundle must carry "actionType", since equals is called on it. "alert" sends
                // the photo as an alert for taskId; any other value sends it as a plain new photo.
                Bundle b = intent.getBundleExtra("com.syvetra.utils.PICTURE_TAKEN_CONTEXT");
                if (b!=null)
                {
                    String taskId=b.getString("taskId");
                    String actionType=b.getString("actionType");
                    if (actionType.equals("alert"))
                    {
                        // The date is the current time in seconds, formatted as ISO UTC.
                        startAlertPhotoService(context, path,
                                String.valueOf(CommonUtils.formatIsoDateTimeUtc(CommonUtils.getCurrentTimeSeconds())),
                                taskId);
                    }
                    else
                    {
                        startNewPhotoService(context, path,
                                String.valueOf(CommonUtils.formatIsoDateTimeUtc(CommonUtils.getCurrentTimeSeconds())));
                    }
                }
                else
                {
                    Log.i(TAG,"Error no params in the intent");
                }
            }
        }
        // connectivity recover, send pending pictures
        else if (action.compareTo("com.syvetra.diagnosis.DiagnosisManager.CONNECTIVITY_RECOVERED") == 0)
        {
            Log.i(TAG,"connectivity recovered");
            // Resends every stored pending alert. Entries are not removed here.
            PendingPhotoAlertStore cache = PendingPhotoAlertStore.getInstance(App.getAppContext());

            if (cache.getPendingCount() > 0)
            {
                // process photos
                ArrayList<PendingPhotoAlertStore.PendingAlert> alerts = cache.getAllAlerts();
                if (alerts != null)
                {
                    for (PendingPhotoAlertStore.PendingAlert alert : alerts)
                    {
                        startAlertPhotoService(context, alert.fileName, alert.date, alert.taskId);
                    }
                }
            }
            else
            {
                Log.i(TAG,"no pending tasks");
            }

        }
        // Delayed photo after boot
        else if (action.compareTo(Intent.ACTION_BOOT_COMPLETED)==0)
        {
            Log.i(TAG,"boot completed");
            SettingsManager settings = new SettingsManager(App.getAppContext());
            boolean delayed = settings.getConfigBoolean(PreferenceKeys.antiTheftDelayedPhotoNeeded, false);

            if (delayed)
            {
                // A photo flagged as needed before a reboot is taken at the next touch.
                PhotoAlertManager.getInstance().takePhotoOnTouch();
            }
        }
        // On demmand photo
        else if (action.compareTo("com.syvetra.utils.USER_ACTIVITY_INTENT")==0)
        {
            // Takes the stored on-demand photo now as an "alert" for the pending task; taskId is
            // null if none was stored. The pending id and delayed flag are then cleared so it runs
            // once.
            String taskId;
            SettingsManager settings = new SettingsManager(App.getAppContext());
            taskId = settings.getConfigString(PreferenceKeys.antiTheftPhotoPendingId, null);

            Bundle b = new Bundle();
            b.putString("actionType", "alert");
            b.putString("taskId", taskId);
            // take new photo
            PhotoAlertManager.getInstance().launchCameraTask(b, PhotoAlertManager.AlertKind.OnDemmand);
            // remove pending
            settings.removeItem(PreferenceKeys.antiTheftPhotoPendingId);
            settings.setConfigBool(PreferenceKeys.antiTheftDelayedPhotoNeeded, false);
        }
        else
        {
            Log.i(TAG, "Unknown action " + action);
        }
    }

    private void startAlertPhotoService(Context context,String path,
                                        String date,
                                        String taskId)
    {
        Log.i(TAG,"Start service for new photo alert");

        Intent intent = new Intent();
        // Sent as the enum ordinal, so reordering AntitheftIntentService.Action changes what this
        // number means.
        intent.putExtra("com.syvetra.antitheft.action", AntitheftIntentService.Action.NEW_PHOTO_ALERT.ordinal());
        intent.putExtra("com.syvetra.antitheft.photoalertnameextra", path);
        intent.putExtra("com.syvetra.antitheft.photoalertdateextra", date);
        if (taskId != null)
        {
            // Omitted entirely rather than sent as null.
            intent.putExtra("com.syvetra.antitheft.photoalerttaskidextra", taskId);
        }

        startAlertService(context, intent);
    }


    private void startNewPhotoService(Context context,String path,
                                        String date)
    {
        Log.i(TAG,"Start service for new photo alert");

        Intent intent = new Intent();
        intent.putExtra("com.syvetra.antitheft.action", AntitheftIntentService.Action.NEW_PHOTO.ordinal());
        intent.putExtra("com.syvetra.antitheft.photoalertnameextra", path);
        intent.putExtra("com.syvetra.antitheft.photoalertdateextra", date);

        startAlertService(context, intent);
    }

    private void startAlertService(Context context,Intent intent)
    {
        // Explicit component inside this package.
        ComponentName comp = new ComponentName(context.getPackageName(),AntitheftIntentService.class.getName());
        // Start the service, keeping the wake lock with startWakefulService().
        startWakefulService(context, intent.setComponent(comp));
    }
}
