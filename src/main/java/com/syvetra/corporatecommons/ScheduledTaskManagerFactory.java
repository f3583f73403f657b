/*
 * Lazily creates a ScheduledTaskManager only for the Aether mechanism, and returns null for PCOP
 * or any other white-mark value.
 */
package com.syvetra.corporatecommons;

import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.whitemark.IdsWhiteMark;
import com.syvetra.whitemark.WhiteMarkHelper;

public class ScheduledTaskManagerFactory {
    private static final String TAG = "ScheduledTaskManagerFactory";

    static private ScheduledTaskManager instance = null;

    static synchronized public ScheduledTaskManager getInstance() {
        if (instance == null) {
            Log.i(TAG, "create manager instance " );
            int integrationType = WhiteMarkHelper.getInstance().getIntValue(IdsWhiteMark.INTEGRATOR_MECHANISM);
            if (integrationType == WhiteMarkHelper.INTEGRATOR_MECHANISM_TYPE.PCOP.ordinal()) {
                // Because instance stays null, every later call repeats the log line and the
                // setting lookup and returns null again.
                instance = null;
            } else if (integrationType == WhiteMarkHelper.INTEGRATOR_MECHANISM_TYPE.AETHER.ordinal()) {
                instance = new com.syvetra.aether.ScheduledTaskManager();
            }

        }
        return instance;
    }
}
