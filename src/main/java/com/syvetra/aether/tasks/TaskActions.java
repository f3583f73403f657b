package com.syvetra.aether.tasks;

/**
 * Actions that can be triggered by a task.
 */
public class TaskActions {

    /**
     * Constructor
     */
    public TaskActions() {

    }
}
