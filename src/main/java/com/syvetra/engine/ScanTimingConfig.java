/*
 * Gson-mapped timing settings of a scheduled scan, keyed by their SerializedName names;
 * EngineScheduler uses periodicitySeconds as the CUSTOM interval and copies originalStartTime into
 * immediate scans.
 */
package com.syvetra.engine;

import com.google.gson.annotations.SerializedName;

public class ScanTimingConfig {

    @SerializedName("IsLocalTime")
    public boolean isLocalTime;

    //periodicity for recurring scans
    @SerializedName("PeriodicitySeconds")
    public int periodicitySeconds;

    //Timeout value for scan executions
    @SerializedName("ExecutionTimeout")
    public long executionTimeout;

    @SerializedName("ExecutionWindowExpiration")
    public long executionWindowExpiration;

    @SerializedName("originalStartTime")
    public String originalStartTime;
}
