package com.syvetra.whitemark;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * One custom name of a product ("PCOP" or "DEFAULT") and its license versions.
 */
public class CUSTOM_NAME {

    @Expose
    private String id;

    @Expose
    private List<VERSION> VERSIONS = new ArrayList<VERSION>();

    /**
     * @return The id
     */
    public String getId() {
        return id;
    }

    /**
     * @return The VERSIONS list
     */
    public List<VERSION> getVERSIONS() {
        return VERSIONS;
    }
}
