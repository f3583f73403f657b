/*
 * Registers or cancels repeating broadcast alarms through AlarmManager, keyed by receiver class,
 * intent action and request code. setRepeatingAlarm picks one of two private variants by API
 * level. On API 21 and 22 the variant records when it scheduled the alarm and re-arms an existing
 * alarm once more than one interval has passed since that record. On other versions the variant
 * only creates a missing alarm or cancels an existing one. Both probe for an existing
 * PendingIntent with FLAG_NO_CREATE and build the real one from the same class, action and request
 * code, so probe and alarm match the same intent.
 */
package com.syvetra.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;

public class RepeatingAlarmHelper {

    private final static String TAG = "RepeatingAlarmHelper";

    /**
     * Returns true when a PendingIntent matching this class, action and request code already
     * exists. FLAG_NO_CREATE makes getBroadcast return null instead of creating one, so probing
     * registers nothing. The intent must be built exactly as in createPendingIntent, or the match
     * fails.
     */
    private static boolean isAlarmRegistered(Context context, Class<?> cls, String action, int requestCode)
    {
        boolean result = false;
        Intent intent = new Intent(context, cls);
        intent.setAction(action);
        final PendingIntent pending = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_NO_CREATE);

        if (null != pending)
            result = true;

        Log.i(TAG, "PendingIntent " + pending + " exists " + result + " for action " + action + " class " + cls);

