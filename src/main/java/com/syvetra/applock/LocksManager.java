/*
 * Keeps one shared instance that holds the list of locked apps, the exclusion state used while an
 * app is being unlocked, and the PIN check, and that starts or stops LockMonitorService.
 * getInstance builds it once; initialize() loads the Gson JSON file into the static
 * AppLockSettings and starts the service when there are entries and the module is active. Adding
 * or removing a lock updates the list, rewrites the whole file, drops the cached unlock result and
 * calls notifyChanged. The monitor thread calls requiresUnlock, addExcludePackage and
 * changeForegroundPackage on each poll, and markLoginSuccess records a successful unlock; most of
 * these methods are synchronized on the instance.
 */
package com.syvetra.applock;

import android.content.ComponentName;
import android.content.Intent;

import com.google.gson.Gson;
import com.syvetra.corporatecommons.ModulesBase;
import com.syvetra.marketing.AnalyticsTracker;
import com.syvetra.marketing.MarketingAnalyticsManager;
import com.syvetra.notifications.PandaNotifications;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.Crypto;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.utils.Analytics;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.SystemPermissions;
import com.syvetra.utils.TimeConstants;
import com.syvetra.whitemark.IdsWhiteMark;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Manages data
 */
public class LocksManager extends ModulesBase {
    final private static String TAG = "LocksManager";

    private static final String LOCKS_FILE_NAME = "appLockData.json";
    private static LocksManager instance = null;

    /**
     * Shared state behind every lock query; null until initialize() runs loadFromFile, which
     * replaces it.
     */
    private static AppLockSettings data = null;

    /**
     * When set, requiresUnlock returns lastExcludeResult without scanning the list for any package
     * other than the excluded one; the cached value is not tied to a package name. Adding or
     * removing a lock and changeForegroundPackage clear it.
     */
    private static boolean lastResultCached = false;
    private static boolean lastExcludeResult = false;



    private LocksManager() {
        super(IdsWhiteMark.HAS_APP_LOCK,PreferenceKeys.appLockActive,
                PreferenceKeys.licenseModulesAppLock,
                "com.syvetra.applock.MESSAGE_ITEMS_CHANGED");
    }


    /**
     * Gets an instance of the cache. If it was already initialized, it returns that. Otherwise, it allocates an
     * instance, initializes it, and returns it.
     */
    synchronized public static LocksManager getInstance() {
        // Synchronized and static, so only one instance is built and initialize() finishes before
        // any caller gets it.
        if (instance == null) {
            instance = new LocksManager();
            instance.initialize();
        }
        return instance;
    }


    @Override
    public void initialize() {
        super.initialize();

        //load the locks for the first time
        loadFromFile();

        // Starts the service only when there is at least one lock, the module is active and the
        // service reports it is not running yet.
        if (hasChangedCacheValues().size() > 0 && isActive() && !LockMonitorService.running) {
            Log.i(TAG, "Constructor start service");
            controlService("start");
        }
    }


    /**
     * Returns the list of locked entries held in data; other callers use its size to decide
     * whether the service is needed.
     */
    public synchronized List<AppLockEntry> hasChangedCacheValues() {

        List<AppLockEntry> listLockAppData = data.getData();
        Log.i(TAG, "listLockAppData list size " + (listLockAppData != null ? listLockAppData.size(): 0));
        return listLockAppData;
    }

    /**
     * An entry whose package name is already locked is ignored: no save, no change notification.
     * Adding the first entry starts the service if the module is active.
     */
    public synchronized void addLock(AppLockEntry entry) {

        Log.i(TAG, "Add lock name:" + entry.getPackageName());

        if (!containsLockEntry(entry)) {
            data.getData().add(entry);
            saveToFile();
            lastResultCached = false;

            if (data.getData().size()>0 && !LockMonitorService.running && isActive()){
                controlService("start");
            }

            notifyChanged();
        }
    }

    public synchronized AppLockEntry findLock(String packName) {
        AppLockEntry res = null;
        //check the memory cache if exists
        for (AppLockEntry entry : data.getData()) {
            if (entry.getPackageName().contentEquals(packName)) {
                res = entry;
                break;
            }
        }
        return res;
    }


    /**
     * A null package name is logged and reported as not locked.
     */
    public synchronized boolean containsLock(String packageName) {
        boolean res = false;
        if (packageName != null) {
            //check the memory cache if exists
            for (AppLockEntry entry : data.getData()) {
                if (entry.getPackageName().contentEquals(packageName)) {
                    res= true;
                    break;
                }
            }
        } else {
            Log.i(TAG, "Error. Package name invalid");
        }
        Log.i(TAG, "Package "+packageName+" return with exist: " + res);
        return res;
    }

