/*
 * Gson model of a delivered task: its id, ETag, enabled flag, schedule and an integer reason.
 */
package com.syvetra.aether.tasks;

public class TaskInfo {
    /**
     * Reason a task was delivered
     */
    public enum DeliveryReason {
        deliveryReason_Unknown,
        deliveryReason_Create,
        deliveryReason_Update,
        deliveryReason_Delete,
        deliveryReason_Cancel
    }

    @com.google.gson.annotations.SerializedName("TaskId")
    public String taskId;
    @com.google.gson.annotations.SerializedName("ETag")
    public String etag;
    @com.google.gson.annotations.SerializedName("Enabled")
    public boolean enabled;
    @com.google.gson.annotations.SerializedName("Schedule")
    public TaskSchedule schedule;
    /**
     * Kept as an int; DeliveryReason ordinals run from 0 for Unknown to 4 for Cancel, and no
     * conversion is done here.
     */
    @com.google.gson.annotations.SerializedName("Reason")
    public int reason;
}
