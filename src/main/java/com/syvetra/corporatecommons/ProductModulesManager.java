/*
 * Turns change messages from the individual feature modules into one app-wide
 * MESSAGE_ANY_MODULE_CHANGED local broadcast. start creates each module singleton, creating the
 * inventory managers only when the white-mark updater type is the Aether-administered one, and
 * then registers one listener for ten module actions. Each accepted message starts a 400 ms
 * background task unless one is already running, so a burst of changes produces one broadcast.
 * stop unregisters the listener, and start can register it again later.
 */
package com.syvetra.corporatecommons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.syvetra.antitheft.AntitheftManager;
import com.syvetra.antitheft.MotionAlertModule;
import com.syvetra.antitheft.PhotoAlertManager;
import com.syvetra.antivirus.InstallerProtectionModule;
import com.syvetra.aether.HardwareInventoryManager;
import com.syvetra.aether.SoftwareInventoryManager;
import com.syvetra.applock.LocksManager;
import com.syvetra.engine.ResidentMalwareProtectionManager;
import com.syvetra.rss.ModuleInit;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.phonecallcontrol.PhoneCallControlProvider;
import com.syvetra.utils.App;
import com.syvetra.whitemark.IdsWhiteMark;
import com.syvetra.whitemark.WhiteMarkHelper;

public class ProductModulesManager {

    private static final String TAG = "ProductModulesManager";

    // Singleton
    private static ProductModulesManager instance = null;

    /**
     * The last broadcast task; while its status is RUNNING, further change messages are discarded.
     */
    private ChangeNotificationTask changeTask = null;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized ProductModulesManager getInstance() {

        if (instance == null) {
            instance = new ProductModulesManager();
        }
        return instance;
    }

    private ProductModulesManager() {

    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        stop();
    }

    public void start() {

        //
        // Caching state of modules to be used to broadcast when any
        // of those change
        //
        ResidentMalwareProtectionManager.getInstance();
        InstallerProtectionModule.getInstance();
        AntitheftManager.getInstance();
        MotionAlertModule.getInstance();
        PhotoAlertManager.getInstance();
        LocksManager.getInstance();
        PhoneCallControlProvider.getPhoneCallControl();
        ModuleInit.getInstance();

        // Compares the white-mark integer with the ordinal of AETHER_ADMINISTRATE_UPDATER; any
        // other value skips both inventory managers.
        if (WhiteMarkHelper.getInstance().getIntValue(IdsWhiteMark.UPDATING_MECHANISM_TYPE)
                == WhiteMarkHelper.UPDATING_MECHANISM_TYPES.AETHER_ADMINISTRATE_UPDATER.ordinal()) {
            SoftwareInventoryManager.getInstance();
            HardwareInventoryManager.getInstance();
        }

        //Register to any state change of any module
        registerReceiver();

        // start may be called again; registerReceiver skips registration when a listener already
        // exists.
        started = true;
    }




    public void stop() {

        // Guarded by started, so repeated stop calls, including the one from finalize, do nothing
        // after the first.
        if (started) {

            started = false;

            unregisterReceiver();
        }
    }

    /**
     * True between start and stop; only stop reads it.
     */
    private boolean started = false;

    /**
     * Unlike the per-module task, it carries no extras, and its Void result only passes through to
     * sendBroadcast.
     */
    class ChangeNotificationTask extends AsyncTask<Void, Void, Void> {

        // Runs in the background and sleeps 400 milliseconds, so that
        // changes arriving close together produce a single broadcast
        @Override
        protected Void doInBackground(Void... v) {
            try {
                Thread.sleep(400);
            } catch (InterruptedException e) {
                // An interrupt shortens the wait, but the broadcast is still sent.
                Log.i(TAG, "SendNotificationTask::doInBackground: Error do " +
                        "sleep in thread");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            //
            // doInBackground() has finished, now sending broadcast
            //
            sendBroadcast(aVoid);
        }

        @Override
        protected void onProgressUpdate(Void... voids) {
            onProgress(voids);
        }

        protected void onProgress(Void... voids) {
            // Not implemented
        }

        protected void sendBroadcast(Void aVoid) {
            Intent intent = new Intent();
            // The outgoing action is not among the ten filtered actions, so this broadcast does
            // not re-trigger the listener.
            intent.setAction("com.syvetra.generic" +
                    ".MESSAGE_ANY_MODULE_CHANGED");
            intent.setPackage(App.getAppContext().getPackageName());

            Log.i(TAG, "SendNotificationTask:  Send notification " +
                    "com.syvetra.generic.MESSAGE_ANY_MODULE_CHANGED");

            // Sent through LocalBroadcastManager, so listeners must register with that manager to
            // receive it.
            LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(intent);
        }

    }

