/*
 * Gson model of one feature and its full content items, as listed under FeatureContents in
 * LicenseResponse.
 */
package com.syvetra.aether.licensing;

import com.syvetra.aether.ActionsHolder;

import java.util.ArrayList;

/**
 * Describes a feature available and related content
 */
public class FeatureEntry extends ActionsHolder {
    @com.google.gson.annotations.SerializedName("Feature")
    public String feature;
    @com.google.gson.annotations.SerializedName("Contents")
    public ArrayList<ContentItem> contents = new ArrayList<>();
}
