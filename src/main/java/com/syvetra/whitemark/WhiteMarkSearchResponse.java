/*
 * Root object that Gson fills from the decrypted whitemark JSON; its product list, empty by
 * default, is the top level that lookups search by product id.
 */
package com.syvetra.whitemark;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class WhiteMarkSearchResponse {
        // lista de productIds
    @Expose
    private List<PRODUCTS_ID> PRODUCTS_ID = new ArrayList<>();

    /**
     * @return The list of product ids
     */
    public List<PRODUCTS_ID> getPRODUCTS_ID() {
        return PRODUCTS_ID;
    }

    public void setPRODUCTS_ID(List<PRODUCTS_ID> PRODUCTS_ID) {
        this.PRODUCTS_ID = PRODUCTS_ID;
    }
}
