/*
 * Holds one scheduled scan handed in through setScheduledScan and reports that scan's id as its
 * name, or an empty string while no scan has been set.
 */
package com.syvetra.engine;

import com.syvetra.pandaavapi.utils.Log;

public class SchedulerScanInfo implements ScanInfoHolder {
    private static final String LOG_TAG = "SchedulerScanInfo";

    ScheduledScan scan = null;

    public SchedulerScanInfo () {
    }

    @Override
    public void setScheduledScan( ScheduledScan sc ) {
        scan = sc;
    }

    @Override
    public String getScanName() {
        String name = "";

        if ( scan != null ) {
            name = scan.id;
        }

        Log.i(LOG_TAG, "getScanName " + name );

        return name;
    }
}
