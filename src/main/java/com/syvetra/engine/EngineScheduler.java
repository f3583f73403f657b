/*
 * Singleton that keeps scheduled scans in a ScheduledScanList, works out when each should next
 * run, and acts as the ScanListener for the scans it launches. createScheduledScan computes the
 * first time and stores the scan. When an alarm fires, launchScanCheckingConditions checks the
 * feature flag, the shared running-scan count and network connectivity. It then starts the scan,
 * delays it by a random 300 to 360 seconds with the defaults, or marks it pending and enables the
 * connectivity receiver, and for recurring scans books the next alarm. startScan passes this
 * object to initEngine, so the engine's onProgress triggers scanDevice and onScanCompleted clears
 * the engine, currentScanId and the persisted ids.
 */
package com.syvetra.engine;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.syvetra.aether.AetherUtils;
import com.syvetra.engine.IAvEngine.eScanPeriodicity;
import com.syvetra.engine.datamodel.IResult;
import com.syvetra.engine.datamodel.IScanStats;
import com.syvetra.engine.datamodel.LocatorDevice;
import com.syvetra.pandaav.ConfigKeys;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.InternetUtils;
import com.syvetra.utils.PackageUtils;
import com.syvetra.whitemark.IdsWhiteMark;
import com.syvetra.whitemark.WhiteMarkHelper;

import java.util.Calendar;
import java.util.TimeZone;

public class EngineScheduler implements ScanListener {

    public static final String SCHEDULED_SCAN_ALARM_ACTION = "com.syvetra.engine.EngineScheduler.SCHEDULED_SCAN_ALARM";
    public static final String SCHEDULED_SCAN_ALARM_EXTRA_SCANID = "com.syvetra.engine.EngineScheduler.SCHEDULED_SCAN_ALARM_EXTRA_SCANID";

    public static final String TAG = "EngineScheduler";

    //Initial magic numbers defined as defaults
    public static int scanIdRange = 1000000;

    //Base delay and random jitter in seconds for a delayed execution
    public static int delayBaseSeconds = 300;
    /**
     * With these defaults a delayed run lands 300 to 360 seconds from now.
     */
    public static int delayJitterSeconds = 60;
    //Upper bound in seconds for the random delay of an immediate scan
    public static int immediateJitterSeconds = 10;


    /**
     * Engine of the scan this scheduler started; it is set in startScan and cleared in
     * onScanCompleted, and onProgress does nothing while it is null.
     */
    IAvEngine engine = null;

    /**
     * Set in onProgress to the scan id, or "0" when no id was given; stopScan acts only when its
     * argument matches this value.
     */
    private String currentScanId = null;

    private static EngineScheduler instance = null;

    ScheduledScanList scheduleStore = ScheduledScanList.getInstance();

    private EngineScheduler() {
    }

    public static synchronized EngineScheduler getInstance() {
        if (instance == null) {
            instance = new EngineScheduler();
        }
        return instance;
    }

