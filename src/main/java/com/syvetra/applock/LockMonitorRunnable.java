/*
 * Runs on a background thread, repeatedly finds which app is in the foreground and opens
 * UnlockActivity when that app has to be unlocked. run() enters monitor(), which loops until
 * stop() is called: every five minutes it asks LocksManager to recheck permissions, reads the
 * foreground package from usage events (API 21+) or running tasks, falls back to the last seen
 * package, passes the result to checkLockedApp and then sleeps for 1 or 2 seconds. checkLockedApp
 * keeps the previous package in lastPackage, reports each switch to LocksManager and, for a
 * package that needs unlocking or is currently excluded, stores it as excluded and starts the
 * unlock screen.
 */
package com.syvetra.applock;

import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.Toast;

import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.utils.App;
import com.syvetra.utils.TimeConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LockMonitorRunnable implements Runnable {
    private static final String LOG_TAG = "LockMonitorRunnable";

    /**
     * Volatile so that a stop() call from another thread is seen by the loops in monitor() and
     * readLogcatEvents(); each loop checks it once per pass, so stopping can wait for a full sleep
     * or a blocking readLine.
     */
    private volatile boolean stopped;


    private LocksManager locksManager;

    /**
     * True while the package last passed to checkLockedApp is this app's own package;
     * checkLockedApp sets and clears it.
     */
    private boolean isOwnAppForeground =false;
    private boolean sleeping = false;
    /**
     * Starts empty, so the first non-null foreground counts as a switch and
     * LocksManager.changeForegroundPackage is called with "".
     */
    private String lastPackage = "";

    /**
     * Reads only the events buffer, filtered to activity lifecycle tags; parsePackageName turns
     * each line into a package name.
     */
    final String logcatCommand  = "logcat -b events -s am_restart_activity am_resume_activity am_create_activity am_pause_activity am_stop_activity am_destory_activity";
    final String clearLogcatCommand  = "logcat -c -b events";

    private final static int LOCK_CODE = 2319841;


    /**
     * Zero makes the first shouldRefresh() call return true, so permissions are checked on the
     * first pass of monitor().
     */
    private long nextRefreshTime = 0;
    /**
     * Used by getForegroundPackage to sort usage stats so the most recently used one comes first.
     */
    private LastUsedComparator comparator;

    public LockMonitorRunnable(){
        locksManager = null;
        stopped = false;
        isOwnAppForeground = false;
        comparator =new LastUsedComparator();
    }

    @Override
    public void run() {
        Log.i(LOG_TAG,"Thread started");
        monitor();
        Log.i(LOG_TAG,"Thread stopped");
    }


    private void clearLogcat(){

        try {
            Runtime.getRuntime().exec(clearLogcatCommand);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Clears the events buffer first so older lifecycle lines are not replayed, then runs logcat
     * and blocks on each readLine. Every line goes through parsePackageName and checkLockedApp; a
     * null package is ignored there. The loop ends on stop() or when the logcat stream ends.
     */
    private void readLogcatEvents(){
        clearLogcat();

        try {
            Process mLogcatProc = Runtime.getRuntime().exec(logcatCommand);

            BufferedReader reader = new BufferedReader(new InputStreamReader(mLogcatProc.getInputStream()));
            String line;

            while (!stopped) {
                line = reader.readLine();
                if (line == null) {
                    break;
                }else{
                    Log.i(LOG_TAG,"new line " + line);
                }
                String packageName = parsePackageName(line);
                Log.i(LOG_TAG,"packageName " + packageName);
                checkLockedApp(packageName);

            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    private void monitor(){

        while(!stopped) {

            try {

                if (shouldRefresh()) {
                    // Periodically check that the app lock permissions are still granted
                    LocksManager.getInstance().checkPermissions();
                }

                String foreground;
                // Null when no app moved to the foreground in the last minute; lastPackage is then
                // reused so an app that stays in front is still checked on every pass.
                String componentName = getComponentFromEvents();
                Log.v(LOG_TAG, "componentName from events: " + componentName);
                if (componentName !=null) {
                    foreground = componentName;
                }else {
                    Log.d(LOG_TAG,"Last package null. Set last package: " +lastPackage );
                    foreground = lastPackage;
                }

                checkLockedApp(foreground);

                // Poll faster while there is an excluded package
                if (LocksManager.getInstance().getExcludedPackage()!=null &&
                        LocksManager.getInstance().getExcludedPackage().length()>0){
                    Thread.sleep(1000);
                }else {
                    Thread.sleep(2000);
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null package is ignored and leaves lastPackage unchanged.
     */
    private void checkLockedApp(String foreground){
        if (foreground != null) {
            if (!foreground.equals(lastPackage)) {
                Log.d(LOG_TAG, "checkLockedApp " + foreground + " lastpackage " +lastPackage);
            }
            if (!isOwnAppForeground && foreground.compareTo(App.getAppContext().getPackageName()) == 0) {

                //Check if the current foreground is our app
                isOwnAppForeground = true;
            }

            if (isOwnAppForeground && foreground.compareTo(App.getAppContext().getPackageName()) != 0) {

                //Our app was the foreground but another one has taken control now
                isOwnAppForeground = false;
            }

            // On a switch the package that was just left is reported, which lets LocksManager
            // clear its exclusion state. Example: lastPackage "a", foreground "b" calls
            // changeForegroundPackage("a"), and then "b" is checked.
            if (foreground.compareTo(lastPackage)!= 0) {
                // we changed active app
                LocksManager.getInstance().changeForegroundPackage(lastPackage);
            }

            // True when LocksManager says the package needs unlocking, or when it equals the
            // non-empty excluded package. Because addExcludePackage below stores this same
            // package, the second clause keeps matching on later passes while it stays in front,
            // until a switch clears the excluded package.
            if (isLockedApp(foreground) ||
                    (LocksManager.getInstance().getExcludedPackage() != null &&
                            LocksManager.getInstance().getExcludedPackage().contentEquals(foreground) &&
                            LocksManager.getInstance().getExcludedPackage().length() > 0)) {

                Log.i(LOG_TAG, "locked app!!! ExcludePackage: " + LocksManager.getInstance().getExcludedPackage());
                LocksManager.getInstance().addExcludePackage(foreground);
                launchUnlockActivity(foreground);
            }
            // Updated last so that the switch test above always compares against the previous
            // pass.
            lastPackage = foreground;
        }
    }


    public void stop(){
        Log.i(LOG_TAG,"stop thread");
        stopped = true;
    }

    /**
     * On API 21+ reads the usage events of the last 60 seconds and keeps the package of the last
     * MOVE_TO_FOREGROUND event met while iterating. Below API 21 it takes the top activity of the
     * first running task. Returns null when nothing is found or the context or manager is null.
     */
    private String getComponentFromEvents(){
        String componentName=null;

        if (Build.VERSION.SDK_INT >= 21){
            UsageStatsManager usm = (UsageStatsManager) App.getAppContext().getSystemService(Context.USAGE_STATS_SERVICE);
            long time = System.currentTimeMillis();

            UsageEvents uEvents = usm.queryEvents(time-(60*1000), time);

            if(uEvents != null) {
                while (uEvents.hasNextEvent()) {

                    // getNextEvent fills the Event object it is given, so a fresh one is created
                    // for each event.
                    UsageEvents.Event e = new UsageEvents.Event();
                    uEvents.getNextEvent(e);

                    if(e.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND){
                        componentName = e.getPackageName();
                    }

                }
            }
        } else {
            Context context = App.getAppContext();
            if (context != null){
                ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                if (manager != null){
                    List< ActivityManager.RunningTaskInfo > tasks = manager.getRunningTasks(2);
                    if (tasks!=null && !tasks.isEmpty()){
                        ActivityManager.RunningTaskInfo task = tasks.get(0); // Task information of what is running in the foreground is on index 0
                        if (task!=null){
                            componentName = task.topActivity.getPackageName();
                        }
                    }
                }
            }
        }
        Log.v(LOG_TAG,"getComponentFromEvents return with: " +componentName );

        return componentName;
    }

    /**
     * On API 21+ sorts the usage stats of the last minute with LastUsedComparator and returns the
     * package of the first, most recently used entry; null when there are no stats. Below API 21
     * it reads the top activity of the first running task.
     */
    private String getForegroundPackage(){
        String foreground = null;
        if (Build.VERSION.SDK_INT >= 21){
            UsageStatsManager usm = (UsageStatsManager) App.getAppContext().getSystemService(Context.USAGE_STATS_SERVICE);
            long time = System.currentTimeMillis();

            long monitorTime = SystemClock.uptimeMillis();

/*
 * Getting usage events for the last 60 seconds
 * Don't use much time otherwise performance is affected
 */
            List<UsageStats> stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_BEST, time - 60 * 1000, time);

            if(stats!=null && stats.size()>0){
                Collections.sort(stats,comparator);

                foreground = stats.get(0).getPackageName();
            }
        } else {
            ActivityManager am = (ActivityManager) App.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
            List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(2);
            foreground = taskInfo.get(0).topActivity.getPackageName();
        }

        return foreground;
    }

    /**
     * Fetches the LocksManager singleton on first use and keeps it in the field.
     */
    private boolean isLockedApp(String packageName){
        if (locksManager==null){
            locksManager = LocksManager.getInstance();
        }

        //Check by name
        return locksManager.requiresUnlock(packageName);
    }

    /**
     * The pattern has two alternatives: text between "/" and "(" as group 1, and text inside
     * square brackets as group 2. The first match supplies the event from group 1, the second
     * match the activity data from group 2; later matches are ignored. Example:
     * "I/am_resume_activity( 123): [0,45,com.example/.Main]" gives event "am_resume_activity" and
     * data "0,45,com.example/.Main"; the first comma part holding "/" is "com.example/.Main", and
     * the text before "/" is "com.example". Any other event type returns null.
     */
    private String parsePackageName(String line){
        String packageName = null;
        // Captures the event name and the bracketed event data
        final Pattern pattern = Pattern.compile("/(.*?)?\\(|\\[(.*?)\\]" );

        final Matcher matcherDotAll = pattern.matcher(line);
        String event = null;
        String activity = null;

        int index = 1;
        while(matcherDotAll.find()){

            switch(index){
                case 1:
                    event = matcherDotAll.group(index);
                    break;
                case 2:
                    activity = matcherDotAll.group(index);
                    break;
                default:

                    break;
            }
            index++;

        }
        Log.i(LOG_TAG,"event " + event);
        Log.i(LOG_TAG,"activity " + activity);
        if (event!=null && activity !=null){
            if(event.compareTo("am_resume_activity") == 0 || event.compareTo("am_restart_activity") == 0||
                    event.compareTo("am_create_activity") == 0) {
                String activityParts[] = activity.split(",");
                if (activityParts.length > 0) {

                    String packagePart = null;
                    for (String part : activityParts) {
                        if (part.contains("/")) {
                            packagePart = part;
                            break;
                        }
                    }
                    if (packagePart != null) {
                        String parts[] = packagePart.split("/");
                        if (parts.length > 0) {
                            packageName = parts[0];
                        }
                    }
                }
            }
        }
        Log.i(LOG_TAG,"packagename " + packageName);
        return packageName;
    }

    /**
     * Posts to the main looper so the toast can be shown from this background thread.
     */
    public static void showToast( final String message )
    {
        new Handler(App.getAppContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(App.getAppContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * NEW_TASK is needed because the activity is started from the application context, not from an
     * activity; SINGLE_TOP reuses an UnlockActivity already on top. The locked package goes in the
     * "packageName" extra.
     */
    private void launchUnlockActivity(String packageName){
        Intent intent = new Intent(App.getAppContext(), UnlockActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP );
        intent.putExtra("packageName",packageName);
        App.getAppContext().startActivity(intent);
    }

    /**
     * Returns true at most once per FIVE_MINUTES_MS and moves the deadline forward each time it
     * does. Example: nextRefreshTime 0 gives true on the first call and sets the deadline to now
     * plus five minutes.
     */
    private boolean shouldRefresh(){
        boolean res=false;
        long currentTime = System.currentTimeMillis();
        if (currentTime>=nextRefreshTime){
            nextRefreshTime = currentTime + TimeConstants.FIVE_MINUTES_MS;
            res = true;
        }
        return res;
    }

    /**
     * Orders UsageStats by last use time, newest first; entries with equal times, or any pair
     * below API 21, compare as 0. Objects that are not UsageStats cause a ClassCastException in
     * the cast.
     */
    public class LastUsedComparator implements Comparator
    {
        @Override
        public int compare(Object o1, Object o2)
        {
            return compareLastUsed((UsageStats)o1, (UsageStats)o2);
        }

        public int compareLastUsed(UsageStats first, UsageStats second)
        {
            int res = 0;
            // android.app.usage.UsageStats.getLastTimeUsed() was introduced in API 21
            if (Build.VERSION.SDK_INT >= 21) {
                long timeA = first.getLastTimeUsed();
                long timeB = second.getLastTimeUsed();
                if (timeA > timeB) {
                    res = -1;
                }
                else if (timeA < timeB) {
                    res = 1;
                }
            }

            return res;
        }
    }
}
