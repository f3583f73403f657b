/*
 * Compile-time constants for this release build of the pcop flavor: application id, build type,
 * version code and name, and product code, with debug off.
 */
package com.syvetra.pandaav;

/**
 * Build info constants.
 */
public final class AppBuildInfo {

    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.syvetra.pcop";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "pcop";
    public static final int VERSION_CODE = 79;
    public static final String VERSION_NAME = "3.2.5";
    public static final String PRODUCT_CODE = "PCOP";
}
