package com.syvetra.pcop;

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

/**
 * Schedule file manager.
 */
public class ScheduleFileManager
{
    public final static String TAG = "ScheduleFile";

    private final static String SCHEDULES_KEY      = "Schedules";
    private final static String SCHEDULE_NAME_KEY  = "ScheduleName";
    private final static String INTERVAL_KEY       = "Interval";
    private final static String LAST_SENT_KEY      = "LastSent";

    private final static String FILE_NAME = "scheduledata.json";

    private static ScheduleFileManager instance = null;

    /**
     * Read and changed only through synchronized methods, except during load in the constructor.
     */
    private Map<String, ScheduleData> schedules = null;

    private ScheduleFileManager()
    {
        load();
    }

    /**
     * Get the singleton reference
     *
     * @param context the application context
     * @return the singleton reference
     */
    public static synchronized ScheduleFileManager getInstance(Context context)
    {
        // The context is not used. The first call reads the schedule file on the calling thread
        // while holding the class lock.
        if (null == instance)
        {
            instance = new ScheduleFileManager();
        }
        return instance;
    }

    /**
     * Load the schedule data from file
     */
    private void load()
    {
        // Defaults go in first, so entries from the file with the same name replace them. A
        // missing, unreadable or invalid file leaves the defaults.
        String filePath = PcopUtils.getPcopFilePath(FILE_NAME);
        File settingsFile;
        String persistCopy;
        schedules = new HashMap<String, ScheduleData>();
        // Create default schedules
        addDefaultSchedules();
        try
        {
            settingsFile = new File(filePath);
            if (true == settingsFile.exists())
            {
                persistCopy = FileUtils.readFileToString(settingsFile, "UTF-8");
                if (persistCopy != null)
                {
                    parseSchedules(persistCopy, schedules);
                }
            }
        }
        catch (Exception e)
        {
            Log.exception(e);
        }
    }

    /**
     * Create an add the default schedules. These are used on first run or when
     * the file does not exist or is not valid.
     */
    private void addDefaultSchedules()
    {
        // Every default runs every 1440 minutes (24 hours) and starts with lastSent 0.
        ScheduleData scheduleData = new ScheduleData();
        scheduleData.name = "checkpolicy";
        scheduleData.intervalMinutes = 1440L;
        scheduleData.lastSent = 0;

        ScheduleData validation = new ScheduleData();
        validation.name = "validation";
        validation.intervalMinutes = 1440L;
        validation.lastSent = 0;

        ScheduleData status = new ScheduleData();
        status.name = "status";
        status.intervalMinutes = 1440L;
        status.lastSent = 0;

        schedules.put(scheduleData.name, scheduleData);
        schedules.put(validation.name, validation);
        schedules.put(status.name, status);
    }

