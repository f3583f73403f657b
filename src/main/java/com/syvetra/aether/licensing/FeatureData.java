/*
 * Gson model pairing a feature name with its content headers.
 */
package com.syvetra.aether.licensing;

import com.syvetra.aether.ActionsHolder;

import java.util.ArrayList;

public class FeatureData extends ActionsHolder {
    @com.google.gson.annotations.SerializedName("Feature")
    public String feature;
    /**
     * Declared as ContentBase, so Gson drops any Content values.
     */
    @com.google.gson.annotations.SerializedName("Contents")
    public ArrayList<ContentBase> contents = new ArrayList<>();
}
