package com.syvetra.inappg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a store query returned: the details of the asked products and the purchases the user owns,
 * both keyed by sku.
 */
public class Inventory
{
    Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
    Map<String, InAppPurchase> purchaseMap = new HashMap<String, InAppPurchase>();

    Inventory()
    {
    }

    /**
     * Returns null when the store gave no details for that sku.
     */
    public SkuDetails getSkuDetails(String sku)
    {
        return skuMap.get(sku);
    }

    public List<InAppPurchase> getAllPurchases()
    {
        return new ArrayList<InAppPurchase>(purchaseMap.values());
    }

    void addSkuDetails(SkuDetails details)
    {
        skuMap.put(details.getProductId(), details);
    }

    void addPurchase(InAppPurchase purchase)
    {
        purchaseMap.put(purchase.getSku(), purchase);
    }
}
