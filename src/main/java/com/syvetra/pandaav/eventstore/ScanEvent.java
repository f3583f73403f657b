package com.syvetra.pandaav.eventstore;

/**
 * License event (type 5). scanCount is the license issue type and scanResult its status.
 */
public interface ScanEvent extends EventItem {

    public int getScanCount();

    public void setScanCount(int scanCount);

    public int getScanResult();

    public void setScanResult(int scanResult);
}
