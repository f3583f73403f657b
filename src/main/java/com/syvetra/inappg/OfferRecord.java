/*
 * Gson-mapped offer record. Each field is bound to an upper-case JSON key by @SerializedName, and
 * the field initialisers supply empty strings and zeros. Because the class has a default
 * constructor, those defaults stay in place when the JSON lacks a key.
 */
package com.syvetra.inappg;

import com.google.gson.annotations.SerializedName;

public class OfferRecord {

    /**
     * Serialised key names, not the Java field names, define the JSON shape, so renaming a field
     * alone does not change the stored or received format.
     */
    @SerializedName("SKU_ID")
    private String skuId="";
    @SerializedName("DISCOUNT")
    private long discount=0;
    @SerializedName("ORDER")
    private long order=0;
    @SerializedName("PRODUCT_REF")
    private String productRef="";
    @SerializedName("MONTHS")
    private int months=0;
    @SerializedName("DEVICES")
    private int devices=0;

    public String getSkuId() {
        return skuId;
    }

    public void setSkuId(String skuId) {
        this.skuId = skuId;
    }

    public long getDiscount() {
        return discount;
    }

    public void setDiscount(long discount) {
        this.discount = discount;
    }

    public long getOrder() {
        return order;
    }

    public void setOrder(long order) {
        this.order = order;
    }

    public String getProductRef() {
        return productRef;
    }

    public void setProductRef(String productRef) {
        this.productRef = productRef;
    }

    public int getMonths() {
        return months;
    }

    public void setMonths(int months) {
        this.months = months;
    }

    public int getDevices() {
        return devices;
    }

    public void setDevices(int devices) {
        this.devices = devices;
    }

}
