package com.syvetra.antitheft;

import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvetra.firebase.FirebaseCrashReporter;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.pcop.R;
import com.syvetra.utils.App;
import com.syvetra.utils.PhoneUtils;
import com.syvetra.utils.SoundPlayer;
import com.syvetra.utils.SystemPermissions;

/**
 * Shows a full-screen overlay window for a remote alarm, optionally looping an alarm sound that is
 * silenced by an AlarmManager timeout. Driven by COMMAND_EXTRA; build the intents with
 * alarmIntent, connectivityAlarmIntent and stopIntent.
 */
public class OnTopAlertService extends Service implements View.OnTouchListener
{
    /**
     * Broadcast within this package with ALARM_STARTED_EXTRA: true when an alarm starts, false
     * whenever the service is destroyed.
     */
    public static final String ALARM_STATUS_CHANGE_ACTION = "com.syvetra.antitheft.onTopAlertService.ALARM_STATUS_CHANGE_INTENT";
    public static final String ALARM_STARTED_EXTRA = "com.syvetra.antitheft.onTopAlertService.alarmstartedextra";
    private String tag = "OnTopAlertService";
    private WindowManager windowManager;
    private LinearLayout overlayLayout;

    private static final String MESSAGE_EXTRA = "com.syvetra.antitheft.onTopAlertService.message";
    private static final String PHONE_EXTRA = "com.syvetra.antitheft.onTopAlertService.phone";
    private static final String SOUND_EXTRA = "com.syvetra.antitheft.onTopAlertService.sound";
    private static final String TIMEOUT_EXTRA = "com.syvetra.antitheft.onTopAlertService.timeout";
    private static final String SHOW_ON_TOP_EXTRA = "com.syvetra.antitheft.onTopAlertService.showontop";
    private static final String COMMAND_EXTRA = "com.syvetra.antitheft.onTopAlertService.command";
    private static final String CMD_START_ALARM = "start_alarm";
    private static final String CMD_START_ALARM_CONNECTIVITY = "start_alarm_connectivity";
    private static final String CMD_TIMEOUT = "timeout";
    private static final String CMD_STOP = "stop";


    private static final int ALARM_REQUEST_CODE=53215;
    /**
     * Fallback of 120 seconds (60*2), used when no default timeout preference is stored.
     */
    private static long defaultTimeoutSec=(60*2);

    private String alertMessage=null;
    private String alertPhone=null;
    private boolean playSound=false;
    private boolean showOnTop=true;
    private boolean viewAdded=false;
    private long alarmTimeout;
    private SoundPlayer alarmPlayer=null;
    private View alertView;
    ImageView iconImage;
    ImageView headerImage;
    ImageView footerImage;
    Button exitButton;
    boolean running=false;


    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.i(tag, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.i(tag,"onStartCommand");

        if (intent!=null)
        {
            String cmd=intent.getStringExtra(COMMAND_EXTRA);
            if (cmd!=null)
            {
                Log.i(tag,"command "+cmd);

                if (cmd.equals(CMD_START_ALARM))
                {
                    running=true;
                    alertMessage = intent.getStringExtra(MESSAGE_EXTRA);
                    alertPhone = intent.getStringExtra(PHONE_EXTRA);
                    playSound = intent.getBooleanExtra(SOUND_EXTRA, false);
                    // A missing extra falls back to the stored preference, itself defaulting to
                    // 120 s. alarmIntent always puts a timeout, so this only covers intents built
                    // elsewhere.
                    alarmTimeout=intent.getLongExtra(TIMEOUT_EXTRA,
                                                     defaultTimeout());
                    showOnTop=intent.getBooleanExtra(SHOW_ON_TOP_EXTRA,true);

                    Log.i(tag, "Message " + alertMessage);
                    Log.i(tag, "Phone number " + alertPhone);
                    Log.i(tag, "Sound " + playSound);
                    Log.i(tag, "Timeout " + alarmTimeout);
                    Log.i(tag, "ShowOnTop " + showOnTop);
                    // showAlert picks the layout from the fields just set and fills it from the
                    // arguments, so the fields must be assigned first.
                    showAlert(playSound,alertMessage,alertPhone,alarmTimeout,showOnTop);

                    sendStatusBroadcast(true);

                }
                else if (cmd.equals(CMD_START_ALARM_CONNECTIVITY))
                {
                    showAnchorAlert();
                    sendStatusBroadcast(true);

                }
                else if (cmd.equals(CMD_TIMEOUT))
                {
                    // Sent by the scheduled timeout. It silences the sound but leaves the overlay
                    // up until the user exits or "stop" arrives.
                    if (alarmPlayer!=null)
                    {
                        alarmPlayer.stop();
                        alarmPlayer=null;
                    }
                }
                else if (cmd.equals(CMD_STOP))
                {
                    stopSelf();
                }
                else
                {
                    Log.i(tag,"unknown command");
                }

            }
        }
        else
        {
            Log.i(tag,"null intent");
        }

        // Not recreated after being killed, so an alarm never reappears on its own after process
        // death.
        return START_NOT_STICKY;
    }

