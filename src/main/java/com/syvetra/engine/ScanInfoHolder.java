package com.syvetra.engine;

/**
 * Gives a scheduled scan the name its scan events carry.
 */
public interface ScanInfoHolder {

    public void setScheduledScan(ScheduledScan scan);

    public String getScanName();
}
