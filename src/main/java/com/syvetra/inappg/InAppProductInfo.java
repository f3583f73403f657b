package com.syvetra.inappg;

import java.util.Date;

/**
 * One offer: an in-app sku with its discount, expiry, order and product data. Offers are stored
 * with Gson in the offers file, so the field names are the stored keys. The sku it replaces is
 * set as replaceSku and read as getReplaceId; it is "" when the offer replaces nothing.
 */
public class InAppProductInfo {

    private String sku = "";
    private String replaceSku = "";
    private long discount = 0;
    private Date expirationDate = null;
    private long order = 0;
    private String productRef = "";
    private int months = 0;
    private int devices = 0;

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getReplaceId() {
        return replaceSku;
    }

    public void setReplaceSku(String replaceSku) {
        this.replaceSku = replaceSku;
    }

    public long getDiscount() {
        return discount;
    }

    public void setDiscount(long discount) {
        this.discount = discount;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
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
