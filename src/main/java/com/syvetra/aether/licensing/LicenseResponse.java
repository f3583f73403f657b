package com.syvetra.aether.licensing;

import com.syvetra.aether.ActionsHolder;

import java.util.ArrayList;

/**
 * Object that reflects the response from the Aether service for the licensing data
 */
public class LicenseResponse  extends ActionsHolder {

    /**
     * No-args constructor, so Gson runs the field initializers and featureContents starts empty
     * rather than null.
     */
    public LicenseResponse() {}

    /**
     * License information, holds the license token
     */
    @com.google.gson.annotations.SerializedName("LicenseInfo")
    public LicenseInfo licenseInfo;

    /**
     * Collection of features and related content available
     */
    @com.google.gson.annotations.SerializedName("FeatureContents")
    public ArrayList<FeatureEntry> featureContents = new ArrayList<>();



}
