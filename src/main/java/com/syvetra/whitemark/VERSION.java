package com.syvetra.whitemark;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * One license version (a LicenseVersion name or "DEFAULT") and its license states.
 */
public class VERSION {

    @Expose
    private String id;

    @Expose
    private List<LICENSE_STATU> LICENSE_STATUS = new ArrayList<LICENSE_STATU>();

    /**
     * @return The id
     */
    public String getId() {
        return id;
    }

    /**
     * @return The LICENSE_STATUS list
     */
    public List<LICENSE_STATU> getLICENSE_STATUS() {
        return LICENSE_STATUS;
    }
}
