/*
 * Drives the periodic Aether message dispatch from a repeating alarm. On boot it re-arms the alarm
 * when the integrator is active. On each alarm it first checks a global interval stored in
 * settings, in minutes with a default of 60. When that is due, it records the check time. If the
 * license is not expired, it then walks seven named schedules from ScheduleManager. Each schedule
 * whose own interval has passed starts AetherIntentService with its matching action and a copy of
 * the schedule stamped with the current time. setIntervalMinutes stores a new global period and
 * re-arms the alarm only when the value changes.
 */
package com.syvetra.aether;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.syvetra.license.LicenseUtils;
import com.syvetra.pandaav.PeriodicCheckManager;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.RepeatingAlarmHelper;

import java.util.Map;

public class AetherScheduler extends WakefulBroadcastReceiver
{
    public static final String TAG = "AetherScheduler";

    /**
     * Action carried by the alarm intent, and also the key under which RepeatingAlarmHelper
     * records each execution.
     */
    public static final String ACTION_SCHEDULER_CHECK = "com.syvetra.aether.scheduler.SCHEDULER_CHECK_INTENT";

    /**
     * Keys into the ScheduleManager schedule map; each key is paired with one AetherIntentService
     * action in onReceive.
     */
    public static final String KEY_CHECK_POLICY = "checkpolicy";
    public static final String KEY_STATUS = "status";
    public static final String KEY_REPORT = "report";
    public static final String KEY_SOFTWARE_INVENTORY = "softwareinventory";
    public static final String KEY_HARDWARE_INVENTORY = "hardwareinventory";
    public static final String KEY_CHECK_TASKS = "checktasks";
    public static final String KEY_CHECK_ACTIONS = "checkactions";

    /**
     * Identifies this alarm to RepeatingAlarmHelper both when it is set and when an execution is
     * recorded.
     */
    public static int REQUEST_CODE = 9438272;
    /**
     * 1*60*60*1000 = 3,600,000 ms.
     */
    public static int DEFAULT_INTERVAL_MS = 1*60*60*1000; // ms 1 hour


    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.i(TAG, "AetherScheduler OnReceive");

