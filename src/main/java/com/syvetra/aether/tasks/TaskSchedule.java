/*
 * Pairs a task's ScheduleInfo with a TaskActions object, which declares no fields.
 */
package com.syvetra.aether.tasks;

public class TaskSchedule {
    @com.google.gson.annotations.SerializedName("ScheduleInfo")
    public ScheduleInfo scheduleInfo;
    @com.google.gson.annotations.SerializedName("Actions")
    public TaskActions actions;

}
