package com.syvetra.pandaav;

/**
 * Host of the action center, asked to fix a license issue (opens the license activation).
 */
public interface LicenseFixListener {
    void fixLicense();
}
