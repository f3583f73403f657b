/*
 * Holds the settings key string for the advertising-enabled flag.
 */
package com.syvetra.firebase;

public class AdvertisingPrefs  {

    public static final String ADVERTISING_ENABLED = "advertising_enabled";
}
