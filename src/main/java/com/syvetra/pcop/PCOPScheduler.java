/*
 * Wakeful broadcast receiver driven by a repeating elapsed-realtime alarm whose period, in
 * minutes, is stored in settings and defaults to 60. On boot it re-arms the alarm when integration
 * is enabled. On each check action it first checks whether a full period has passed since the last
 * recorded check. It then loads the persisted schedules and, for each schedule whose own interval
 * has passed, starts PCOPIntentService with the matching action and a copy of the schedule stamped
 * with the current time. The policy, status and report schedules are handled only while the
 * license is unexpired; the validation schedule is handled regardless. The service persists the
 * stamped copy only when the send succeeds.
 */
package com.syvetra.pcop;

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

public class PCOPScheduler extends WakefulBroadcastReceiver {
    public static final String TAG = "PCOPScheduler";

    public static final String SCHEDULER_CHECK_ACTION = "com.syvetra.pcop.scheduler.SCHEDULER_CHECK_INTENT";
    public static final String CHECKPOLICY_KEY = "checkpolicy";
    public static final String VALIDATION_KEY = "validation";
    public static final String STATUS_KEY = "status";
    public static final String REPORT_KEY = "report";
    /**
     * Identifies the alarm's PendingIntent, so cancelling and re-creating the alarm both rely on
     * this same code.
     */
    public static int REQUEST_CODE = 9438272;
    public static int INTERVAL_MS = 60 * 60 * 1000;


    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "PCOPScheduler OnReceive");
        // Alarms do not survive a reboot, so the boot broadcast re-arms the alarm, but only for a
        // device that has completed integration.
        if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Log.i(TAG, "boot complete intent");
            if(PcopUtils.isIntegrationEnabled()) {
                setAlarm(context, true);
                Log.i(TAG, "Alarm set on boot");
            }
        }
        else if (intent.getAction().equals(SCHEDULER_CHECK_ACTION)) {
            RepeatingAlarmHelper.saveLastExecution(SCHEDULER_CHECK_ACTION, REQUEST_CODE);

            // The period is stored in minutes, so it is multiplied by 60 to give seconds, matching
            // the seconds recordCheckTime stores under the same key. For example, the default of
            // 60 gives 3600.
            if (PeriodicCheckManager.isDue(PreferenceKeys.pcopSchedulerLastCheckDate, getCheckInterval()*60)) {
                // The check time is recorded before any send, so another alarm firing within the
                // period is skipped even if the sends below fail.
                recordCheckTime(App.getContext());
                // A single timestamp is used both for every interval test and as the new lastSent
                // of every stamped schedule.
                long now = CommonUtils.getCurrentTimeSeconds();
                Map<String, ScheduleData> schedules = ScheduleFileManager.getInstance(App.getContext()).getSchedules();

                // Only the policy, status and report sends depend on the license; the validation
                // block after this one runs even when the license has expired.
                if(!LicenseUtils.getInstance().isExpired(App.getContext())) {
                    Log.i(TAG, "Check policy ...");
                    ScheduleData sd = schedules.get(CHECKPOLICY_KEY);
                    if (sd != null) {
                        if (hasIntervalPassed(now, sd)) {
                            Log.i(TAG, "Start service for action");
                            // A new object is built rather than changing the map's entry, so the
                            // stored schedule advances only if the service later reports success.
                            sd = new ScheduleData(sd.name, sd.intervalMinutes, now);
                            startServiceForAction(App.getContext(), PCOPIntentService.newIntent(App.getContext()), PCOPIntentService.Action.SEND_CHECK_POLICY_MSG, sd);
                        } else {
                            Log.i(TAG, "Interval not passed");
                        }
                    } else {
                        Log.i(TAG, "no schedule data");
                    }

                    Log.i(TAG, "Send status ...");
                    sd = schedules.get(STATUS_KEY);
                    if (sd != null) {
                        if (hasIntervalPassed(now, sd)) {
                            Log.i(TAG, "Start service for action");
                            sd = new ScheduleData(sd.name, sd.intervalMinutes, now);
                            startServiceForAction(App.getContext(), PCOPIntentService.newIntent(App.getContext()), PCOPIntentService.Action.SEND_STATUS_MSG, sd);
                        } else {
                            Log.i(TAG, "Interval not passed");
                        }
                    } else {
                        Log.i(TAG, "no schedule data");
                    }

                    Log.i(TAG, "Send report ...");
                    sd = schedules.get(REPORT_KEY);
                    if (sd != null) {
                        if (hasIntervalPassed(now, sd)) {
                            Log.i(TAG, "Start service for action");
                            sd = new ScheduleData(sd.name, sd.intervalMinutes, now);
                            startServiceForAction(App.getContext(), PCOPIntentService.newIntent(App.getContext()), PCOPIntentService.Action.SEND_REPORT_MSG, sd);
                        } else {
                            Log.i(TAG, "Interval not passed");
                        }
                    } else {
                        Log.i(TAG, "no schedule data");
                    }
                }

                Log.i(TAG, "Send validation ...");
                // The validation schedule is checked whatever the license state, using the same
                // interval test and stamping as the schedules above.
                ScheduleData sd = schedules.get(VALIDATION_KEY);
                if (sd != null) {
                    if (hasIntervalPassed(now, sd)) {
                        Log.i(TAG, "Start service for action");
                        sd = new ScheduleData(sd.name, sd.intervalMinutes, now);
                        startServiceForAction(App.getContext(), PCOPIntentService.newIntent(App.getContext()), PCOPIntentService.Action.SEND_VALIDATION_MSG, sd);
                    } else {
                        Log.i(TAG, "Interval not passed");
                    }
                } else {
                    Log.i(TAG, "no schedule data");
                }


            } else {
                Log.i(TAG, "No need to run scheduler");
            }
        }
        else
        {
            Log.i(TAG, "Unknown Intent "+intent.getAction());
        }
    }

    public static void setAlarm(Context context, boolean replaceexisting) {

        Log.i(TAG, "set alarm " + replaceexisting);
        // Converts minutes to milliseconds; the default of 60 gives 3,600,000.
        long intervalMillis = getCheckInterval()*60*1000;
        // The helper skips an alarm that exists, so a replacement cancels the old one first.
        if (replaceexisting)
            RepeatingAlarmHelper.setRepeatingAlarm(AlarmManager.ELAPSED_REALTIME, context,
                    PCOPScheduler.class, SCHEDULER_CHECK_ACTION, REQUEST_CODE, 0, 0, false);
        // The first firing is one interval from now. ELAPSED_REALTIME alarms do not wake a
        // sleeping device and are delivered when it next wakes.
        RepeatingAlarmHelper.setRepeatingAlarm(AlarmManager.ELAPSED_REALTIME, context,
                PCOPScheduler.class,
                SCHEDULER_CHECK_ACTION,
                REQUEST_CODE,
                SystemClock.elapsedRealtime() + intervalMillis,
                intervalMillis,
                true);
    }


    private boolean hasIntervalPassed(long now, ScheduleData scheduleData)
    {
        // A lastSent of 0 means the schedule has never been sent, so it is due at once. Otherwise,
        // with lastSent 1000 and an interval of 30 minutes, it becomes due once now is at least
        // 2800 seconds.
        boolean ret = scheduleData.lastSent == 0 || (scheduleData.lastSent + scheduleData.intervalMinutes * 60) <= now;
        Log.i(TAG, "has interval passed "+ret+" now "+now+" lastSent "+scheduleData.lastSent+" interval "+scheduleData.intervalMinutes);
        return ret;
    }

    private void startServiceForAction(Context masterContext, Intent i, PCOPIntentService.Action action, ScheduleData newschedule) {
        Log.i(TAG, "Start service for action "+action.name());
        // Sent as an ordinal, which PCOPIntentService turns back into an Action with
        // Action.values().
        i.putExtra(PCOPIntentService.ACTION_EXTRA_KEY, action.ordinal());
        if( newschedule != null )
            i.putExtra(PCOPIntentService.NEW_SCHEDULE_DATA_EXTRA_KEY, newschedule);
        // startWakefulService holds a wake lock until PCOPIntentService calls
        // completeWakefulIntent on the same intent.
        startWakefulIntent(masterContext, i);
        setResultCode(Activity.RESULT_OK);
    }

    private void startWakefulIntent(Context masterContext, Intent i) {
        // Sets the component explicitly to PCOPIntentService in this app's package before the
        // service is started.
        startWakefulService(masterContext,
                i.setComponent(new ComponentName(masterContext.getPackageName(), PCOPIntentService.class.getName())));
    }


    public static void setCheckInterval(long value) {

        // Zero and negative periods are ignored, and the stored period is left as it was.
        if( value > 0 ) {
            SettingsManager sm = new SettingsManager(App.getContext());
            long previnterval = sm.getConfigLong(PreferenceKeys.pcopSchedulerPeriod, 60);
            sm.setConfigLong(PreferenceKeys.pcopSchedulerPeriod, value);
            // The alarm is re-armed only when the period actually changes, because re-arming
            // restarts the countdown from now.
            if( previnterval != value )
            {
                setAlarm(App.getContext(), true);
            }
        }
    }

    /**
     * Returns the period in minutes, defaulting to 60 when nothing has been stored yet.
     */
    public static long getCheckInterval() {
        SettingsManager sm = new SettingsManager(App.getContext());
        return sm.getConfigLong(PreferenceKeys.pcopSchedulerPeriod, 60);
    }

    /**
     * Writes only the interval of the named schedule through setInterval; the schedule's lastSent
     * is not touched here.
     */
    public void setScheduleLastSent(String scheduleName, long interval)
    {
        ScheduleFileManager.getInstance(App.getContext()).setInterval(scheduleName, interval);
    }

    public void resetSchedule(String scheduleName)
    {
        // Once its schedule is removed, the scheduler finds no data under that name and skips the
        // action until a schedule is stored again.
        ScheduleFileManager.getInstance(App.getContext()).removeSchedule(scheduleName);
    }

    /**
     * Stores the time in seconds, the same unit the isDue check in onReceive is given.
     */
    private void recordCheckTime(Context context) {
        long now = CommonUtils.getCurrentTimeSeconds();
        SettingsManager sm = new SettingsManager(context);
        sm.setConfigLong(PreferenceKeys.pcopSchedulerLastCheckDate, now);
    }

}
