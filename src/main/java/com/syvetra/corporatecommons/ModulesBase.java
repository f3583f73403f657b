/*
 * Base for a product module whose state combines white-mark visibility, availability and
 * purchasability with two persisted booleans, the user configuration flag and the license flag.
 * Getters read the settings store and the white-mark helper afresh on every call. The private
 * cached fields serve only to detect changes. Setters write the store and, when the value really
 * changes, call notifyChanged, which runs onChange and then starts a delayed local broadcast of
 * the module's notification action from the main thread, followed by onChangeGrouping. A local
 * receiver for the white-mark change message re-reads every input and notifies when any cached
 * value differs.
 */
package com.syvetra.corporatecommons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.utils.App;
import com.syvetra.whitemark.WhiteMarkHelper;

public class ModulesBase implements ModuleContract {

    private static final String TAG = "ModulesBase";

    private String moduleId = "";
    private String configKey = "";
    private String licenseKey = "";
    /**
     * These fields hold the last seen values of the five inputs. hasChangedCacheValues compares
     * against them to decide whether a white-mark broadcast should trigger a notification; the
     * public getters never read them.
     */
    private boolean visible;
    private boolean available;
    private boolean purchasable;
    private boolean configEnabled;
    private boolean licenseEnabled;
    private String notificationAction = "";
    /**
     * The most recent broadcast task; no new one is started while this one is still RUNNING.
     */
    private NotificationAsyncTask notificationTask = null;
    /**
     * Non-null exactly while this instance is registered for white-mark changes.
     */
    private GenericReceiver receiver = null;
    /**
     * Set by initialize and never cleared in this class.
     */
    private boolean initialized = false;

    public ModulesBase(String strModuleId, String strConfigKey,
            String strLicenseKey, String strNotificationAction) {
        init(strModuleId, strConfigKey, strLicenseKey, strNotificationAction);
    }

    private void init(String strModuleId, String strConfigKey,
            String strLicenseKey, String strNotificationAction) {
        moduleId = strModuleId;;
        configKey = strConfigKey;
        licenseKey = strLicenseKey;
        notificationAction = strNotificationAction;
        cacheStates();

        // Registering after cacheStates means the first white-mark broadcast is compared against
        // values read at construction, not against the fields' default false.
        registerReceiver();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        unregisterReceiver();
    }

    @Override
    public void initialize() {
        // super.getClass() returns the runtime class, so this log line and the others show the
        // concrete subclass name.
        Log.d(TAG, "initialize: " + super.getClass().getSimpleName());

        initialized = true;
    }

    @Override
    public boolean isInitialized() {
        Log.d(TAG,"isInitialize: " + initialized + " Class: " + super
                .getClass().getSimpleName());

        return initialized;
    }

    @Override
    public boolean isActive() {
        // Being active needs white-mark availability, the license flag (checked inside
        // isAvailable) and the configuration flag. For example, a module that is available and
        // licensed but has no stored configuration gives false.
        boolean isActive = isAvailable() && isConfigEnabled();

        Log.d(TAG, "isActive: " + super.getClass().getSimpleName() +
                " is active : " + isActive);

        return isActive;
    }

    @Override
    public boolean isVisible() {
        // Both the white-mark visibility and the stored license flag must be true.
        boolean isVisible = WhiteMarkHelper.getInstance()
                .isVisible(moduleId) && isEnabledByLicense();

        Log.d(TAG, "isVisible: " + super.getClass().getSimpleName() +
                " is visible : " + isVisible);

        return isVisible;
    }

    @Override
    public boolean isAvailable() {
        boolean isAvailable = (WhiteMarkHelper.getInstance()
                .isAvailable(moduleId)
                && isEnabledByLicense());

        Log.d(TAG, "isAvailable: " + super.getClass().getSimpleName() +
                " is available: " + isAvailable);

        return isAvailable;
    }

    @Override
    public boolean isPurchasable() {
        // Starts false, so a module that is not visible never reports purchasable, whatever the
        // white-mark says.
        boolean isPurchasable = false;
        WhiteMarkHelper wm = WhiteMarkHelper.getInstance();
        if (isVisible()) {
            isPurchasable = wm.isPurchasable(moduleId);
        }

        Log.d(TAG, "isPurchasable: " + super.getClass().getSimpleName() +
                " is purchasable: " + isPurchasable);

        return isPurchasable;
    }