    //Convention followed: nextExecutionTime comes as null in order to schedule a scan
    //IMMEDIATELY.
    public synchronized boolean createScheduledScan(String scanId, Calendar nextExecutionTime,
                                                    IAvEngine.eScanPeriodicity recurrencePeriod,
                                                    com.syvetra.engine.ScanTimingConfig timingConfiguration) {


        long nextTimeMillis;
        boolean scansFeatureActive;
        ScheduledScan scheduledScan;
        String rawTimezone;
        String sentRecurrence;

        if (nextExecutionTime != null) {
            sentRecurrence = nextExecutionTime.getTimeInMillis() + "";
            rawTimezone = nextExecutionTime.getTimeZone().getID();
        }
        else
        {
            sentRecurrence = " IMMEDIATE";
            rawTimezone = " IMMEDIATE";
        }

        // recurrencePeriod must be non-null, since this log line calls toString on it.
        Log.d(TAG, "createScheduledScan: Creating new scheduled scan: \n  scan Id:" + scanId + "\n when_next:" + sentRecurrence + "\n timezone:" + rawTimezone + "\n period:" + recurrencePeriod.toString());

        //Check if scheduled scans feature is active now. If not, the scan will be created anyway but with disabled state
        scansFeatureActive = EngineScheduler.checkScheduledScansAvailable();

        //Scan is set a few seconds from now
        if(nextExecutionTime == null) {

            Log.d(TAG, "createScheduledScan: The scan is immediate.");

            TimeZone timeZone =  TimeZone.getDefault();
            // The run is placed 1 to 10 seconds from now in the device's default time zone, and
            // the timing config's originalStartTime, when present, names the iteration.
            scheduledScan = new ScheduledScan(scanId,getImmediateExecutionTime(),timeZone.getID(),recurrencePeriod, timingConfiguration);

            if (timingConfiguration != null)
                scheduledScan.currentIterationDate = timingConfiguration.originalStartTime;
        }
        //The scan was programmed to be launched in a date that is before the current one
        else if (nextExecutionTime.getTimeInMillis() < System.currentTimeMillis()) {

            Log.d(TAG, "createScheduledScan: Date of the past");

            //Scans with expired dates AND recurrence = NONE will be ignored
            if(recurrencePeriod == eScanPeriodicity.NONE) {
                Log.e(TAG, "createScheduledScan: The scan " + scanId + " datetime is earlier than now and periodicity is NONE. Do nothing!");
                return false;
            }

            scheduledScan = new ScheduledScan(scanId,nextExecutionTime.getTimeInMillis(),nextExecutionTime.getTimeZone().getID(),recurrencePeriod, timingConfiguration);
            Log.d(TAG, "createScheduledScan: The scan "+ scanId +"  is recurrent and the datetime is earlier than now. Calculating when it must be the next execution");

            //Calculate a new datetime
            nextTimeMillis = calculateNextTime(nextExecutionTime.getTimeInMillis(), recurrencePeriod, nextExecutionTime.getTimeZone().getID(), (timingConfiguration != null) ? timingConfiguration.periodicitySeconds : -1);

            // Example: a daily scan set for yesterday 09:00, with now at 10:00, first becomes
            // today 09:00, which is still past, and then tomorrow 09:00. A CUSTOM scan without a
            // positive periodicitySeconds keeps its past time, because calculateNextTime stops at
            // once.
            scheduledScan.when = nextTimeMillis;
            // The iteration date is formatted in the scan's own zone so that it matches the stored
            // timezone.
            Calendar cal = Calendar.getInstance(nextExecutionTime.getTimeZone());
            cal.setTimeInMillis(scheduledScan.when);
            scheduledScan.currentIterationDate = AetherUtils.formatDate(cal);;

        }
        else //Normal creation
        {
            Log.d(TAG, "createScheduledScan: It's a normal scheduled scan.");
            scheduledScan = new ScheduledScan(scanId,nextExecutionTime.getTimeInMillis(),nextExecutionTime.getTimeZone().getID(),recurrencePeriod, timingConfiguration);
            scheduledScan.currentIterationDate = AetherUtils.formatDate(nextExecutionTime);
        }


        //Add the scheduled scan to the schedule store
        scheduleStore.addScan(scheduledScan, scansFeatureActive);

        // The scan is stored whether or not the feature is on; the feature flag is handed to
        // addScan in both cases.
        if (!scansFeatureActive) {
            Log.w (TAG, "createScheduledScan: Alarm won't be created because the feature Scheduled Scans is deactivated (probably by license)");
        }

        // False is returned only for a past, non-recurring time; every other path stores the scan.
        return true;
    }

    public boolean removeAllScheduledScans() {

        // Returns true whether or not anything was deleted.
        if (scheduleStore.isEmpty()) {
            Log.d(TAG, "removeAllScheduledScans: No scheduled scans at the moment");
        } else {
            scheduleStore.deleteAll(true);
            Log.d(TAG, "removeAllScheduledScans: Scheduled scans have been deleted");
        }

        return true;
    }

    private synchronized void programNextExecution(Context context, ScheduledScan scheduledScan) {

        //Non recurrent scans won't be re-scheduled
        if (scheduledScan.periodicity == eScanPeriodicity.NONE) {
            Log.d(TAG, "programNextExecution: Scan " + scheduledScan.id +" is not recurrent. So we don't need to re-schedule it");
            return;
        }

        //Calculate the next execution time and update the scan
        scheduledScan.when = calculateNextTime(scheduledScan.when, scheduledScan.periodicity, scheduledScan.timezone, (scheduledScan.customParams != null) ? scheduledScan.customParams.periodicitySeconds : -1);
        // calculateNextTime starts from the previous when and loops until the time is after now,
        // so missed runs are skipped rather than replayed; when is updated before scheduleAlarm
        // reads the scan.
        Log.d(TAG, "programNextExecution: Creating the new alarm for the next execution time: " + scheduledScan.when);
        // The returned alarm id is kept on the scan so that updateScan persists it.
        scheduledScan.alarmId = scheduleStore.scheduleAlarm(context, scheduledScan);

        //Update the scan in the store
        scheduleStore.updateScan(scheduledScan);

    }

