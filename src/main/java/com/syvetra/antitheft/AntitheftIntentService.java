/*
 * Runs anti-theft work on a background worker, one intent at a time, each tagged with an Action
 * ordinal in EXTRA_ACTION. onHandleIntent enters the foreground and then dispatches on the action.
 * Photo sharing and registration-id changes run whether or not AntitheftManager is active. Server
 * command polling, low-battery or shutdown info reports and photo alerts run only while it is
 * active. Remote commands go through executeCommand, which hands each command type to a local
 * manager and returns a ResultCode that is written back onto the command. Afterwards the wake lock
 * or wakeful intent matching the action is released and the foreground state is dropped.
 */
package com.syvetra.antitheft;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.syvetra.firebase.FirebaseInstanceIDService;
import com.syvetra.marketing.AnalyticsTracker;
import com.syvetra.marketing.MarketingAnalyticsManager;
import com.syvetra.pandaav.MainActivity;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.pcop.R;
import com.syvetra.utils.Analytics;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.WakeLockManager;
import com.syvetra.wear.WearHelper;
import com.syvetra.whitemark.IdsWhiteMark;
import com.syvetra.whitemark.WhiteMarkHelper;

import java.util.ArrayList;

public class AntitheftIntentService extends IntentService
{

    /**
     * Carries the Action ordinal; a missing extra reads as 0, which maps to UNKNOWN.
     */
    public static final String EXTRA_ACTION="com.syvetra.antitheft.action";
    public static final String EXTRA_PHOTO_ALERT_NAME="com.syvetra.antitheft.photoalertnameextra";
    public static final String EXTRA_PHOTO_ALERT_DATE="com.syvetra.antitheft.photoalertdateextra";
    public static final String EXTRA_PHOTO_ALERT_TASK_ID="com.syvetra.antitheft.photoalerttaskidextra";

    public static final int NOTIFICATION_ID=329881;

    private static final String TAG="AntitheftIntentService";

    /**
     * 60*60*12 = 43200 seconds, the minimum gap between two info reports triggered by low battery
     * or shutdown.
     */
    private static final long INFO_INTERVAL_SECONDS=60*60*12;

    public AntitheftIntentService()
    {
        super("AntitheftIntentService");
    }

