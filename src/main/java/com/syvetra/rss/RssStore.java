/*
 * Pairs a counters object with a list of items, which Gson serializes under the keys COUNTERS and
 * DATA.
 */
package com.syvetra.rss;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the RSS list of items and its counters.
 */

public class RssStore {
    @SerializedName("COUNTERS")
    RssCounters counters = new RssCounters();

    @SerializedName("DATA")
    private List<RssItem> items = Collections.synchronizedList(new ArrayList<>());

    /**
     * Returns the stored list itself rather than a copy, so changes made by callers affect this
     * store.
     */
    public List<RssItem> getItems() {
        return items;
    }

    public RssCounters getCounters() {
        return counters;
    }

    public void setCounters(RssCounters counters) {
        this.counters = counters;
    }

    /**
     * Stores the given list as is, replacing the synchronized default list.
     */
    public void setItems(List<RssItem> items) {
        this.items = items;
    }
}