    public synchronized boolean containsLockEntry(AppLockEntry entry) {
        return containsLock(entry.getPackageName());
    }

    /**
     * Saves and notifies even when the entry was not in the list; removing the last entry stops a
     * running service while the module is active.
     */
    public synchronized void removeLock(AppLockEntry entry) {
        Log.i(TAG, "Remove lock " + entry.getPackageName());

        data.getData().remove(entry);
        saveToFile();
        lastResultCached = false;

        if (data.getData().size()==0 && LockMonitorService.running && isActive()){
            controlService("stop");
        }

        notifyChanged();
    }

    /**
     * Forwards the screen on/off action to the service only while the module is active.
     */
    public void onScreenStateChanged(boolean on){
        if (isActive()) {
            controlService(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF);
        }
    }

    /**
     * Every command reaches the service as the "action" extra of a startService call; returns true
     * when startService returns a component name.
     */
    private boolean controlService(String action) {
        Intent newIntent = new Intent(App.getAppContext(), LockMonitorService.class);
        newIntent.putExtra("action", action);
        ComponentName name = App.getAppContext().startService(newIntent);
        Log.i(TAG, action + " service " + name);
        return name!=null;
    }



    public synchronized boolean isLockedByUserEntry(AppLockEntry entry) {
        return isLockedByUser(entry.getPackageName());
    }

    /**
     * Checks only whether the package is in the list, without the exclusion, timer and cache
     * handling of requiresUnlock.
     */
    public synchronized boolean isLockedByUser(String packageName) {
        boolean res = false;
        //check the memory cache if exists
        for (AppLockEntry entry : data.getData()) {
            if (entry.getPackageName().contentEquals(packageName)) {
                res = true;
                break;
            }
        }
        Log.i(TAG, "isLockedByUser return with " + res);
        return res;
    }

    public synchronized boolean requiresUnlockEntry(AppLockEntry entry) {
        return requiresUnlock(entry.getPackageName());
    }

    /**
     * Returns false for the package compared with App.getAppPackageName() before the cache is
     * touched. For the excluded package it returns false and caches that. Otherwise, with no
     * cached result, it scans the list: a package marked by markLoginSuccess gives false, the
     * unlock timer gives a time-based answer, and with the timer off the answer is true; a package
     * not in the list gives false. Only the timer answer and the not-found case leave the cache
     * cleared, since the timer answer changes with time.
     */
    public synchronized boolean requiresUnlock(String packageName) {

        String foreground = App.getAppPackageName();


        if (foreground != null && foreground.contentEquals(packageName)) {
            //If we are, the app lock must not be launched
            return false;
        }

        String unlockedPackageApp = data.getExcludedPackage();
        String dontRequestUnlock = data.getExcludedUnlockedPackage();

        boolean requiresUnlock = false;
        boolean bUpdateLastResult = false;

        if (unlockedPackageApp!=null && unlockedPackageApp.contentEquals(packageName)){
            //The package is excluded, the unlock is not requested again
            bUpdateLastResult = true;
            requiresUnlock = false;
        } else {

            if (!lastResultCached) {
                for (AppLockEntry entry : data.getData()) {

                    if (entry.getPackageName().contentEquals(packageName)) {

                        if (dontRequestUnlock!=null && dontRequestUnlock.contentEquals(packageName)){
                            //The user has already unlocked this app, allow access
                            requiresUnlock = false;
                            bUpdateLastResult = true;
                        } else {

                            SettingsManager settings = new SettingsManager(App.getAppContext());

                            /*
                            If the unlock timer option is selected it will return true only if
                            the last login is older than the timer.
                            If this option is not selected it will return true without taking into account last login time
                             */
                            if (settings.getConfigBoolean(PreferenceKeys.appLockUnlockTimerActive, false)) {

                                // With lastLoginTime L, unlocking is needed from L +
                                // FIVE_MINUTES_MS onwards; an entry with L = 0 needs it at once.
                                if (entry.getLastLoginTime() + TimeConstants.FIVE_MINUTES_MS <= System.currentTimeMillis()) {
                                    requiresUnlock = true;
                                } else {
                                    requiresUnlock = false;
                                }
                            } else {
                                // Always return true because the user selected to ask the password everytime
                                bUpdateLastResult = true;
                                requiresUnlock = true;
                            }
                        }
                        //once we found the package in our database we don't need to keep looking for it so break the for
                        break;
                    }
                }
            } else {
                // Returns the last cached answer whatever package is asked about.
                requiresUnlock = lastExcludeResult;
            }
        }


        if (bUpdateLastResult){
            lastExcludeResult = requiresUnlock;
            lastResultCached = true;
        }else{
            lastResultCached = false;
        }

        return requiresUnlock;
    }

