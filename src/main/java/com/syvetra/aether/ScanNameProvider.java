/*
 * Builds a name for the scan last passed to setScheduledScan by joining its id and its original
 * start time; with no scan set, the name is empty.
 */
package com.syvetra.aether;

import com.syvetra.engine.ScanInfoHolder;
import com.syvetra.engine.ScheduledScan;
import com.syvetra.pandaavapi.utils.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ScanNameProvider implements ScanInfoHolder {
    private static final String TAG="AetherSchedulerScanInfo";
    ScheduledScan scan = null;

    @Override
    public void setScheduledScan(ScheduledScan scan) {
        this.scan=scan;
    }

    @Override
    public String getScanName() {
        String result = "";
        if(scan!=null) {
            String date = scan.customParams.originalStartTime;
            String scanId = scan.id;
            Calendar startTime = AetherUtils.parseDate(date, scan.customParams.isLocalTime);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            sdf.setTimeZone(startTime.getTimeZone());
            // The time is printed as fourteen digits, from year to second, in the parsed
            // Calendar's own time zone, so id t1 gives t1, a bar, then those digits.
            String name = scanId + "|" + sdf.format(startTime.getTime());
            result = name;

        }

        Log.i(TAG,"getScanName " + result);

        return result;
    }
}
