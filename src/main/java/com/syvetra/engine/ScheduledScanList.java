package com.syvetra.engine;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.utils.App;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Provides access to the list of Scheduled Scans (ScheduledScanList)
 */
public class ScheduledScanList
{
    public static final String LOG_TAG = "ScheduledScanList";
    private static ScheduledScanList list = null;

    public enum ScanType {
        SCHEDULED_SCANS
    }

    /**
     * Scans live in a synchronized list. Every compound operation below also locks on that list,
     * because iterating a synchronized list is only safe while holding its monitor.
     */
    public class ScanList {
        @com.google.gson.annotations.SerializedName("scans")
        public List<ScheduledScan> scans = Collections.synchronizedList(new ArrayList<ScheduledScan>());
    }

    /**
     * Stored map from scan id to the PendingIntent request code of its alarm, plus the last code
     * handed out. Keeping one code per id lets a later schedule or cancel reach the same alarm.
     */
    private class RequestCodeStore {
        @com.google.gson.annotations.SerializedName("lastRequestCode")
        short lastRequestCode = 0;

        @com.google.gson.annotations.SerializedName("requestCodeMap")
        HashMap<String,Integer> requestCodeMap = new HashMap<String,Integer>();
    }

    private ScanList scanList = null;

    /**
     * Holds internally the Scan Type we are managing
     */
    private ScanType scanType = null;

    /**
     * Holds the request codes mapping
     */
    private RequestCodeStore requestCodes = null;

    /**
     * Constructor for the class
     * @param type scan list type
     */
    private ScheduledScanList( ScanType type )
    {
        this.scanList = new ScanList();

        scanType = type;

        // Stored scans replace the empty list. A missing or unreadable value still yields an
        // empty, non-null list.
        scanList = loadScans(this.scanType);

        requestCodes = loadRequestCodes();
    }

    /**
     * Gets the ScheduledScanList instance
     * @return The only instance of the ScheduledScanList
     */
    synchronized public static ScheduledScanList getInstance()
    {
        // Created on the first call, which is also when stored scans and request codes are read
        // from settings.
        if ( list == null )
        {
            list = new ScheduledScanList(ScanType.SCHEDULED_SCANS);
        }

        return list;
    }

    /**
     * Adds a scan to the list
     * @param scan Scan to add
     * @param scheduleAlarm indicates true if the alarm should be scheduled
     */
    public void addScan( ScheduledScan scan, boolean scheduleAlarm )
    {
        synchronized ( scanList.scans ) {
            Log.d(LOG_TAG, "add: Adding scan " + scan.id + " to list " + this.scanType.toString() );
            // No check for an existing id. Adding the same id twice keeps both entries, and find,
            // update and delete act on the first.
            scanList.scans.add(scan);
            /* Add the alarm with the due time */
            if ( scheduleAlarm == true )
            {
                // The alarm id is set before saving so the stored record carries it.
                scan.alarmId = scheduleAlarm(App.getAppContext(), scan);
            }
            saveScans();
        }
    }

    /**
     * Checks if there is any item in the list
     * @return true if the list holds no scans
     */
    public boolean isEmpty()
    {
        return ((scanList == null) || (scanList.scans.isEmpty()));
    }

    /**
     * Delete all the scans on the list.
     * @param removeAlarms if true, then the alarms of the scans are removed
     */
    public void deleteAll( boolean removeAlarms )
    {
        synchronized ( scanList.scans ) {
            Log.d(LOG_TAG, "deleteAll: Deleting all scans. Type:" + this.scanType.toString() + ". Remove alarms: " + removeAlarms);

            if (removeAlarms == true) {

                if ((scanList.scans != null) && (scanList.scans.isEmpty() == false)) {

                    Log.d( LOG_TAG, "deleteAll: Flag removeAlamrs is true. Removing alaar" );

                    for ( ScheduledScan item : scanList.scans) {
                        cancelAlarm(App.getAppContext(), item);
                    }
                } else {
                    Log.w(LOG_TAG, "deleteAll: No scheduled scans saved! Do nothing.");
                }
            }
            // The list is emptied and saved even when removeAlarms is false, which leaves any
            // alarms and their request codes registered.
            scanList.scans.clear();
            saveScans();
        }
    }