    @Override
    public boolean isConfigEnabled() {
        SettingsManager settings = new SettingsManager(App.getAppContext());
        // A missing key reads as false.
        boolean ret = settings.getConfigBoolean(configKey, false);

        return ret;

    }

    @Override
    public void setConfiguration(boolean bValue) {

        // A null or empty key makes the call do nothing except log, so neither the store nor any
        // listener changes.
        if (configKey != null && !configKey.isEmpty()) {
            SettingsManager settings = new SettingsManager(App.getAppContext());
            // The previous value defaults to false, as in isConfigEnabled, so a missing key counts
            // as disabled. The first setConfiguration(true) on an absent key stores true and notifies.
            boolean bPrevValue = settings.getConfigBoolean(configKey, false);
            settings.setConfigBool(configKey, bValue);

            // Notifies only on a real change. Setting the same value twice writes it both times
            // but sends a single notification.
            if (bPrevValue != bValue) {
                // Updating the cache here stops a later white-mark broadcast from reporting the
                // same change a second time.
                configEnabled = bValue;
                notifyChanged();
            }
        } else {
            Log.i(TAG, "setConfiguration: " + super.getClass().getSimpleName()
                    + " invalid config id to set configuration.");
        }
    }

    @Override
    public void setEnabledByLicense(boolean bValue) {
        // Read before the write, so the comparison sees the old stored value.
        boolean bPrevValue = isEnabledByLicense();
        SettingsManager settings = new SettingsManager(App.getAppContext());
        settings.setConfigBool(licenseKey, bValue);

        Log.i(TAG, "setEnabledByLicense: " +
                super.getClass().getSimpleName() + " using " + licenseKey +
                " set " + bValue);


        if (bPrevValue != bValue) {
            Log.i(TAG, "setEnabledByLicense: " +
                    super.getClass().getSimpleName() + " change enable by " +
                    "license. Notify to clients");
            // Keeping the cache in step stops hasChangedCacheValues from notifying this license
            // change again.
            licenseEnabled = bValue;
            notifyChanged();
        }
    }

    @Override
    public boolean isEnabledByLicense() {
        SettingsManager settings = new SettingsManager(App.getAppContext());
        // A missing key reads as false, so the module is neither visible nor available until a
        // license value is stored.
        boolean ret = settings.getConfigBoolean(licenseKey, false);

        Log.i(TAG, "getEnabledByLicense: " +
                super.getClass().getSimpleName() + " using " + licenseKey +
                " return " + ret);

        return ret;

    }

    /**
     * Runs synchronously at the start of every dispatchNotification, on whichever thread reported
     * the change.
     */
    @Override
    public void onChange() {
        //
        // Implement to provide your own operations when the state
        // of the module has changed
        //

        Log.d(TAG, "onChange() -> Class " + super.getClass().getName() +
                " Active: " + isActive());
    }

    /**
     * Runs on the main thread from the broadcast task, about 200 ms after the change. It runs only
     * when a broadcast was actually started.
     */
    @Override
    public void onChangeGrouping() {
        //
        // Implement to provide your own operations after notifying to
        // the rest of application
        //
        Log.d(TAG, "onChangeGrouping() -> Class " + super.getClass().getName
                () + " Active: " + isActive());
    }

    /**
     * The user's on/off setting, as isConfigEnabled.
     */
    @Override
    public boolean isEnabled() {
        return isConfigEnabled();
    }

    /**
     * Unlike isActive, this ignores white-mark availability and the license flag.
     */
    @Override
    public boolean isActivated() {
        return isConfigEnabled();
    }

    @Override
    public void setEnabled(boolean bValue) {
        setConfiguration(bValue);
    }

    /**
     * Writes only the configuration flag, so isActive can still be false afterwards if the module
     * is unavailable or unlicensed.
     */
    @Override
    public void setActive(boolean bValue) {
        setConfiguration(bValue);
    }

