package com.syvetra.whitemark;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * One product of the white-mark file: its id (a product id or "DEFAULT") and its custom names.
 */
public class PRODUCTS_ID {

    @Expose
    private String id;

    @Expose
    private List<CUSTOM_NAME> CUSTOM_NAME = new ArrayList<CUSTOM_NAME>();

    /**
     * @return The id
     */
    public String getId() {
        return id;
    }

    /**
     * @return The CUSTOM_NAME list
     */
    public List<CUSTOM_NAME> getCUSTOM_NAME() {
        return CUSTOM_NAME;
    }
}