    /**
     * Parse the schedules json data from file
     *
     * @param json the persisted json data form the file
     * @param dest the map to be filled with the schedules data
     */
    private void parseSchedules(String json, Map<String, ScheduleData> dest)
    {
        JSONArray schedArray;
        try
        {
            JSONObject jsonObj = new JSONObject(json);
            if (null != jsonObj)
            {
                // A missing Schedules key throws and keeps what was added so far. An element that
                // is not an object stops the loop, while an object missing a field is just
                // skipped.
                schedArray = jsonObj.getJSONArray(SCHEDULES_KEY);
                int nelements = schedArray.length();
                if (nelements > 0)
                {
                    ScheduleData item;
                    for (int i = 0; i < nelements; i++)
                    {
                        JSONObject schedJson = schedArray.getJSONObject(i);
                        item = deserializeSchedule(schedJson);
                        if (null != item)
                        {
                            dest.put(item.name, item);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.exception(e);
        }
    }

    /**
     * Write the schedule data to file
     *
     * @param schedulesToStore a Map object reference having the schedules
     */
    private void writeSchedules(Map<String, ScheduleData> schedulesToStore)
    {
        Log.i(TAG, "Write schedule data file");
        if (schedulesToStore != null)
        {
            JSONObject elementsJson = new JSONObject();
            JSONObject schedJson;
            boolean success = true;
            // An empty map is written as an empty list, so only the defaults come back on the
            // next load.
            if (schedulesToStore.size() > 0)
            {
                JSONArray jsonSchedulesArray = new JSONArray();
                try
                {
                    for (String key : schedulesToStore.keySet())
                    {
                        ScheduleData schedule = schedulesToStore.get(key);
                        schedJson = serializeSchedule(schedule);
                        jsonSchedulesArray.put(schedJson);
                    }
                    elementsJson.put(SCHEDULES_KEY, jsonSchedulesArray);
                }
                catch (JSONException e)
                {
                    success = false;
                    Log.i(TAG, "Exception creating json file " + e);
                    Log.exception(e);
                }
            }
            else
            {
                try
                {
                    elementsJson.put(SCHEDULES_KEY, new JSONArray());
                }
                catch (JSONException e)
                {
                    success = false;
                    Log.exception(e);
                }
            }
            if (true == success)
            {
                Log.i(TAG, "Write schedule data json " + elementsJson);
                try
                {
                    // If the directory cannot be ensured, or writing fails, the change stays in
                    // memory only and nothing is reported to the caller.
                    if (CommonUtils.ensureDirectoryExists(PcopUtils.getPcopDirectory(), true) == true)
                    {
                        File pcopFile = new File(PcopUtils.getPcopFilePath(FILE_NAME));
                        FileUtils.write(pcopFile, elementsJson.toString());
                    }
                }
                catch (Exception e)
                {
                    Log.e(TAG, "File write failed: " + e.toString());
                }
            }
        }
    }

    /**
     * Serialize a schedule item
     *
     * @param schedData the item to be serialized
     * @return the serialized json object
     */
    private JSONObject serializeSchedule(ScheduleData schedData)
    {
        // Returns null if a field cannot be stored.
        JSONObject result = new JSONObject();
        boolean success = true;
        try
        {
            result.put(SCHEDULE_NAME_KEY, schedData.name);
            result.put(INTERVAL_KEY, schedData.intervalMinutes);
            result.put(LAST_SENT_KEY, schedData.lastSent);
            Log.i(TAG, "serialize schedule data " + result.toString());
        }
        catch (JSONException e)
        {
            success = false;
            Log.exception(e);
        }
        if (false == success)
        {
            result = null;
        }
        return result;
    }

    /**
     * Deserialize from Json to a schedule item object
     *
     * @param jsonObj the json object to be deserialized
     * @return the reference to a created schedule item object
     */
    private ScheduleData deserializeSchedule(JSONObject jsonObj)
    {
        // Returns null when the object is null or lacks any of the three keys; getLong also
        // accepts numeric strings.
        ScheduleData result = null;
        boolean success = true;
        if (null != jsonObj)
        {
            try
            {
                result = new ScheduleData();
                Log.d(TAG, "deserializeScheduleData: " + jsonObj);
                result.name = jsonObj.getString(SCHEDULE_NAME_KEY);
                result.intervalMinutes = jsonObj.getLong(INTERVAL_KEY);
                result.lastSent = jsonObj.getLong(LAST_SENT_KEY);
            }
            catch (JSONException e)
            {
                success = false;
                Log.exception(e);
            }
            if (false == success)
            {
                result = null;
            }

        }
        return result;
    }

    /**
     * Set or modify the interval of the given schedule
     *
     * @param schedName            name of the schedule item
     * @param intervalCheckMinutes schedule interval in minutes
     */
    public synchronized void setInterval(String schedName, long intervalCheckMinutes)
    {
        // Keeps lastSent of an existing schedule, starts new ones at 0, and rewrites the whole
        // file on every call.
        ScheduleData schedule;
        schedule = schedules.get(schedName);
        if (null == schedule)
        {
            schedule = new ScheduleData();
            schedule.lastSent = 0; // In case is a new schedule
        }
        schedule.name = schedName;
        schedule.intervalMinutes = intervalCheckMinutes;
        schedules.put(schedName, schedule);
        writeSchedules(schedules);
    }

    /**
     * Set or modify schedule data
     *
     * @param schedName     name of the schedule
     * @param intervalMilis schedule interval
     * @param lastSent      the last sent timestamp
     */
    public synchronized void setSchedule(String schedName, long intervalMilis, long lastSent)
    {
        ScheduleData schedule;
        schedule = schedules.get(schedName);
        if (null == schedule)
        {
            schedule = new ScheduleData();
            schedule.lastSent = 0; // In case is a new schedule
        }
        schedule.name = schedName;
        // The interval is stored as given in intervalMinutes, the same field setInterval writes,
        // with no conversion.
        schedule.intervalMinutes = intervalMilis;
        schedule.lastSent = lastSent;
        schedules.put(schedName, schedule);
        writeSchedules(schedules);
    }

    /**
     * Remove the schedule with the given name
     *
     * @param name of the schedule to be removed
     */
    public synchronized void removeSchedule(String name)
    {
        ScheduleData item;
        // The file is rewritten only if something was actually removed.
        item = schedules.remove(name);
        if (item != null)
        {
            writeSchedules(schedules);
        }
    }

    /**
     * Remove all the schedule items.
     */
    public synchronized void clearSchedules()
    {
        // With the map now empty, writeSchedules stores an empty list, so only the defaults
        // reload on the next load.
        schedules.clear();
        writeSchedules(this.schedules);
    }

    /**
     * Get the schedules Map
     *
     * @return a reference to a Map object populated with the schedules data
     */
    public synchronized Map<String, ScheduleData> getSchedules()
    {
        // A shallow copy: the map can be changed freely, but the ScheduleData objects are shared,
        // and changing them alters state without saving it.
        return new HashMap<String, ScheduleData>(this.schedules);
    }
}