    @Override
    public void setActivated(boolean bValue) {
        setConfiguration(bValue);
    }

    /**
     * Sets the license flag, which white-mark visibility and availability both require.
     */
    @Override
    public void setVisible(boolean bValue) {
        setEnabledByLicense(bValue);
    }

    /**
     * Takes a snapshot of the five inputs at construction and never notifies.
     */
    private void cacheStates() {

        WhiteMarkHelper wm = WhiteMarkHelper.getInstance();
        SettingsManager settings = new SettingsManager(App.getAppContext());

        visible = wm.isVisible(moduleId);
        available = wm.isAvailable(moduleId);
        purchasable = wm.isPurchasable(moduleId);
        configEnabled = settings.getConfigBoolean(configKey, false);
        licenseEnabled = settings.getConfigBoolean(licenseKey, false);
    }

    /**
     * Compares each live value with its cached copy and refreshes any that differ. The result is
     * true if at least one differed, so several changes in one broadcast still give a single true.
     * Example: if visibility flips from false to true and nothing else changes, only visible is
     * updated and the method returns true.
     */
    private boolean hasChangedCacheValues() {
        boolean bHasChanged = false;

        WhiteMarkHelper wm = WhiteMarkHelper.getInstance();
        boolean bVisible = wm.isVisible(moduleId);
        boolean bAvailable = wm.isAvailable(moduleId);
        boolean bPurchasable = wm.isPurchasable(moduleId);
        SettingsManager settings = new SettingsManager(App.getAppContext());
        boolean bConfig = settings.getConfigBoolean(configKey, false);
        boolean bLicense = settings.getConfigBoolean(licenseKey, false);

        if (bVisible != visible) {
            Log.i(TAG, "isChangedCacheValues: The module " +
                    super.getClass().getName() +
                    " has change visible status to: " + bVisible);
            visible = bVisible;
            bHasChanged = true;
        }

        if (bAvailable != available) {
            Log.i(TAG, "isChangedCacheValues: The module " +
                    super.getClass().getName() +
                    " has change available status to: " + bAvailable);
            available = bAvailable;
            bHasChanged = true;
        }

        if (bPurchasable != purchasable) {
            Log.i(TAG, "isChangedCacheValues: The module " +
                    super.getClass().getName() +
                    " has change purchasable status to: " + bPurchasable);
            purchasable = bPurchasable;
            bHasChanged = true;
        }

        if (bConfig != configEnabled) {
            Log.i(TAG, "isChangedCacheValues: The module " +
                    super.getClass().getName() +
                    " has change config status to: " + bConfig);
            configEnabled = bConfig;
            bHasChanged = true;
        }

        if (bLicense != licenseEnabled) {
            Log.i(TAG, "isChangedCacheValues: The module " +
                    super.getClass().getName() +
                    " has change license status to: " + bLicense);
            licenseEnabled = bLicense;
            bHasChanged = true;
        }

        Log.i(TAG, "isChangedCacheValues: Class "
                + super.getClass().getName() + " return with " + bHasChanged);

        return bHasChanged;
    }

    /**
     * Registers through LocalBroadcastManager, so the white-mark message must be sent through that
     * same manager to arrive. The null check prevents a second registration.
     */
    private void registerReceiver() {
        if (receiver==null){
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.syvetra.license.MESSAGE_WHITEMARK_CHANGED");

            receiver = new GenericReceiver();
            LocalBroadcastManager lbm =
                    LocalBroadcastManager.getInstance(App.getAppContext());
            lbm.registerReceiver(receiver, filter);

            Log.i(TAG, "registerReceivers: " + super.getClass().getName() +
                    " receiver registered");
        }
    }

    private void unregisterReceiver() {
        if (receiver!=null){
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance
                    (App.getAppContext());
            lbm.unregisterReceiver(receiver);
            // Cleared so that repeated calls do not unregister twice.
            receiver = null;
        }
    }

    public void notifyChanged() {
        dispatchNotification(null);
    }

