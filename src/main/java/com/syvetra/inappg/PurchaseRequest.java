/*
 * Carries everything needed to confirm one purchase: user and device details, the chosen sku with
 * its SkuData, and the store's purchase record. It round-trips this data through a flat JSON
 * string. toJson writes only non-null fields, nests SkuData as a serialised string, and splits the
 * purchase into item type, original JSON and signature. The string constructor reads these back by
 * the same keys. PandaPurchaseBroker refuses to build a request unless purchase, email, deviceId,
 * language, country and skuData are all set.
 */
package com.syvetra.inappg;

import com.syvetra.pandaavapi.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseRequest {

    public String email;
    public String deviceId;
    public String language;
    public String country;
    public String activationCode;

    public String sku;
    public SkuData skuData;

    public InAppPurchase purchase;

    private static final String KEY_EMAIL = "email";
    private static final String KEY_DEVICE_ID = "deviceID";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_COUNTRY = "country";
    private static final String KEY_ACTIVATION_CODE = "activationCode";
    private static final String KEY_SKU = "sku";
    private static final String KEY_SKU_DATA = "skuData";
    private static final String KEY_PURCHASE_ITEM_TYPE = "purchaseItemType";
    private static final String KEY_PURCHASE_JSON = "purchaseJson";
    private static final String KEY_PURCHASE_SIGNATURE = "purchaseSignature";

    public PurchaseRequest() {
        email=null;
        deviceId=null;
        language=null;
        country=null;
        activationCode=null;

        sku=null;
        skuData=null;

        purchase=null;
    }

    /**
     * Every key is optional, so a missing key leaves its field null.
     */
    public PurchaseRequest(String purchaseRequest) {
        try {
            JSONObject rootNode = new JSONObject(purchaseRequest);

            if(rootNode.has(KEY_EMAIL)) {
                email=rootNode.getString(KEY_EMAIL);
            }

            if(rootNode.has(KEY_DEVICE_ID)) {
                deviceId=rootNode.getString(KEY_DEVICE_ID);
            }
            if(rootNode.has(KEY_LANGUAGE)) {
                language=rootNode.getString(KEY_LANGUAGE);
            }
            if(rootNode.has(KEY_COUNTRY)) {
                country=rootNode.getString(KEY_COUNTRY);
            }
            if(rootNode.has(KEY_ACTIVATION_CODE)) {
                activationCode=rootNode.getString(KEY_ACTIVATION_CODE);
            }
            if(rootNode.has(KEY_SKU)) {
                sku=rootNode.getString(KEY_SKU);
            }
            if(rootNode.has(KEY_SKU_DATA)) {
                // skuData travels as a nested JSON string, as written by toJson, so it is parsed
                // again here. SkuData handles its own parse errors instead of throwing.
                skuData=new SkuData(rootNode.getString(KEY_SKU_DATA));
            }

            // The purchase is rebuilt only when all three of its keys exist. If one is missing,
            // purchase stays null.
            if(rootNode.has(KEY_PURCHASE_ITEM_TYPE) && rootNode.has(KEY_PURCHASE_JSON) && rootNode.has(KEY_PURCHASE_SIGNATURE)) {
                purchase=new InAppPurchase(rootNode.getString(KEY_PURCHASE_ITEM_TYPE), rootNode.getString(KEY_PURCHASE_JSON), rootNode.getString(KEY_PURCHASE_SIGNATURE));
            }
        }
        catch (JSONException e) {
            // Any JSON error discards everything parsed so far, leaving an empty request rather
            // than a partly filled one.
            Log.exception(e);
            email=null;
            deviceId=null;
            language=null;
            country=null;
            activationCode=null;

            sku=null;
            skuData=null;

            purchase=null;
        }

    }

    /**
     * Returns null if building the JSON fails. A request with only email and sku set produces an
     * object containing just those two keys.
     */
    public String toJson() {

        String ret = null;

        JSONObject rootNode = new JSONObject();

        try {

            if (email != null) {
                rootNode.put(KEY_EMAIL, email);
            }
            if (deviceId != null) {
                rootNode.put(KEY_DEVICE_ID, deviceId);
            }
            if (language != null) {
                rootNode.put(KEY_LANGUAGE, language);
            }
            if (country != null) {
                rootNode.put(KEY_COUNTRY, country);
            }

            if (activationCode != null) {
                rootNode.put(KEY_ACTIVATION_CODE, activationCode);
            }
            if (sku != null) {
                rootNode.put(KEY_SKU, sku);
            }

            if (skuData != null) {
                rootNode.put(KEY_SKU_DATA, skuData.serializeToJSON());
            }

            if (purchase != null) {
                rootNode.put(KEY_PURCHASE_ITEM_TYPE, purchase.getItemType());
                rootNode.put(KEY_PURCHASE_JSON, purchase.getOriginalJson());
                rootNode.put(KEY_PURCHASE_SIGNATURE, purchase.getSignature());
            }

            ret = rootNode.toString();
        }catch(JSONException e) {
            Log.exception(e);
        }

        return ret;
    }
}