        return result;
    }

    /**
     * Builds the broadcast PendingIntent used both to schedule and to cancel. FLAG_UPDATE_CURRENT
     * reuses an existing matching PendingIntent and replaces its extras, so repeated calls address
     * the same alarm.
     */
    private static PendingIntent createPendingIntent (Context context, Class<?> cls, String action, int requestCode)
    {
        Intent intent = new Intent(context, cls);
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    /**
     * Enables or disables one repeating alarm. It returns false when no PendingIntent could be
     * obtained, or, on the API 21–22 path, when re-arming meets an alarm type outside the four
     * AlarmManager types. triggerAtTime must be on the clock alarmType uses: wall clock for RTC
     * types, elapsedRealtime for ELAPSED types. This method and both variants are static
     * synchronized on the class, so a probe and its scheduling cannot interleave with another
     * call.
     */
    public static synchronized boolean setRepeatingAlarm(int alarmType, Context context, Class<?> cls, String action, int requestCode, long triggerAtTime, long intervalMillis, boolean bEnabled)
    {
        boolean ret = false;

        // Only API 21 and 22 take the path that tracks the last scheduling time. Every other
        // version, older or newer, uses the plain create-or-cancel path.
        if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) ||
            (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1)) {

            ret = setRepeatingAlarmLollipop(alarmType, context, cls, action, requestCode, triggerAtTime, intervalMillis, bEnabled);
        } else {

            ret = setRepeatingAlarmInternal(alarmType, context, cls, action, requestCode, triggerAtTime, intervalMillis, bEnabled);
        }
        return ret;
    }

    /**
     * Here an existing alarm is not simply kept when enabling; the stored time decides. If the
     * stored time is more than one interval old, the alarm is re-armed 10 seconds from now. If no
     * time is stored, it is re-armed at triggerAtTime. Otherwise nothing changes. Exceptions are
     * logged and swallowed, so the result stays true unless a branch set it false.
     */
    private static synchronized boolean setRepeatingAlarmLollipop(int alarmType, Context context, Class<?> cls, String action, int requestCode, long triggerAtTime, long intervalMillis, boolean bEnabled) {

        boolean result = true;
        Log.i(TAG, "setRepeatingAlarmInternalLollyPop " + bEnabled + " action " + action);

        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        try {
            Intent intent = new Intent(context, cls);
            intent.setAction(action);
            final PendingIntent pending = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_NO_CREATE);

            Log.i(TAG, "PendingIntent " + pending + " exists " + (pending != null) + " for action " + action + " class " + cls);
            if (pending != null) {
                if (bEnabled) {

                    // Returns -1 when nothing was stored for this action and request code, which
                    // selects the branch that re-arms at triggerAtTime.
                    long prevLast = getLastExecution(action, requestCode);
                    Log.i(TAG, "last execution " + prevLast + " interval " + intervalMillis);
                    //If more than one interval passed since the last recorded execution, trigger soon and reset the alarm
                    if (prevLast != -1) {
                        // Example: with an interval of 3600000 ms and a last save 5400000 ms ago,
                        // 5400000 > 3600000, so the alarm is re-armed. At 1800000 ms ago it is
                        // left alone. Exactly one interval does not count as overdue.
                        if ((System.currentTimeMillis() - prevLast) > intervalMillis) {
                            Log.i(TAG, "More than one interval passed, execute now and reset alarm");
                            PendingIntent updatePending = createPendingIntent(context, cls, action, requestCode);
                            if (updatePending != null) {
                                final long onTime;
                                //first trigger 10 seconds from now
                                switch (alarmType) {
                                    // RTC types count wall-clock milliseconds and ELAPSED types
                                    // count time since boot, so the 10 second offset is added to
                                    // whichever clock the type uses.
                                    case AlarmManager.RTC:
                                    case AlarmManager.RTC_WAKEUP:
                                        onTime = System.currentTimeMillis() + 10000;
                                        break;
                                    case AlarmManager.ELAPSED_REALTIME:
                                    case AlarmManager.ELAPSED_REALTIME_WAKEUP:
                                        onTime = SystemClock.elapsedRealtime() + 10000;
                                        break;
                                    // 0 marks an unknown alarm type. It is checked below instead
                                    // of being passed to setRepeating.
                                    default:
                                        onTime = 0;
                                        break;
                                }

                                if (onTime != 0) {
                                    am.setRepeating(alarmType, onTime, intervalMillis, updatePending);
                                    // The saved time is when this call scheduled the alarm, not
                                    // when it fires, so the next call measures overdue time from
                                    // this moment.
                                    saveLastExecution(action, requestCode);
                                    Log.i(TAG, "Alarm set to first " + onTime + " interval " + intervalMillis);
                                }
                                else {
                                    Log.i(TAG, "Error, invalid alarm type " + alarmType);
                                    result = false;
                                }
                            } else {
                                Log.i(TAG, "Error obtaining pending intent");
                                result = false;
                            }
                        } else {
                            Log.i(TAG, "Not enough time passed, ignore it");
                        }
                    } else {

                        // An alarm exists but no time was ever recorded for it: re-arm it at the
                        // caller's trigger time and start the record.
                        PendingIntent updatePending = createPendingIntent(context, cls, action, requestCode);
                        if (updatePending != null) {
                            am.setRepeating(alarmType, triggerAtTime, intervalMillis, updatePending);
                            saveLastExecution(action, requestCode);
                            Log.i(TAG, "Alarm set to first " + triggerAtTime + " interval " + intervalMillis);
                        } else {
                            Log.i(TAG, "Error obtaining pending intent");
                            result = false;
                        }
                    }
                } else {
                    // Disabling needs the PendingIntent object itself. AlarmManager.cancel removes
                    // the scheduled alarm, and PendingIntent.cancel drops the intent so later
                    // FLAG_NO_CREATE probes report it absent.
                    PendingIntent updatePending = createPendingIntent(context, cls, action, requestCode);
                    if (updatePending != null) {
                        Log.i(TAG, "Alarm exists, delete it");
                        am.cancel(updatePending);
                        updatePending.cancel();
                    } else {
                        Log.i(TAG, "Error obtaining pending intent");
                        result = false;
                    }
                }
            } else {
                if (bEnabled) {
                    Log.i(TAG, "Alarm does not exist, create it");

                    // No alarm yet: schedule it at triggerAtTime and record the time, so a later
                    // call can tell when an interval has been missed.
                    PendingIntent updatePending = createPendingIntent(context, cls, action, requestCode);
                    if (updatePending != null) {
                        am.setRepeating(alarmType, triggerAtTime, intervalMillis, updatePending);
                        saveLastExecution(action, requestCode);
                        Log.i(TAG, "Alarm set to first " + triggerAtTime + " interval " + intervalMillis);
                    } else {
                        Log.i(TAG, "Error obtaining pending intent");
                        result = false;
                    }
                } else {
                    Log.i(TAG, "Alarm does not exist, skip deletion");
                }
            }
        } catch (Exception e) {
            Log.exception(e);
        }

        return result;
    }

    /**
     * Stores the current wall-clock time in milliseconds under the key
     * alarmExec_<action>_<requestCode>, built the same way as in getLastExecution. It uses the
     * application context, not the caller's.
     */
    public static void saveLastExecution (String action, int requestCode) {

        SettingsManager sm = new SettingsManager(App.getAppContext());

        sm.setConfigLong(PreferenceKeys.alarmExec + "_" + action + "_" + requestCode, System.currentTimeMillis());
    }

    /**
     * Reads the value saved by saveLastExecution, defaulting to -1 when nothing is stored for this
     * action and request code.
     */
    public static long getLastExecution(String action, int requestCode) {

        SettingsManager sm = new SettingsManager(App.getAppContext());

        return sm.getConfigLong(PreferenceKeys.alarmExec + "_" + action + "_" + requestCode, -1L);
    }

    /**
     * On this path an existing alarm is never rescheduled when enabling, so a changed
     * triggerAtTime or interval has no effect until the alarm is disabled first. No time is
     * recorded here. There is no try/catch, so exceptions reach the caller.
     */
    private static synchronized boolean setRepeatingAlarmInternal(int alarmType, Context context, Class<?> cls, String action, int requestCode, long triggerAtTime, long intervalMillis, boolean bEnabled) {

        boolean result = true;
        Log.i(TAG, "setRepeatingAlarmInternal " + bEnabled + " action " + action);

        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (isAlarmRegistered(context, cls, action, requestCode) == true) {
            if (bEnabled) {
                Log.i(TAG, "Alarm already exists, skip creation");
            } else {
                PendingIntent pending = createPendingIntent(context, cls, action, requestCode);
                if (pending != null) {
                    Log.i(TAG, "Alarm exists, delete it");
                    am.cancel(pending);
                    pending.cancel();
                } else {
                    Log.i(TAG, "Error obtaining pending intent");
                    result = false;
                }
            }
        } else {
            if (bEnabled) {
                Log.i(TAG, "Alarm does not exist, create it");

                PendingIntent updatePending = createPendingIntent(context, cls, action, requestCode);
                if (updatePending != null) {
                    am.setRepeating(alarmType, triggerAtTime, intervalMillis, updatePending);
                    Log.i(TAG, "Alarm set");
                } else {
                    Log.i(TAG, "Error obtaining pending intent");
                    result = false;
                }
            } else {
                Log.i(TAG, "Alarm does not exist, skip deletion");
            }
        }

        return result;
    }
}
