package com.syvetra.pandaav;

/**
 * Settings keys of the scan scheduler. They are the same keys ScanFragment reads to re-attach to,
 * or keep from cancelling, a scheduled scan in progress.
 */
public class ConfigKeys {

    public static final String SCHEDULED_SCAN_CLIENT_ID = PreferenceKeys.scannerCurrentClientId;

    public static final String SCHEDULED_SCAN_ID = PreferenceKeys.scannerCurrentScanIdStr;

    public static final String SCHEDULED_SCANS_ACTIVE = PreferenceKeys.scheduledScanFeatureActive;
}
