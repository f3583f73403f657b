/*
 * Sends the result of a task job as an AetherEventReport. setCallback stores a TaskJobStatus in
 * the shared singleton, and isRegistered builds the report from it and sends it, returning true
 * only on a 200 reply. setCallback must run first, because taskStatus starts as null.
 */
package com.syvetra.aether;

import android.content.Context;

import com.syvetra.aether.tasks.TaskJobStatus;
import com.syvetra.aether.tasks.TaskStatus;
import com.syvetra.corporatecommons.MyAccountListener;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.utils.App;

public class TaskStatusManager implements MyAccountListener {
    private static final String TAG = "AetherTaskStatusManager";
    private static TaskStatusManager instance = null;
    private TaskJobStatus taskStatus;

    private TaskStatusManager() {
        super();
        taskStatus = null;
    }

    /**
     * Lazily creates the single shared instance; synchronized so concurrent first calls get the
     * same object.
     */
    public synchronized static TaskStatusManager getInstance(Context context) {
        if (instance == null) {
            instance = new TaskStatusManager();
        }
        return instance;
    }

    @Override
    public synchronized boolean isRegistered() {
        boolean ret = false;

        Log.i(TAG, "sendTaskStatus");

        AetherEventReport report = new AetherEventReport();

        report.setTaskId(taskStatus.taskId);
        report.setExecutionDate(taskStatus.executionDate);
        report.setScheduledDate(taskStatus.scheduledDate);
        // jobStatus is used as an index into TaskStatus.values(), so it must lie between 0 and the
        // number of constants minus one, or the call throws.
        report.setJobStatus(TaskStatus.values()[taskStatus.jobStatus]);

        int response = ServiceBroker.getInstance(App.getAppContext()).send(report);

        if (response == 200) {
            Log.i(TAG, "task status sent OK");
            ret = true;
        } else {
            Log.i(TAG, "Error sending task status");
        }

        Log.i(TAG, "send task status returns "+ret);
        return ret;
    }

    /**
     * Replaces any earlier status; the next isRegistered call reports this one.
     */
    @Override
    public void setCallback(TaskJobStatus status) {
        taskStatus = status;
    }
}
