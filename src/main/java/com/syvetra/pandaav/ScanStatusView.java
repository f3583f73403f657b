package com.syvetra.pandaav;

/**
 * View that starts and stops scans and shows their status.
 */
public interface ScanStatusView {
    void startFullScan();

    void stopScan();

    boolean isScanning();

    boolean hasThreats();

    void setScanStatus(int scanStatus);

    /**
     * Requests a scan status refresh
     */
    void refreshStatus();

    /**
     * Type of status the view can show
     */
    public enum ScanStatus {
        SCAN_STATUS_NORMAL,
        SCAN_STATUS_THREATS,
        SCAN_STATUS_WARNING,    // Status with a warning
        SCAN_STATUS_DEACTIVATED // Status with the product deactivated
    }

}
