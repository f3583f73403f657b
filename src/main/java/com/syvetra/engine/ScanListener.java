package com.syvetra.engine;

import com.syvetra.engine.datamodel.IResult;
import com.syvetra.engine.datamodel.IScanStats;

/**
 * Callbacks of a scan. onProgress(scanId, clientId) reports that the engine is ready (client id
 * known); onPathScanned(scanId) reports that a listener was attached to a running scan.
 */
public interface ScanListener {

    /**
     * The ordinal travels in message 6 and in ScanFragment's arguments, and the name in
     * EVENT_SCAN_FINISHED, so the order and the names must stay as they are.
     */
    public enum ScanStatus {
        SCAN_COMPLETED_OK,
        SCAN_COMPLETED_ERR,
        SCAN_COMPLETED_ERR_NETWORK,
        SCAN_CANCELLED
    }

    public void onScanCompleted(IScanStats stats, ScanStatus status);

    public void onResult(IResult result);

    public void onProgress(String scanId, int clientId);

    public void onPathScanned(String scanId);
}
