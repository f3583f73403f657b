/*
 * Builds the list of purchasable SKUs by merging unexpired offers from OfferManager with the SKUs
 * that SkuFileDataManager loaded from a file. Offers come first, and a file SKU is dropped when an
 * unexpired offer names it as its replace id. The class also passes offer removal on to
 * OfferManager and reloads the file SKU data when an update file of the matching type arrives.
 */
package com.syvetra.inappg;

import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.updater.UpdateManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class  SkuManager {



    private final  static String TAG = "SkuManager";

    /**
     * Returns offers followed by file SKUs, each group in its source order, and does not sort by
     * the order field. Example: an unexpired offer X with replace id "A" and file SKUs A and B
     * give [X, B].
     */
    public List<SkuData> getSkuOffers()
    {
        OfferManager om = OfferManager.getInstance();
        SkuFileDataManager data = SkuFileDataManager.getInstance();

        List<SkuData> offerList = new ArrayList<>();

        List<InAppProductInfo> replaceOffers = new ArrayList<InAppProductInfo>();

        List<InAppProductInfo> offers = om.getOffers();
        for (InAppProductInfo offer : offers)
        {
            // Add only non expired offer
            if (offer.getExpirationDate().getTime() >= System.currentTimeMillis()) {
                SkuData skudData = new SkuData();
                skudData.setInAppId(offer.getSku());
                skudData.setDiscount(offer.getDiscount());
                skudData.setInAppReplaceId(offer.getReplaceId());
                skudData.setOrder(offer.getOrder());
                skudData.setProductRef(offer.getProductRef());
                skudData.setMonths(offer.getMonths());
                skudData.setDevices(offer.getDevices());

                offerList.add(skudData);

                Log.i(TAG, "Add new SKU OFFER to return list. SKU ID:" + skudData.getInAppId() + " Discount: " + skudData.getDiscount() +
                        " ReplaceID: " + offer.getReplaceId() +
                        " Order: " + offer.getOrder() +
                        " ProductRef: " + offer.getProductRef() +
                        " Months: " + offer.getMonths() +
                        " Devices: " + offer.getDevices()
                );

                // If the offer replaces another SU, add it to the list
                if (!offer.getReplaceId().isEmpty()) {
                    // Only unexpired offers can replace file SKUs, so the target of an expired
                    // offer reappears in the list.
                    replaceOffers.add(offer);
                }
            } else {
                Log.i(TAG, "Offer expired: SKU: " + offer.getSku());
            }
        }

        // Browse through all products from the file. If the product is not in the replaced offer list, add it
        // to the list of skus to return
        for (OfferRecord skuData : data.getSkus())
        {
            boolean isOfferReplaced = false;
            for (InAppProductInfo replaceOffer : replaceOffers)
            {
                // For Strings, compareTo returning 0 means an exact, case-sensitive match.
                if (replaceOffer.getReplaceId().compareTo(skuData.getSkuId()) == 0) {
                    Log.i(TAG, "SKU " + skuData.getSkuId() + " has been replaced by " + replaceOffer.getSku());
                    isOfferReplaced = true;
                    break;
                }
            }
            if (!isOfferReplaced) {
                // File SKUs have no replace id, so that field stays unset for them.
                SkuData skuDataInfo = new SkuData();
                skuDataInfo.setInAppId(skuData.getSkuId());
                skuDataInfo.setDiscount(skuData.getDiscount());
                skuDataInfo.setOrder(skuData.getOrder());
                skuDataInfo.setProductRef(skuData.getProductRef());
                skuDataInfo.setMonths(skuData.getMonths());
                skuDataInfo.setDevices(skuData.getDevices());

                Log.i(TAG, "Add new SKU to return list. SKU ID: " + skuData.getSkuId() + " Discount: " + skuData.getDiscount() +
                                " Order: " + skuData.getOrder() +
                                " ProductRef: " + skuData.getProductRef() +
                                " Months: " + skuData.getMonths() +
                                " Devices: " + skuData.getDevices()
                );

                offerList.add(skuDataInfo);
            }
        }


        return offerList;
    }

    public void removeOffer(String sku)
    {
        OfferManager offerManager = OfferManager.getInstance();
        offerManager.removeOffer(sku);
    }

    /**
     * Returns false for any type other than eInAppSkuInfoSubsig; for that type it returns the
     * result of updateFromFile.
     */
    public boolean loadSkuInfoFile(UpdateManager.SigfileType typeFile, File file)
    {
        boolean status = false;

        switch (typeFile)
        {
            case eInAppSkuInfoSubsig:
                SkuFileDataManager manager = SkuFileDataManager.getInstance();
                status = manager.updateFromFile(file);
                break;
            default:
                Log.i(TAG, "Unknown typeFile " + typeFile.name());
        }


        return status;
    }
}
