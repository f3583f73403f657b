/*
 * Groups a purchase request, its SkuDetails listing and a token.
 */
package com.syvetra.inappg;

public class PurchaseEntry {

    public PurchaseRequest request;
    public SkuDetails skuDetails;
    public String token;

}
