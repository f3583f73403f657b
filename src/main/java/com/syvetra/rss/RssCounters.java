/*
 * Holds three integer counters that Gson maps to the keys TOTAL, CRITICALS and READS, each
 * starting at zero.
 */
package com.syvetra.rss;

import com.google.gson.annotations.SerializedName;

/**
 * Holds the counters of the RSS list of items.
 */

public class RssCounters {
    @SerializedName("TOTAL")
    private int total = 0;

    @SerializedName("CRITICALS")
    private int criticals = 0;

    @SerializedName("READS")
    private int reads = 0;

    public int getTotal() {
        return total;
    }

    /**
     * No range or consistency check is made: any value, even a negative one or one above total, is
     * stored as given.
     */
    public void setTotal(int total) {
        this.total = total;
    }

    public int getCriticals() {
        return criticals;
    }

    public void setCriticals(int criticals) {
        this.criticals = criticals;
    }

    public int getReads() {
        return reads;
    }

    public void setReads(int reads) {
        this.reads = reads;
    }
}
