/*
 * Keeps sets of exclusion strings per type (package, file, folder, premium SMS) in a process-wide
 * singleton, and persists the local ones as a JSON file in the app's files directory. The
 * constructor loads that file once. After that, each add, each effective remove and each per-type
 * removeAll rewrites the whole file, and removeAllExclusions() deletes it. Lookups also consult a
 * second, remote map whenever that map is non-null, with local entries checked first.
 */
package com.syvetra.utils;

import android.content.Context;

import com.syvetra.pandaavapi.commons.IExclusionsManager.eExclusionTypes;
import com.syvetra.pandaavapi.commons.IExclusionsManagerEx;
import com.syvetra.pandaavapi.utils.Log;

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
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExclusionsManager implements IExclusionsManagerEx {
    private static final String TAG = "ExclusionsManager";
    private static final String FILE_NAME = "exclusions.json";
    private static final String EXCLUSIONS_KEY = "Exclusions";
    /**
     * Holds the local exclusions keyed by type; each set keeps unique strings, so adding a value
     * twice stores one copy. Only this map is written to disk.
     */
    private HashMap<eExclusionTypes, HashSet<String>> localExclusions = null;
    /**
     * Holds a second source of exclusions, which collectExclusions and isExcluded read only when
     * it is non-null; it is never written to the file.
     */
    private HashMap<eExclusionTypes, HashSet<String>> remoteExclusions = null;
    private static ExclusionsManager INSTANCE = null;

    private ExclusionsManager()
    {
        loadExclusions();
    }

    /**
     * Creates the instance lazily under the class lock, so concurrent first calls build it and
     * load the file once; later calls return the same object.
     */
    public static synchronized IExclusionsManagerEx getInstance(Context context) {
        if(INSTANCE == null) {
            INSTANCE = new ExclusionsManager();
        }
        return INSTANCE;
    }

    /**
     * The file is rewritten after every add, even when the value was already present and the set
     * did not change.
     */
    @Override
    public void addExclusion(eExclusionTypes eType, String sValue) {

        if(localExclusions == null)
        {
            localExclusions = new HashMap<eExclusionTypes, HashSet<String>>();
        }

        HashSet<String> type = localExclusions.get(eType);
        if(type == null)
        {
            type = new HashSet<String>();
            type.add(sValue);
            localExclusions.put(eType, type);
        }
        else
        {
            type.add(sValue);
        }

        saveExclusions();
    }

    @Override
    public void removeExclusion(eExclusionTypes eType, String value) {

        if(localExclusions != null)
        {
            HashSet<String> exclusion = localExclusions.get(eType);
            if (exclusion != null) {
                // Saving only when remove reports a change avoids rewriting the file for values
                // that were never excluded.
                if(exclusion.remove(value) == true)
                {
                    saveExclusions();
                }
            }
        }
    }

    @Override
    public ArrayList<String> getPackageExclusions(boolean bForceRefresh) {
        return collectExclusions(eExclusionTypes.EXCLUSION_TYPE_PACKAGE, bForceRefresh);
    }

    @Override
    public ArrayList<String> getFileExclusions(boolean bForceRefresh) {
        return collectExclusions(eExclusionTypes.EXCLUSION_TYPE_FILE, bForceRefresh);
    }

    @Override
    public ArrayList<String> getFolderExclusions(boolean bForceRefresh) {
        return collectExclusions(eExclusionTypes.EXCLUSION_TYPE_FOLDER, bForceRefresh);
    }

    @Override
    public ArrayList<String> getSMSPremiumExclusions(boolean bForceRefresh) {
        return collectExclusions(eExclusionTypes.EXCLUSION_TYPE_SMSPREMIUM, bForceRefresh);
    }

    @Override
    public void removeAllExclusions(eExclusionTypes eType) {
        // Removing a type drops its whole set, and the file is rewritten with the remaining types.
        if(localExclusions != null)
        {
            localExclusions.remove(eType);
            saveExclusions();
        }
    }

    @Override
    public void removeAllExclusions() {
        if(localExclusions != null) {
            localExclusions.clear();
        }

        deleteExclusionsFile();
    }

    /**
     * Returns a new list, so callers can change it without touching the stored sets. Remote
     * entries are merged only when refresh is requested; otherwise the result holds local entries
     * only.
     */
    private ArrayList<String> collectExclusions(eExclusionTypes eType, boolean refresh)
    {
        ArrayList<String> exclusionsList = new ArrayList<>();

        if(localExclusions != null) {
            HashSet<String> localList = localExclusions.get(eType);
            if(localList != null)
            {
                exclusionsList.addAll(localList);
            }
        }

        if(refresh && remoteExclusions != null) {

            HashSet<String> remoteList = remoteExclusions.get(eType);
            // For example, local {a, b} and remote {b, c} give [a] after removeAll and [a, b, c]
            // after addAll, with order within each part following the hash sets.
            if(remoteList != null) {
                // removeAll + addAll es necesario para borrar elementos duplicados
                // en ambas listas.
                exclusionsList.removeAll(remoteList);
                exclusionsList.addAll(remoteList);
            }

        }

        return exclusionsList;
    }


    /**
     * A null map and a missing type both mean not excluded.
     */
    private boolean containsExclusion(HashMap<eExclusionTypes, HashSet<String>> exclusions,
                                      eExclusionTypes eType, String sValue)
    {
        if(exclusions != null)
        {
            HashSet<String> exclusionTypeHash = exclusions.get(eType);
            if (exclusionTypeHash != null) {
                return exclusionTypeHash.contains(sValue);
            }
        }

        return false;
    }




    /**
     * Remote is checked only when the local check fails, so a value in either map counts as
     * excluded.
     */
    @Override
    public boolean isExcluded(eExclusionTypes eType, String sValue) {

        boolean found = false;
        found = containsExclusion(localExclusions, eType, sValue);
        if(found == false)
        {
            found = containsExclusion(remoteExclusions, eType, sValue);
        }

        return found;
    }

    /**
     * Clearing before parsing makes a reload replace the in-memory local exclusions instead of
     * merging with them. A missing or empty file leaves the map empty and returns false.
     */
    private boolean loadExclusions() {
        boolean ret = false;

        if(localExclusions == null)
        {
            localExclusions = new HashMap<>();
        }
        else
        {
            localExclusions.clear();
        }

        String jsonString = readExclusionsFile();
        ret = parseExclusions(jsonString, localExclusions);

        return ret;
    }

    /**
     * Expects a JSON object whose keys are eExclusionTypes constant names and whose values are
     * string arrays, the shape saveExclusions writes. A JSONException midway leaves the types
     * parsed so far in the map and returns false.
     */
    private boolean parseExclusions(String jsonString, HashMap<eExclusionTypes, HashSet<String>> exclusions) {

        boolean ret = false;

        if(jsonString != null  && jsonString.length() > 0) {

            try {
                JSONObject jsonObject = new JSONObject(jsonString);

                if (jsonObject != null) {

                    Iterator<String> keys = jsonObject.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        JSONArray keyCollection = jsonObject.getJSONArray(key);
                        int keyCount = keyCollection.length();

                        // Empty arrays are skipped, so a type whose set was emptied by removals
                        // does not come back as an empty set.
                        if (keyCount > 0) {
                            HashSet<String> collection = new HashSet<String>();

                            // valueOf needs the exact constant name; any other name throws
                            // IllegalArgumentException, which the JSONException handler below does
                            // not catch.
                            eExclusionTypes eExlusionType = eExclusionTypes.valueOf(key);

                            for (int i = 0; i < keyCount; i++) {
                                collection.add(keyCollection.getString(i));
                            }

                            exclusions.put(eExlusionType, collection);
                        }
                    }
                }

                ret = true;

            }
            catch (JSONException e)
            {
                Log.exception(e);
            }
        }

        return ret;
    }

    // Exclusions are stored as follows:
    // {"EXCLUSION_TYPE_PACKAGE":["com.android.package.1","com.android.package.2"]}
    private void saveExclusions()
    {
        if(localExclusions != null)
        {
            // Create a new json to be stored in internal storage
            JSONObject jObjectExclusions = new JSONObject();

            // Each type becomes one array under its enum name; empty sets are still written, as
            // empty arrays.
            Iterator<eExclusionTypes> it = localExclusions.keySet().iterator();
            while (it.hasNext())
            {
                eExclusionTypes eType = it.next();

                HashSet<String> typeHash = localExclusions.get(eType);
                if(typeHash != null)
                {
                    JSONArray hashJsonArray = new JSONArray();

                    Iterator<String> exclusionIt = typeHash.iterator();
                    while(exclusionIt.hasNext())
                    {
                        String sExclusion = exclusionIt.next();
                        hashJsonArray.put(sExclusion);
                    }

                    try
                    {
                        jObjectExclusions.put(eType.name(), hashJsonArray);
                    }
                    catch (JSONException e)
                    {
                        Log.exception(e);
                    }
                }

            }


            try {
                Context context =  App.getAppContext();

                File path = context.getFilesDir();
                File file = new File(path, FILE_NAME);
                // FileOutputStream truncates the existing file, so each save replaces the whole
                // content; the writer uses the platform default charset.
                FileOutputStream stream = new FileOutputStream(file);
                try {
                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(stream);
                    outputStreamWriter.write(jObjectExclusions.toString());
                    // Closing the writer flushes its buffered text into the stream before the
                    // finally block closes the stream.
                    outputStreamWriter.close();
                } finally {
                    stream.close();
                }
            }
            catch (IOException e) {
                Log.e("Exception", "File write failed: " + e.toString());
            }
        }
    }

    private void deleteExclusionsFile()
    {
        try
        {
            Context context =  App.getAppContext();

            File path = context.getFilesDir();
            File file = new File(path, FILE_NAME);
            boolean ret = file.delete();
            Log.i(TAG, "Exclusions file deleted " + ret);
        }
        catch(Exception e)
        {
            Log.exception(e);
        }

    }

    /**
     * A missing file gives an empty string, which parseExclusions treats as nothing to load.
     */
    private String readExclusionsFile()
    {
        String jsonString = "";
        try {
            Context context =  App.getAppContext();

            File path = context.getFilesDir();
            File file = new File(path, FILE_NAME);
            if(file.exists()) {
                FileInputStream stream = new FileInputStream(file);

                if (stream != null) {
                    InputStreamReader inputStreamReader = new InputStreamReader(stream);
                    BufferedReader cachedReader = new BufferedReader(inputStreamReader);
                    String receiveString = "";
                    StringBuilder stringBuilder = new StringBuilder();

                    try {
                        while ((receiveString = cachedReader.readLine()) != null) {
                            // Lines are joined without separators; this is harmless because
                            // JSONObject.toString writes a single line, and JSON ignores line
                            // breaks outside strings.
                            stringBuilder.append(receiveString);
                        }
                    } finally {
                        stream.close();
                    }

                    jsonString = stringBuilder.toString();
                }
            }
        }
        catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }

        return jsonString;
    }
}
