/*
 * Adds the Content value list to the name and tag inherited from ContentBase.
 */
package com.syvetra.aether.licensing;

import java.util.ArrayList;

/**
 * Content for a feature
 */
public class ContentItem extends ContentBase {

    @com.google.gson.annotations.SerializedName("Content")
    public ArrayList<ContentValue> contents = new ArrayList<>();

}
