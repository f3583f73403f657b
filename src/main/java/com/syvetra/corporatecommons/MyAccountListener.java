/*
 * Contract for setting a task-status callback and querying registration state.
 */
package com.syvetra.corporatecommons;

import com.syvetra.aether.tasks.TaskJobStatus;

public interface MyAccountListener {
    void setCallback(TaskJobStatus callback);
    boolean isRegistered();
}