    /**
     * Delete the scan on the list.
     * @param scan scan to delete
     */
    public void deleteScan( ScheduledScan scan )
    {
        synchronized ( scanList.scans )
        {
            Log.d(LOG_TAG, "delete: Delete scan " +  scan.id +
                  " Type:" + this.scanType.toString() );

            if ((scanList.scans == null) || (scanList.scans.isEmpty() == true)) {
                Log.w(LOG_TAG, "delete: No scheduled scans saved! Do nothing.");
                return;
            }

            Log.i(LOG_TAG, "delete: list size " + scanList.scans.size());

            int index = -1;

            // Matched by id, not by identity, so a copy of a listed scan still deletes it. Only
            // the first match is removed.
            for ( int i = 0; i < scanList.scans.size(); i++)
            {
                String id = scanList.scans.get(i).id;

                Log.i(LOG_TAG, "list index " + i + " id:" + id + ": target:" + scan.id + ":" );
                if ( id.equals(scan.id) ) {

                    Log.i(LOG_TAG, "element found at index " + i );

                    index = i;
                    break;
                }
            }

            if (index !=  -1) {
                Log.d(LOG_TAG, "delete: Scan " + scan.id + " deleted successfully");
                // Only the list entry goes. An alarm or request code registered for this id is
                // left as is.
                scanList.scans.remove(index);
                saveScans();
            } else
                Log.w(LOG_TAG, "delete: Scan " + scan.id + " not deleted because not found" );
        }
    }

    /*
     * Returns the first scan on the list which is enabled
     */
    public ScheduledScan getFirstEnabledScan()
    {
        synchronized ( scanList.scans )
        {
            ScheduledScan scan = null;

            if (isEmpty() == false) {
                for (ScheduledScan item : scanList.scans) {
                    // Returns the first entry in list order whose pending flag is set, or null.
                    if (item.pending == true) {
                        scan = item;
                        break;
                    }
                }
            }

            return scan;
        }
    }

    /**
     * Loads the scheduled scans from the settings
     * @return List of scans
     */
    private ScanList loadScans( ScanType scanType )
    {
        Log.d(LOG_TAG, "loadScheduledScans: Loading the list from settings");
        ScanList scans = new ScanList();

        // Obtain the scan list from the settings
        SettingsManager settings = new SettingsManager(App.getAppContext());

        String scansJson = settings.getConfigString(PreferenceKeys.scheduledScanList, null);

        if (scansJson == null)
        {
            Log.d(LOG_TAG, "loadScheduledScans: No scans stored in settings");
        }
        else
        {
            try
            {
                // A parse failure falls to the catch and returns the empty list. The next save
                // then overwrites the stored value with it.
                scans = (ScanList)new com.google.gson.Gson().fromJson(scansJson, ScanList.class);
                if ( scans == null ) {
                    scans = new ScanList();
                }
                Log.d(LOG_TAG, "loadScheduledScans: Alarms loaded: " + scansJson);
            }
            catch ( Exception ex )
            {
                Log.e(LOG_TAG, "loadScheduledScans: Exception ");
                Log.exception(ex);
            }
        }
        return scans;
    }

    /**
     * Saves the scheduled scans to the settings
     */
    private void saveScans()
    {
        com.google.gson.Gson gson = new com.google.gson.GsonBuilder().setPrettyPrinting().create();
        // The whole list is written each time. Every caller holds the list lock, so the snapshot
        // is consistent.
        String jsonStr = gson.toJson((Object)scanList);
        // Store the scan list in the settings
        SettingsManager settings = new SettingsManager(App.getAppContext());
        settings.setConfigString(PreferenceKeys.scheduledScanList, jsonStr);
        Log.d(LOG_TAG, "saveScheduledScans: Scans saved: " + jsonStr);
    }

    /**
     * Finds a scan with the given if in the list
     * @param scanId Id of the scan to find
     * @return ScheduledScan scan if found, or null if not found
     */
    public ScheduledScan findScan( String scanId)
    {
        synchronized ( scanList.scans )
        {
            ScheduledScan scan = null;


            if (isEmpty() == false) {
                for (ScheduledScan item : scanList.scans) {
                    if (item.id.equals(scanId)) {
                        // Found
                        scan = item;
                        break;
                    }
                }

                Log.d(LOG_TAG, "findScanInList: Scan " + scanId + (scan != null ? " found" : " not found"));
            } else {
                Log.w(LOG_TAG, "findScanInList: The list of scans is empty!");
            }

            return scan;
        }
    }

