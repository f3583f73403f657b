package com.syvetra.corporatecommons;

/**
 * Result2 is its own type, so its values are not interchangeable with the identically named enums
 * in other interfaces.
 */
public interface ScheduledTaskManager {
    public enum Result2 {
        OK,
        ERROR,
        UPTODATE
    }
    Result2 runTask(boolean forceExecution);
}