    private synchronized void programDelayedExecution (Context context, String scanId) {

        //Computes when will be the delayed execution
        long delayedExecutionTime = getDelayedExecutionTime();

        Log.d(TAG, "programNextExecution: Creating the new alarm for the delayed execution time: " + delayedExecutionTime);

        // Only the alarm moves; the scan's when stays on its regular slot, so the next
        // programNextExecution still advances from the original time.
        ScheduledScan scheduledScan = scheduleStore.findScan(scanId);

        // A scan missing from the store gets no delayed alarm.
        if (scheduledScan != null) {
            scheduledScan.alarmId = scheduleStore.scheduleAlarmForId(context, scanId, delayedExecutionTime);
            //Persist the new alarm info
            scheduleStore.updateScan(scheduledScan);
        }

    }

    /**
     * Returns the first time after now that is reached by stepping currentTime forward by whole
     * periods in the given zone; a zone ID that TimeZone does not recognise falls back to GMT.
     * NONE, or CUSTOM with a customInterval of zero or less, returns currentTime unchanged even
     * when it lies in the past.
     */
    private long calculateNextTime(long currentTime, eScanPeriodicity recurrence, String timeZone, int customInterval) {

        //The calendar fields are advanced instead of adding X to the milliseconds
        Calendar calNextTime = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
        // Advancing a calendar in the scan's zone keeps the wall-clock hour across daylight-saving
        // changes and respects month lengths, so a monthly add from 31 January lands on the last
        // day of February.
        calNextTime.setTimeInMillis(currentTime);
        // The loop tests <=, so a time exactly equal to now is also moved forward one period.
        long nextTimeMillis = currentTime;

        //Add x units of time to the next time while this is in the past
        while(nextTimeMillis <= System.currentTimeMillis()) {

            if (recurrence == eScanPeriodicity.DAILY) {
                //Since calendar.add will use the calendar in memory (not the timestamp we provide now) it's necessary
                //to reset the calendar to the new value in order to make a new calculation in the next iteration
                //This happens also in the rest of else if
                calNextTime.add(Calendar.DAY_OF_MONTH, 1);
                nextTimeMillis = calNextTime.getTimeInMillis();
            } else if(recurrence == eScanPeriodicity.WEEKLY) {
                calNextTime.add(Calendar.DAY_OF_MONTH, 7);
                nextTimeMillis = calNextTime.getTimeInMillis();
            } else if(recurrence == eScanPeriodicity.MONTHLY) {
                calNextTime.add(Calendar.MONTH, 1);
                nextTimeMillis = calNextTime.getTimeInMillis();
            }
            else if (recurrence == eScanPeriodicity.CUSTOM && customInterval > 0) {
                calNextTime.add(Calendar.SECOND, customInterval);
                nextTimeMillis = calNextTime.getTimeInMillis();
            }
            else {
                // Reached for NONE and for CUSTOM without a positive interval; since the time
                // would never change, looping on would never end.
                break;
            }
        }


        Log.d(TAG, "calculateNextTime: Calculating next time for currentTime:" + currentTime + " Periodicity:" + recurrence.toString() + " Timezone:" + timeZone);
        Log.d(TAG, "calculateNextTime: New time calculated: " + nextTimeMillis);
        Log.d(TAG, "calculateNextTime: New date calculated: " + AetherUtils.formatDate(calNextTime));

        return nextTimeMillis;


    }

    public boolean isEngineScanRunning() {
        // A new engine is created just to read the static scan counter, so the answer covers scans
        // started by any AnalysisEngine.
        return EngineFactory.createEngine(App.getAppContext()).isScanRunning();
    }

