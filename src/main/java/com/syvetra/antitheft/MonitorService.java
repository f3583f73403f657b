package com.syvetra.antitheft;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.pcop.R;
import com.syvetra.utils.App;
import com.syvetra.utils.SoundPlayer;
import com.syvetra.utils.WakeLockManager;

/**
 * Background service that watches the accelerometer through a ShakeListener while monitoring is
 * on. On "start_alarm" it raises a looping alarm sound plus the alarm activity. Commands arrive as
 * the "action" string extra.
 */
public class MonitorService extends Service
{
    private final static String TAG = "MonitorService";
    // SensorManager to get SensorEvents
    private SensorManager sensorManager=null;
    private ShakeListener motionListener=null;
    private SettingsManager settings=null;
    private boolean monitoring = false;
    private static final int ALARM_NOTIFICATION_ID= 5098225;

    BroadcastReceiver screenReceiver=new ScreenStateReceiver();

    private static final int RECEIVER_DELAY_MS=2000;
    private NotificationCompat.Builder notificationBuilder=null;
    private boolean alarmPlaying=false;
    private SoundPlayer alarmPlayer=null;
    /**
     * Static flag, set in onCreate and cleared in onDestroy, so other code can tell whether an
     * instance exists without binding.
     */
    public static boolean running=false;

    @Override
    public IBinder onBind(Intent arg0)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        Log.i(TAG,"onCreate");
        running=true;

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Registered on the application context, so onDestroy must unregister it on that same
        // context.
        App.getAppContext().registerReceiver(screenReceiver,filter);
        settings=new SettingsManager(App.getAppContext());