    public void dispatchNotification(Bundle extras) {

        // onChange always runs first, on the calling thread. The broadcast itself is started from
        // the main thread, so notificationTask is only read and replaced there.
        onChange();

        // On the main thread the task runs immediately. From any other thread it is posted to the
        // main looper and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new NotificationTask(extras).run();
        }
        else {
            new Handler(App.getAppContext().getMainLooper())
                    .post(new NotificationTask(extras));
        }

    }

    public class GenericReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "GenericReceiver: " + super.getClass().getName() +
                    " onReceive ");

            String action = intent.getAction();

            Log.i(TAG, "GenericReceiver: " + super.getClass().getName() +
                    " action: " + action);

            // The filter admits only this action, so the else branch is a guard that only logs.
            if (action.compareTo(
                    "com.syvetra.license.MESSAGE_WHITEMARK_CHANGED") == 0) {

                // Notifies only when at least one of the five values changed; a white-mark message
                // that changes nothing for this module is dropped.
                if (hasChangedCacheValues()) {
                    notifyChanged();
                }
            } else {
                Log.i(TAG, "GenericReceiver: " + super.getClass().getName() +
                        " unknown intent " + action);
            }
        }
    }

    /**
     * Runs on the main thread and starts the delayed broadcast, unless the module has no
     * notification action or the previous broadcast task is still running.
     */
    class NotificationTask implements Runnable {
        // Extras to attach to the broadcast
        Bundle extras;

        NotificationTask(Bundle bundle) {
            extras = bundle;
        }

        @Override
        public void run() {
            Log.i(TAG, "SendNotificationUITask::RunnableNotification: Send " +
                    "notification " + notificationAction);

            if (notificationAction == null || notificationAction.isEmpty()) {
                Log.i(TAG, "SendNotificationUITask: Invalid notification id");
                return;
            }

            // A change that arrives while the previous task is RUNNING is dropped, not queued; its
            // onChange has already run. Example: two changes 50 ms apart give one broadcast,
            // carrying the first change's extras.
            if ((notificationTask != null) &&
                    notificationTask.getStatus() == AsyncTask
                            .Status.RUNNING) {
                Log.i(TAG, "SendNotificationUITask: " +
                        notificationAction + " SendNotification is in process." +
                        " Not send again");
                return;
            }

            notificationTask = new NotificationAsyncTask();
            // THREAD_POOL_EXECUTOR lets the sleep run alongside other AsyncTasks instead of
            // waiting behind them on the default serial executor.
            notificationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,extras);
        }
    }

    /**
     * Waits in the background, then sends the broadcast and calls onChangeGrouping from
     * onPostExecute on the main thread.
     */
    class NotificationAsyncTask extends AsyncTask<Bundle, Void, Bundle> {


        // Runs in the background and sleeps 200 milliseconds before the
        // broadcast is sent
        @Override
        protected Bundle doInBackground(Bundle... bundles) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // An interrupt only cuts the delay short; the broadcast is still sent.
                Log.i(TAG, "SendNotificationTask::doInBackground: " +
                        notificationAction + " Error do sleep in thread");
            }

            // The extras given to executeOnExecutor come back as the result, possibly null, and
            // are passed to onPostExecute.
            if (bundles.length > 0) {
                return bundles[0];
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bundle bundle) {
            //
            // doInBackground() has finished, now sending broadcast
            //
            sendBroadcast(bundle);
        }

        @Override
        protected void onProgressUpdate(Void... voids) {
            // doInBackground never calls publishProgress, so nothing reaches this method.
            publishVoid(voids);
        }


        protected void publishVoid(Void... voids) {
            // Not implemented
        }

        protected void sendBroadcast(Bundle extras) {
            Intent intent = new Intent();
            intent.setAction(notificationAction);
            intent.setPackage(App.getAppContext().getPackageName());

            // Null extras, as from notifyChanged, send the bare action.
            if (extras != null) {
                //Send extras to the receiver
                intent.putExtras(extras);
            }

            Log.i(TAG, "SendNotificationTask::RunnableNotification: " +
                    " " +
                    "Send notification " + notificationAction);

            // LocalBroadcastManager queues delivery, so receivers may not have run yet when
            // onChangeGrouping is called.
            LocalBroadcastManager.getInstance(App.getAppContext())
                    .sendBroadcast(intent);


            onChangeGrouping();
        }
    }

}
