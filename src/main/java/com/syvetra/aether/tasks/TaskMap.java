/*
 * Two-level, string-keyed map of TaskInfo read from AvailableTasks; it starts empty.
 */
package com.syvetra.aether.tasks;

import java.util.HashMap;

/**
 * Response from service
 */
public class TaskMap {

    @com.google.gson.annotations.SerializedName("AvailableTasks")
    public HashMap<String, HashMap<String, TaskInfo>> availableTasks = new HashMap<>();
}
