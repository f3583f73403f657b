package com.syvetra.inappg;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store returns it: the item type ("inapp"), the purchase JSON exactly as
 * received and its signature. The original JSON and signature go unchanged to the server.
 */
public class InAppPurchase
{
    String itemType;
    String orderId;
    String packageName;
    String sku;
    long purchaseTime;
    int purchaseState;
    String developerPayload;
    String token;
    String originalJson;
    String signature;

    /**
     * Throws on malformed JSON. Missing fields become "" (or 0) through the opt getters.
     */
    public InAppPurchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException
    {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(originalJson);
        orderId = o.optString("orderId");
        packageName = o.optString("packageName");
        sku = o.optString("productId");
        purchaseTime = o.optLong("purchaseTime");
        purchaseState = o.optInt("purchaseState");
        developerPayload = o.optString("developerPayload");
        token = o.optString("token", o.optString("purchaseToken"));
        this.signature = signature;
    }

    public String getItemType() { return itemType; }
    public String getSku() { return sku; }
    public String getDeveloperPayload() { return developerPayload; }
    public String getToken() { return token; }
    public String getOriginalJson() { return originalJson; }
    public String getSignature() { return signature; }

    @Override
    public String toString()
    {
        return "PurchaseInfo(type:" + itemType + "):" + originalJson;
    }
}
