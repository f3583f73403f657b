package com.syvetra.license;

/**
 * @brief Interface to be implemented by classes interested in license status change events
 */
public interface LicenseStatusListener {
    /**
     * Called when the license status changes.
     *
     * @param oldStatus Previous status
     * @param newStatus New status
     */
    public boolean onLicenseStatusChanged(LicenseStatusProvider.LicenseStatus oldStatus, LicenseStatusProvider.LicenseStatus newStatus);
}
