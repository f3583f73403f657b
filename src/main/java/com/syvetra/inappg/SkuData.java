/*
 * Holds one sku's data (ids, discount, order, product reference, months, devices and an optional
 * SkuDetails listing) and converts it to and from a JSON string. The string constructor, copy and
 * serializeToJSON form the round trip used when a PurchaseRequest is stored. SkuDetails travels as
 * its type plus its raw JSON and is re-parsed on the way back. Parse failures reset every field to
 * the no-argument constructor's values instead of throwing.
 */
package com.syvetra.inappg;

import com.syvetra.pandaavapi.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuData {

    private final static String TAG = "SkuData";

    private static final String KEY_IN_APP_ID = "InAppID";
    private static final String KEY_IN_APP_REPLACE_ID = "InAppReplaceID";
    private static final String KEY_DISCOUNT = "Discount";
    private static final String KEY_ORDER = "Order";
    private static final String KEY_MONTHS = "Months";
    private static final String KEY_DEVICES = "Devices";
    private static final String KEY_PRODUCT_REF = "ProductRef";
    private static final String KEY_SKU_DETAILS_TYPE = "SkuDetailsType";
    private static final String KEY_SKU_DETAILS_ORIGINAL_JSON = "SkuDetailsOriginalJson";

    private String inAppId = "";
    private String inAppReplaceId = "";
    private long discount = 0;
    private long order = 0;
    private String productRef = "";
    private SkuDetails skuDetails = null;
    private int months = 0;
    private int devices = 0;

    /**
     * Delegates to copy, so the result holds a freshly parsed SkuDetails and is null if that
     * re-parse fails.
     */
    @Override
    public Object clone() {
        return copy();
    }

    /**
     * Unlike the field initialisers, this sets the string fields to null. copy starts from here
     * and then overwrites every field.
     */
    public SkuData() {
        inAppId = null;
        inAppReplaceId = null;
        discount = 0;
        order = 0;
        productRef = null;
        skuDetails = null;
        months=0;
        devices=0;
    }

    /**
     * Fields start from their initialisers, so a key absent from valid JSON leaves its string as
     * empty and its number as zero. A parse error instead sets the strings to null, matching the
     * no-argument constructor.
     */
    public SkuData(String data) {
        boolean error = false;

        try {
            JSONObject root = new JSONObject(data);

            if(root.has(KEY_IN_APP_ID)) {
                inAppId = root.getString(KEY_IN_APP_ID);
            }

            if(root.has(KEY_IN_APP_REPLACE_ID)) {
                inAppReplaceId = root.getString(KEY_IN_APP_REPLACE_ID);
            }

            if(root.has(KEY_DISCOUNT)) {
                discount = root.getLong(KEY_DISCOUNT);
            }

            if(root.has(KEY_ORDER)) {
                order = root.getLong(KEY_ORDER);
            }

            if(root.has(KEY_PRODUCT_REF)) {
                productRef = root.getString(KEY_PRODUCT_REF);
            }

            if(root.has(KEY_MONTHS)) {
                months = root.getInt(KEY_MONTHS);
            }

            if(root.has(KEY_DEVICES)) {
                devices = root.getInt(KEY_DEVICES);
            }

            // Both listing keys must be present. With only one of them, skuDetails stays null.
            if(root.has(KEY_SKU_DETAILS_TYPE) && root.has(KEY_SKU_DETAILS_ORIGINAL_JSON)) {
                skuDetails = new SkuDetails(root.getString(KEY_SKU_DETAILS_TYPE), root.getString(KEY_SKU_DETAILS_ORIGINAL_JSON));
            }
        }
        catch (JSONException e) {
            error = true;
            Log.exception(e);
        }
        if(error) {
            inAppId = null;
            inAppReplaceId = null;
            discount = 0;
            order = 0;
            productRef = null;
            skuDetails = null;
            devices = 0;
            months=0;
        }
    }

    /**
     * Rebuilds skuDetails from its type and original JSON instead of sharing the instance. If that
     * re-parse throws, the whole copy is discarded and null is returned.
     */
    public SkuData copy() {
        SkuData retSkuData = new SkuData();

        //INAPP ID
        retSkuData.setInAppId(this.inAppId);
        retSkuData.setInAppReplaceId(this.inAppReplaceId);
        retSkuData.setDiscount(this.discount);
        retSkuData.setOrder(this.order);
        retSkuData.setProductRef(this.productRef);
        retSkuData.setMonths(this.months);
        retSkuData.setDevices(this.devices);

        try {
            if (this.skuDetails != null) {
                retSkuData.setSkuDetails(new SkuDetails(this.skuDetails.getType(), this.skuDetails.getOriginalJson()));
            }
        } catch (JSONException e) {
            Log.exception(e);
            retSkuData = null;
        }

        return  retSkuData;
    }

    /**
     * Writes every scalar field, and the SkuDetails pair only when a listing is present. For
     * example, discount 30 and months 12 appear as Discount 30 and Months 12 beside the other
     * keys. Returns null if the JSON cannot be built.
     */
    public String serializeToJSON() {
        String ret = null;

        JSONObject rootNode = new JSONObject();

        try {
            rootNode.put(KEY_IN_APP_ID, inAppId);
            rootNode.put(KEY_IN_APP_REPLACE_ID, inAppReplaceId);
            rootNode.put(KEY_DISCOUNT, discount);
            rootNode.put(KEY_ORDER, order);
            rootNode.put(KEY_PRODUCT_REF, productRef);
            rootNode.put(KEY_MONTHS, months);
            rootNode.put(KEY_DEVICES, devices);
            if (skuDetails != null) {
                rootNode.put(KEY_SKU_DETAILS_TYPE, skuDetails.getType());
                rootNode.put(KEY_SKU_DETAILS_ORIGINAL_JSON, skuDetails.getOriginalJson());
            }

            ret = rootNode.toString();
        }catch(JSONException e) {
            Log.exception(e);
        }

        // The full result, including the raw listing JSON, is written to the info log.
        Log.i(TAG, "serializeToJSON returns " + ret);

        return ret;
    }
    public String getProductRef() {
        return productRef;
    }

    public void setProductRef(String productRef) {
        this.productRef = productRef;
    }

    public String getInAppId() {
        return inAppId;
    }

    public void setInAppId(String inAppId) {
        this.inAppId = inAppId;
    }

    public String getInAppReplaceId() {
        return inAppReplaceId;
    }

    public void setInAppReplaceId(String inAppReplaceId) {
        this.inAppReplaceId = inAppReplaceId;
    }

    public long getDiscount() {
        return discount;
    }

    public void setDiscount(long discount) {
        this.discount = discount;
    }

    public void setSkuDetails(SkuDetails sku) {
        this.skuDetails=sku;
    }

    public SkuDetails getSkuDetails() {
        return this.skuDetails;
    }
    public long getOrder() {
        return order;
    }

    public void setOrder(long order) {
        this.order = order;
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