    /**
     * Saves the list if the given scan is in it.
     * @param scan ScheduledScan element to update
     * @return True if found and updated, false if not found.
     */
    public boolean updateScan(ScheduledScan scan )
    {
        boolean found = false;

        if ( scan == null )
        {
            return false;
        }

        synchronized (scanList.scans)
        {
            if ( isEmpty() == false )
            {
                // Look for the scan in the list
                for (ScheduledScan item : scanList.scans)
                {
                    // The passed object is never stored; the save writes the list's own entries.
                    // Changes persist only if made on the instance that is in the list, and
                    // another object with the same id only triggers a save.
                    if (scan.id.equals(item.id))
                    {
                        // Found
                        found = true;
                        break;
                    }
                }

                // Save the list if the scan was found
                if (found == true )
                {
                    saveScans();
                    Log.d(LOG_TAG,"updateElement: Element " + scan.id + " found. Updated");
                }
                else
                {
                    Log.d(LOG_TAG,"updateElement: Element " + scan.id + " not found.");
                }
            }
            else
            {
                Log.w(LOG_TAG,"updateElement: The list of scans is empty! Do nothing.");
            }
        }
        return found;
    }

    /**
     * Schedules a scan
     * @param context application context
     * @param scan ScheduledScan scan to schedule
     * @return The android id of the alarm request
     */
    public int scheduleAlarm( Context context, ScheduledScan scan )
    {
        return scheduleAlarmForId( context, scan.id, scan.when );
    }

    /**
     * Schedules a scan with the given Id and time
     * @param context application context
     * @param scanId scan id to schedule
     * @param dueTime time in milliseconds to program the alarm
     * @return The android id of the alarm request
     */
    public int scheduleAlarmForId( Context context, String scanId, long dueTime )
    {
        /* Get the alarm manager */
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        /* Hand the intent to the receiver */
        Intent intent = new Intent(context, EngineSchedulerReceiver.class);
        intent.setAction("com.syvetra.engine.EngineScheduler.SCHEDULED_SCAN_ALARM");
        // Add the id extra to the intent
        intent.putExtra("com.syvetra.engine.EngineScheduler.SCHEDULED_SCAN_ALARM_EXTRA_SCANID", scanId );
        int scanAlarmId = getAlarmId( scanId );

        // Request code, action and component identify the PendingIntent; extras are not part of
        // that match. With FLAG_UPDATE_CURRENT, scheduling the same id again replaces the earlier
        // alarm and refreshes its extra instead of adding a second alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, scanAlarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

	    // From API 19, set() may be deferred and batched, so setExact keeps the due time. RTC uses
	    // wall-clock time and does not wake the device, and a time already past fires at once.
	    if ( Build.VERSION.SDK_INT >= 19 ) {
            am.setExact(AlarmManager.RTC, dueTime, pendingIntent);
        } else {
            am.set(AlarmManager.RTC, dueTime, pendingIntent);
        }

        Log.d(LOG_TAG, "addAlarm: new alarm programmed for scanID: " + scanId +
              "  Due time ms:" + dueTime);
        return scanAlarmId;
    }

