/*
 * Status codes start at -1, so each code is its ordinal minus one: Succeeded has ordinal 3 and
 * code 2.
 */
package com.syvetra.aether.tasks;

public enum TaskStatus {
    Unknown(-1),
    Pending(0),
    InProgress(1),
    Succeeded(2),
    Failed(3),
    Expired(4),
    Cancelled(5),
    Cancelling(6),
    Timeout(7);

    private int code;
    TaskStatus(int code) { this.code = code; };
    public int getCode() { return code; }
}
