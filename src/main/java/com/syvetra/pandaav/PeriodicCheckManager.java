/*
 * Runs periodic background work from a repeating alarm: after boot it schedules the alarm through
 * RepeatingAlarmHelper, and when the alarm's own action arrives it records the execution and
 * starts the updater, an asynchronous license check, an active-user event and, when active, the
 * RSS module and call-block refreshes. The interval comes from settings on each scheduling call.
 * isDue and isIntervalElapsed are separate static helpers that compare a last-execution time
 * stored in settings under a given key with the current time.
 */
package com.syvetra.pandaav;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.syvetra.rss.ModuleInit;
import com.syvetra.diagnosis.DiagnosisManager;
import com.syvetra.marketing.EventTrackingHelper;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.phonecallcontrol.CallBlockManager;
import com.syvetra.updater.UpdateManager;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.RepeatingAlarmHelper;
import com.syvetra.utils.TimeConstants;

/* This class schedules periodic tasks and runs them when the alarm fires.
 */
public class PeriodicCheckManager extends BroadcastReceiver {

    private static final String logTag = "PeriodicCheckManager";

    public static final String PERIODIC_CHECK_ACTION       = "com.syvetra.pandaav.PERIODIC_CHECK_INTENT";

    /**
     * Passed both to scheduling and to saveLastExecution, so both refer to the same alarm.
     */
    private static final int    REQUEST_CODE              = 19643924;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(logTag,"PeriodicCheckManager OnReceive");

        String action = intent.getAction();

        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            Log.i(logTag,"boot complete intent, set alarm");
            scheduleAlarm(context,true);
        } else if (intent.getAction().equals(PERIODIC_CHECK_ACTION)) {
            Log.i(logTag,"Periodic task check intent");
            // Recorded before the tasks run, so a task that throws still counts as executed.
            RepeatingAlarmHelper.saveLastExecution(PERIODIC_CHECK_ACTION, REQUEST_CODE);
            runPeriodicTasks();
        } else {
            Log.i(logTag,"Unknown Intent " + intent.getAction());
        }
    }


    public static void scheduleAlarm(Context context, boolean repeating) {

        Log.i(logTag,"set alarm " + repeating);

        // Interval read from settings
        long periodInMilliseconds = getPeriodSeconds() * 1000;

        // First firing is one full period from now; with the one-hour default that is 3600 × 1000
        // = 3,600,000 ms later. ELAPSED_REALTIME counts time since boot, including sleep, and does
        // not wake the device.
        long firstTimeInMilliSeconds = SystemClock.elapsedRealtime() +
                periodInMilliseconds;

        RepeatingAlarmHelper.setRepeatingAlarm(AlarmManager.ELAPSED_REALTIME, context, PeriodicCheckManager.class, PERIODIC_CHECK_ACTION, REQUEST_CODE, firstTimeInMilliSeconds, periodInMilliseconds,repeating);
    }



    private static long getPeriodSeconds () {

        SettingsManager settings = new SettingsManager(App.getAppContext());

        // One hour when the setting is absent.
        long periodSeconds = settings.getConfigLong(PreferenceKeys.periodicCheckInterval, TimeConstants.ONE_HOUR_SECONDS);

        return periodSeconds;
    }


    private void runPeriodicTasks() {
        UpdateManager.getInstance(App.getAppContext()).startUpdate();
        DiagnosisManager.getInstance(App.getAppContext()).checkLicenseAsync(null,null,false);
        EventTrackingHelper.sendActiveEvent();
        // Each periodic run lets an active RSS module refresh its feed when its interval is due.
        if (ModuleInit.getInstance().isActive()) {
            ModuleInit.getInstance().update(false);
        }
        if (CallBlockManager.getInstance().isActive()) {
            CallBlockManager.getInstance().refreshContactInfo();
        }
    }

    /**
     * Same check with no threshold, so the interval must have fully passed.
     */
    public static boolean isDue(String action, long seconds) {
        return isIntervalElapsed(action,seconds,0);
    }
    /**
     * Example: lastExecution 1000, seconds 3600, threshold 60 is true once now exceeds 4540, so
     * the threshold lets a task count as due that many seconds early. A key never stored reads as
     * 0, which makes it due at once.
     */
    public static boolean isIntervalElapsed(String action, long seconds, long threshold) {


        SettingsManager settings = new SettingsManager(App.getAppContext());

        long lastExecution = settings.getConfigLong(action, 0L);
        long now = CommonUtils.getCurrentTimeSeconds();

        // A stored time later than now, for example after the clock was set back, also counts as
        // due, so the task is not held back until the clock catches up.
        return ((lastExecution + seconds) < (now + threshold)) || (now < lastExecution);

    }


}
