/*
 * Service reply grouping TaskInfo lists by feature name; the outer list has no SerializedName, so
 * Gson reads the key tasks.
 */
package com.syvetra.aether.tasks;

import com.syvetra.aether.ActionsHolder;

import java.util.ArrayList;

/**
 * Response from service
 */
public class TaskFeatures extends ActionsHolder {
    public ArrayList<FeatureTasks> tasks;

    public class FeatureTasks {
        @com.google.gson.annotations.SerializedName("Feature")
        public String feature;
        @com.google.gson.annotations.SerializedName("Tasks")
        public ArrayList<TaskInfo> tasks;
    }
}
