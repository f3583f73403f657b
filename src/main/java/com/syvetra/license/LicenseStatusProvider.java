package com.syvetra.license;

import android.content.Context;

/**
 * @brief Interface to be implemented by classes providing license status.
 */
public interface LicenseStatusProvider {
    /**
     * Return the status of the license.
     * @param forceLicenseUpdate When true poke the license server to force the license information update
     */
    public LicenseStatus getLicenseStatus(Context context, boolean forceLicenseUpdate);

    /**
     * Called to refresh the status of the license.
     *
     * @param context The context
     * @param s The callback to call when the license has been obtained
     * @param o User data to pass back to the callback
     * @param forceLicenseUpdate When true forces the license information update
     *
     * @return true if the refresh operation was started
     */
    public boolean refreshLicenseStatusAsync(Context context,
                                              LicenseCallback s,
                                              Object o,
                                              boolean forceLicenseUpdate);

    /**
     * VALID is the only status the actuators treat as good. EXPIRED and NOT_ACTIVATED both lead to
     * the invalid-license path and differ only in the stored event's scan count.
     */
    enum LicenseStatus {
        LICENSE_STATUS_VALID,
        LICENSE_STATUS_EXPIRED,
        LICENSE_STATUS_NOT_ACTIVATED
    }
}