        // Alarms set through AlarmManager are cleared on reboot, so the boot broadcast is where
        // the alarm gets re-armed.
        if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
        {
            Log.i(TAG, "boot complete intent");

            if (com.syvetra.utils.ProductInfoUtils.isIntegratorActive()) {
                AetherScheduler.setAlarm(context, true);

                Log.i(TAG, "Alarm set on boot");
            }

        }
        else if (intent.getAction().equals(ACTION_SCHEDULER_CHECK))
        {
            // Recorded before the due check, so every alarm firing is logged even when nothing is
            // dispatched.
            RepeatingAlarmHelper.saveLastExecution(ACTION_SCHEDULER_CHECK, REQUEST_CODE);

            // isDue receives the period in seconds: the default 60 minutes becomes 3600 s.
            if (PeriodicCheckManager.isDue(
                    PreferenceKeys.aetherSchedulerLastCheckDate,
                    getIntervalMinutes()*60)==true)
            {
                // Saved before the license check, so with an expired license the global timer
                // still resets and nothing is sent until the next period.
                saveLastCheckTime (App.getAppContext());
                // A single timestamp is taken for the whole pass, so every schedule dispatched in
                // this firing gets the same lastSent value.
                long currentTimeSeconds=CommonUtils.getCurrentTimeSeconds();
                Map<String, AetherScheduleData> schedules=ScheduleManager.getInstance(App.getAppContext()).getSchedules();

                // Don't send anything if the license is not valid
                if (LicenseUtils.getInstance().isExpired(App.getAppContext())==false)
                {

                    AetherScheduleData scheduledata;

                    Log.i(TAG, "Check config ...");

                    // Each block looks up one schedule, tests its interval, and on success starts
                    // the service with a new AetherScheduleData. That copy keeps the name and
                    // interval but has lastSent set to now. The stored schedule itself is not
                    // modified here.
                    scheduledata = schedules.get(KEY_CHECK_POLICY);
                    if (scheduledata != null)
                    {
                        if (hasIntervalPassed(currentTimeSeconds, scheduledata)) {
                            Log.i(TAG, "Start service for action");
                            startServiceAction(App.getAppContext(), AetherIntentService.createIntent(App.getAppContext()), AetherIntentService.AetherAction.SEND_CONFIG_MSG,
                                    new AetherScheduleData(scheduledata.name, scheduledata.interval, currentTimeSeconds));
                        } else {
                            Log.i(TAG, "Interval not passed");
                        }
                    } else {
                        Log.i(TAG, "no schedule data");
                    }

                    Log.i(TAG, "Send status ...");

                    // The same pattern repeats for every key. Each dispatch is a separate service
                    // start, so several actions can be queued in one firing.
                    scheduledata = schedules.get(KEY_STATUS);
                    if (scheduledata != null) {
                        if (hasIntervalPassed(currentTimeSeconds, scheduledata)) {
                            Log.i(TAG, "Start service for action");
                            startServiceAction(App.getAppContext(), AetherIntentService.createIntent(App.getAppContext()), AetherIntentService.AetherAction.SEND_STATUS_MSG,
                                    new AetherScheduleData(scheduledata.name, scheduledata.interval, currentTimeSeconds));
                        } else {
                            Log.i(TAG, "Interval not passed");
                        }
                    } else {
                        Log.i(TAG, "no schedule data");
                    }

                    Log.i(TAG, "Send report ...");

                    scheduledata = schedules.get(KEY_REPORT);
                    if (scheduledata != null) {
                        if (hasIntervalPassed(currentTimeSeconds, scheduledata)) {
                            Log.i(TAG, "Start service for action");
                            startServiceAction(App.getAppContext(), AetherIntentService.createIntent(App.getAppContext()), AetherIntentService.AetherAction.SEND_REPORT_MSG,
                                    new AetherScheduleData(scheduledata.name, scheduledata.interval, currentTimeSeconds));
                        } else {
                            Log.i(TAG, "Interval not passed");
                        }
                    } else {
                        Log.i(TAG, "no schedule data");
                    }

                    Log.i(TAG, "Send software inventory ...");

                    scheduledata = schedules.get(KEY_SOFTWARE_INVENTORY);
                    if (scheduledata != null)
                    {
                        if (hasIntervalPassed(currentTimeSeconds, scheduledata))
                        {
                            Log.i(TAG, "Start service for action");
                            startServiceAction(App.getAppContext(), AetherIntentService.createIntent(App.getAppContext()), AetherIntentService.AetherAction.SEND_SOFTWARE_INVENTORY_MSG,
                                    new AetherScheduleData(scheduledata.name, scheduledata.interval, currentTimeSeconds));
                        }
                        else
                        {
                            Log.i(TAG, "Interval not passed");
                        }
                    }
                    else
                    {
                        Log.i(TAG, "no schedule data");
                    }

                    Log.i(TAG, "Send hardware inventory ...");

                    scheduledata = schedules.get(KEY_HARDWARE_INVENTORY);
                    if (scheduledata != null)
                    {
                        if (hasIntervalPassed(currentTimeSeconds, scheduledata))
                        {
                            Log.i(TAG, "Start service for action");
                            startServiceAction(App.getAppContext(), AetherIntentService.createIntent(App.getAppContext()), AetherIntentService.AetherAction.SEND_HARDWARE_INVENTORY_MSG,
                                    new AetherScheduleData(scheduledata.name, scheduledata.interval, currentTimeSeconds));
                        } else {
                            Log.i(TAG, "Interval not passed");
                        }
                    }
                    else
                    {
                        Log.i(TAG, "no schedule data");
                    }

                    Log.i(TAG, "Check tasks ...");

                    scheduledata = schedules.get(KEY_CHECK_TASKS);
                    if (scheduledata != null)
                    {
                        if (hasIntervalPassed(currentTimeSeconds, scheduledata))
                        {
                            Log.i(TAG, "Start service for action");
                            startServiceAction(App.getAppContext(), AetherIntentService.createIntent(App.getAppContext()), AetherIntentService.AetherAction.SEND_CHECK_TASKS_MSG,
                                    new AetherScheduleData(scheduledata.name, scheduledata.interval, currentTimeSeconds));
                        } else {
                            Log.i(TAG, "Interval not passed");
                        }
                    }
                    else
                    {
                        Log.i(TAG, "no schedule data");
                    }

                    Log.i(TAG, "Check actions ...");

                    scheduledata = schedules.get(KEY_CHECK_ACTIONS);
                    if (scheduledata != null)
                    {
                        if (hasIntervalPassed(currentTimeSeconds, scheduledata))
                        {
                            Log.i(TAG, "Start service for action");
                            startServiceAction(App.getAppContext(), AetherIntentService.createIntent(App.getAppContext()), AetherIntentService.AetherAction.SEND_CHECK_ACTIONS_MSG,
                                    new AetherScheduleData(scheduledata.name, scheduledata.interval, currentTimeSeconds));
                        } else {
                            Log.i(TAG, "Interval not passed");
                        }
                    }
                    else
                    {
                        Log.i(TAG, "no schedule data");
                    }

                }
            }
            else
            {
                Log.i (TAG, "No need to run scheduler");
            }
        }
        else
        {
            Log.i(TAG, "Unknown Intent "+intent.getAction());
        }
    }

    /**
     * ELAPSED_REALTIME does not wake a sleeping device. The first firing comes one full interval
     * after the call, and later ones repeat every interval.
     */
    public static void setAlarm (Context context,  boolean enable)
    {
        Log.i(TAG, "set alarm " + enable);

        // getIntervalMinutes returns a long, so the product cannot overflow int. For example, 60
        // minutes gives 3,600,000 ms.
        long intervalMs = AetherScheduler.getIntervalMinutes() * 60 * 1000;
        RepeatingAlarmHelper.setRepeatingAlarm(AlarmManager.ELAPSED_REALTIME,
                context,
                AetherScheduler.class,
                ACTION_SCHEDULER_CHECK,
                REQUEST_CODE,
                SystemClock.elapsedRealtime() + intervalMs,
                intervalMs,
                enable);
    }

    /**
     * A lastSent of 0 means the schedule was never sent and is always due. Otherwise, interval
     * minutes are converted to seconds and compared. For example, lastSent 1000 with interval 30
     * is due from 2800 onward, and equality counts as due.
     */
    private boolean hasIntervalPassed(long lTimeNow, AetherScheduleData scheduledata)
    {
        boolean passed = false;

        if ((scheduledata.lastSent == 0) || (scheduledata.lastSent + scheduledata.interval * 60L <= lTimeNow))
        {
            passed = true;
        }

        Log.i(TAG, "has interval passed " + passed + " now " + lTimeNow + " lastSent " + scheduledata.lastSent + " interval " + scheduledata.interval);

        return passed;
    }

    private void startServiceAction(Context poContext, Intent poIntent,
                                    AetherIntentService.AetherAction peActionToPerform,
                                    AetherScheduleData pAetherScheduleData)
    {
        Log.i (TAG, "Start service for action " + peActionToPerform.name());

        poIntent.putExtra("com.syvetra.aether.action", peActionToPerform.ordinal());
        // With null schedule data the extra is omitted, and only the action ordinal is sent.
        if (pAetherScheduleData!=null)
        {
            poIntent.putExtra("com.syvetra.aether.newscheduledata", pAetherScheduleData);
        }
        // Start the service
        startWakefulIntent(poContext, poIntent);

    }

    private void startWakefulIntent(Context poContext, Intent poIntent)
    {
        // Start the service
        ComponentName comp = new ComponentName(poContext.getPackageName(),
                AetherIntentService.class.getName());
        // Same wakeful start as the task receiver: an explicit component pointing at
        // AetherIntentService inside this package.
        startWakefulService(poContext, (poIntent.setComponent(comp)));
        setResultCode(Activity.RESULT_OK);

    }

    public static void setIntervalMinutes (long pnIntervalMinutes)
    {
        // Zero or negative periods are ignored and leave both the setting and the alarm unchanged.
        if (pnIntervalMinutes>0)
        {
            SettingsManager sm=new SettingsManager(App.getAppContext());

            // Read before the write so the comparison sees the old value. The default 60 matches
            // getIntervalMinutes, so setting 60 when nothing is stored does not re-arm.
            long storedInterval=sm.getConfigLong(PreferenceKeys.aetherSchedulerPeriod, 60);
            sm.setConfigLong(PreferenceKeys.aetherSchedulerPeriod, pnIntervalMinutes);

            // restart alarm only if they are different
            if (storedInterval!=pnIntervalMinutes)
            {
                // An unchanged period leaves the running alarm alone, so its timing is not reset.
                // setAlarm(true) skips an existing alarm, so the old one is cancelled first.
                setAlarm (App.getAppContext(), false);
                setAlarm (App.getAppContext(), true);
            }
        }
    }

    public static long getIntervalMinutes ()
    {
        SettingsManager sm=new SettingsManager(App.getAppContext());
        // Minutes; 60 when no value has been stored.
        return sm.getConfigLong(PreferenceKeys.aetherSchedulerPeriod, 60);
    }

    public void updateLastSent (String name, long lTimeNow)
    {
        // Passes the timestamp for the named schedule to ScheduleManager.setInterval.
        ScheduleManager.getInstance(App.getAppContext()).setInterval(name, lTimeNow);

    } // updateLastSent

    public void removeSchedule (String name)
    {
        ScheduleManager.getInstance(App.getAppContext()).remove(name);

    } // removeSchedule


    private void saveLastCheckTime (Context pctx)
    {
        // Stored in seconds, the same unit as the period handed to isDue in onReceive.
        long lCurrentTimeSeconds=CommonUtils.getCurrentTimeSeconds();

        SettingsManager sm=new SettingsManager(pctx);
        sm.setConfigLong(PreferenceKeys.aetherSchedulerLastCheckDate, lCurrentTimeSeconds);
    }

}
