/*
 * Hands out short request codes per string identifier and keeps each assignment across restarts by
 * storing the whole state as JSON through SettingsManager, under the key given to initialize.
 * initialize must run before getRequestCode or removeRequestCode, which read the loaded state
 * directly. New codes count up from the last one issued, skip values already mapped and stay
 * within 1..32767. Every change is written back at once, and the public methods synchronize on the
 * instance.
 */
package com.syvetra.utils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;

import java.util.Collection;
import java.util.HashMap;

public class RequestCodeGenerator {

    private static final String TAG = "RequestCodeGenerator";

    private RequestCodeState state = null;
    private String configKey = null;

    /**
     * Persisted form of the generator. SerializedName fixes the JSON field names, so renaming the
     * Java fields keeps stored data readable.
     */
    private class RequestCodeState {
        @SerializedName("lastRequestCode")
        short lastRequestCode = 0;

        @SerializedName("requestCodeMap")
        HashMap<String, Short> requestCodeMap = new HashMap<>();
    }

    /*
    * Initialize with key, if config exist load it
    * */
    public synchronized boolean initialize(String key) {
        try {
            configKey = key;
            SettingsManager settings = new SettingsManager(App.getAppContext());
            String serializedString = settings.getConfigString(configKey, null);
            // A missing key means nothing is stored yet, so an empty state is created and
            // persisted at once.
            if (serializedString != null) {
                Gson gson = new Gson();
                state = gson.fromJson(serializedString, RequestCodeState.class);
            } else {
                state = new RequestCodeState();
                saveState(state);
            }
        } catch (Exception e) {
            Log.exception(e);
            // If reading or parsing throws, the stored data is replaced by a fresh state, and
            // codes assigned earlier are forgotten.
            state = new RequestCodeState();
            saveState(state);
        }

        boolean result = true;
        // Only possible when deserialization produced null instead of an object.
        if (state == null) {
            result = false;
        }

        Log.i(TAG, "initalize returns " + result);

        return result;
    }

    /*
    * Obtain the request code for an identifier, assigning a new one if it has none
    * */
    public synchronized short getRequestCode(String identifier) {

        // -1 is returned when every positive short is taken or an exception occurs. In both cases
        // nothing is stored for the identifier.
        short result = -1;

        try {
            Short requestCode = state.requestCodeMap.get(identifier);
            if (requestCode != null) {
                result = requestCode.shortValue();
            } else {
                //advance from the last request code handed out
                state.lastRequestCode++;
                //short wraps around on overflow, keep codes positive
                if (state.lastRequestCode <= 0) {
                    // Example: lastRequestCode 32767 increments to -32768, which is reset to 1.
                    state.lastRequestCode = 1;
                }
                short initial = state.lastRequestCode;
                boolean found = false;
                Collection<Short> requestCodeCollection = state.requestCodeMap.values();
                if ((requestCodeCollection != null) && (requestCodeCollection.isEmpty() == false)) {
                    // Probes upward from the candidate until an unused value appears. Stopping
                    // when the counter comes back to initial limits the search to one pass over
                    // 1..32767. Example: with mapped values {1, 2} and a counter of 0, candidates
                    // 1 and 2 are taken and 3 is returned.
                    do {
                        if (requestCodeCollection.contains(state.lastRequestCode) == true) {
                            state.lastRequestCode++;
                            if (state.lastRequestCode <= 0) {
                                state.lastRequestCode = 1;
                            }
                        } else {
                            found = true;
                        }
                    } while ((found == false) && (state.lastRequestCode != initial));
                    if (found == true) {
                        result = state.lastRequestCode;
                    } else {
                        result = -1;
                    }
                } else {
                    //no request codes in use yet
                    result = state.lastRequestCode;
                }

                // Only a successful assignment is saved. lastRequestCode is persisted along with
                // the map, so the next call continues from here.
                if (result != -1) {
                    state.requestCodeMap.put(identifier, result);
                    saveState(state);
                }
            }
        } catch (Exception e) {
            Log.exception(e);
        }
        Log.i(TAG, "getRequestCode " + result + " for identifier " + identifier);

        return result;

    }

    /**
     * Writes the whole state as JSON under configKey, replacing the previous value.
     */
    private void saveState(RequestCodeState state) {
        Gson gson = new Gson();
        String json = gson.toJson(state);
        if (json != null) {
            SettingsManager settings = new SettingsManager(App.getAppContext());
            settings.setConfigString(configKey, json);
        }
    }

    /*
    * Remove request code id from map
    * */
    public synchronized void removeRequestCode(String identifier) {

        Log.i(TAG, "removeRequestCode for identifier " + identifier);
        // Removing frees the code for the probe loop. lastRequestCode is not moved back, so the
        // freed value is handed out again only when the counter reaches it. The state is saved
        // only if something was actually removed.
        Short value = state.requestCodeMap.remove(identifier);
        if (value != null) {
            saveState(state);
        }
    }
}
