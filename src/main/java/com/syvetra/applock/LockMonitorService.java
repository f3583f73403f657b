/*
 * Runs a LockMonitorRunnable on its own thread while the screen is on and stops it when the screen
 * turns off. onCreate registers an AppLockReceiver for screen-on and screen-off broadcasts on the
 * application context. onStartCommand reads an "action" string extra: "start" or the screen-on
 * action starts the thread, the screen-off action stops it, and "stop" stops the service. The
 * static running flag keeps a second thread from starting, and onDestroy stops the thread and
 * unregisters the receiver.
 */
package com.syvetra.applock;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;

import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.utils.App;

public class LockMonitorService extends Service {

    /**
     * Static, so it is shared by every instance; onStartCommand checks it before starting a
     * thread, and screen-off and onDestroy clear it.
     */
    public static boolean running = false;
    private boolean screenOn = false;
    private LockMonitorRunnable monitor = null;
    private AppLockReceiver screenReceiver = null;
    private static final String TAG = "LockMonitorService";
    private Looper looper;

    public LockMonitorService() {
        // Created once per service instance so that onCreate and onDestroy register and unregister
        // the same receiver object.
        screenReceiver = new AppLockReceiver();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {


        Log.i(TAG, "onCreate");

        IntentFilter screenStateFilter = new IntentFilter();
        screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);

        App.getAppContext().registerReceiver(screenReceiver, screenStateFilter);
        Log.i(TAG, "Registered receiver " + screenReceiver);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = null;

        Log.i(TAG, "onStartCommand intent " + intent + " flags " + flags + " startid " + startId);

        // A null intent arrives when the system restarts a sticky service, and it is treated like
        // "start".
        if(intent == null) {
            action = "start";
        } else {
            action = intent.getStringExtra("action");
        }

        Log.i(TAG, "action " + action);

        if (action != null) {
            if (action.compareTo("start") == 0 && running == false) {
                monitor = new LockMonitorRunnable();
                running = true;
                (new Thread(monitor)).start();
                Log.i(TAG, "Thread started");
            } else if(action.compareTo("stop") == 0) {

                stopSelf();
                Log.i(TAG, "Stop service");

            } else if(action.compareTo(Intent.ACTION_SCREEN_ON) == 0) {

                Log.i(TAG, "Screen ON");

                if(running==false) {
                    monitor = new LockMonitorRunnable();
                    running = true;
                    (new Thread(monitor)).start();
                    Log.i(TAG, "Thread started");
                }

            } else if(action.compareTo(Intent.ACTION_SCREEN_OFF) == 0) {

                Log.i(TAG, "Screen Off");

                if(running==true) {
                    if(monitor!=null) {
                        // Asks the runnable to stop; the thread is not joined, so it may still be
                        // finishing when running goes false.
                        monitor.stop();
                        monitor = null;
                    }
                    running = false;
                    Log.i(TAG, "Thread stopped");
                }
            } else {
                Log.i(TAG, "unknown action");
            }
        } else {
            Log.i(TAG, "Null action");
        }
        // START_STICKY makes the system recreate the service after it is killed, and that restart
        // comes in with the null intent handled above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {

        Log.i(TAG, "onDestroy");

        if(monitor!=null) {
            monitor.stop();
            monitor = null;
        }


        Log.i(TAG, "Thread stopped");
        running = false;

        Log.i(TAG, "unregistering receiver " + screenReceiver);
        // Pairs with the registerReceiver call in onCreate on the same context.
        App.getAppContext().unregisterReceiver(screenReceiver);

    }
}
