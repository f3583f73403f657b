/*
 * One "DATA" entry of the sku JSON: "PRODUCT_ID" identifies a product and "VALUES" holds its offer
 * records, which getSkus returns whole when that id matches.
 */
package com.syvetra.inappg;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SkuProduct {
    public List<OfferRecord> getValues() {
        return values;
    }

    @SerializedName("VALUES")
    private List<OfferRecord> values = Collections.synchronizedList(new ArrayList<OfferRecord>());

    public String getProductId() {
        return productId;
    }

    @SerializedName("PRODUCT_ID")
    private String productId;


}
