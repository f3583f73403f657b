package com.syvetra.pandaavapi.datamodel;

/**
 * Why a scan runs. Parcelled by name.
 */
public enum eScanType {
    SCAN_ON_DEMAND,
    SCAN_ON_POSTINSTALL,
    SCAN_ON_PREINSTALL,
    SCAN_RETRY
}