    /**
     * Stamps the login time and records the package as unlocked, so requiresUnlock returns false
     * for it until changeForegroundPackage resets that record; unknown packages are only logged.
     */
    public synchronized void markLoginSuccess(String packageName) {

        if (containsLock(packageName)) {

            findLock(packageName).setLastLoginTime(System.currentTimeMillis());
            data.setExcludedUnlockedPackage(packageName);
            saveToFile();
            Log.i(TAG, "Set current time: " + findLock(packageName).getLastLoginTime());
        }else {
            Log.i(TAG, "Error. Try set login success about package not exist: " + packageName);
        }
    }

    public synchronized String getExcludedPackage() {
        return data.getExcludedPackage();
    }

    /**
     * Stored and saved at once, so the exclusion is kept in the file.
     */
    public synchronized void addExcludePackage(String packageName) {

        data.setExcludedPackage(packageName);
        saveToFile();
        Log.i(TAG, "Added " + packageName + " to dont analyze");
    }

    /**
     * Writes "" rather than null and does not save; changeForegroundPackage saves straight after
     * calling it.
     */
    public void removeExcludePackage() {
        Log.i(TAG, "removeExcludePackage");
        data.setExcludedPackage("");
    }

    /**
     * Receives the package that was just left. If it equals App.getAppPackageName() nothing
     * changes, so the state set while unlocking outlasts a stay on that package. For any other
     * package it stamps the change time if the package is locked, clears the cache, the excluded
     * package and the unlocked package, and saves, so the next visit to a locked app is checked
     * again.
     */
    public synchronized void changeForegroundPackage(String previousPackage){
        Log.i(TAG, "changeForegroundPackage");
        String foreground = App.getAppPackageName();
        if (foreground != null && foreground.contentEquals(previousPackage)) {
            //If we are, the app lock must not be launched
            Log.i(TAG, "We are, exclude");
        } else {

            if (containsLock(previousPackage)) {

                Log.i(TAG, "Package "+previousPackage + " exist, change last change time");

                findLock(previousPackage).setLastChangeTime(System.currentTimeMillis());
            }else{
                Log.i(TAG, "Old package " + previousPackage + " not exist");
            }

            lastResultCached = false;
            removeExcludePackage();
            data.setExcludedUnlockedPackage(null);
            saveToFile();
        }
    }




    /**
     * Builds the cache from a JSON file.
     */
    synchronized private void loadFromFile() {

        // A missing or empty file yields a new empty object that is not written; a file that fails
        // to parse is replaced by a new empty object, which is saved. Only a successful parse
        // calls notifyChanged.
        Log.i(TAG, "loadFromFile -> ENTER");
        String json = readFromFile();
        if (json != null && json.length() >0) {
            Log.i(TAG, "loadFromFile -> File exist, get object from file");
            //parse object
            try {
                data = new Gson().fromJson(json, AppLockSettings.class);

                notifyChanged();

            } catch (Exception ex) {
                Log.i(TAG, "loadFromFile -> Error parsing json file. Create new empty object and save to file. " +
                        "Exception: " + ex.toString());

                //Error parsing the file, create a new empty file.
                data = new AppLockSettings();
                saveToFile();
            }
        } else {
            data = new AppLockSettings();
            Log.i(TAG, "loadFromFile -> File NOT exist, create empty object");
        }

    }

    /**
     * Writes the whole object as UTF-8 JSON over the file. Write errors are logged and sent to the
     * bug tracker but not thrown, so the in-memory data stays changed even when the file is not.
     */
    synchronized private void saveToFile() {
        Log.i(TAG, "saveToFile -> ENTER");
        String json = new Gson().toJson(data);

        //Save the file
        try {

            FileUtils.writeStringToFile(new File(CommonUtils.getAppLockFilePath(LOCKS_FILE_NAME)), json, "UTF-8");

        } catch (IOException ioEx) {
            // FileWriteException
            Log.exception(ioEx);
            Analytics.sendTrackerEvent(Analytics.TrackerType.BUG_TRACKING_TRACKER, "File_Write_Error",
                    "LocksManagerException: " + ioEx.getClass().getName() + ": "
                            + ioEx.getMessage(), CommonUtils.getAppLockFilePath(LOCKS_FILE_NAME));
        }
    }

