/*
 * Gson model of a task schedule: a type code, a start time string, a timeout, a window expiration,
 * an interval and a local-time flag.
 */
package com.syvetra.aether.tasks;

public class ScheduleInfo {

    public enum ScheduleType {
        scheduleType_Unknown,
        scheduleType_Now,
        scheduleType_Once,
        scheduleType_Recurring
    }

    /**
     * Raw integer; nothing here converts it to ScheduleType, whose ordinals run from 0 for Unknown
     * to 3 for Recurring.
     */
    @com.google.gson.annotations.SerializedName("Type")
    public int type;
    @com.google.gson.annotations.SerializedName("StartTime")
    public String startTime;
    @com.google.gson.annotations.SerializedName("ExecutionTimeout")
    public int executionTimeout;
    @com.google.gson.annotations.SerializedName("ExecutionWindowExpiration")
    public int executionWindowExpiration;
    @com.google.gson.annotations.SerializedName("Every")
    public int every;
    @com.google.gson.annotations.SerializedName("IsLocalTime")
    public boolean isLocalTime;

}