    private void showOverlay(boolean showOnTop,
                             boolean sound,
                             long timeout)
    {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // TYPE_SYSTEM_ERROR places the window above other system windows when showOnTop is set.
        // Both types need the overlay permission.
        int wmType=WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

        if (showOnTop)
        {
            wmType=WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }

        // Read only to explain a failed addView in the crash report.
        boolean isPermitted =
                SystemPermissions.checkAppOpsPermission(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW);

        // Full screen, shown over the lock screen, turning the screen on and dismissing the
        // keyguard.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                0,
                0,
                wmType,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                PixelFormat.RGBA_8888);

        try
        {
            windowManager.addView(alertView, params);
            // Recorded so onDestroy removes the view only if it was actually added. removeView
            // throws for a view that is not attached.
            viewAdded = true;

            if (sound)
            {
                // start audio
                if (alarmPlayer!=null)
                {
                    alarmPlayer.stop();
                }
                alarmPlayer = new
                        SoundPlayer(R.raw.alarm,App.getAppContext());
                alarmPlayer.setVolumeControlEnabled(true);
                alarmPlayer.setLooping(true);
                alarmPlayer.setRestoreVolume(true);
                alarmPlayer.setVolume(100);
                alarmPlayer.play();

                // timeout is in seconds: 120 gives a due time 120000 ms from now. A value of 0 or
                // less schedules nothing, so the sound loops until exit. No timeout is scheduled
                // without sound.
                if (timeout>0)
                {
                    long timeOff=System.currentTimeMillis()+(1000*timeout);
                    scheduleTimeout(App.getAppContext(),timeOff,true);
                }
            }
        }
        catch (Exception e)
        {
            // The service stays running with no view. The permission state is reported to explain
            // the failure.
            Log.exception(e);
            // check permission
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                FirebaseCrashReporter.logMessage(
                        "permission granted " + "AppOps " + isPermitted + " " + "Overlay " + Settings.canDrawOverlays(App.getAppContext()));
            }
            else
            {
                FirebaseCrashReporter.logMessage(
                        "permission granted " + "AppOps " + isPermitted + " " + "android < M");
            }