    /**
     * Returns null when the path is not a regular file or the read fails; a failure is also logged
     * and reported.
     */
    private synchronized String readFromFile() {
        String json = null;
        if (CommonUtils.isRegularFile(CommonUtils.getAppLockFilePath(LOCKS_FILE_NAME))) {

            String sFileText = null;
            try {
                sFileText = FileUtils.readFileToString(new File(CommonUtils.getAppLockFilePath(LOCKS_FILE_NAME)), "UTF-8");
            } catch (Exception e) {
                // FileReadException
                Log.i(TAG,"Error parsing app lock file");
                Log.exception(e);
                Analytics.sendTrackerEvent(Analytics.TrackerType.BUG_TRACKING_TRACKER, "File_Read_Error",
                        "FileReadErrorException: " + e.getClass().getName() + ": "
                                + e.getMessage(),CommonUtils.getAppLockFilePath(LOCKS_FILE_NAME) );
            }
            json = sFileText;
        }
        return json;
    }


    /**
     * True as soon as any value is stored under appLockData; its content is not checked.
     */
    public static boolean hasPassword() {
        boolean res = false;
        SettingsManager manager = new SettingsManager(App.getAppContext());
        String currentPassword = manager.getConfigString(PreferenceKeys.appLockData, null);
        if (currentPassword!=null){
            //if we have data, there is a password already set
            res =true;
        }
        return res;
    }

    /**
     * Stores a Base64 MD5 digest of the PIN's UTF-8 bytes rather than the PIN itself. Returns the
     * result of setConfigString, or false when an exception is caught, for example on a null
     * password.
     */
    public static boolean setPassword(String password) {
        boolean res = false;
        SettingsManager manager = new SettingsManager(App.getAppContext());
        try {
            byte[] passwordBytes = password.getBytes("UTF-8");
            String encodedPasswd = Crypto.CreateMD5Base64(passwordBytes);
            res = manager.setConfigString(PreferenceKeys.appLockData, encodedPasswd);
        } catch (Exception e) {
            Log.exception(e);
        }
        return res;
    }

    /**
     * Digests the input the same way setPassword does and compares it with the stored string;
     * false when nothing is stored or an exception is caught.
     */
    public static boolean checkPassword(String password) {
        boolean res = false;
        String encryptedPassword = null;
        SettingsManager manager = new SettingsManager(App.getAppContext());
        String currentPassword = manager.getConfigString(PreferenceKeys.appLockData, null);


        try {
            byte[] passwordBytes = password.getBytes("UTF-8");
            encryptedPassword = Crypto.CreateMD5Base64(passwordBytes);

            if (currentPassword!=null){
                if (currentPassword.contentEquals(encryptedPassword)){
                    res = true;
                }
            }
        } catch (Exception e) {
            Log.exception(e);
        }
        return res;
    }

    /**
     * Called every five minutes from the monitor thread; when the module is enabled but the usage
     * stats permission is missing, it shows a notification and switches the module off.
     */
    public void checkPermissions(){
        Log.i(TAG, "checkApplockPermissionsAreOk");
        if (isConfigEnabled()){
            //If we have applock active, we have to check that the usage access permission is ok
            if (!SystemPermissions.checkAppOpsPermission("android:get_usage_stats")) {
                // No permission found, notify the user so he can grant it

                PandaNotifications.showAppLockPermissionNotification(App.getAppContext());
                setConfiguration(false);
            }
        }
    }

    @Override
    public void onChange(){
        super.onChange();

        if (isActive()){
            controlService("start");
        }else{
            controlService("stop");
        }
        if (MarketingAnalyticsManager.getInstance().isEnabled()) {
            MarketingAnalyticsManager.getInstance().setUserProperty(AnalyticsTracker.UserProperty.PROPERTY_APPLOCK_ACTIVE.getLabel(), isActive());
        }
        Analytics.sendEvent("Applock", isActive() ? "Activate" : "Deactivate", "");
    }

    /**
     * The options (unlock timer, settings lock, change PIN) apply only while app lock can be used.
     */
    public boolean shouldShowOptions() {
        return isAvailable();
    }

    /**
     * App lock is not available but can be bought, so the promote screen is shown.
     */
    public boolean isPromoteNeeded() {
        return !isAvailable() && isPurchasable();
    }

    /**
     * A new PIN was set while the user was switching app lock on: the activation is applied now.
     */
    public void setNewPinSet(boolean pinSet) {
        Log.i(TAG, "setNewPinSet " + pinSet);
        // A false value changes nothing; only a newly set PIN turns the module on.
        if (pinSet) {
            setConfiguration(true);
        }
    }

    /**
     * Goes through addLock, so locking an already locked settings app does nothing.
     */
    public void lockSettingsApp(){
        AppLockEntry entry = new AppLockEntry();
        entry.setPackageName("com.android.settings");
        addLock(entry);
    }

    public void unlockSettingsApp(){
        // Nothing happens when the settings app is not locked.
        AppLockEntry setEntry = findLock("com.android.settings");
        if(setEntry !=null) {
            removeLock(setEntry);
        }
    }
}