    private ModulesChangeListener changeListener = null;

    private void registerReceiver() {

        // The null check makes repeated start calls register only once.
        if (changeListener == null) {

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.syvetra.av" +
                    ".MESSAGE_ITEMS_CHANGED");
            filter.addAction("com.syvetra.pandainstaller" +
                    ".MESSAGE_INSTALLER_PROTECTION_CHANGED");
            filter.addAction("com.syvetra.antitheft" +
                    ".MESSAGE_ANTITHEFT_INVENTORY_CHANGED");
            filter.addAction("com.syvetra.motionalert" +
                    ".MESSAGE_MOTION_ALERT_ITEMS_CHANGED");
            filter.addAction("com.syvetra.photoalert" +
                    ".MESSAGE_PHOTO_ALERT_ITEMS_CHANGED");
            filter.addAction("com.syvetra.applock" +
                    ".MESSAGE_ITEMS_CHANGED");
            filter.addAction("com.syvetra.phonecall" +
                    ".MESSAGE_PHONE_CALL_CHANGED");
            filter.addAction("com.syvetra.hardwareinventory" +
                    ".MESSAGE_HARDWARE_INVENTORY_CHANGED");
            filter.addAction("com.syvetra.softwareinventory" +
                    ".MESSAGE_SOFTWARE_INVENTORY_CHANGED");
            filter.addAction("com.syvetra.rss" +
                    ".MESSAGE_RSS_ITEMS_CHANGED");

            changeListener = new ModulesChangeListener();
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance
                    (App.getAppContext());
            lbm.registerReceiver(changeListener, filter);

            Log.i(TAG, "registerReceivers: receiver registered");

        }
    }

    private void unregisterReceiver() {
        if (changeListener!=null){
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance
                    (App.getAppContext());
            lbm.unregisterReceiver(changeListener);
            // Cleared so that the next start registers a new listener.
            changeListener = null;
        }
    }



    public class ModulesChangeListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "ModulesChangeListener onReceive");

            String action = intent.getAction();


            // Repeats the filter's ten actions. An action added to the filter but not here would
            // be logged as invalid and ignored.
            if(!(action.equals( "com.syvetra.av" +
                    ".MESSAGE_ITEMS_CHANGED") ||

                    action.equals( "com.syvetra.pandainstaller" +
                            ".MESSAGE_INSTALLER_PROTECTION_CHANGED") ||

                    action.equals( "com.syvetra.antitheft" +
                            ".MESSAGE_ANTITHEFT_INVENTORY_CHANGED") ||

                    action.equals( "com.syvetra.motionalert" +
                            ".MESSAGE_MOTION_ALERT_ITEMS_CHANGED") ||

                    action.equals( "com.syvetra.photoalert" +
                            ".MESSAGE_PHOTO_ALERT_ITEMS_CHANGED") ||

                    action.equals( "com.syvetra.applock" +
                            ".MESSAGE_ITEMS_CHANGED") ||

                    action.equals( "com.syvetra.phonecall" +
                            ".MESSAGE_PHONE_CALL_CHANGED") ||

                    action.equals( "com.syvetra.hardwareinventory" +
                            ".MESSAGE_HARDWARE_INVENTORY_CHANGED") ||

                    action.equals( "com.syvetra.softwareinventory" +
                            ".MESSAGE_SOFTWARE_INVENTORY_CHANGED") ||

                    action.equals( "com.syvetra.rss" +
                            ".MESSAGE_RSS_ITEMS_CHANGED"))) {

                Log.i(TAG, "ModulesChangeListener: invalid event");
                return;
            }

            Log.i(TAG, "Modules " + action + " change");

            // Example: messages at 0, 100 and 300 ms start one task at 0 ms, and the last two are
            // discarded. One broadcast goes out near 400 ms, and a message arriving after that
            // starts a new task.
            if ((changeTask != null) &&
                    (changeTask.getStatus() == AsyncTask.Status.RUNNING)) {

                Log.i(TAG, "ModulesChangeListener: Discard event, already " +
                        "sending");
                return;
            }
            Log.i(TAG, "ModulesChangeListener: Create task to generate " +
                    "broadcast");
            changeTask = new ChangeNotificationTask();
            // The thread pool executor keeps the 400 ms sleep from holding up other AsyncTasks
            // queued on the serial executor.
            changeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }
    }
}