    public void stopScan(String scanId) {

        Log.i(TAG, "stopScan " + scanId);

        // Only the scan this scheduler launched can be stopped; any other id is just logged.
        if (this.currentScanId != null && this.currentScanId.equals(scanId)) {

            if (engine != null)
            {
                Log.i(TAG, "Stopping scan");
                // suspendScan sends nothing while the engine lacks a connection or a client id.
                engine.suspendScan();
            }
            else
            {
                Log.e(TAG, "stopScan: no engine");
            }
        }
        else
        {
            Log.i(TAG, "stopScan trying to stop scanId" + scanId + " but current is " + this.currentScanId);
        }
    }

    public void launchScanCheckingConditions(String scanId, Context context) {

        //Check if scheduled scans feature is active. If it isn't, it will do nothing.
        if (!checkScheduledScansAvailable()) {
            Log.w(TAG, "launchScanCheckingConditions: Scan aborted because the feature Scheduled Scans is deactivated (probably by license). Do nothing.");
            return;
        }

        //Check if there's a scan in progress. In this case the new scan will be scheduled again in a delayed time.
        if(isEngineScanRunning()) {
            Log.w(TAG, "launchScanCheckingConditions: There's a scan already running. Delaying scan.");
            // Returning here skips the recurrence update below; the delayed alarm brings the scan
            // back through this method, which books the next period at that point.
            programDelayedExecution(App.getAppContext(), scanId);
            return;
        }

        // Both branches fall through to the recurrence update, so a recurring scan gets its next
        // alarm whether it ran now or went pending.
        if (scanConditionsAreMet(context)) {
            Log.i(TAG, "launchScanCheckingConditions: Alarm scan ID: " + scanId);
            startScan(context, scanId);
        }
        else {
            Log.w(TAG, "launchScanCheckingConditions: Adding scan to pending list because the conditions for launching it now are not met.");

            //Listen to system intents so the pending scan can be launched later
            if (setScanPending(scanId)) {
                setSubscriptionToSystemIntents(context, true);
            }

        }

        //If this is a recurrent scheduled scan, update its scheduled parameters and persist the changes.
        ScheduledScan scheduledScan = scheduleStore.findScan(scanId);

        if (scheduledScan == null)
            Log.d(TAG, "launchScanCheckingConditions: Can't find the scan with id " + scanId + " in the list. Possible cause: Inmediate analysis.");
        else if (scheduledScan.periodicity != eScanPeriodicity.NONE) {
            // Formatted before programNextExecution advances when, so currentIterationDate
            // records the run happening now.
            Calendar calNextStartTime = Calendar.getInstance(TimeZone.getTimeZone(scheduledScan.timezone));
            calNextStartTime.setTimeInMillis(scheduledScan.when);
            scheduledScan.currentIterationDate = AetherUtils.formatDate(calNextStartTime);
            //Since this is a recurrent scheduled scan we program its next execution
            programNextExecution(context, scheduledScan);
        }

    }


    public void startScan(Context context, String scanId) {

        boolean setupFailed = false;

        // The previous engine reference is replaced by a new AnalysisEngine on every start.
        engine = EngineFactory.createEngine(context);
        if(engine != null) {
            ScheduledScan engine_config = scheduleStore.findScan(scanId);

            if (engine_config != null) {

                //Unset the pending state of the scan
                if (engine_config.pending){
                    // The pending flag is cleared first, so the scan is no longer marked pending
                    // even if it then times out.
                    clearScanPending(engine_config);
                }


                // A scan that is missing from the store or past its timeout is not run; a timeout
                // broadcast is sent instead.
                if (engine_config.hasTimedOut()) {
                    setupFailed = true;
                }
            }
            else {
                setupFailed = true;
            }

            if (!setupFailed) {
                Log.i(TAG, "init engine with scanId " + scanId);
                // Passing this object as the listener routes the engine's progress and completion
                // callbacks to onProgress and onScanCompleted below.
                engine.initEngine(this, scanId);
            }
            else
            {
                sendIntentScanTimedOut(scanId);
            }
        }
        else {
            Log.e(TAG, "startScan: Can't get an instance of the engine");
        }
    }

    public void loadScheduledScans(Context context) {
        // Cancels every alarm held by the store; the context is not used.
        scheduleStore.cancelAllAlarms();
   }

    public void saveScheduledScans(Context context) {
        // Asks the store to restore its alarms; the context is not used.
        scheduleStore.restoreAlarms();
    }

