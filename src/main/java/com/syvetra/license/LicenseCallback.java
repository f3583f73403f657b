/*
 * Single-method callback taking a license status and an untyped companion object.
 */
package com.syvetra.license;

public interface LicenseCallback {
    public void onLicenseResult(LicenseStatusProvider.LicenseStatus s, Object o);
}
