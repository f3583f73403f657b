/*
 * Gson model describing a task's job: the task id, scheduled and execution date strings, and an
 * integer JobStatus code.
 */
package com.syvetra.aether.tasks;

public class TaskJobStatus {

    @com.google.gson.annotations.SerializedName("TaskId")
    public String taskId;
    @com.google.gson.annotations.SerializedName("ScheduledDate")
    public String scheduledDate;
    @com.google.gson.annotations.SerializedName("ExecutionDate")
    public String executionDate;
    @com.google.gson.annotations.SerializedName("JobStatus")
    public int jobStatus;
}
