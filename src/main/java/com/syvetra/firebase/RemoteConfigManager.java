package com.syvetra.firebase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pcop.R;
import com.syvetra.utils.App;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is a singleton that is in charge to get the remote configuration parameters
 * and inform the components.
 * This class uses firebase to get the configuration
 */
public class RemoteConfigManager
{
    //region Constants and attributes
    private static final String TAG = "RemoteConfigManager";

    // Singleton instance.
    private static RemoteConfigManager instance  = null;

    // Variable to check if the manager is initialized.
    private boolean initialized  = false;

    // Firebase object to get configuration.
    private FirebaseRemoteConfig remoteConfig = null;

    // Broadcast receiver.
    private GenericReceiver receiver = null;

    // The list of listeners.
    private Map<String, List<WeakReference<ConfigChangeListener>>> listeners    = new HashMap<>();

    // List of values.
    private Map<String, Object> values             = new HashMap<>();

    //endregion

    //region Singleton initialization and destroy methods

    /**
     * Private constructor from singleton.
     */
    private RemoteConfigManager(){

    }

    /**
     * Method to get the singleton instance.
     * @return The singleton instance.
     */
    public static synchronized RemoteConfigManager getInstance() {
        // The instance is created lazily under the class lock, and initialize runs once for it.
        if(instance  == null) {
            instance = new RemoteConfigManager();
            if(instance != null) {
                instance.initialize();
            }
        }

        return instance;
    }

    /**
     * Destroy the object before finalize
     * @throws Throwable
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        unregisterReceiver();
    }

    /**
     * Initialize the manager and register broadcast receivers.
     */
    public void initialize() {
        // The flag keeps a repeated public initialize call from registering the receiver or
        // fetching a second time.
        if(!initialized) {
            Log.i(TAG, "initialize modules");

            // The receiver is registered before the first fetch so that a whitemark change
            // triggers a re-fetch.
            registerReceiver();

            fetchConfig();

            initialized = true;
        }
        else {
            Log.i(TAG, "already initialized");
        }
    }

    //endregion

    //region Value reader methods
    /**
     * Method to get boolean value.
     * @param key The name of the value.
     * @param defaultValue The default value.
     * @return The value
     */
    public boolean getBoolean(String key, boolean defaultValue)
    {
        // defaultValue is returned only while remoteConfig is null, that is before fetchConfig has
        // run. After that, the value comes from Firebase or from R.xml.remote_config_defaults.
        boolean returnValue = defaultValue;
        if(remoteConfig != null) {
            returnValue = remoteConfig.getBoolean(key);
            // Listeners hear of a change only when some code reads the key through one of these
            // getters.
            notifyIfChanged(key, returnValue);
        }
        else {
            Log.i(TAG, "Error: Firebase remote config object is NULL");
        }
        Log.i(TAG, "Return item " + key +" with value: " + returnValue);
        return  returnValue;
    }


    /**
     * Method to get string value.
     * @param key The name of the value.
     * @param defaultValue The default value.
     * @return The value
     */
    public String getString(String key, String defaultValue)
    {
        String returnValue = defaultValue;
        if(remoteConfig != null) {
            returnValue = remoteConfig.getString(key);
            notifyIfChanged(key, returnValue);
        }
        else {
            Log.i(TAG, "Error: Firebase remote config object is NULL");
        }
        Log.i(TAG, "Return item " + key +" with value: " + returnValue);
        return  returnValue;
    }

    /**
     * Method to get Double value.
     * @param key The name of the value.
     * @param defaultValue The default value.
     * @return The value
     */
    public Double getDouble(String key, Double defaultValue)
    {
        Double returnValue = defaultValue;
        if(remoteConfig != null) {
            returnValue = remoteConfig.getDouble(key);
            notifyIfChanged(key, returnValue);
        }
        else {
            Log.i(TAG, "Error: Firebase remote config object is NULL");
        }
        Log.i(TAG, "Return item " + key +" with value: " + returnValue);
        return  returnValue;
    }