    /**
     * Senders pass ordinal() and onHandleIntent indexes values() with it, so reordering or
     * inserting constants changes what queued intents mean; UNKNOWN sits first so the default 0
     * maps to it.
     */
    public enum Action
    {
        UNKNOWN,
        NEW_NOTIFICATION,
        LOW_BATTERY,
        SHUTDOWN,
        NEW_GCM_REGID,
        NEW_PHOTO_ALERT,
        NEW_PHOTO,
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent!=null)
        {

            Action action;
            // Runs the whole handling under a foreground notification; stopForeground(true) at the
            // end removes it again.
            startForeground(NOTIFICATION_ID,createNotification());


            int actionId=intent.getIntExtra(EXTRA_ACTION,0);
            // The extra must be a valid ordinal of Action, since values() is indexed directly.
            action=Action.values()[actionId];

            try
            {
                // NEW_PHOTO and NEW_GCM_REGID are checked before the activation test, so they are
                // handled even when anti-theft is inactive.
                if(action.equals(Action.NEW_PHOTO))
                {
                    Log.i(TAG,"New photo action");
                    String fileName=intent.getStringExtra(EXTRA_PHOTO_ALERT_NAME);
                    String date=intent.getStringExtra(EXTRA_PHOTO_ALERT_DATE);
                    Log.i(TAG,"new photo intent. Filename "+fileName+" date "+date);

                    // Without a file name there is nothing to share, so the intent is only logged.
                    if(fileName!=null)
                    {
                        WearHelper.getInstance().sharePhoto(fileName, true, false);
                    }
                    else
                    {
                        Log.i(TAG,"Error no photo found");
                    }
                }
                else
                if(action ==Action.NEW_GCM_REGID)
                {
                    Log.i(TAG,"Received new GCM regid intent");
                    AntitheftServer client=new ServiceBrokerClient();
                    // The re-registration call runs only when the client is already active; its
                    // result is only logged.
                    if(client.isActive())
                    {
                        Log.i(TAG,"Device rebind returns "+client.hasCommand(FirebaseInstanceIDService.getRegistrationId()));
                    }
                    else
                    {
                        Log.i(TAG,"Not bound yet, no need to re-bind");
                    }
                }
                else
                if(AntitheftManager.getInstance().isActive())
                {
                    if (action == Action.NEW_NOTIFICATION)
                    {
                        Log.i(TAG, "Received New Notification intent");
                        Log.i(TAG,"GetTasks for devId " + CommonUtils.getAndroidId(App.getAppContext()));
                        AntitheftServer manager= new ServiceBrokerClient();
                        // A null or empty list from the server leaves this branch without doing
                        // anything.
                        ArrayList<AntiTheftCommand> taskList=manager.getCommands();

                        Log.i(TAG, "getPendingTasks returns " + taskList);
                        if (taskList != null && taskList.size() > 0) {
                            final int sz = taskList.size();
                            Log.i(TAG, "number of tasks: " + sz);
                            // For each command, in this order: analytics event, acknowledgement
                            // through addCommand, local execution with feature tracking, storing
                            // the result on the command, and finally removeCommand.
                            for (AntiTheftCommand command : taskList) {
                                reportTaskStatus(command);
                                Log.i(TAG, "Receipt response sent result " + manager.addCommand(command));
                                // Execute task
                                ResultCode executionResult = executeCommand(command, true);
                                Log.i(TAG, "Command execution result " + executionResult);

                                command.setResponse(executionResult);

                                // Reduces to "type is not take-photo, or result is NotAvailable".
                                // A take-photo command that launched the camera returns Unknown
                                // from executeCommand, so it is not removed here; its id is kept
                                // in antiTheftPhotoPendingId and passed to the camera task.
                                if ((command.getType() != AntiTheftCommand.CommandType.COMMAND_TAKE_PHOTO) || ((command.getType() == AntiTheftCommand.CommandType.COMMAND_TAKE_PHOTO) && (executionResult == ResultCode.NotAvailable))) {
                                    boolean res = manager.removeCommand(command);
                                    Log.i(TAG, "Result sent " + res);

                                }

                            }
                        }

                    } else if((action==Action.LOW_BATTERY)
                            || (action==Action.SHUTDOWN))
                    {
                        Log.i(TAG, "Received Send info intent");
                        SettingsManager sm = new SettingsManager(App.getAppContext());
                        // The same location-reporting setting gates these reports (default true),
                        // and they are skipped entirely in lockout mode.
                        boolean infoEnabled = sm.getConfigBoolean(PreferenceKeys.antiTheftReportLocationAllowed, true);

                        if (infoEnabled && (!isLockedOut())) {

                            long lastSent = sm.getConfigLong(PreferenceKeys.antiTheftLastLowBatterySent, 0);
                            long currentTime = CommonUtils.getCurrentTimeSeconds();
                            // Example: lastSent 1000, now 44000 gives 43000, which is not above
                            // 43200, so nothing is sent; at 44201 the report goes out. With no
                            // stored value (0), the first event sends.
                            if ((currentTime - lastSent) > INFO_INTERVAL_SECONDS) {
                                InfoCommand info = new InfoCommand();
                                info.setEnabled(true);
                                info.setLocked(true);
                                // Executed without feature tracking; the report is only uploaded
                                // when gathering the device info returned Ok.
                                if (executeCommand(info, false) == ResultCode.Ok) {
                                    boolean result = new ServiceBrokerClient().addSettings(info);
                                    Log.i(TAG, "Put info returns " + result);
                                    if (result) {
                                        // The timestamp advances only after the server accepted
                                        // the report, so a failed upload is retried on the next
                                        // event.
                                        sm.setConfigLong(PreferenceKeys.antiTheftLastLowBatterySent, currentTime);
                                    }
                                }
                            }
                        }
                    }
                    else
                    if (action==Action.NEW_PHOTO_ALERT)
                    {
                        String fileName=intent.getStringExtra(EXTRA_PHOTO_ALERT_NAME);
                        String date=intent.getStringExtra(EXTRA_PHOTO_ALERT_DATE);
                        String taskId=intent.getStringExtra(EXTRA_PHOTO_ALERT_TASK_ID);
                        Log.i(TAG,"new photo alert intent. Filename "+fileName+" date "+date+ " taskid "+taskId);
                        if(fileName!=null)
                        {
                            WearHelper.getInstance().sharePhoto(fileName, false, true);
                            PendingPhotoAlertStore store=PendingPhotoAlertStore.getInstance(App.getAppContext());
                            // These zeros are sent as the location when none can be obtained.
                            double longitude=0;
                            double latitude=0;
                            float accuracy=0;
                            long timestamp=0;
                            LocateResult result=new LocateResult();
                            // A stored alert means this photo already failed earlier with a
                            // retryable error; its saved location is reused instead of locating
                            // again.
                            PendingPhotoAlertStore.PendingAlert pendingAlert=store.getAlert(fileName);
                            if(pendingAlert==null) {
                                LocationCommand locateCommand = new LocateDeviceCommand();
                                // An unconfirmed locate command skips the device-id check in
                                // executeCommand, so only the location setting decides.
                                locateCommand.setConfirmed(false);

                                Log.i(TAG, "Trying to get location");
                                result.result = executeCommand(locateCommand, false);
                                if (result.result == ResultCode.Ok) {
                                    Log.i(TAG, "Location obtained ok");
                                    Location loc = locateCommand.getLocation();
                                    longitude = loc.getLongitude();
                                    latitude = loc.getLatitude();
                                    accuracy = loc.getAccuracy();
                                    timestamp = loc.getTime();
                                    result.location=loc;
                                } else {
                                    Log.i(TAG, "Error obtaining location");
                                }
                            }
                            else
                            {
                                Log.i(TAG,"pending photo alert");
                                longitude=pendingAlert.longitude;
                                latitude=pendingAlert.latitude;
                                accuracy=pendingAlert.accuracy;
                                timestamp=pendingAlert.time;
                            }

                            // Try to send the alert
                            PhotoAlertManager.SendResult res= PhotoAlertManager.getInstance().sendAlert(fileName, date, longitude, latitude, accuracy, timestamp,taskId);
                            // OK removes any stored entry and deletes the photo; server or
                            // connectivity errors keep the photo for a retry; any other result
                            // discards entry and photo.
                            switch(res)
                            {
                                case OK:

                                    Log.i(TAG,"Photo alert sent OK");
                                    if(taskId==null) {
                                        Analytics.sendEvent("AntiTheft", "Password_Fail_Photo", "");
                                    }

                                    if(pendingAlert!=null)
                                    {
                                        store.removeAlert(fileName);
                                    }
                                    CommonUtils.deleteFile(fileName);
                                    break;

                                case ERROR_SERVER:
                                case ERROR_NO_CONNECTIVITY:
                                    Log.i(TAG,"Photo alert sending ERROR (retry later)");
                                    // Keep the alert for later (server error or no net)
                                    if(pendingAlert==null) {
                                        // Added only on the first failure, together with the
                                        // LocateResult obtained above, so a retry reuses this
                                        // location even when it holds no fix.
                                        store.addAlert(fileName, result, date,taskId);
                                    }
                                    break;

                                default:
                                    Log.i(TAG,"Photo alert sending ERROR (non recoverable)");
                                    // Discard the alert (unrecoverable error)
                                    if(pendingAlert!=null)
                                    {
                                        store.removeAlert(fileName);
                                    }
                                    CommonUtils.deleteFile(fileName);
                                    break;
                            }

                        }
                    }
                    else
                    {
                        Log.i(TAG,"Unknown intent "+action);
                    }

                }
                else
                {
                    Log.i(TAG,"Antitheft not active or no photo");
                }
            }
            catch(Exception e)
            {
                Log.exception(e);
            }

            // Wakelock release
            if((action==Action.NEW_NOTIFICATION) || (action==Action.NEW_GCM_REGID))
            {
                WakeLockManager.getInstance(App.getAppContext()).releaseWakeLock();
            }
            else
            if((action==Action.LOW_BATTERY) || (action==Action.SHUTDOWN))
            {
                DeviceInfoManager.completeWakefulIntent(intent);
            }
            else
            if((action==Action.NEW_PHOTO_ALERT) || (action==Action.NEW_PHOTO))
            {
                PhotoAlertReceiver.completeWakefulIntent(intent);
            }

            stopForeground(true);
            Log.i(TAG,"wakelock released");
        }

    }

    /**
     * Runs one command locally and returns its ResultCode, starting from Unknown; unlisted types
     * and a take-photo command that launched the camera keep Unknown. trackFeatureUse is true only
     * for server commands and gates the marketing events.
     */
    private ResultCode executeCommand(AntiTheftCommand command,boolean trackFeatureUse)
    {
        ResultCode result=ResultCode.Unknown;
        switch(command.getType())
        {
            case COMMAND_GET_LOCATION:
            {
                LocationCommand locationCommand=(LocationCommand)command;
                LocateResult locateResult ;

                // Location is read when reporting is allowed and either the command is unconfirmed
                // or isCurrentDevice accepts its address; otherwise the result is NotAvailable.
                if((isLocationEnabled())
                        && (!locationCommand.isConfirmed() || isCurrentDevice(locationCommand.getAddress())))
                {
                    DeviceLocationManager locationManager=new DeviceLocationManager();
                    locateResult=locationManager.getLocation(40000,1);
                    if(locateResult.location!=null)
                    {
                        locationCommand.setLocation(locateResult.location);
                    }
                    else
                    {
                        Log.i(TAG,"Location returns null");
                    }
                }
                else
                {
                    // Location not allowed
                    Log.i(TAG,"Location reporting not allowed");
                    locateResult=new LocateResult();
                    locateResult.result=ResultCode.NotAvailable;
                }
                // When a locate runs, its own result code is returned even if no location came
                // back.
                result=locateResult.result;

                // Send analytics info
                if (MarketingAnalyticsManager.getInstance().isEnabled() && (trackFeatureUse)) {
                    Bundle bundle = new Bundle();
                    bundle.putString(AnalyticsTracker.UserProperty.PROPERTY_ANTITHEFT_FEATURE.getLabel(), "Locate");
                    MarketingAnalyticsManager.getInstance().trackEvent(AnalyticsTracker.AnalyticsEvent.EVENT_USED_FEATURE_ANTITHEFT, bundle);
                }

                break;
            }

            case COMMAND_LOCK_DEVICE:
            {
                ReportCommand reportCommand=(ReportCommand)command;
                DeviceLockManager lockManager=new DeviceLockManager(reportCommand.getSubject());
                try
                {
                    // Ok only when resetPasswordAndLock returns true. The ReportCommand's body,
                    // recipient, isSent and timestamp are passed positionally as the alert's
                    // title, message, showPhoto and duration.
                    result=(lockManager.resetPasswordAndLock())?ResultCode.Ok:ResultCode.Error;

                    // Show alert and picture, if configured to do so
                    startOnTopAlert(reportCommand.getBody(),reportCommand.getRecipient(),reportCommand.isSent(),reportCommand.getTimestamp());

                } catch (SecurityException e)
                {
                    // A SecurityException maps to NotAvailable; any other exception maps to Error.
                    Log.exception(e);
                    result=ResultCode.NotAvailable;
                }
                catch(Exception e)
                {
                    Log.exception(e);
                    result=ResultCode.Error;
                }


                // Send analytics info
                if (MarketingAnalyticsManager.getInstance().isEnabled() && (trackFeatureUse)) {
                    Bundle bundle = new Bundle();
                    bundle.putString(AnalyticsTracker.UserProperty.PROPERTY_ANTITHEFT_FEATURE.getLabel(), "Lock");
                    MarketingAnalyticsManager.getInstance().trackEvent(AnalyticsTracker.AnalyticsEvent.EVENT_USED_FEATURE_ANTITHEFT, bundle);
                }

                break;
            }

            case COMMAND_WIPE_DEVICE:
            {
                DeviceWipeManager wipeManager=new DeviceWipeManager();
                try
                {
                    wipeManager.wipeDevice();

                    // Reached only when wipeDevice returned without throwing.
                    result=ResultCode.Ok;

                } catch (SecurityException e)
                {
                    Log.exception(e);
                    result=ResultCode.NotAvailable;
                } catch(Exception e)
                {
                    Log.exception(e);
                    result=ResultCode.Error;
                }

                // Send analytics info
                if (MarketingAnalyticsManager.getInstance().isEnabled() && (trackFeatureUse)) {
                    Bundle bundle = new Bundle();
                    bundle.putString(AnalyticsTracker.UserProperty.PROPERTY_ANTITHEFT_FEATURE.getLabel(), "Wipe");
                    MarketingAnalyticsManager.getInstance().trackEvent(AnalyticsTracker.AnalyticsEvent.EVENT_USED_FEATURE_ANTITHEFT, bundle);
                }

                break;
            }

            case COMMAND_GET_INFO:
            {
                InfoCommand infoReport=(InfoCommand)command;
                DeviceInfoManager infoManager=new DeviceInfoManager();
                AntitheftReport report=infoManager.getDeviceInfo();
                // Location is attached only when the report is Ok, the command is enabled,
                // location is allowed and lockout mode is off; the report status is returned in
                // every case.
                if(report.status==ResultCode.Ok)
                {
                    infoReport.setSensitivity(report.code);
                    infoReport.setMessage(report.message);
                    if (infoReport.isEnabled()) {
                        if (isLocationEnabled() && (!isLockedOut())) {
                            DeviceLocationManager locationManager = new DeviceLocationManager();
                            LocateResult locateResult = locationManager.getLocation();
                            if (locateResult != null) {
                                if (locateResult.location != null) {
                                    infoReport.setLocation(locateResult.location);
                                }
                            }
                        }
                    }
                }
                result=report.status;
                break;
            }

            case COMMAND_TAKE_PHOTO:
            {

                WhiteMarkHelper.getInstance();

                CommandRequest commandRequest = (CommandRequest) command;
                // Requires the photo feature and a device-id match, taking the id from the
                // request's message; otherwise the result is NotAvailable.
                if(PhotoAlertManager.getInstance().isAvailable() &&
                        isCurrentDevice(commandRequest.getMessage())) {

                    // Save the pending task id
                    String id=commandRequest.getId();
                    if(id!=null)
                    {
                        SettingsManager sm=new SettingsManager(App.getAppContext());
                        // Stored before launching, so the pending id is recorded even if the
                        // trigger is neither IMMEDIATE nor USER_ACTIVITY.
                        sm.setConfigString(PreferenceKeys.antiTheftPhotoPendingId, id);


                        // IMMEDIATE launches the camera now with the task id; USER_ACTIVITY arms a
                        // photo on the next touch; other triggers only keep the stored id.
                        switch(commandRequest.getTrigger())
                        {
                            case IMMEDIATE:
                            {
                                Bundle extras = new Bundle();
                                extras.putString("taskId", id);
                                extras.putString("actionType", "alert");
                                PhotoAlertManager.getInstance().launchCameraTask(extras, PhotoAlertManager.AlertKind.OnDemmand);
                                break;
                            }
                            case USER_ACTIVITY:
                            {
                                PhotoAlertManager.getInstance().takePhotoOnTouch();
                                break;
                            }

                            default:
                            {

                                break;
                            }
                        }

                    }
                    else
                    {
                        Log.i(TAG,"error, no task id for take photo task");
                    }



                }
                else
                {
                    result=ResultCode.NotAvailable;
                }

                break;
            }

            case COMMAND_ALARM:
            {
                PendingCommand pendingCommand=(PendingCommand)command;
                WhiteMarkHelper helper=WhiteMarkHelper.getInstance();
                // The alarm runs only when the white-mark feature HAS_REMOTE_ALARM is available.
                if(helper.isAvailable(IdsWhiteMark.HAS_REMOTE_ALARM))
                {
                    startOnTopAlert(pendingCommand.getMessage(), pendingCommand.getSound(), pendingCommand.isActive(), pendingCommand.getDurationMillis());
                    result=ResultCode.Ok;
                }
                else
                {
                    result=ResultCode.NotAvailable;
                }

                // Send analytics info
                if (MarketingAnalyticsManager.getInstance().isEnabled() && (trackFeatureUse)) {
                    Bundle bundle = new Bundle();
                    bundle.putString(AnalyticsTracker.UserProperty.PROPERTY_ANTITHEFT_FEATURE.getLabel(), "Remote Alarm");
                    MarketingAnalyticsManager.getInstance().trackEvent(AnalyticsTracker.AnalyticsEvent.EVENT_USED_FEATURE_ANTITHEFT, bundle);
                }

                break;
            }

            default:
                break;
        }

        return result;

    }

    /**
     * Starts OnTopAlertService only when there is something to show. Example: a null title, a null
     * message and showPhoto false start nothing.
     */
    private void startOnTopAlert(String title,String message,boolean showPhoto,long duration)
    {
        if ((title != null) || (message != null) || (showPhoto)) {
            Intent serviceIntent = OnTopAlertService.alarmIntent(title, message, showPhoto, duration, true);
            App.getAppContext().startService(serviceIntent);
        }

    }

    /**
     * Checks whether a command for the given device id may run while the device is locked out.
     * @param deviceAndroidId device id received with the command
     * @return true if the device is not locked out, or if the id matches the stored one.
     * False in any other case.
     */
    private boolean isCurrentDevice(String deviceAndroidId)
    {
        // Example: without lockout, any id (even null) passes. With lockout and stored "abc",
        // "abc" passes, while "abd", null, or no stored id fails.
        boolean result=true;
        if(isLockedOut())
        {
            if(deviceAndroidId!=null) {
                String androidId = getStoredDeviceId();
                if ((androidId == null) || (androidId.compareTo(deviceAndroidId) != 0)) {
                    result = false;
                }
            }
            else
            {
                result=false;
            }
        }
        return result;
    }

    private boolean isLocationEnabled()
    {
        SettingsManager sm=new SettingsManager(App.getAppContext());
        // Location reporting defaults to allowed when the setting is unset.
        return (sm!=null)?sm.getConfigBoolean(PreferenceKeys.antiTheftReportLocationAllowed,true):false;
    }

    private boolean isLockedOut()
    {
        SettingsManager sm=new SettingsManager(App.getAppContext());
        // The lockout flag read here defaults to false.
        return (sm!=null)?sm.getConfigBoolean(PreferenceKeys.antiTheftPmActive,false):false;
    }

    private String getStoredDeviceId()
    {
        SettingsManager sm=new SettingsManager(App.getAppContext());
        // The id that isCurrentDevice compares against; null when nothing is stored.
        return (sm!=null)?sm.getConfigString(PreferenceKeys.antiTheftPmData,null):null;
    }

    /**
     * Sends one analytics event per known command type; alarms and unknown types send nothing.
     */
    private void reportTaskStatus(AntiTheftCommand task)
    {
        if(task!=null)
        {
            String actionString=null;
            switch(task.getType()) {
                case COMMAND_GET_LOCATION:
                    actionString = "Task_Locate";
                    break;

                case COMMAND_WIPE_DEVICE:
                    actionString = "Task_Wipe";
                    break;

                case COMMAND_LOCK_DEVICE:
                    actionString = "Task_Lock";
                    break;

                case COMMAND_GET_INFO:
                    actionString = "Task_Info";
                    break;


                case COMMAND_TAKE_PHOTO:
                    actionString = "Task_TakePhoto";
                    break;

                default:
                    break;
            }

            if(actionString!=null)
            {
                Analytics.sendEvent("AntiTheft",actionString, "");
            }
        }
    }

    /**
     * The notification used for startForeground; tapping it opens MainActivity.
     */
    public Notification createNotification()
    {
        Notification notification = new NotificationCompat.Builder(App.getAppContext())
                .setSmallIcon(R.drawable.notification_small)
                .setLargeIcon(BitmapFactory.decodeResource(App.getAppContext().getResources(),
                        R.drawable.notification_large))
                .setContentTitle(getString(R.string.app_product_medium_name))
                .setContentIntent(PendingIntent.getActivity(App.getAppContext(), 0,
                        new Intent(this, MainActivity.class),0))
                .build();

        return notification;
    }
}
