/*
 * Keeps a persisted queue of photo alerts that still have to be uploaded, keyed by the photo's
 * file name. The single instance loads the JSON file from the app's files directory when it is
 * first created. addAlert and removeAlert change the in-memory map and then rewrite the whole
 * file, or delete it once the map is empty. Callers read the queue through getPendingCount,
 * getAllAlerts and getAlert. The instance methods that touch the map are synchronized, so only one
 * thread at a time changes the map and the file.
 */
package com.syvetra.antitheft;

import android.content.Context;
import android.location.Location;

import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.utils.App;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PendingPhotoAlertStore {
    private static final String TAG = "PhotoAlertPendingStore";
    /**
     * Lives in App.getAppContext().getFilesDir(); readStoreFile, saveStore and deleteStoreFile all
     * build the same path from this name.
     */
    private static final String  STORE_FILE_NAME  = "pending_photo_alert_store.json";

    private static PendingPhotoAlertStore instance = null;

    /**
     * The file holds one object whose "pending" array has one object per alert with filename,
     * date, locresult, time, latitude, longitude, accuracy and an optional taskid.
     */
    private static final String  PENDING_KEY  = "pending";
    private static final String  FILENAME_KEY  = "filename";
    private static final String  LOCRESULT_KEY  = "locresult";
    private static final String  TIME_KEY  = "time";
    private static final String  LATITUDE_KEY  = "latitude";
    private static final String  LONGITUDE_KEY = "longitude";
    private static final String  ACCURACY_KEY  = "accuracy";
    private static final String  DATE_KEY  = "date";
    private static final String  TASK_ID_KEY = "taskid";

    /**
     * An inner, non-static class, so instances are created through a store instance, as addAlert
     * and deserializeAlert do; location fields stay 0 when no fix was known.
     */
    public class PendingAlert {
        /**
         * File name (full path) of a photo alert not yet sent to the server
         */
        public String fileName = null;

        /**
         * Date associated with the picture file stored in fileName
         */
        public String date = null;

        /**
         * Result of the location capture for this alert
         */
        public ResultCode status = ResultCode.Unknown;

        /**
         * Known location
         */
        public double latitude = 0;
        public double longitude = 0;
        public float  accuracy = 0;
        public long time = 0;

        /**
         * Id associated with the task
         */
        public String taskId = null;

        /**
         * A null location leaves the previous coordinates, accuracy and time unchanged rather than
         * zeroing them.
         */
        public void updateLocation(Location location) {
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                accuracy = location.getAccuracy();
                time = location.getTime();
            }
        }

    }

    /**
     * Hashmap with the items pending
     */
    private HashMap<String, PendingAlert> alerts = null;


    // Singleton constructor
    private PendingPhotoAlertStore() {
        // Loading here lets the queue survive process restarts; a missing or unreadable file
        // leaves an empty map, and a parse failure keeps whatever entries were read before it.
        loadStore();
    }

    /**
     * The context argument is not read; every file path comes from App.getAppContext().
     */
    public static synchronized PendingPhotoAlertStore getInstance(Context ctx) {
        if (instance == null) {
            instance = new PendingPhotoAlertStore();
        }
        return instance;
    }

    /**
     * A null fileName adds nothing and writes nothing. A repeated fileName replaces the earlier
     * entry. A null LocateResult leaves status Unknown and all coordinates 0; a result whose
     * location is null copies only the status.
     */
    public synchronized void addAlert(String fileName, LocateResult location, String date, String taskId) {
        Log.i(TAG, "add photoalert " + fileName);
        if (alerts == null) {
            alerts = new HashMap<String, PendingAlert>();
        }

        if ((alerts != null) && (fileName != null)) {
            PendingAlert alert = new PendingAlert();
            alert.fileName = fileName;
            alert.date = date;
            if (location != null) {
                alert.status = location.result;
                if (location.location != null) {
                    alert.latitude = location.location.getLatitude();
                    alert.longitude = location.location.getLongitude();
                    alert.accuracy = location.location.getAccuracy();
                    alert.time = location.location.getTime();
                }
            }
            alert.taskId = taskId;
            alerts.put(fileName, alert);

            // New item added, save it to disk
            saveStore();
        }

    }

    /**
     * Removes the pending alert stored for the given file
     * @param fileName File name of the alert to remove
     */
    public synchronized void removeAlert(String fileName) {
        Log.i(TAG, "remove photoalert " + fileName);
        if ((alerts != null) && (fileName != null)) {
            alerts.remove(fileName);
            // The file is deleted instead of saved because saveStore writes nothing for an empty
            // map; the old file would otherwise still hold the removed entry and bring it back on
            // the next load. Removing an unknown name still rewrites the file.
            if (alerts.size() > 0) {
                saveStore();
            } else {
                // All items have been sent, delete the file from the file system
                deleteStoreFile();
            }
        }
    }

    public synchronized  int getPendingCount() {
        return (alerts != null) ? alerts.size() : 0;
    }

    /**
     * The list is new, but it holds the same PendingAlert objects as the map, so editing their
     * fields changes the queue in memory without touching the file. Order follows HashMap
     * iteration, not insertion order.
     */
    public synchronized ArrayList<PendingAlert> getAllAlerts() {
        ArrayList<PendingAlert> res = null;
        Iterator<String> keys;
        if (alerts != null) {
            res = new ArrayList<PendingAlert>();
            keys = alerts.keySet().iterator();
            while (keys.hasNext() == true) {
                res.add(alerts.get(keys.next()));
            }
        }
        return res;
    }

    public synchronized PendingAlert getAlert(String fileName) {
        return (alerts != null) ? alerts.get(fileName) : null;
    }

    private boolean loadStore() {
        boolean res = false;
        // Reusing and clearing the map means a reload drops every entry that was only in memory.
        alerts = (alerts == null) ? new HashMap<String, PendingAlert>() : alerts;
        alerts.clear();
        String data = readStoreFile();
        if (data != null) {
            // When the file does not exist data is null, so the method returns false with an empty
            // map.
            res = parseStore(data, alerts);
        }
        return res;
    }

    private boolean parseStore(String data, HashMap<String, PendingAlert> alerts) {
        boolean res = false;
        Log.i(TAG, "Load store file " + data);
        PendingAlert thisItem = null;
        JSONArray pending = null;
        JSONObject jsonBase = null;
        JSONObject jsonItem = null;
        if (data != null) {
            try {
                jsonBase = new JSONObject(data);
                if (jsonBase != null) {
                    // getJSONArray throws when "pending" is absent, which lands in the catch and
                    // returns false. A malformed element is instead skipped by deserializeAlert:
                    // with three items where the second lacks "date", items one and three are
                    // loaded and res is true.
                    pending = jsonBase.getJSONArray(PENDING_KEY);
                    final int count = pending.length();
                    if (count > 0) {
                        for (int i=0; i < count; i++) {
                            jsonItem = pending.getJSONObject(i);
                            thisItem = deserializeAlert(jsonItem);
                            if (thisItem != null) {
                                // Entries are keyed by file name, so if two stored items share a
                                // name the later one wins.
                                alerts.put(thisItem.fileName, thisItem);
                            }
                        }
                    }
                    res = true;
                }
            } catch (JSONException ex) {
                Log.i(TAG, "Exception reading store file " + ex);
                Log.exception(ex);
            }
        }
        return res;
    }

    private void saveStore() {
        boolean res = false;
        Log.i(TAG, "Write to store file");

        if (alerts != null) {
            JSONObject jsonBase = new JSONObject();
            // For an empty map res stays false and nothing is written, which is why removeAlert
            // deletes the file in that case.
            if (alerts.size() > 0) {
                JSONObject jsonItem = null;
                JSONArray jsonArray = new JSONArray();
                try {
                    Iterator<String> keys = alerts.keySet().iterator();
                    while (keys.hasNext() == true) {
                        jsonItem = serializeAlert(alerts.get(keys.next()));
                        jsonArray.put(jsonItem);
                    }
                    jsonBase.put(PENDING_KEY, jsonArray);
                    res = true;
                } catch (JSONException ex) {
                    Log.i(TAG, "Exception creating json file " + ex);
                    Log.exception(ex);
                }
            }
            if (res == true) {
                Log.i(TAG, "Write to store file json " + jsonBase);
                try {
                    // The whole document replaces the previous file contents; closing the writer
                    // first flushes its buffer before the stream is closed in the finally block.
                    File path = App.getAppContext().getFilesDir();
                    File file = new File(path, STORE_FILE_NAME);
                    FileOutputStream stream = new FileOutputStream(file);
                    try {
                        OutputStreamWriter streamOutWriter = new OutputStreamWriter(stream);
                        streamOutWriter.write(jsonBase.toString());
                        streamOutWriter.close();
                    } finally {
                        stream.close();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "File write failed: " + e.toString());
                }
            }
        }
    }

    /**
     * Reads the file with all data
     * @return null if the file does not exit, or could not be read. The JSon formatted string otherwise
     */
    private String readStoreFile() {
        String ret = null;
        Log.i(TAG, "read from store file");
        try {
            File path = App.getAppContext().getFilesDir();
            File file = new File(path, STORE_FILE_NAME);
            // An absent file returns null without logging; only open or read failures are logged.
            if (file.exists() == true) {
                FileInputStream inputStream = new FileInputStream(file);
                if (inputStream != null) {
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    String receiveString = null;
                    StringBuilder stringBuilder = new StringBuilder();
                    try {
                        while ((receiveString = bufferedReader.readLine()) != null) {
                            // readLine strips line terminators and the lines are joined with no
                            // separator, which matches the single-line JSON that saveStore writes.
                            stringBuilder.append(receiveString);
                        }
                    } finally {
                        inputStream.close();
                    }
                    ret = stringBuilder.toString();
                }
            }
        }
        catch (FileNotFoundException e) {
            Log.e(TAG, "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e(TAG, "Can not read file: " + e.toString());
        }
        return ret;
    }

    private boolean deleteStoreFile() {
        boolean res = false;
        try {
            File path = App.getAppContext().getFilesDir();
            File file = new File(path, STORE_FILE_NAME);
            // File.delete returns false when the file is already gone, so res reports only whether
            // something was removed.
            res = file.delete();
        } catch (Exception ex) {
            Log.exception(ex);
            Log.i(TAG, "exception deleting store file " + ex);
        }
        Log.i(TAG, "delete store file " + res);
        return res;
    }

    private JSONObject serializeAlert(PendingAlert source) {
        JSONObject res = null;
        boolean error = false;
        JSONObject item = new JSONObject();
        try {
            item.put(DATE_KEY, source.date);
            item.put(TIME_KEY, source.time);
            // The status is stored as the enum ordinal, so reordering ResultCode constants changes
            // the meaning of already saved entries.
            item.put(LOCRESULT_KEY, source.status.ordinal());
            item.put(LONGITUDE_KEY, source.longitude);
            item.put(LATITUDE_KEY, source.latitude);
            item.put(ACCURACY_KEY, source.accuracy);
            item.put(FILENAME_KEY, source.fileName);
            // taskid is written only when present; deserializeAlert checks for it with has()
            // before reading it.
            if (source.taskId != null) {
                item.put(TASK_ID_KEY, source.taskId);
            }
        } catch (JSONException ex) {
            Log.exception(ex);
            error = true;
        }
        res = (error == false) ? item : null;
        return res;
    }

    private PendingAlert deserializeAlert(JSONObject source) {
        PendingAlert item = null;
        if (source != null) {
            item = null;
            boolean error = false;
            try {
                item = new PendingAlert();
                Log.d(TAG, "deserializeAlertData: " + source);
                item.fileName = source.getString(FILENAME_KEY);
                item.date = source.getString(DATE_KEY);
                // The saved ordinal is used as an index into ResultCode.values().
                item.status = ResultCode.values()[source.getInt(LOCRESULT_KEY)];
                item.time = source.getLong(TIME_KEY);
                item.latitude = source.getDouble(LATITUDE_KEY);
                item.longitude = source.getDouble(LONGITUDE_KEY);
                // Accuracy is written from a float and read back as a double, then narrowed to
                // float again.
                item.accuracy = (float) source.getDouble(ACCURACY_KEY);
                if (source.has(TASK_ID_KEY) == true) {
                    item.taskId = source.getString(TASK_ID_KEY);
                }
            } catch (JSONException ex) {
                Log.exception(ex);
                error = true;
            }
            // Any missing required key makes the whole entry null, and parseStore then skips it.
            item = (error != true) ? item : null;
        }
        return item;
    }

}
