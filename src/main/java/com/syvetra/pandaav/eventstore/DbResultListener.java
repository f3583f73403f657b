package com.syvetra.pandaav.eventstore;

/**
 * Receives the outcome of an AsyncDbTask.
 */
public interface DbResultListener {

    public void onResult(DbResult result);
}
