/*
 * Keeps named schedules, each with an interval and a last-sent value, in an in-memory map and
 * mirrors that map to scheduledata.json in the AetherUtils base directory. The single instance is
 * built on the first getInstance call, which loads once: seven defaults are inserted first, then
 * entries from the file are laid over them by name. Every public mutator is synchronized, changes
 * the map and then rewrites the whole file. getSchedules hands out a new map holding the same
 * schedule objects.
 */
package com.syvetra.aether;

import android.content.Context;

import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.utils.CommonUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleManager {

    public static final String SCHEDULE_FILE_TAG = "ScheduleFile";

    private static final String SCHEDULES_KEY = "Schedules";
    private static final String SCHEDULE_NAME_KEY = "ScheduleName";
    private static final String INTERVAL_KEY = "Interval";
    private static final String LAST_SENT_KEY = "LastSent";
    private static final String SCHEDULE_FILE_NAME = "scheduledata.json";

    /**
     * Built on the first getInstance call and kept for the life of the process; the map is loaded
     * only then.
     */
    private static ScheduleManager instance = null;

    /**
     * Keyed by schedule name, and each value's name field holds the same string, so save and load
     * round-trip by name.
     */
    private Map<String, AetherScheduleData> schedules = null;

    private ScheduleManager() {
        load();
    }

    public static synchronized ScheduleManager getInstance(Context ctx) {
        if(instance == null)
        {
            instance = new ScheduleManager();
        }

        return instance;
    }

    /**
     * Defaults go in first so that a missing file, an unreadable file or bad JSON still leaves all
     * seven schedules. File entries then replace defaults with the same name, and names not in the
     * file keep their defaults.
     */
    private void load() {
        String scheduleDataFilePath = AetherUtils.getDirPath(SCHEDULE_FILE_NAME);

        schedules = new HashMap<String, AetherScheduleData>();
        addDefaultSchedules();

        try {
            File scheduleDataFile = new File(scheduleDataFilePath);
            if (scheduleDataFile.exists()) {
                String scheduleDataContent = FileUtils.readFileToString(scheduleDataFile, "UTF-8");

                if (scheduleDataContent != null) {
                    parseSchedules(scheduleDataContent, schedules);
                }
            }
        } catch (Exception ex) {
            Log.exception(ex);
        }
    }

    /**
     * All seven defaults use an interval of 1440 and lastSent 0; because load always inserts them
     * first, removed or cleared defaults come back on the next load.
     */
    private void addDefaultSchedules() {
        AetherScheduleData checkPolicy = new AetherScheduleData();
        checkPolicy.name = "checkpolicy";
        checkPolicy.interval = 1440L;
        checkPolicy.lastSent = 0;

        AetherScheduleData agentStatus = new AetherScheduleData();
        agentStatus.name = "status";
        agentStatus.interval = 1440L;
        agentStatus.lastSent = 0;

        AetherScheduleData agentReport = new AetherScheduleData();
        agentReport.name = "report";
        agentReport.interval = 1440L;
        agentReport.lastSent = 0;

        AetherScheduleData softwareInventory = new AetherScheduleData();
        softwareInventory.name = "softwareinventory";
        softwareInventory.interval = 1440L;
        softwareInventory.lastSent = 0;

        AetherScheduleData hardwareInventory = new AetherScheduleData();
        hardwareInventory.name = "hardwareinventory";
        hardwareInventory.interval = 1440L;
        hardwareInventory.lastSent = 0;

        AetherScheduleData checkingTasks = new AetherScheduleData();
        checkingTasks.name = "checktasks";
        checkingTasks.interval = 1440L;
        checkingTasks.lastSent = 0;

        AetherScheduleData checkingActions = new AetherScheduleData();
        checkingActions.name = "checkactions";
        checkingActions.interval = 1440L;
        checkingActions.lastSent = 0;

        schedules.put(checkPolicy.name, checkPolicy);
        schedules.put(agentReport.name, agentReport);
        schedules.put(agentStatus.name, agentStatus);
        schedules.put(softwareInventory.name, softwareInventory);
        schedules.put(hardwareInventory.name, hardwareInventory);
        schedules.put(checkingTasks.name, checkingTasks);
        schedules.put(checkingActions.name, checkingActions);
    }


     /**
      * Needs a top-level "Schedules" array; without it the JSONException is caught and nothing is
      * added. An element that does not deserialize is skipped. A non-object element throws out of
      * the loop, so entries read before it are kept and later ones are lost. When two entries
      * share a name, the later one wins.
      */
     private void parseSchedules(final String content, final Map<String, AetherScheduleData> schedulesList) {

        try {
            JSONObject jsonResult = new JSONObject(content);
            if (jsonResult != null) {
                // get the array with schedule data objects
                JSONArray jsonArray = jsonResult.getJSONArray(SCHEDULES_KEY);
                int len = jsonArray.length();
                if (len > 0) {
                    for (int i = 0; i < len; i++) {
                        JSONObject jsonObj = jsonArray.getJSONObject(i);
                        AetherScheduleData schedule = deserialize(jsonObj);
                        if(schedule != null) {
                            schedulesList.put(schedule.name, schedule);
                        }
                    }
                }
            }
        }catch(Exception ex) {
            Log.exception(ex);
        }
    }

    /**
     * Serializes every schedule into one {"Schedules":[...]} object and overwrites the file. A
     * null map writes nothing. A JSON error skips the write and leaves the old file in place. A
     * failed write is only logged, so memory and disk can differ until the next successful save.
     */
    private void save(final Map<String, AetherScheduleData> schedulesList)
    {
        boolean writeFile = true;
        Log.i(SCHEDULE_FILE_TAG, "Write schedule data file");
        if(schedulesList != null) {
            // create here the json object with all schedules
            JSONObject json = new JSONObject();

            // get the size of the schedules map
            if(schedulesList.size() > 0){

                JSONArray jsArray = new JSONArray();

                try {
                    // Now iterate over the map values and put them in the a new json array
                    for (String id : schedulesList.keySet()) {
                        // HashMap iteration order decides the array order, so entries in the file
                        // have no fixed sequence.
                        jsArray.put(serialize(schedulesList.get(id)));
                    }
                    // Put the array in the json object
                    json.put(SCHEDULES_KEY, jsArray);
                } catch (JSONException e) {
                    Log.i(SCHEDULE_FILE_TAG, "Exception creating json file " + e);
                    Log.exception(e);
                    writeFile = false;
                }
            } else {
                try {
                    // Persist the empty state so old schedules are not reloaded
                    json.put(SCHEDULES_KEY, new JSONArray());
                } catch (JSONException e) {
                    Log.exception(e);
                    writeFile = false;
                }
            }

            if (writeFile == true) {
                Log.i(SCHEDULE_FILE_TAG, "Write schedule data json " + json);
                // write a new file with fresh data
                try {
                    // The file is written only when ensureDirectoryExists reports true for the
                    // base directory.
                    if(CommonUtils.ensureDirectoryExists(AetherUtils.getBaseDir(), true)) {
                        FileUtils.write(new File(AetherUtils.getDirPath(SCHEDULE_FILE_NAME)), json.toString());
                    }
                }catch(Exception err) {
                    Log.e(SCHEDULE_FILE_TAG, "File write failed: " + err.toString());
                }
            }
        }

    }

    /**
     * Writes the name, interval and last-sent value under their three keys and returns null if any
     * put throws.
     */
    private JSONObject serialize(final AetherScheduleData schedule) {
        JSONObject scheduleObject = new JSONObject();
        boolean result = true;

        try{
            scheduleObject.put(SCHEDULE_NAME_KEY, schedule.name);
            scheduleObject.put(INTERVAL_KEY, schedule.interval);
            scheduleObject.put(LAST_SENT_KEY, schedule.lastSent);

            Log.i(SCHEDULE_FILE_TAG, "serialize schedule data " + scheduleObject.toString());
        }catch (JSONException e) {
            Log.exception(e);
            result = false;
        }

        return (result == false) ? null : scheduleObject;
    }


    /**
     * All three keys are required; a missing or mistyped one returns null and the entry is skipped
     * by parseSchedules. A null input also returns null.
     */
    private AetherScheduleData deserialize(final JSONObject jsonData) {
        AetherScheduleData parsed = null;
        boolean result = true;

        if (jsonData != null) {
            //create scheduleData obj
            try {
                parsed = new AetherScheduleData();
                Log.d(SCHEDULE_FILE_TAG, "deserializeScheduleData: " + jsonData);

                parsed.name = jsonData.getString(SCHEDULE_NAME_KEY);
                parsed.interval = jsonData.getLong(INTERVAL_KEY);
                parsed.lastSent = jsonData.getLong(LAST_SENT_KEY);
            } catch (JSONException ex) {
                Log.exception(ex);
                result = false;
            }
        }

        return (result == false) ? null : parsed;
    }


    /**
     * An existing schedule keeps its lastSent and only its interval changes; an unknown name is
     * created with lastSent 0. The file is rewritten on every call.
     */
    public synchronized void setInterval(final String requestTypeName, final long interval) {

        AetherScheduleData schedule = schedules.get(requestTypeName);
        if(schedule == null) {
            schedule = new AetherScheduleData();
            schedule.lastSent = 0;
        }

        schedule.name = requestTypeName;
        schedule.interval = interval;

        schedules.put(requestTypeName, schedule);

        save(schedules);
    }


    /**
     * Overwrites interval and lastSent together, creating the schedule if the name is unknown, and
     * rewrites the file.
     */
    public synchronized void setSchedule(final String requestTypeName, final long interval, final long lastSent) {

        AetherScheduleData schedule = schedules.get(requestTypeName);
        if(schedule == null) {
            schedule = new AetherScheduleData();
            schedule.lastSent = 0;
        }

        schedule.name = requestTypeName;
        schedule.interval = interval;
        schedule.lastSent = lastSent;

        schedules.put(requestTypeName, schedule);

        save(schedules);
    }

    /**
     * Rewrites the file only when the name was present, so removing an unknown name does no disk
     * work.
     */
    public synchronized void remove(final String requestTypeName) {
        AetherScheduleData scheduleData = schedules.remove(requestTypeName);
        if(scheduleData != null) {
            save(schedules);
        }

    }

    /**
     * Saves an empty array so file entries are not reloaded, though load still restores the seven
     * defaults.
     */
    public synchronized void clear() {
        schedules.clear();
        save(schedules);
    }


    /**
     * The returned map is a new HashMap, so adding or removing keys does not touch the manager.
     * Its AetherScheduleData values are the same objects, so changing a field on one changes the
     * manager's in-memory state without saving it.
     */
    public synchronized Map<String, AetherScheduleData> getSchedules() {
        Map<String, AetherScheduleData> copy = new HashMap<String, AetherScheduleData>(schedules);

        return copy;
    }
}