        Log.i(TAG, "Registered receiver " + screenReceiver);

    }

    @Override
    public void onDestroy()
    {
        Log.i(TAG,"onDestroy");
        running=false;

        Log.i(TAG, "unregistering receiver " + screenReceiver);
        App.getAppContext().unregisterReceiver(screenReceiver);
    }

    @Override
    public void onStart(Intent intent, int startid)
    {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.i(TAG,"onStartCommand intent "+intent+" flags "+flags+" startid "+startId);
        String action=null;

        // The system passes a null intent when it recreates this START_STICKY service after
        // killing it. Treating that as "start" resumes monitoring.
        if (intent==null)
        {
            action="start";
        }
        else
        {
            action=intent.getStringExtra("action");
        }

        Log.i(TAG,"action "+action);

        if (action!=null)
        {
            if (action.compareTo("start")==0)
            {

                // Guards against taking the wake lock twice and registering a second listener on a
                // repeated "start".
                if (monitoring==false)
                {
                    // start monitoring in background
                    WakeLockManager.getInstance(App.getAppContext()).
                            acquireWakeLock();
                    monitoring=true;
                    try
                    {
                        startMonitoring();
                        Log.i(TAG,"monitoring started");
                    }
                    catch (UnsupportedOperationException e)
                    {
                        // No accelerometer: nothing to monitor, so the wake lock is let go.
                        Log.exception(e);
                        monitoring=false;
                        WakeLockManager.getInstance(App.getAppContext()).
                                releaseWakeLock();
                    }
                }
                else
                {
                    Log.i(TAG,"Already monitoring");
                }

            }
            else if (action.compareTo("stop")==0)
            {
                // The alarm is stopped first, so its sound and ringing flag are cleared even when
                // monitoring never started.
                stopAlarm();
                if (monitoring)
                {
                    stopMonitoring();
                    Log.i(TAG,"monitoring stopped");
                }

                // Remove notification
                stopForeground(true);

                // stopSelf only requests destruction, and the lines below still run before
                // onDestroy.
                stopSelf();

                settings.setConfigBool(PreferenceKeys.antiTheftActivityMotionAlertStarted,false);
                WakeLockManager.getInstance(App.getAppContext()).
                        releaseWakeLock();

                Log.i(TAG,"Stop service");
            }
            else if (action.compareTo("stop_alarm")==0)
            {
                stopAlarm();
                if (motionListener!=null)
                {
                    // Reset so detection starts over once the user has dismissed the alarm.
                    motionListener.resetTriggered();
                }
            }
            else if (action.compareTo("start_alarm")==0)
            {
                startAlarm();
            }
            else
            {
                Log.i(TAG,"unknown action");
            }
        }
        else
        {
            Log.i(TAG,"Null action");
        }

        // START_STICKY has the system recreate the service after it is killed. The redelivery
        // carries a null intent, handled above as "start".
        return START_STICKY;
    }

    /**
     * Builds the foreground notification, whose tap opens ActivityMotionAlertAlarm. The builder is
     * also kept in a field.
     */
    public Notification buildNotification()
    {
        notificationBuilder = new NotificationCompat.Builder(App.getAppContext())
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(App.getAppContext().getResources(),
                        R.drawable.ic_launcher))
                .setContentTitle(App.getAppContext().getString(R.string.settings_antitheft_motion_alert))
                .setContentText(App.getAppContext().getString(R.string.settings_antitheft_motion_alert_notif_descript))
                .setTicker(App.getAppContext().getString(R.string.settings_antitheft_motion_alert))
                .setContentIntent(PendingIntent.getActivity(
                        App.getAppContext(),
                        0,
                        new Intent(this, ActivityMotionAlertAlarm.class),
                        0));

        return notificationBuilder.build();
    }

    /**
     * Unregisters the ShakeListener
     */
    public void stopMonitoring()
    {
        Log.i(TAG,"Stopping monitoring");
        // sensorManager is non-null only between startMonitoring and stopMonitoring, so it marks
        // whether a listener is registered. A second stop only logs.
        if (sensorManager!=null)
        {
            sensorManager =(SensorManager)
                    App.getAppContext().getSystemService(Context.SENSOR_SERVICE);
            sensorManager.unregisterListener(motionListener);
            sensorManager=null;
        }
        else
        {
            Log.i(TAG,"monitoring is not started");
        }
    }


    /**
     * Registers an instance of ShakeListener to detect shakes
     */
    public void startMonitoring()
    {
        Log.i(TAG,"Starting monitoring");

        // get new sensor manager
        if (sensorManager==null)
        {
            sensorManager = (SensorManager)
                App.getAppContext().getSystemService(Context.SENSOR_SERVICE);
        }


        // getSystemService returns null when the device has no sensor service.
        if (sensorManager == null)
        {
            throw new  UnsupportedOperationException("Sensors not supported");
        }

        // A new listener is created on every start. Pair this with stopMonitoring first, as the
        // screen-off runnable does, or the previous listener stays registered with no reference
        // left to unregister it.
        motionListener = new ShakeListener(App.getAppContext());

        boolean supported =
            sensorManager.registerListener(
                motionListener,
                sensorManager.getDefaultSensor(
                    Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);

        // registerListener returns false when there is no default accelerometer or registration
        // fails. The listener is then dropped and the caller gets the exception.
        if (supported == false)
        {
            sensorManager.unregisterListener(motionListener);
            motionListener = null;
            throw new  UnsupportedOperationException("Accelerometer not supported");
        }
        else
        {
            Log.i(TAG,"Monitoring started");
        }
    }

    /**
     * receiver to monitor screen activity
     */
    class ScreenStateReceiver extends BroadcastReceiver
    {
        private final static String logTag = "PermanentSensorsReceiver";

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            Log.i(logTag,"onReceive with action "+intentAction);

            if (intentAction.compareTo(Intent.ACTION_SCREEN_OFF)==0)
            {
                if (monitoring)
                {

                    Runnable r = new Runnable()
                    {
                        public void run()
                        {
                            Log.i(logTag, "Runnable executing.");

                            // restore sensors, unless a stop came during the delay
                            if (sensorManager!=null)
                            {
                                stopMonitoring();
                                startMonitoring();
                            }
                        }
                    };

                    // The Handler binds to the thread running onReceive, the main thread, so the
                    // restart runs there 2000 ms later.
                    new Handler().postDelayed(r, RECEIVER_DELAY_MS);
                }
            }
            else if (intentAction.compareTo(Intent.ACTION_SCREEN_ON)==0)
            {
            }
            else
            {
                Log.i(logTag,"Unknown action "+intentAction);
            }
        }
    }

    /**
     * Plays the alarm off the calling thread. The ringing preference is set before play so it is
     * already on while the sound runs. Exceptions are only logged.
     */
    private class AlarmRunnable implements Runnable
    {
        private SoundPlayer player=null;

        public AlarmRunnable(SoundPlayer player)
        {
            this.player=player;
        }
        @Override
        public void run()
        {
            try
            {
                settings.setConfigBool(PreferenceKeys.antiTheftActivityMotionAlertRinging, true);

                // Start alarm sound
                player.play();
            }
            catch (Exception e)
            {
                Log.exception(e);
            }
        }
    }

    /**
     * Puts the service in the foreground with the alarm notification and opens the alarm activity.
     * Returns false if either throws, so startAlarm can back out.
     */
    private synchronized boolean showAlarmDialog()
    {
        boolean ret=true;

        try
        {
            // add notification to exit dialog
            startForeground(ALARM_NOTIFICATION_ID,buildNotification());

            // Show alert box
            Intent i = new Intent(this, ActivityMotionAlertAlarm.class);
            // Required to start an activity from a Service context.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            Log.i(TAG, "AlarmDialog started");
        }
        catch (Exception e)
        {
            Log.exception(e);
            ret=false;
        }

        return ret;
    }
    private synchronized void startAlarm()
    {
        Log.i(TAG,"startAlarm isPlaying"+alarmPlaying+" player "+alarmPlayer);
        if (alarmPlaying==false)
        {
            // Set before showing the dialog so a repeated "start_alarm" is ignored. It is cleared
            // again if the dialog cannot be shown.
            alarmPlaying = true;
            if (showAlarmDialog())
            {
                // start audio
                alarmPlayer = new
                        SoundPlayer(R.raw.alarm,
                                    App.getAppContext());

                alarmPlayer.setLooping(true);
                alarmPlayer.setVolume(100);
                alarmPlayer.setVolumeControlEnabled(true);

                // play audio in thread
                new Thread(new AlarmRunnable(alarmPlayer)).start();
            }
            else
            {
                Log.i(TAG,"Error showing alarm dialog. Exit");
                alarmPlaying=false;
            }
        }
    }

    /**
     * Callable with no alarm playing, in which case it only cancels the alarm notification.
     */
    private synchronized void stopAlarm()
    {
        Log.i(TAG,"stopAlarm isPlaying"+alarmPlaying+" player "+alarmPlayer);

        if (alarmPlaying)
        {
            settings.setConfigBool(PreferenceKeys.antiTheftActivityMotionAlertRinging, false);
            alarmPlayer.stop();
            alarmPlayer.release();
            alarmPlayer=null;
            alarmPlaying=false;
        }

        NotificationManager mNM=(NotificationManager)App.getAppContext().
                getSystemService(NOTIFICATION_SERVICE);

        mNM.cancel(ALARM_NOTIFICATION_ID);
    }
}
