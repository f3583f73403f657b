package com.syvetra.corporatecommons;

/**
 * Result is its own type, so its values are not interchangeable with the identically named enums
 * in other interfaces.
 */
public interface ScheduledTaskManager {
    public enum Result {
        OK,
        ERROR,
        UPTODATE
    }
    Result runTask(boolean forceExecution);
}
