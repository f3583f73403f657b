/*
 * Names three kinds of report: data, events and task status.
 */
package com.syvetra.aether;

public enum ReportType {
    Data,
    Events,
    TaskStatus

}
