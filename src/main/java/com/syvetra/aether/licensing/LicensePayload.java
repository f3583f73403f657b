package com.syvetra.aether.licensing;

import java.util.ArrayList;

/**
 * License information data
 */
public class LicensePayload {

    /**
     * Token expiration date
     */
    @com.google.gson.annotations.SerializedName("exp")
    public long expiration;

    /**
     * Product features enabled.
     */
    @com.google.gson.annotations.SerializedName("Features")
    public ArrayList<String> features;
}
