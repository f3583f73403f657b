/*
 * Keeps one process-wide partial wake lock, created on the first getInstance call from that call's
 * context; contexts passed in later calls are ignored. Release acts only while the lock is still
 * held.
 */
package com.syvetra.utils;

import android.content.Context;
import android.os.PowerManager;

/**
 * WakeLockManager
 * <p/>
 * Class in charge to hold a device awake and release it when done.
 */
public class WakeLockManager {

    private static WakeLockManager instance = null;
    private PowerManager.WakeLock wakeLock = null;

    private WakeLockManager( Context context ) {
        this.wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "pandaav");
    }

    public static synchronized WakeLockManager getInstance( Context context )
    {
        if (instance == null) {
            instance = new WakeLockManager( context );
        }
        return instance;
    }

    public void acquireWakeLock(){
        // The timeout lets the lock lapse on its own after five minutes even if release is never
        // called.
        wakeLock.acquire( TimeConstants.FIVE_MINUTES_MS );
    }

    public void releaseWakeLock(){
        if ( wakeLock.isHeld() ) {
            wakeLock.release();
        }
    }
}
