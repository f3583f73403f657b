/*
 * Keeps the app's list of in-app offers in a lazily created singleton, stores it as JSON in an
 * offers file, and sends a broadcast when it changes. getInstance loads the file once and drops
 * expired offers. After that, addOffer and removeOffer each replace or remove by sku, prune
 * expired entries, save and notify, in that order. Readers also prune expired offers first, but
 * they save and broadcast only if something was actually removed. The list lives in the static
 * offerStore, which only loadFromFile creates, so nothing else works before getInstance has run.
 */
package com.syvetra.inappg;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.utils.Analytics;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class OfferManager {

    private static final String TAG="OfferManager";
    private static final String FILE_NAME = "offersdata.json";
    private static OfferManager instance=null;

    // Message that's broadcasted to notify that offers have changed
    public static final String ACTION_OFFERS_CHANGED = "com.syvetra.inapp.MESSAGE_OFFERS_CHANGED";
    /**
     * Null until getInstance runs loadFromFile; every other method dereferences it without a null
     * check.
     */
    private static OfferStore offerStore=null;

    /**
     * The class lock covers creation, loading and the first pruning, so the first caller receives
     * an already trimmed list.
     */
    public synchronized static OfferManager getInstance() {
        if(instance==null) {
            instance=new OfferManager();
            instance.loadFromFile();
            // Passing true means that if the file held stale offers, the trimmed list is saved and
            // a change broadcast is sent.
            instance.removeExpiredOffers(true);
        }
        return instance;
    }

    private OfferManager() {
    }

    /**
     * Removing any entry with the same sku first means a second add of sku A replaces the earlier
     * A instead of listing it twice.
     */
    public synchronized void addOffer(InAppProductInfo offer) {
        Log.i(TAG, "Add sku " + offer.getSku() + " to offer list");
        this.removeOfferBySku(offer.getSku());
        offerStore.getData().add(offer);
        // Passing false because the save and broadcast just below already cover any pruning.
        this.removeExpiredOffers(false);
        this.saveToFile();
        this.notifyOffersChanged();
    }

    public synchronized void removeOffer(String skuId ) {
        this.removeOfferBySku(skuId);
        this.removeExpiredOffers(false);
        this.saveToFile();
        this.notifyOffersChanged();
    }

    /**
     * Returns the live shared list, not a copy, so callers see later changes and any edits they
     * make are not saved to the file.
     */
    public List<InAppProductInfo> getOffers() {
        this.removeExpiredOffers(true);
        return offerStore.getData();
    }

    public boolean hasOffers() {
        this.removeExpiredOffers(true);
        return !offerStore.getData().isEmpty();
    }

    /**
     * Saves and notifies even when the list was already empty.
     */
    public synchronized void clearOffers() {
        Log.i(TAG, "Remove all offers");
        if(offerStore.getData().size()>0) {
            offerStore.getData().clear();
        }
        this.saveToFile();
        this.notifyOffersChanged();
    }

    /**
     * Candidates are collected first and removed in a second loop, because removing from the list
     * during the for-each would throw ConcurrentModificationException.
     */
    private synchronized void removeExpiredOffers(boolean saveAndNotify) {

        List<InAppProductInfo> offersToRemove=new ArrayList<InAppProductInfo>();
        for(InAppProductInfo offer : offerStore.getData()) {
            // Strictly before now counts as expired. For example, an offer that expired one
            // millisecond ago is removed, while one expiring exactly now or later stays.
            if(offer.getExpirationDate().getTime()<System.currentTimeMillis()) {
                offersToRemove.add(offer);
            }
        }
        boolean dataHasChanged = false;
        for(InAppProductInfo offer : offersToRemove) {
            offerStore.getData().remove(offer);
            dataHasChanged=true;
        }
        if(dataHasChanged && saveAndNotify) {
            this.saveToFile();
            this.notifyOffersChanged();
        }
    }

    private void removeOfferBySku(String skuId) {
        boolean removed = false;
        for(InAppProductInfo offer : offerStore.getData()) {
            // Exact, case-sensitive match on the sku string.
            if(offer.getSku().compareTo(skuId)==0) {
                offerStore.getData().remove(offer);
                removed = true;
                // Breaking right after the remove ends the for-each before the iterator is asked
                // for another element, which would otherwise throw
                // ConcurrentModificationException.
                break;
            }
        }
        Log.i(TAG, "removeOfferInternal -> Try removing sku " + skuId + " removed: " + removed);
    }

    /**
     * Write failures are logged and reported to analytics but not rethrown, so memory and file can
     * differ until the next successful save.
     */
    private synchronized void saveToFile() {
        Gson gson=new Gson();
        String offerFileString=gson.toJson(offerStore);
        try {
            // Write to file
            FileUtils.writeStringToFile(new File(CommonUtils.getInAppFilePath(FILE_NAME)), offerFileString, "UTF-8");
        }
        catch (IOException io){
            Log.exception(io);
            // Send Analytics Exception
            Analytics.sendEvent(Analytics.TrackerType.BUG_TRACKING_TRACKER, "File_Write_Error", "OfferManagerException: " + io.getClass().getName() +": "+io.getMessage(), CommonUtils.getInAppFilePath(FILE_NAME));
        }
    }

    /**
     * A missing, unreadable or empty file yields an empty store. Corrupt JSON also yields an empty
     * store, which is written back at once and replaces the bad file.
     */
    private synchronized void loadFromFile() {
        String offerDataString=this.readFromFile();
        if(offerDataString!=null && offerDataString.length()>0) {
            try {
                Gson gson = new Gson();
                // If the file holds JSON null, loadedStore is null, and the resulting
                // NullPointerException is handled by the catch below like any parse error.
                OfferStore loadedStore = gson.fromJson(offerDataString, OfferStore.class);
                // The data is copied into a fresh OfferStore so that the list is the synchronized
                // one made by its constructor rather than the list Gson filled in.
                offerStore = new OfferStore();
                offerStore.getData().addAll(loadedStore.getData());
            }
            catch (Exception e) {
                Log.i(TAG, "loadFromFile -> Error parsing json file. Create new empty object and save to file. Exception: " + e.toString() );
                offerStore = new OfferStore();
                this.saveToFile();
            }
        }
        else {
            offerStore = new OfferStore();
            Log.i(TAG, "Offer file not exist or empty text");
        }
    }

    /**
     * Returns null when the path is not a regular file or reading fails, which loadFromFile treats
     * the same as an empty file.
     */
    private synchronized String readFromFile() {

        String offerDataString = null;
        if(CommonUtils.isRegularFile(CommonUtils.getInAppFilePath(FILE_NAME))) {
            // Read offer file
            try {
                offerDataString = FileUtils.readFileToString(new File(CommonUtils.getInAppFilePath(FILE_NAME)), "UTF-8");
            }
            catch (Exception e){
                Log.i(TAG, "Error parsing offer file");
                Log.exception(e);
                Analytics.sendEvent(Analytics.TrackerType.BUG_TRACKING_TRACKER, "File_Read_Error", "FileReadErrorException: " + e.getClass().getName() +": "+e.getMessage(), CommonUtils.getInAppFilePath(FILE_NAME));
            }
        }
        return offerDataString;
    }

    /**
     * The same intent goes out twice, in-process through LocalBroadcastManager and through the app
     * context, so receivers registered either way receive it.
     */
    private void notifyOffersChanged() {
        Log.i(TAG, "sendNotificationChanged: Notify about offers changes");
        Intent msg = new Intent();
        msg.setAction(OfferManager.ACTION_OFFERS_CHANGED);

        LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(msg);
        // Also send regular broadcast
        App.getAppContext().sendBroadcast(msg);
    }

}