    /**
     * Method to get Long value.
     * @param key The name of the value.
     * @param defaultValue The default value.
     * @return The value
     */
    public Long getLong(String key, Long defaultValue)
    {
        Long returnValue = defaultValue;
        if(remoteConfig != null) {
            returnValue = remoteConfig.getLong(key);
            notifyIfChanged(key, returnValue);
        }
        else {
            Log.i(TAG, "Error: Firebase remote config object is NULL");
        }
        Log.i(TAG, "Return item " + key +" with value: " + returnValue);
        return  returnValue;
    }

    //endregion

    //region Listener registrator.
    /**
     * Method to register listeners
     * @param key The value name.
     * @param listener The listener to get callbacks.
     */
    public synchronized void addListener(String key, ConfigChangeListener listener)
    {
        // Listener lists are keyed by value name and created on the first add for that key.
        List<WeakReference<ConfigChangeListener>> listenerList = listeners.get(key);

        if(listenerList == null) {
            listeners.put(key, new ArrayList<WeakReference<ConfigChangeListener>>());
            listenerList = listeners.get(key);
        }

        if(null != listenerList) {
            boolean found = false;
            // Duplicates are detected with equals. Listeners are held weakly, so a caller must
            // keep its own strong reference or callbacks stop.
            for (WeakReference<ConfigChangeListener> listenerFromList : listenerList) {
                if((listenerFromList.get() != null) && listenerFromList.get().equals(listener))
                {
                    found = true;
                    break;
                }
            }

            if(!found) {
                listenerList.add(new WeakReference(listener));
            }
        }
    }
    //endregion