    /**
     * Cancels the alarm of the scan and removes its request code.
     * @param context application context
     * @param scan scan whose alarm is canceled
     * @return int request code of the canceled alarm
     */
    public int cancelAlarm( Context context, ScheduledScan scan )
    {
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, EngineSchedulerReceiver.class);
        intent.setAction("com.syvetra.engine.EngineScheduler.SCHEDULED_SCAN_ALARM");
        // This intent has no extra, but extras are ignored when matching, so it resolves to the
        // PendingIntent made in scheduleAlarmForId for the same code. For an id with no stored
        // code, a new code is allocated here and dropped again below.
        int alarmId = getAlarmId( scan.id );

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pendingIntent);
        // Cancelling the PendingIntent as well leaves no live token with this code.
        pendingIntent.cancel();

        // After removal, the next schedule for this id gets a fresh request code.
        removeAlarmId( scan.id );

        Log.d(LOG_TAG, "removeAlarm: Removing alarm of scanId:" + scan.id +
                "  Due time was:" + scan.when);
        return alarmId;
    }

    /*
     * Cancel the alarms for the scans but don't touch on the list.
     */
    public void cancelAllAlarms()
    {
        synchronized ( scanList.scans )
        {
            if ( isEmpty() == true )
            {
                Log.w(LOG_TAG,"removeOnlyAlarms: The list of scans is empty! Do nothing.");
                return;
            }

            Log.d(LOG_TAG,"removeOnlyAlarms: removing alarms of the scan list " + this.scanType.toString() );

            // Items keep their alarmId values and the list is not saved. Only the alarms and
            // request codes are removed.
            for ( ScheduledScan item : scanList.scans )
            {
                // Cancel the alarm with the due time
                cancelAlarm( App.getAppContext(), item );
            }
        }
    }

    /*
     * Restore the alarms for the scans but don't touch on the list.
     */
    public void restoreAlarms()
    {
        synchronized ( scanList.scans )
        {
            if ( isEmpty() == true )
            {
                Log.w(LOG_TAG,"restoreAlarms: The list of scans is empty! Do nothing.");
                return;
            }

            Log.d(LOG_TAG,"restoreAlarms: restoring alarms of the scan list " + this.scanType.toString() );

            // Every listed scan is rescheduled at its stored dueTime, pending or not. Ids that
            // still have a request code reuse it, so existing alarms are replaced rather than
            // duplicated.
            for ( ScheduledScan item : scanList.scans )
            {
                Log.i(LOG_TAG,"restore alarm for scan id " + item.id );
                // Add the alarm with the due time
                item.alarmId = scheduleAlarm( App.getAppContext(), item );
            }
        }
    }



    /**
     * Returns the stored request code for the id, or allocates the next one and persists it. Codes
     * start at 1, and 0 or negatives are never issued. -1 comes back only if something throws.
     */
    synchronized private int getAlarmId( String scanId )
    {
        int alarmId = -1;
        try
        {
            Integer code = requestCodes.requestCodeMap.get(scanId);

            if (code != null) {
                alarmId = code.intValue();
            } else {
                // The counter is a short: 32767 + 1 wraps to -32768, which resets it to 1.
                requestCodes.lastRequestCode = (short) (requestCodes.lastRequestCode + 1);
                if (requestCodes.lastRequestCode <= 0 ) {
                    requestCodes.lastRequestCode = 1;
                }
                alarmId = requestCodes.lastRequestCode;
                requestCodes.requestCodeMap.put(scanId, (Integer) alarmId);
                // Saved at once so the code survives a restart and a later cancel finds the same
                // alarm.
                saveRequestCodes( requestCodes );
            }
        }
        catch (Exception ex )
        {
            Log.exception(ex);
        }
        Log.i(LOG_TAG, "getAlarmId " + alarmId + " for scanId " + scanId );
        return alarmId;
    }

    synchronized private void removeAlarmId( String scanId )
    {
        Log.i(LOG_TAG, "removeAlarmId for scanId " + scanId );
        requestCodes.requestCodeMap.remove(scanId);
        saveRequestCodes( requestCodes);
    }

    /**
     * Loads the scheduled scan request codes from the settings
     * @return Request codes store
     */
    private RequestCodeStore loadRequestCodes()
    {
        RequestCodeStore alarmCodes = null;
        try {
            // Obtain the info from the settings
            SettingsManager settings = new SettingsManager(App.getAppContext());

            String alarmCodesJson = settings.getConfigString(PreferenceKeys.scheduledScanRequestCodeMap, null);

            // Parse the JSON
            if (alarmCodesJson != null) {
                alarmCodes = (RequestCodeStore) new com.google.gson.Gson().fromJson(alarmCodesJson, RequestCodeStore.class);
            }
        } catch ( Exception ex )
        {
            Log.exception(ex);
        }

        // Missing, unreadable or null-parsed data all fall back to an empty store with the counter
        // at 0.
        if ( alarmCodes == null )
        {
            alarmCodes = new RequestCodeStore();
        }
        return alarmCodes;
    }

    /**
     * Saves the scheduled scan request codes to the settings
     */
    private void saveRequestCodes( RequestCodeStore alarmCodes )
    {
        com.google.gson.Gson gson = new com.google.gson.Gson();
        String jsonStr = gson.toJson((Object)alarmCodes);

        if ( jsonStr != null )
        {
            // Store the request codes in the settings
            SettingsManager settings = new SettingsManager(App.getAppContext());
            settings.setConfigString(PreferenceKeys.scheduledScanRequestCodeMap, jsonStr);
        }
    }
}
