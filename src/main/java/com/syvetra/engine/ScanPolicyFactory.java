/*
 * Picks the ScanInfoHolder implementation for a scheduled scan from the white-mark settings and
 * binds the scan to it; EngineScheduler reads the scan name from the result.
 */
package com.syvetra.engine;

import com.syvetra.aether.ScanNameProvider;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.utils.App;
import com.syvetra.whitemark.IdsWhiteMark;
import com.syvetra.whitemark.WhiteMarkHelper;

public class ScanPolicyFactory {

    public static ScanInfoHolder createScanPolicy(ScheduledScan scan) {

        ScanInfoHolder scanInfo = null;

        WhiteMarkHelper whiteMark = WhiteMarkHelper.getInstance();
        SettingsManager settings = new SettingsManager(App.getAppContext());

        // Without external policies, the engine's own SchedulerScanInfo is used.
        if (!whiteMark.getBooleanValue(IdsWhiteMark.USE_EXTERNAL_POLICIES)) {
            scanInfo = new com.syvetra.engine.SchedulerScanInfo();
        }
        else {

            int mechanism = whiteMark.getIntValue(IdsWhiteMark.INTEGRATOR_MECHANISM);

            // The mechanism value is compared with enum ordinals; only AETHER and PCOP assign a
            // holder, so the mechanism must be one of these before setScheduledScan is called.
            if (mechanism == WhiteMarkHelper.INTEGRATOR_MECHANISM_TYPE.AETHER.ordinal()) {
                scanInfo = new ScanNameProvider();
            }
            else if (mechanism == WhiteMarkHelper.INTEGRATOR_MECHANISM_TYPE.PCOP.ordinal()) {
                scanInfo = new com.syvetra.pcop.SchedulerScanInfo();
            }
        }

        scanInfo.setScheduledScan(scan);

        return scanInfo;
    }
}