            FirebaseCrashReporter.logException("GlobalTouchListener addview exception: " ,e);
        }
    }

    private void showAnchorAlert()
    {
        removeAlertView();
        alertView=createAnchorView();
        if (alertView!=null)
        {
            // An anchor alert always plays sound, is never forced on top and has no timeout (0).
            showOverlay(false,true,0);
        }
    }
    private void showAlert(boolean sound,String message,
                           String phone,
                           long timeout,
                           boolean showOnTop)
    {
        // No message, no phone and sound on gives the sound-only layout. So does a phone with no
        // message on a device without telephony. Every other case gets the text/phone layout,
        // which hides the missing parts.
        removeAlertView();
        if ((alertMessage==null) && (alertPhone==null) && (playSound))
        {
            alertView=createSoundOnlyView();
        }
        else if ((alertMessage==null) &&
                 (alertPhone!=null) &&
                 (PhoneUtils.hasTelephonyFeature()==false))
        {
            alertView=createSoundOnlyView();
        }
        else
        {
            alertView=createTextView(sound,message,phone);
        }
        if (alertView!=null)
        {
            showOverlay(showOnTop,sound,timeout);
        }
    }


    private void removeAlertView()
    {
        if (windowManager!=null)
        {
            if ((alertView!=null) && (viewAdded))
            {
                windowManager.removeView(alertView);
                viewAdded=false;
            }
        }
    }

    @Override
    public void onDestroy()
    {
        removeAlertView();

        // Cancels the pending timeout, which would otherwise restart this service later with a
        // "timeout" command.
        if (alarmPlayer!=null)
        {
            // If we destroy service, we destroy alarm as well
            scheduleTimeout(App.getAppContext(), 0, false);
            alarmPlayer.stop();
        }

        // Sent on every destroy, even if no alarm was shown.
        sendStatusBroadcast(false);
        super.onDestroy();
        running=false;
        Log.i(tag, "onDestroy");
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Consumes every touch event it receives.
        return true;
    }

    private View createSoundOnlyView()
    {
        View layout= View.inflate(App.getAppContext(), R.layout.alarm_window_only_sound_layout,null);

        Button exitButton = (Button) layout.findViewById(R.id.button_exit);
        exitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                stopSelf();
            }
        });

        return layout;
    }

    private View createAnchorView()
    {
        View layout= View.inflate(App.getAppContext(), R.layout.alarm_window_anchor_alert_layout,null);

        Button exitButton = (Button) layout.findViewById(R.id.button_exit);
        exitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                stopSelf();
            }
        });

        return layout;
    }

    private View createTextView(boolean alarm,
                                String message,
                                final String phone)
    {

        View layout=null;
        boolean hasPhoneFeature=false;

        // The call button appears only with a phone number on a device with telephony.
        if ((phone!=null) && (PhoneUtils.hasTelephonyFeature()))
        {
            hasPhoneFeature=true;
        }

        layout = View.inflate(App.getAppContext(), R.layout.alarm_window_text_phone_layout, null);

        View phoneLayout = layout.findViewById(R.id.phone_button);
        TextView messageTextView = (TextView) layout.findViewById(R.id.alert_message);

        phoneLayout.setVisibility(hasPhoneFeature ? View.VISIBLE : View.GONE);
        messageTextView.setVisibility(message == null ? View.GONE : View.VISIBLE);

        if (message!=null)
        {
            messageTextView.setText(message);
        }

        if (hasPhoneFeature)
        {
            phoneLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Log.i(tag, "Button click");
                    try
                    {
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        // ACTION_CALL dials directly and needs the call permission. Without it
                        // startActivity throws SecurityException and the overlay stays open.
                        intent.setData(Uri.parse("tel:" + phone));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        // The overlay closes only once the call has been started.
                        stopSelf();
                    }
                    catch (SecurityException e)
                    {
                        // App doesn't have permission to call
                        Log.i(tag, "No permission to start call");
                    }
                }
            });
        }

        Button exitButton = (Button) layout.findViewById(R.id.button_exit);
        exitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                stopSelf();
            }
        });

        return layout;
    }

    public static Intent connectivityAlarmIntent()
    {
        Intent intent=new Intent(App.getAppContext(), OnTopAlertService.class);
        intent.putExtra(COMMAND_EXTRA,CMD_START_ALARM_CONNECTIVITY);
        return intent;
    }

    public static Intent alarmIntent(String message,
                                     String phone,
                                     boolean sound,
                                     long timeout,
                                     boolean showOnTop)
    {
        Intent intent=new Intent(App.getAppContext(), OnTopAlertService.class);
        intent.putExtra(COMMAND_EXTRA,CMD_START_ALARM);

        if (message!=null)
        {
            intent.putExtra(MESSAGE_EXTRA, message);
        }

        if (phone!=null)
        {
            intent.putExtra(PHONE_EXTRA, phone);
        }

        intent.putExtra(SOUND_EXTRA, sound);
        intent.putExtra(SHOW_ON_TOP_EXTRA,showOnTop);
        intent.putExtra(TIMEOUT_EXTRA, timeout);

        return intent;
    }

    public static Intent stopIntent()
    {
        Intent intent=new Intent(App.getAppContext(), OnTopAlertService.class);
        intent.putExtra(COMMAND_EXTRA,CMD_STOP);
        return intent;
    }


    /**
     * Start and cancel build the same PendingIntent (same request code and component), so cancel
     * matches a scheduled timeout. FLAG_UPDATE_CURRENT replaces its extras. dueTime is wall-clock
     * ms and is ignored when cancelling. An RTC alarm does not wake the device; it fires at the
     * next wake.
     */
    public  void scheduleTimeout(Context context,long dueTime, boolean start)
    {
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(context,OnTopAlertService.class);
        intent.putExtra(COMMAND_EXTRA,CMD_TIMEOUT);

        PendingIntent alarmIntent = PendingIntent.getService(context, ALARM_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (start)
        {
            // add alarm to system
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                // From KITKAT on, set() may be delivered late, so setExact keeps the due time.
                alarmMgr.setExact(AlarmManager.RTC,dueTime, alarmIntent);
            }
            else
            {
                alarmMgr.set(AlarmManager.RTC,dueTime, alarmIntent);
            }

            Log.i(tag, "addAlarm: new alarm programmed. Due time ms:" + dueTime);
        }
        else
        {
            alarmMgr.cancel(alarmIntent);
            // Also cancels the PendingIntent itself so it cannot be sent again.
            alarmIntent.cancel();
            Log.i(tag, "Alarm cancelled");
        }
    }

    private static long defaultTimeout()
    {
        SettingsManager settings=new SettingsManager(App.getAppContext());
        return settings.getConfigLong(PreferenceKeys.antiTheftRemoteAlarmDefaultTimeoutSec,
                                                defaultTimeoutSec);
    }

    private void sendStatusBroadcast(boolean alarmStarted)
    {
        Intent intent = new Intent();
        intent.setAction(ALARM_STATUS_CHANGE_ACTION);
        // Restricts delivery to receivers in this app.
        intent.setPackage(App.getAppContext().getPackageName());
        intent.putExtra(ALARM_STARTED_EXTRA,alarmStarted);
        App.getAppContext().sendBroadcast(intent);
        Log.i(tag, "alarm status change intent sent with status "+alarmStarted);
    }

}