    //region Fetch methods.
    /**
     * Method to fetch the configuration from the back end
     */
    private void fetchConfig() {
        Log.i(TAG, "internalLoad() -> ENTER");

        // Each call replaces the settings and defaults and then fetches. fetch(2L) reuses values
        // cached less than 2 seconds ago.
        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();

        remoteConfig.setConfigSettings(configSettings);

        remoteConfig.setDefaults(R.xml.remote_config_defaults);


        remoteConfig.fetch(2L).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.d(TAG, "Fetch Succeeded");

                // Once the config is successfully fetched it must be activated before newly fetched
                // values are returned.
                remoteConfig.activateFetched();

                // This read happens after activateFetched so that listeners of advertising_enabled
                // see the newly fetched value.
                Log.d(TAG, "Value of item advertising_enabled is: " + getBoolean("advertising_enabled", false));

            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.d(TAG, "Fetch failed: "+ e);

                // Even after a failed fetch the flag is read, so its listeners are still notified
                // once with the default or previously activated value.
                getBoolean("advertising_enabled", false);
            }
        });
    }
    //endregion

    //region Broadcast receiver methods
    /**
     * Registers the broadcast receivers.
     */
    private void registerReceiver() {

        if (receiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.syvetra.license.MESSAGE_WHITEMARK_CHANGED");

            receiver = new GenericReceiver();
            // This is a local broadcast, so only in-process senders reach this receiver.
            LocalBroadcastManager.getInstance(App.getAppContext()).registerReceiver(receiver, intentFilter);
            Log.i(TAG, "Receiver registered");
        }
    }


    /**
     * Unregisters the broadcast receivers.
     */
    private void unregisterReceiver(){

        if (receiver != null) {
            // Without a context, unregistering is skipped and the receiver is kept.
            if (App.getAppContext() != null) {
                LocalBroadcastManager.getInstance(App.getAppContext()).unregisterReceiver(receiver);
                receiver = null;
            }
        }
    }

    /**
     * Generic receiver to get whitemark change events.
     */
    public class GenericReceiver extends BroadcastReceiver {
        /**
         * Override the onReceive method to manage the intents.
         * @param context The application context
         * @param intent The intent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "GenericReceiver onReceive");
            String action = intent.getAction();

            Log.i(TAG, "GenericReceiver action: " + action);

            if (action.compareTo("com.syvetra.license.MESSAGE_WHITEMARK_CHANGED") == 0) {
                Log.i(TAG, "Whitemark changed");
                // A whitemark change re-runs the full fetch, including resetting the defaults.
                fetchConfig();
            }
            else {
                Log.i(TAG, "unknown intent " + action);

            }
        }
    }
    //endregion


    //region Listener notifiers
    /**
     * Method to check if the value has changed to notify the listeners.
     * @param key The name of the value.
     * @param newValue The new value.
     */
    private void notifyIfChanged(String key, Object newValue) {

        Object oldValue;
        boolean changed;
        synchronized (values) {
            // Get the existing value.
            oldValue = getValue(key);

            // Check if the value has changed
            changed = hasChanged(key, oldValue, newValue);
            if (changed) {
                // Remember the value to detect the next change
                values.put(key, newValue);
            }
        }

        if (changed) {
            // The new value is stored before listeners run, so a read made from inside a callback
            // sees no further change.
            Log.i(TAG, "checkValueToNotify -> Item " + key + " has change. OldValue: " + oldValue + " NewValue: " + newValue);

            // Notify
            notifyOnMainThread(key, oldValue, newValue);
        }
    }

    /**
     * Method to check if the value has changed
     * @param key The name of the value.
     * @param oldValue The old value
     * @param newValue The New value
     * @return TRUE if the values are different, FALSE in other case.
     */
    private boolean hasChanged(String key, Object oldValue, Object newValue) {
        boolean hasChanged = false;

        // A key that has never been stored reads as null, so the first read of every key notifies
        // listeners with oldValue null.
        if (oldValue == null) {
            hasChanged = true;
        }
        else if (!oldValue.equals(newValue)) {
            // This uses equals, so types matter. If the same key is read as Long 1 and then as
            // Double 1.0, that counts as a change.
            hasChanged = true;
        }
        return hasChanged;
    }

    /**
     * Method to get the value fron the in memory storage.
     * @param key The value's name.
     * @return The value or null if is not found.
     */
    private Object getValue(String key) {
        // A null or empty key yields Boolean.FALSE instead of null, so for such a key a false
        // boolean counts as unchanged.
        Object returnValue = false;

        if (key != null && key.length() > 0) {
            returnValue = values.get(key);
        }

        return returnValue;
    }

    /**
     * Method to check if exists subscribers for a specific value.
     * @param key The name of the value to check.
     * @return TRUE if there are listeners, FALSE in other case.
     */
    private boolean hasListeners(String key)
    {
        return (listeners.get(key) != null);
    }

    /**
     * Method to notify the listeners of a value of change.
     * Execute the callback always in the main thread.
     * @param key The value name.
     * @param oldValue The old value.
     * @param newValue The new value.
     */
    private void notifyOnMainThread(final String key, final Object oldValue, final Object newValue) {
        // On the main thread, callbacks run synchronously and their exceptions reach the caller of
        // the getter. From other threads they are posted, and exceptions are only logged.
        if(Looper.myLooper() == Looper.getMainLooper()) {
            notifyListeners(key, oldValue, newValue);
        }
        else {
            Handler mainHandler = new Handler(Looper.getMainLooper());


            mainHandler.post(new Runnable() {
                public void run() {
                    try {
                        notifyListeners(key, oldValue, newValue);
                    } catch (Exception e) {
                        Log.exception(e);
                    }
                }
            });
        }
    }
    /**
     * Method to notify the listeners of a value of change.
     * @param key The value name.
     * @param oldValue The old value.
     * @param newValue The new value.
     */
    private void notifyListeners(String key, Object oldValue, Object newValue) {
        List<WeakReference<ConfigChangeListener>> listenerList = null;
        synchronized (this) {
            if (listeners.get(key) != null) {
                listenerList = new ArrayList<>(listeners.get(key));
            }
        }

        if (listenerList != null) {
            for (WeakReference<ConfigChangeListener> listenerFromList : listenerList) {
                if (listenerFromList.get() != null) {
                    listenerFromList.get().onValueChanged(key, oldValue, newValue);
                }

            }
        }
    }

    //endregion

    //region Listener definition

    /**
     * Interface to notify listeners.
     */
    public interface ConfigChangeListener {
        /**
         * This is always called on the main thread. oldValue is null on the first notification for
         * a key.
         */
        abstract void onValueChanged(String key, Object oldValue, Object newValue);

    }
    //endregion

}
