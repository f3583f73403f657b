package com.syvetra.antitheft;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.syvetra.notifications.PandaNotifications;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.utils.App;
import com.syvetra.utils.RepeatingAlarmHelper;

import java.util.Date;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves both as the receiver for the hourly location-check alarm and boot, and as the Play
 * Services location client. Synchronous requests block the calling thread on locationSemaphore;
 * async requests report through locationListener.
 */
public class DeviceLocationManager extends BroadcastReceiver
        implements GoogleApiClient.ConnectionCallbacks,  GoogleApiClient.OnConnectionFailedListener, LocationListener {

    final static public String TAG = "DeviceLocationManager";
    final static public String LOCATION_CHECK_ACTION = "com.syvetra.antitheft.LOCATION_CHECK_INTENT";

    // Request code to use when launching the resolution activity
    private static final int RESOLUTION_REQUEST_CODE = 9000;

    private static final long DEFAULT_TIMEOUT_MS = 20 * 1000;
    private static final long WIFI_TIMEOUT_MS = 30 * 1000;
    private static final long GPS_TIMEOUT_MS = 40 * 1000;
    private static final long WAIT_TIMEOUT_MS = 5 * 1000;

    /**
     * Accuracy limits are in metres, compared with Location.getAccuracy(); a smaller value is
     * stricter.
     */
    private static final int DEFAULT_ACCURACY = 300;
    private static final int WIFI_ACCURACY = 15;
    private static final int GPS_ACCURACY = 10;

    public class StoredLocation {
        public long time;
        public double longitude;
        public double latitude;
        public float accuracy;
    }

    private static final String TIME_KEY = "time";
    private static final String LATITUDE_KEY = "latitude";
    private static final String LONGITUDE_KEY = "longitude";
    private static final String ACCURACY_KEY = "accuracy";

    // The request code used to register with the AlarmManager service
    public static int ALARM_REQUEST_CODE = 3298455;
    // The frequency to check the device location (every hour = 3600000 millisecs)
    public static int ALARM_INTERVAL_MS = 60 * 60 * 1000;

    private LocationListener locationListener;
    // Semaphore used to wait for the connection to finish.
    Semaphore locationSemaphore = null;
    boolean connected = false;
    LocationRequest locationRequest = null;

    GoogleApiClient apiClient = null;

    /**
     * Replaced on every request and filled in by the callbacks, so only one request at a time can
     * use this object.
     */
    LocateResult locationResult = null;

    private int accuracyLimit = DEFAULT_ACCURACY;
    private long timeoutMillis = DEFAULT_TIMEOUT_MS;
    /**
     * Set only by the async path and read by the timeout check in onLocationChanged.
     */
    private long lastRequestTime;
    private long requestedTimeoutMillis = 0;
    private int requestedAccuracyLimit = 0;
    private Handler asyncTimeoutHandler = null;
    private Runnable asyncTimeoutTask = null;


    /**
     * Releasing the permit wakes a synchronous caller blocked in fetchLocation. With connected
     * false, it returns locationResult without any location.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.i(TAG, "onConnectionFailed");
        if (result.hasResolution()) {
        }
        // Connection failed
        connected = false;
        if(locationSemaphore != null) {
            locationSemaphore.release();
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.i(TAG, "onConnected");
        connected = true;

        // If not null then a synchronous request is waiting for the connection
        if(locationSemaphore != null) {
            // This is released before updates are requested, so the synchronous caller resumes and
            // makes its own request from the main thread.
            locationSemaphore.release();
        }

        if(locationListener != null) {
            Log.i(TAG,"Ask for a location update to refresh data");

            // The async path derives any limit not given to requestLocationAsync from the enabled
            // providers.
            setLimits(requestedTimeoutMillis, requestedAccuracyLimit);

            // If location provider is not active we cannot get location updates
            if (isLocationProviderEnabled() == true) {
                Log.i(TAG, "requesting location update");
                try {
                    requestLocationUpdates();
                    scheduleAsyncTimeout();
                } catch (Exception ex) {
                    Log.exception(ex);
                    // Request failed
                    locationListener.onLocationChanged(null);
                    if (apiClient != null) {
                        apiClient.disconnect();
                        apiClient = null;
                    }
                }
                Log.i(TAG, "After requesting location update");

            }
            else {
                locationListener.onLocationChanged(null);
                if(apiClient != null) {
                    apiClient.disconnect();
                    apiClient = null;
                }
            }
        }
    }

    /**
     * Connection suspended
     * @param cause
     */
    @Override
    public void onConnectionSuspended(int cause) {
        Log.i(TAG, "onConnectionSuspended cause " + cause);
        // Connection failed
        connected = false;
        if(locationSemaphore != null) {
            locationSemaphore.release();
        }
    }


    /**
     * Used to call to the async version of retrieving the location.
     * @param locationListener Listener used to return location data
     * @param timeoutMillis Maximum waiting time
     * @param accuracyLimit Minimum accuracy required
     * @return
     */
    public boolean requestLocationAsync(LocationListener locationListener, long timeoutMillis, int accuracyLimit) {
        // The listener is used to return the async location update
        this.locationListener = locationListener;
        return requestLocationAsyncInternal(timeoutMillis, accuracyLimit);
    }

    /**
     * Used to call to the async version of retrieving the location.
     * @param locationListener Listener used to return location data
     * @return
     */
    public boolean requestLocationAsync(LocationListener locationListener) {
        // The listener is used to return the async location update
        this.locationListener = locationListener;
        return requestLocationAsyncInternal(0,0);
    }

    /**
     * Start the asyncronous process to get a fresh location from the location provider.
     * @param timeoutMillis - Maximum waiting time
     * @param accuracyLimit - Minimum accuracy required
     * @return
     */
    private boolean requestLocationAsyncInternal(long timeoutMillis, int accuracyLimit) {
        Log.i(TAG, "getLocationAsyncInternal-> ENTER");

        // Set the time before requesting the location
        this.lastRequestTime = new Date().getTime();
        this.requestedTimeoutMillis = timeoutMillis;
        this.requestedAccuracyLimit = accuracyLimit;


        // Set values for time and accuracy limits.
        if (timeoutMillis > 0) {
            this.timeoutMillis = timeoutMillis;
        }
        else {
            this.timeoutMillis = DEFAULT_TIMEOUT_MS;
        }

        if(accuracyLimit > 0) {
            this.accuracyLimit = accuracyLimit;
        }
        else {
            this.accuracyLimit = DEFAULT_ACCURACY;
        }

        // Result is created to hold the result code (Ok, Fail, No permission)
        locationResult = new LocateResult();

        // A new client is built per request; any previous client is released first.
        stopAsyncRequest();
        apiClient = new GoogleApiClient.Builder(App.getAppContext())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        if (apiClient != null) {
            Log.i(TAG, "Connecting to location services");
            apiClient.connect();
        }
        Log.i(TAG, "getLocationAsyncInternal-> EXIT");

        // Always true. The outcome arrives later through the listener.
        return true;
    }

    /**
     * Get the current location. If a location provider is enabled it requests location updates
     * until the accuracy or time limit is reached, otherwise it returns the last known location.
     *
     * @return Location result with result code and location information
     */
    public LocateResult getLocation() {
        return fetchLocation(false, 0,0);
    }

    /**
     * Get the current location. If a location provider is enabled it requests location updates
     * until the accuracy or time limit is reached, otherwise it returns the last known location.
     *
     * @param timeoutMillis - Maximum waiting time
     * @param accuracyLimit - Minimum accuracy required
     * @return Location result with result code and location information
     */
    public LocateResult getLocation(long timeoutMillis, int accuracyLimit) {
        return fetchLocation(false, timeoutMillis,accuracyLimit);
    }

    /**
     * Get the last known location without requesting location updates
     * @return  Location result with result code and location information
     */
    public LocateResult getFreshLocation() {
        return fetchLocation(true, 0,0);
    }

    /**
     * Get a location
     * @param getFresh True to use only the last known location
     * @return Location result with result code and location information
     */
    private LocateResult fetchLocation(boolean getFresh, long timeoutMillis, int accuracyLimit)
    {
        // Set values for time and accuracy limits.
        if (timeoutMillis > 0) {
            this.timeoutMillis = timeoutMillis;
        }
        else {
            this.timeoutMillis = DEFAULT_TIMEOUT_MS;
        }

        if(accuracyLimit > 0) {
            this.accuracyLimit = accuracyLimit;
        }
        else {
            this.accuracyLimit = DEFAULT_ACCURACY;
        }

        // Create a semaphore to control access to objects
        if (locationSemaphore == null) {
            // The semaphore is created with one permit and then drained, so each tryAcquire below
            // waits for a release from a callback rather than taking a leftover permit.
            locationSemaphore = new Semaphore(1);
        }

        // Result is created to hold the result code (Ok, Fail, No permission)
        locationResult = new LocateResult();

        Log.i(TAG, "Semaphore created available permits " + locationSemaphore.availablePermits());
        // Make sure there are no extra permits available.
        locationSemaphore.drainPermits();
        Log.i(TAG, "Semaphore drained available permits " + locationSemaphore.availablePermits());

        apiClient = new GoogleApiClient.Builder(App.getAppContext())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();


        if (apiClient != null) {
            Log.i(TAG, "Connecting to location services");
            connected = false;
            apiClient.connect();
        }
        else {
            return locationResult;
        }

        // Wait for the connection process to finish.
        boolean bLockReleased = false;
        while (bLockReleased == false)
        {
            try
            {
                Log.i(TAG,"Calling wait");
                // The result is ignored: after at most 5 s the flow continues whether or not a
                // callback arrived, and connected decides what happens next. An interrupt restarts
                // the whole wait.
                locationSemaphore.tryAcquire( WAIT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                Log.i(TAG,"Finished waiting");
                bLockReleased = true;
            } catch (InterruptedException ie)
            {
                Log.exception(ie);
                Log.i(TAG,"Interrupted wait");
            }
        }

        if(connected == true) {
            Log.i(TAG,"Ask for a location update to refresh data");

            // Set time and accuracy limits to be used in the method onLocationChanged
            setLimits(timeoutMillis, accuracyLimit);

            // Request location updates only when getFresh is not set and a location provider is enabled,
            // otherwise use the last known location.
            if((getFresh == false) && (isLocationProviderEnabled() == true)) {
                Log.i(TAG,"requesting location update");

                bLockReleased = false;
                boolean bRet = false;

                //
                // Need to request locations always from the main thread
                // to avoid this error:
                //  Caused by: java.lang.SecurityException: Provider "network" requires ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION permission
                //
                Handler handler = new Handler(App.getAppContext().getMainLooper());
                Runnable requestTask = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            requestLocationUpdates();
                        }
                        catch(Exception ex) {
                            Log.exception(ex);
                        }
                    }
                };

                // Make sure there are no extra permits available.
                locationSemaphore.drainPermits();

                // post returns false if the main looper cannot accept the task. In that case no
                // request is made and locationResult keeps no location.
                bRet = handler.post(requestTask);
                if (bRet == true) {
                    // Wait the acquisition of the lock which will be returned when the location or the timeout is reached
                    while(bLockReleased == false)
                    {
                        try
                        {
                            Log.i(TAG,"Calling wait");
                            // Blocks up to this.timeoutMillis, which setLimits has just chosen.
                            // bRet is true only if onLocationChanged released the permit after a
                            // fix met the accuracy limit; locationResult is already filled in that
                            // case.
                            bRet = locationSemaphore.tryAcquire( this.timeoutMillis, TimeUnit.MILLISECONDS);
                            Log.i(TAG,"Finished waiting");
                            bLockReleased = true;
                        } catch (InterruptedException ie)
                        {
                            Log.exception(ie);
                            Log.i(TAG,"Interrupted wait");
                        }
                    }

                    // If timeout expired then the timeout value will be false else true
                    if(bRet == false) {
                        Log.i(TAG,"Timeout waiting for location updates");

                        // Location providers used will be the ones specified when the connection was started.
                        LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
                        Log.i(TAG,"Location updates removed");

                        // When using location updates the last location can be null, or can contain a valid last location
                        // depending on how many other request for location there were before.
                        try {
                            locationResult.location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
                            if (locationResult.location != null) {
                                Log.i(TAG, "Last location available " + locationResult.location);
                                locationResult.result = ResultCode.Ok;
                            } else {
                                Log.i(TAG, "Last location not available");
                                locationResult.result = ResultCode.NotAvailable;
                            }
                        } catch(SecurityException ex)
                        {
                            // Thrown if the location permissions are not present.
                            Log.exception(ex);
                            Log.i(TAG, "Last location not available due to a security restriction");
                            locationResult.result = ResultCode.NotAvailable;
                        }
                    }
                }
                else {
                    Log.i(TAG, "Error posting task to main thread");
                }
            }
            else {
                // Use the last known location.
                Log.i(TAG, "try to get last location");
                try {
                    Location location = LocationServices.FusedLocationApi.getLastLocation(apiClient);

                    if (location != null) {
                        Log.i(TAG, "Last location " + location.toString());
                        locationResult.result = ResultCode.Ok;
                    } else {
                        Log.i(TAG, "Last location not available");
                        locationResult.result = ResultCode.NotAvailable;
                    }
                    locationResult.location = location;
                }
                catch (SecurityException ex)
                {
                    // Thrown if the location permissions are not present.
                    Log.exception(ex);
                    Log.i(TAG, "Last location not available due to a security restriction");
                    locationResult.result = ResultCode.NotAvailable;
                }

            }

            // Disconnect the api client and release resources
            apiClient.disconnect();
            apiClient = null;
            Log.i(TAG,"Client disconnected");
        }
        else {
            Log.i(TAG,"Error not connected");
            apiClient.disconnect();
            apiClient = null;
        }

        return locationResult;
    }

    /**
     * Sets the location update request and make the call
     */
    private void requestLocationUpdates() {
        // Runs either on the main thread (synchronous path) or from onConnected (async path). A
        // SecurityException is logged and rethrown; the synchronous path only logs it, so no updates
        // arrive and the synchronous wait runs to its full timeout.
        locationRequest = LocationRequest.create();
        // High accuracy priority
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(5000L);
        locationRequest.setFastestInterval(1000L);

        // Location providers used will be the ones specified when the connection was started.
        // If the method is called without a correct permission it raises a security exception
        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
        } catch(SecurityException ex)
        {
            // Thrown if the location permissions are not present.
            Log.exception(ex);
            Log.i(TAG,"Location not available due to a security restriction");
            throw ex;
        }
    }

    /**
     * Posts the timeout that ends an async request when no fix meets the accuracy limit in time.
     */
    private void scheduleAsyncTimeout() {
        if (asyncTimeoutHandler == null) {
            asyncTimeoutHandler = new Handler(App.getAppContext().getMainLooper());
        }
        asyncTimeoutTask = new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "Timeout waiting for async location updates");
                boolean bNoLocation = (locationResult == null) || (locationResult.location == null);
                LocationListener listener = locationListener;
                stopAsyncRequest();
                if (bNoLocation && (listener != null)) {
                    listener.onLocationChanged(null);
                }
            }
        };
        long delay = Math.max(0, this.lastRequestTime + this.timeoutMillis - new Date().getTime());
        asyncTimeoutHandler.postDelayed(asyncTimeoutTask, delay);
    }

    /**
     * Cancels the async timeout, removes location updates and disconnects the client.
     */
    private void stopAsyncRequest() {
        if ((asyncTimeoutHandler != null) && (asyncTimeoutTask != null)) {
            asyncTimeoutHandler.removeCallbacks(asyncTimeoutTask);
        }
        asyncTimeoutTask = null;
        if (apiClient != null) {
            if (apiClient.isConnected() == true) {
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            }
            apiClient.disconnect();
            apiClient = null;
        }
    }

    /**
     * Called by Location Services when a new location is received.
     */
    @Override
    public void onLocationChanged(Location location) {
        Log.i(TAG, "onLocationChanged " + location);

        if(location != null) {
            // Every non-null fix is persisted, whatever its accuracy, replacing the previous
            // stored one.
            saveLocation(location);
        }

        if(locationResult!=null) {
            locationResult.location = location;
            if(location != null) {
                locationResult.result = ResultCode.Ok;
            }
            else {
                locationResult.result = ResultCode.NotAvailable;
            }
        }

        if((location != null) && (locationListener != null)) {
            Log.i(TAG,"Call to location client listener");
            locationListener.onLocationChanged(location);
        }

        // Compare the location accuracy with the current limit and the timeout, if any of them is reached then
        // stop the location request.
        if ((location.getAccuracy() <= this.accuracyLimit) || (locationListener != null ) &&  (this.lastRequestTime + this.timeoutMillis < new Date().getTime())) {
            Log.i(TAG,"Accuracy or time raised.");
            if(apiClient != null) {
                if(apiClient.isConnected() == true) {
                    // Unregister listeners, will not receive anymore events
                    LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
                    Log.i(TAG, "Location updates removed");
                }
            }
            // An async request ends here; release its client.
            if(asyncTimeoutTask != null) {
                stopAsyncRequest();
            }
            // Release the synchronous request waiting for a location, if any.
            if(locationSemaphore != null) {
                locationSemaphore.release();
            }
        }
        else {
            Log.i(TAG,"Location accuracy not valid current " + location.getAccuracy() + " min " + this.accuracyLimit );
        }

     }

    /**
     * Check if the Location Provider is enabled.
     * @return Return true if location providers are enabled, false otherwise.
     */
    public boolean isLocationProviderEnabled()
    {
        String aProviders = Settings.Secure.getString(App.getAppContext().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        Log.i(TAG, "Providers allowed: " + aProviders);

        boolean bIsEnabled = true;

        // An empty value or "0" means no location provider is allowed. Otherwise the value is a
        // comma-separated provider list.
        if ((aProviders == null) || (aProviders.length() == 0) || (aProviders.compareTo("0") == 0)) {
            bIsEnabled = false;
        }

        return bIsEnabled;
    }

    /**
     * Check if the GPS Location Provider is enabled.
     * @return Return true if GPS is active, false otherwise.
     */
    public boolean isGpsProviderEnabled()
    {
        String aProviders = Settings.Secure.getString(App.getAppContext().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        Log.i(TAG, "Providers allowed: " + aProviders);

        boolean bIsGpsProviderEnabled = false;

        if ((aProviders != null) && (aProviders.length() != 0)) {
            // First see if active
            String[] aProviderList = aProviders.split(",");
            for (String sProvider : aProviderList) {
                // Matches the exact token "gps" only. Surrounding spaces would prevent a match.
                if (sProvider.compareTo("gps") == 0) {
                    bIsGpsProviderEnabled = true;
                    break;
                }
            }
        } else {
            bIsGpsProviderEnabled = false;
        }
        Log.i(TAG, "GPS provider active " + bIsGpsProviderEnabled);
        return bIsGpsProviderEnabled;
    }

    /**
     * Check if the WIFI Location Provider is enabled.
     * @return Return true if WIFI is active, false otherwise.
     */
    public boolean isWifiProviderEnabled()
    {
        String aProviders = Settings.Secure.getString(App.getAppContext().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        Log.i(TAG, "Providers allowed: " + aProviders);

        boolean bIsWIFIProviderEnabled = false;

        if ((aProviders != null) && (aProviders.length() != 0)) {
            // First see if active
            String[] aProviderList = aProviders.split(",");
            for (String sProvider : aProviderList) {
                // The network provider counts as Wi-Fi only when the Wi-Fi radio is also on. The
                // scan stops at the first "network" entry.
                if (sProvider.compareTo("network") == 0) {

                    // Check if WIFI is active in the device
                    WifiManager wm = (WifiManager) App.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    if (wm.isWifiEnabled() == true) {
                        bIsWIFIProviderEnabled = true;
                    }
                    break;
                }
            }
        } else {
            bIsWIFIProviderEnabled = false;
        }

        Log.i(TAG, "WIFI provider active " + bIsWIFIProviderEnabled);
        return bIsWIFIProviderEnabled;
    }

    /**
     * Sets the limits used in the onLocationChanged method to determine if the location
     * request is a valid request or not. If the timeout has not been set use the standard one.
     * If the accuracy limit has not been set, determine if GPS or WIFI are active and then
     * set a limit depending on if it is WIFI or GPS.
     * @param timeoutMillis Time limit
     * @param accuracyLimit Accuracy limit
     */
    private void setLimits(long timeoutMillis, int accuracyLimit) {
        // Determine the maximum waiting time
        if(timeoutMillis > 0) {
            this.timeoutMillis = timeoutMillis;
        }
        else {
            // By default asume WIFI and both active to take the highest time
            if(isGpsProviderEnabled() == true) {
                this.timeoutMillis = GPS_TIMEOUT_MS;
            }
            else {
                if(isWifiProviderEnabled() == true) {
                    this.timeoutMillis = WIFI_TIMEOUT_MS;
                }
                else {
                    this.timeoutMillis = DEFAULT_TIMEOUT_MS;
                }
            }
        }

        // Determine the accuracy limit
        if((accuracyLimit > 0) ) {
            this.accuracyLimit = accuracyLimit;
        }
        else {
            // By default asume WIFI and both active to take highest accuracy
            if(isGpsProviderEnabled() == true) {
                this.accuracyLimit = GPS_ACCURACY;
            }
            else {
                if(isWifiProviderEnabled() == true) {
                    this.accuracyLimit = WIFI_ACCURACY;
                }
                else {
                    this.accuracyLimit = DEFAULT_ACCURACY;
                }
            }
        }
        Log.i(TAG, "set limits accuracy " + this.accuracyLimit + " timeout " + this.timeoutMillis);

    }

    /**
     * Check if there is some last location info then build a location and return it
     * @return Last Location info or null if not exists
     */
    public StoredLocation getLastStoredLocation() {
        // Returns null when nothing is stored or when any of the four keys is missing or
        // unparsable.
        StoredLocation l = null;

        boolean isok = false;

        SettingsManager settings = new SettingsManager(App.getAppContext());
        String sLocationInfo;
        if(settings!=null) {
            sLocationInfo = settings.getConfigString(PreferenceKeys.antiTheftLastKnownLocation, null);
            if(sLocationInfo != null) {
                try {
                    l = new StoredLocation();
                    JSONObject jRoot = new JSONObject(sLocationInfo);
                    Log.d(TAG, "getLastStoredLocation: " + sLocationInfo);
                    l.time = jRoot.getLong(TIME_KEY);
                    l.latitude = jRoot.getDouble(LATITUDE_KEY);
                    l.longitude = jRoot.getDouble(LONGITUDE_KEY);
                    l.accuracy = (float) jRoot.getDouble(ACCURACY_KEY);
                    isok = true;
                } catch (JSONException ex) {
                    Log.exception(ex);
                }
            }
        }

        Log.d(TAG, "getLastStoredLocation: " + (isok==true ? "Good location retrieved" : "No location saved!!") );
        if(isok == true) {
            return l;
        }
        else {
            return null;
        }
    }

    /**
     * Save only the last retrieved location
     * @param location Location found
     * @return True if good, false otherwise
     */
    private boolean saveLocation(Location location) {
        // Stores a single JSON entry holding time in milliseconds, coordinates in degrees and
        // accuracy in metres.
        boolean isok = false;
        JSONObject jRoot = new JSONObject();
        try {
            jRoot.put(TIME_KEY, location.getTime());
            jRoot.put(LONGITUDE_KEY, location.getLongitude());
            jRoot.put(LATITUDE_KEY, location.getLatitude());
            jRoot.put(ACCURACY_KEY, location.getAccuracy());

            SettingsManager settings = new SettingsManager(App.getAppContext());
            if(settings!=null) {
                if (settings.setConfigString(PreferenceKeys.antiTheftLastKnownLocation, jRoot.toString())) {
                    isok = true;
                }
            }
        }
        catch (JSONException ex)
        {
            Log.exception(ex);
        }
        return isok;
    }

    /**
     * The first run is one interval after now on the elapsedRealtime clock, repeating hourly. With
     * set false, the same code and action cancel it.
     */
    public static void scheduleLocationCheck(Context context, boolean set) {

        Log.i(TAG,"set alarm "+ set);

        RepeatingAlarmHelper.setRepeatingAlarm(
                // The alarm type
                3,
                context,
                // The class to use to send the intent
                DeviceLocationManager.class,
                // The Intent action
                LOCATION_CHECK_ACTION,
                // The alarm code
                ALARM_REQUEST_CODE,
                // Initial interval.
                SystemClock.elapsedRealtime() + ALARM_INTERVAL_MS,
                // Repeat interval
                ALARM_INTERVAL_MS,
                // Set or cancel
                set);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG,"onReceive with " + intent.getAction());

        // Alarms do not survive a reboot, so the hourly check is rescheduled here when antitheft
        // is active.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Log.i(TAG,"boot complete intent");

            SettingsManager settingsManager = new SettingsManager(context);

            if(AntitheftManager.getInstance().isActive()) {
                scheduleLocationCheck(context, true);
                Log.i(TAG,"Alarm set on boot");
            }
            else {
                Log.i(TAG, "location check alarm disabled");
            }
        }
        else if (intent.getAction().equals(LOCATION_CHECK_ACTION)) {
            Log.i(TAG,"location check intent");

            // Add the current execution time.
            RepeatingAlarmHelper.saveLastExecution(LOCATION_CHECK_ACTION,
                    ALARM_REQUEST_CODE);
            if(AntitheftManager.getInstance().isActive()) {
                Log.i(TAG,"antitheft is active");
                if (isLocationProviderEnabled() == false) {
                    Log.i(TAG, "Location provider not active, notify the user");

                    SettingsManager settingsManager = new SettingsManager(App.getAppContext());

                    // If notification is not visible then first check if is already shown
                    boolean bIsNotificationVisible = settingsManager.getConfigBoolean(PreferenceKeys.antiTheftLocationProblemNotificationShown, false);
                    // The stored flag stops the notification from being reposted every hour. It is
                    // removed once a provider is enabled, so a later outage notifies again.
                    if (bIsNotificationVisible == false) {
                        PandaNotifications.showAntitheftConfigNotification(App.getAppContext(),
                                PandaNotifications.NotificationId.antitheftConfigNotification_LocationID.getId());
                        settingsManager.setConfigBool(PreferenceKeys.antiTheftLocationProblemNotificationShown, true);
                    }
                } else {
                    // Remove the notification flag to be able to show a new one if necessary
                    new SettingsManager(App.getAppContext()).removeItem(PreferenceKeys.antiTheftLocationProblemNotificationShown);
                }
            }
        }
        else {
            Log.i(TAG,"Unknown Intent " + intent.getAction());
        }
    }
}