    @Override
    public void onScanCompleted(IScanStats stats, ScanListener.ScanStatus status) {
        Log.i(TAG, "onScanComplete");
        // With engine cleared, later onProgress calls do nothing until startScan runs again.
        currentScanId = null;
        engine = null;

        SettingsManager settings = new SettingsManager(App.getAppContext());
        // Removes the two values onProgress wrote when the scan began.
        settings.removeItem(ConfigKeys.SCHEDULED_SCAN_CLIENT_ID);
        settings.removeItem(ConfigKeys.SCHEDULED_SCAN_ID);
    }

    @Override
    public void onResult(IResult result) {

    }

    @Override
    public void onProgress(String scanId, int clientId) {

        Log.d(TAG, "onEngineReady: Engine ready for clientId " + clientId + " ScanId = " + ((scanId == null) ? "null" :scanId));

        // Called on every engine event; nothing happens unless startScan has set an engine.
        if ( (engine != null) ) {

            LocatorDevice locator = new LocatorDevice() ;

            if (scanId != null) {
                try {
                    Log.d(TAG, "onEngineReady: ClientId " + clientId + " ScanId: " + scanId);
                } catch (Exception e) {
                    Log.e(TAG, "onEngineReady: _clientContext is not null but not a scanId either!");
                    Log.exception(e);
                }
            }
            else {
                scanId = null;
            }

            //Checks if it's useful to start this scan.
            if (engine.isScanRunning()) {
                Log.w(TAG, "startScan: There's a scan already running. Delaying scan.");
                programDelayedExecution(App.getAppContext(), scanId);
                return;
            }


            if (scanId != null) {
                currentScanId = scanId;

                Log.d(TAG, "onEngineReady: Starting scan with Id " + scanId);

                EngineScheduler scheduler = EngineScheduler.getInstance();

                // Search the scheduled scan with the proper scanId in order to retrieve its scanName
                ScheduledScan scan = scheduler.getScheduledScan(scanId);

                // The policy's scan name, not the scheduled id, is what reaches scanDevice and the
                // engine's internal listener; an unknown id gives an empty name.
                String scanName = (scan != null) ? ScanPolicyFactory.createScanPolicy(scan).getScanName() : "";

                engine.scanDevice(locator, scanName, IAvEngine.ScanType.TYPE_SCHEDULED);
            } else {
                Log.d(TAG, "onEngineReady: Starting scan without Id");
                // A run without a scan id is tracked as "0", so stopScan("0") is what matches it.
                currentScanId = "0";
                engine.scanDevice(locator, "0", IAvEngine.ScanType.TYPE_SCHEDULED);
            }


            SettingsManager settings = new SettingsManager(App.getAppContext());
            // Persisted while the scan runs and removed again in onScanCompleted.
            settings.setConfigInt(ConfigKeys.SCHEDULED_SCAN_CLIENT_ID, clientId);
            settings.setConfigString(ConfigKeys.SCHEDULED_SCAN_ID, currentScanId);

        }
    }

    @Override
    public void onPathScanned(String path) {

    }




    /**
     * Marks the stored scan pending and returns whether updateScan succeeded; an unknown id
     * returns false, and the caller then leaves the connectivity receiver alone.
     */
    private synchronized boolean setScanPending(String scanId) {

        boolean res = false;

        ScheduledScan scan = scheduleStore.findScan(scanId);

        if (scan != null) {

            scan.pending = true;
            res = scheduleStore.updateScan(scan);
            Log.d(TAG, "setScanPending: Added scan with id " + scanId + " to the pending list");

        }
        else {

            Log.w(TAG, "setScanPending: Scan " + scanId + " does not exists in the persistent scheduled list. It should. Do nothing");
            res = false;
        }

        return res;
    }

    public synchronized void clearScanPending(ScheduledScan scan) {

        scan.pending = false;
        scheduleStore.updateScan(scan);

    }

    public void removeScanFromList(ScheduledScan scan) {

        Log.d(TAG, "removeScanFromList: Removing scan with id " + scan.id + " from the list");

        // Delete the scan permanently
        scheduleStore.deleteScan(scan);

    }

    public void removeScanById(String scanId) {

        ScheduledScan scan = scheduleStore.findScan(scanId);

        if (scan != null) {
            removeScanFromList(scan);
        }
        else {
            Log.d(TAG, "removeScanFromList: scan with id " + scanId + " not found");
        }
    }

