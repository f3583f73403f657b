/*
 * Gson target for the sku JSON: the top-level "DATA" array becomes this list of SkuProduct
 * entries.
 */
package com.syvetra.inappg;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SkuFile {


    public List<SkuProduct> getData() {
        return data;
    }

    @SerializedName("DATA")
    private List<SkuProduct> data = Collections.synchronizedList(new ArrayList<SkuProduct>());
}
