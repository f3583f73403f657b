/*
 * Wraps FeatureData entries; with no SerializedName, Gson uses the key entries.
 */
package com.syvetra.aether.licensing;

import java.util.ArrayList;

public class FeatureDataList {
    public ArrayList<FeatureData> entries = new ArrayList<>();
}
