/*
 * Contract for a synchronization step that reports success, failure, or nothing new to sync.
 */
package com.syvetra.corporatecommons;

public interface SyncHandler {
    enum SyncResult {OK, ERROR, UPTODATE};
    SyncResult sync();
}