    public ScheduledScan getNextPendingScan() {

        // Returns the store's first enabled scan, pending or not, or null when there is none.
        ScheduledScan retval = scheduleStore.getFirstEnabledScan();

        if (retval == null)
            Log.w(TAG, "getNextScanOnPendingList: There are no pending scans. Returning null");

        return retval;
    }

    public void setSubscriptionToSystemIntents(Context context, boolean status) {

        // Toggles the manifest-declared connectivity receiver component itself; PackageManager
        // keeps that enabled state across process restarts.
        ComponentName receiver = new ComponentName(context, EngineSchedulerConnectivityReceiver.class);
        PackageManager pm = PackageUtils.getPackageManager(context);

        if (pm != null) {
            //Using the DONT_KILL_APP flag in case we change the state of our own app
            int laststatus = pm.getComponentEnabledSetting(receiver);
            pm.setComponentEnabledSetting(receiver, (status) ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            Log.d(TAG, "setSubscriptionToSystemIntents. Last status: " + laststatus + " New status: " + ((status) ? "enabled" : "disabled"));
        }
        else {
            Log.d(TAG, "setSubscriptionToSystemIntents. Invalid package manager");
        }

    }

    //The only condition checked for launching a scan is that the device is connected to a network
    public boolean scanConditionsAreMet (Context context) {

        boolean retval;
        boolean isDeviceConnected;

        //Check if the device is connected to a network
        isDeviceConnected = InternetUtils.isNetworkConnected(context);

        //set value
        retval = isDeviceConnected;

        if(!retval) {
            Log.w(TAG, "scanConditionsAreMet: Conditions for launching the scan not met. isDeviceConnected: " + isDeviceConnected);
        }

        return retval;
    }

    private long getDelayedExecutionTime () {

        // With the defaults, randomInt(300, 360) picks the delay in seconds, so 330 gives now plus
        // 330000 ms; the product is int arithmetic, so the delay must stay under about 2147483
        // seconds.
        int randomDelayInSeconds = CommonUtils.randomInt (delayBaseSeconds, delayBaseSeconds + delayJitterSeconds);

        return System.currentTimeMillis() + (randomDelayInSeconds * 1000);
    }

    private long getImmediateExecutionTime () {

        // Between 1 and immediateJitterSeconds seconds, which is 10 by default.
        int randomDelayInSeconds = CommonUtils.randomInt (1, immediateJitterSeconds);

        return System.currentTimeMillis() + (randomDelayInSeconds * 1000);
    }

    public static void setScheduledScansActive(boolean schedScansActive) {
        SettingsManager settings = new SettingsManager(App.getAppContext());
        settings.setConfigBool(ConfigKeys.SCHEDULED_SCANS_ACTIVE, schedScansActive);

    }

    public static boolean isScheduledScansActive() {
        SettingsManager settings = new SettingsManager(App.getAppContext());

        // Defaults to true when the setting was never written.
        return settings.getConfigBoolean(ConfigKeys.SCHEDULED_SCANS_ACTIVE,true);
    }


    public static boolean checkScheduledScansAvailable() {

        // The white-mark capability and the user setting must both be on.
        boolean bres = (WhiteMarkHelper.getInstance().isAvailable(IdsWhiteMark.HAS_SCHEDULED_SCANS) && isScheduledScansActive());
        Log.d(TAG, "isScheduledScansActive: " + bres);
        return bres;
    }

    public ScheduledScan getScheduledScan(String scanId) {

        ScheduledScan res = null;

        // A null id returns null without querying the store.
        if (scanId != null)
            res = scheduleStore.findScan(scanId);
        else
            res = null;

        return res;
    }

    private void sendIntentScanTimedOut(String scanId) {

        Intent responseIntent = new Intent();
        responseIntent.setAction("com.syvetra.engine.EVENT_SCAN_TIMEOUT");
        // setPackage limits delivery to receivers inside this app.
        responseIntent.setPackage(App.getAppContext().getPackageName());

        responseIntent.putExtra("com.syvetra.engine.EVENT_PARAM_SCANID", scanId);

        App.getAppContext().sendBroadcast(responseIntent);

        Log.i(TAG, "sendIntentScanTimedOut " + scanId);
    }

}
