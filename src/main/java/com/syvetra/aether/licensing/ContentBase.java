/*
 * Gson model holding a content item's ContentName and ContentTag strings.
 */
package com.syvetra.aether.licensing;

public class ContentBase {

    @com.google.gson.annotations.SerializedName("ContentName")
    public String contentName;
    @com.google.gson.annotations.SerializedName("ContentTag")
    public String contentTag;
}
