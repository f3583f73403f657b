package com.syvetra.upgrade;

import com.syvetra.engine.EngineScheduler;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.utils.App;

/**
 * Re-arms the alarms of the stored scheduled scans after a product upgrade, which leaves them
 * unset.
 */
public class ScanScheduleRestorer {

    private static final String TAG = "ScanScheduleRestorer";

    /**
     * The alarms are restored only while the scheduled scans feature is available, as the license
     * actuator does. EngineScheduler.saveScheduledScans is the call that restores the alarms.
     */
    public static void restoreScanSchedules() {
        if (EngineScheduler.checkScheduledScansAvailable()) {
            Log.i(TAG, "restoreScanSchedules: restoring scheduled scan alarms");
            EngineScheduler.getInstance().saveScheduledScans(App.getAppContext());
        }
        else {
            Log.i(TAG, "restoreScanSchedules: scheduled scans not available, nothing to restore");
        }
    }
}
