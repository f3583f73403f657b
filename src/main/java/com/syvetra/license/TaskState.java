/*
 * Mutable holder describing one task: label, description, timestamp, deadline, duration, retry
 * count, priority and the enabled, pending and silent flags. All fields have defaults and plain
 * accessors, and nothing here updates one field from another; for example, retryCount is never
 * incremented and pending is never cleared by this class.
 */
package com.syvetra.license;

public class TaskState {

    private String label = "";
    private long timestamp = 0;
    private boolean enabled = false;
    private boolean pending = false;
    private String description = "";
    /**
     * No bound is enforced, so negative values are stored as given.
     */
    private int retryCount = 0;
    private int priority = 0;
    /**
     * Timestamp, deadline and duration default to 0. The class does not check that deadline
     * follows timestamp or that duration is non-negative.
     */
    private long deadline = 0;
    private boolean silent = false;
    private long duration = 0;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public long getDeadline() {
        return deadline;
    }

    public void setDeadline(long deadline) {
        this.deadline = deadline;
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
