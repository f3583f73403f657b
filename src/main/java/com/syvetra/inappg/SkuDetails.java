/*
 * Parses a product listing JSON string into productId, type, price, title and description, and
 * keeps the raw text in originalJson so it can be parsed again later, as SkuData does when copying
 * or serialising. Missing keys become empty strings through optString, and malformed JSON makes
 * the constructor throw JSONException.
 */
package com.syvetra.inappg;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app product's listing details.
 */
public class SkuDetails {
    String itemType;
    String productId;
    String type;
    String price;
    String title;
    String description;
    String originalJson;

    public SkuDetails() {

    }

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        // The item type defaults to inapp.
        this("inapp", jsonSkuDetails);
    }

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        this.itemType = itemType;
        originalJson = jsonSkuDetails;
        JSONObject o = new JSONObject(originalJson);
        productId = o.optString("productId");
        type = o.optString("type");
        price = o.optString("price");
        title = o.optString("title");
        description = o.optString("description");
    }

    public String getProductId() { return productId; }
    public String getType() { return type; }
    public String getPrice() { return price; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getOriginalJson() { return originalJson; }

    @Override
    public String toString() {
        return "SkuDetails:" + originalJson;
    }
}
