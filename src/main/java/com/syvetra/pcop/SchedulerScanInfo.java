/*
 * Holds the ScheduledScan given to setScheduledScan and reports its id as the scan name, or an
 * empty string when none has been set.
 */
package com.syvetra.pcop;

import com.syvetra.engine.ScanInfoHolder;
import com.syvetra.engine.ScheduledScan;
import com.syvetra.pandaavapi.utils.Log;

public class SchedulerScanInfo implements ScanInfoHolder {
	private static final String TAG = "PCOPSchedulerScanInfo";
	ScheduledScan scanInfo = null;

	@Override
	public void setScheduledScan(ScheduledScan scheduledScan) {
		scanInfo = scheduledScan;		
	}

	@Override
	public String getScanName() {
		String scanId = "";
		
		if (scanInfo != null) {
			scanId = scanInfo.id;
		}
		Log.i(TAG, "getScanName " + scanId);
		return scanId;
	}

}
