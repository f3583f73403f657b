/*
 * Identifies one task by feature name, task id and ETag, all plain strings.
 */
package com.syvetra.aether.tasks;

public class TaskReference {

    @com.google.gson.annotations.SerializedName("Feature")
    public String feature;
    @com.google.gson.annotations.SerializedName("TaskId")
    public String taskId;
    @com.google.gson.annotations.SerializedName("ETag")
    public String etag;

}
