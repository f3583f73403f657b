/*
 * Drives an in-app purchase from product listing to license activation and keeps it resumable if
 * the app stops partway. A billing helper is set up first, and the step stored in currentStep
 * decides what onSetupFinished does next: load the product offers and query the store for their
 * details, confirm a purchase with the server, activate a code, or check an unfinished purchase.
 * Store purchases arrive in onPurchaseFinished. FinalizeTask, ActivationTask and FixPurchaseTask
 * then run server confirmation, license activation and store consumption on a worker thread and
 * report back through Listener on the UI thread. Between steps the current RecoveryStep and the
 * purchase request as JSON are kept in settings, so recoverPendingPurchase can resume from the
 * last finished step.
 */
package com.syvetra.inappg;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.syvetra.inappg.PurchaseHandler.PurchaseResult;
import com.syvetra.inappg.shop.ShopInAppFragment;
import com.syvetra.license.LicenseUtils;
import com.syvetra.license.StatusRecord;
import com.syvetra.marketing.AnalyticsTracker;
import com.syvetra.marketing.MarketingAnalyticsManager;
import com.syvetra.notifications.ContentConfig;
import com.syvetra.notifications.NotificationBackgroundConfig;
import com.syvetra.notifications.NotificationContent;
import com.syvetra.notifications.NotificationData;
import com.syvetra.notifications.NotificationTarget;
import com.syvetra.notifications.PandaNotifications;
import com.syvetra.pandaav.MainActivity;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.pcop.R;
import com.syvetra.updater.UpdateManager;
import com.syvetra.utils.Analytics;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.SignatureFile;
import com.syvetra.whitemark.IdsWhiteMark;
import com.syvetra.whitemark.WhiteMarkHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The same instance is registered with the billing helper for setup, purchase and inventory
 * callbacks, and its fields hold the state of one flow (step, product being bought, payload). Two
 * flows interleaved on one instance would overwrite each other's state.
 */
public class PandaPurchaseManager implements BillingHelper.PurchaseCallback, BillingHelper.SetupCallback, BillingHelper.InventoryCallback
{
    private static final String LOG_TAG = "PManager";
    /**
     * Set just before every billingHelper.startSetup call and read by onSetupFinished, which calls
     * currentStep.name() and switches on it. Setup must therefore not be started by any other path
     * while this is still null.
     */
    private Step currentStep = null;
    /**
     * Built from skuInfos by extractSkus, so it holds no null and no duplicate ids. These are the
     * ids sent to the store in the details query.
     */
    List<String> skuIds = null;
    /**
     * Starts as the offers loaded from SkuManager. attachSkuDetails later replaces it with copies
     * that carry store details, and only those copies are handed to the listener.
     */
    private List<SkuData> skuInfos = null;
    /**
     * Set by launchPurchase. onPurchaseFinished uses it to build the confirmation request, and
     * notifyPurchaseCompleted reads its in-app id for logging and analytics.
     */
    private SkuData purchasingSku = null;
    /**
     * A fresh UUID is generated for each launchPurchase. onPurchaseFinished accepts a store
     * purchase only when its developer payload equals this value, so the result of a different or
     * older purchase flow is rejected.
     */
    private String developerPayload = null;
    /**
     * Holds the request while setup is still running; when setup finishes, onSetupFinished hands
     * it to FinalizeTask (step CONFIRM_PURCHASE_PANDA) or ActivationTask (step ACTIVATE_CODE). If
     * it is null at that point, the listener gets RESULT_ERROR_INVALID_PURCHASE.
     */
    private PurchaseRequest pendingPurchase = null;
    /**
     * Set before queryInventoryAsync so onInventoryQueried knows how to read the inventory. In
     * this class only QUERY_SKUS is ever assigned, and QUERY_PURCHASES has an empty case there.
     */
    private QueryType queryType = null;
    /**
     * Replaced by the constructor argument. It is sent with the buy-source property when the
     * product list loads and with the launch-origin event in launchPurchase.
     */
    private String purchaseOrigin = "Unknown";

    /**
     * Set to true only in recoverPendingPurchase. It switches analytics labels to their recovery
     * versions, and it makes notifyFinalizeResult post a user notification and restore the log
     * setting.
     */
    private boolean isRecovery = false;

    /**
     * Compared against CommonUtils.getCurrentTimeSeconds, so the unit is seconds: 432000 seconds
     * is five days after the recorded recovery start.
     */
    private static final long maxRecoveryPeriod= 432000;

    /**
     * Captured by activatePersistentLog and written back by restorePersistentLog. If restore runs
     * without a matching activate, it applies the field's default, false.
     */
    private boolean persistentLogWasOn;

    private enum QueryType
    {
        QUERY_SKUS,				      // query the availables skus
        QUERY_PURCHASES;		 	  // query the previous purchases
    }

    /**
     * Tells onSetupFinished which action to run once the billing helper is ready; each public
     * entry point picks one before starting setup.
     */
    private enum Step
    {
        /**
         * onSetupFinished has no case for this value, so a successful setup in this step does
         * nothing more and notifies no one.
         */
        NO_NEXT_STEP_NEEDED,
        QUERY_PURCHASES,		      // query the previous purchases
        GET_PANDA_PRODUCT_LIST,	  // get the list of panda products
        CONFIRM_PURCHASE_PANDA,	  // confirm the purchase with panda
        ACTIVATE_CODE,	          // activate the purchased code
        /**
         * Runs FixPurchaseTask against the product saved as in progress; chosen only by
         * checkPendingFix.
         */
        CHECK_FIX;
    }

    /**
     * Persisted by its ordinal, so the order of these constants is part of the stored format:
     * reordering them would make saved recovery data resume at the wrong step. Ordinal 0 is also
     * the default read when nothing is stored.
     */
    private enum RecoveryStep
    {
        NO_PURCHASE_RECOVERY_NEEDED,
        /**
         * The store purchase succeeded but the server has not confirmed it yet; recovery resumes
         * with FinalizeTask, which repeats the confirmation.
         */
        PURCHASE_OK_FINISH_PENDING,
        /**
         * The server returned an activation code but activation has not succeeded yet; recovery
         * resumes with ActivationTask, skipping the server confirmation.
         */
        PANDA_OK_ACTIVATION_PENDING;
    }

    /**
     * Each notifyXxx method of the manager calls exactly one of these and wraps the call in
     * try/catch, so an exception thrown by a listener is logged and does not escape into the
     * billing helper or the task.
     */
    public interface Listener
    {
        void notifyResult(PurchaseResult result);
        void notifyPurchase(PurchaseResult result, PurchaseRequest pendingRequest);
        /**
         * The second argument receives the msg passed to notifyFinalizeResult: the task's error
         * code as text ("0" unless activation failed unrecoverably), or an empty string from setup
         * errors.
         */
        void notifyFinalize(PurchaseResult result, String sku);
        void notifyPending(PurchaseResult result, boolean hasPending);
        void notifySkus(PurchaseResult result, List<SkuData> skuList);
    };

    /**
     * Created lazily by startSetup, finalizePurchase and resumeRecovery only when null;
     * checkPendingFix always creates a new one. While it is null, launchPurchase and
     * handleActivityResult return RESULT_ERROR without acting.
     */
    private BillingHelper billingHelper = null;
    private Listener           listener = null;
    /**
     * Performs the server confirmation in finalizeWithPanda; the constructor guarantees it is
     * never null.
     */
    private PurchaseHandler purchaseBroker;

    /**
     * Carries both values back from finalizeWithPanda to the task; errorCode stays 0 unless
     * activation ended in RESULT_ERROR_ACTIVATION_UNRECOVERABLE.
     */
    private class FinalizeResult
    {
        PurchaseResult result;
        long errorCode;
    }

    // task for finalizing the purchase against panda server

    private class FinalizeTask extends AsyncTask<Integer, Integer, PurchaseResult>
    {
        /**
         * Written in doInBackground on the worker thread and read in onPostExecute on the UI
         * thread; AsyncTask makes the values written in the background visible there.
         */
        PurchaseResult result;
        PurchaseRequest pendingPurchase;
        Listener listener;
        long errorCode;

        public FinalizeTask(PurchaseRequest pendingPurchase, Listener listener)
        {
            this.pendingPurchase = pendingPurchase;
            this.listener = listener;
            this.errorCode = 0;
        }

        @Override
        protected PurchaseResult doInBackground(Integer... params)
        {
            Log.i(LOG_TAG, "FinalizePurchaseAsyncTask doInBackground");

            // Runs server confirmation, activation and consumption synchronously on this worker
            // thread, because each of them performs blocking calls.
            FinalizeResult tmpRes = finalizeWithPanda(this.pendingPurchase);
            this.result = tmpRes.result;
            this.errorCode = tmpRes.errorCode;
            return this.result;
        }

        @Override
        protected void onPostExecute(PurchaseResult result)
        {
            // Runs on the UI thread after doInBackground, so listener callbacks from this task
            // happen on the UI thread.
            onFinalizeDone(result);
        }

        protected void onFinalizeDone(PurchaseResult finalizeResult)
        {
            // An empty string rather than null, so logging, analytics bundles and
            // trackPurchaseEvents still get a value when the request has no sku.
            String sku = "";

            if (pendingPurchase != null)
            {
                if (pendingPurchase.sku != null)
                {
                    sku = pendingPurchase.sku;
                }
            }
            // notify outside
            notifyFinalizeResult(finalizeResult, sku, String.valueOf(this.errorCode));
        }
    }

    // task to do the activation of an activation code once the purchase flow is completed

    private class ActivationTask extends AsyncTask<Integer, Integer, PurchaseResult>
    {
        PurchaseResult result;
        PurchaseRequest pendingPurchase;
        Listener listener;
        long errorCode;

        public ActivationTask(PurchaseRequest pendingPurchase, Listener listener)
        {
            this.pendingPurchase = pendingPurchase;
            this.listener = listener;
            this.errorCode = 0;
        }

        @Override
        protected PurchaseResult doInBackground(Integer... params)
        {
            // activate the code
            saveRecoveryData(RecoveryStep.PANDA_OK_ACTIVATION_PENDING, this.pendingPurchase);

            // The recovery step was saved as activation pending just before this check, so if the
            // process dies during doActivation, the next recovery retries the activation and does
            // not ask the server for a second code.
            if (this.pendingPurchase.activationCode != null)
            {
                try
                {
                    // Blocking license activation; doActivation maps the license status to
                    // RESULT_OK, a recoverable RESULT_ERROR_ACTIVATION or
                    // RESULT_ERROR_ACTIVATION_UNRECOVERABLE.
                    ActivationOutcome activationOutcome = doActivation(this.pendingPurchase.activationCode);
                    this.result = activationOutcome.result;

                    if (this.result == PurchaseResult.RESULT_OK)
                    {
                        Log.i(LOG_TAG, "purchased code activation OK, reset recovery data");
                        clearRecoveryData();
                        // Recovery data is cleared before the store purchase is consumed. A failed
                        // consume is only logged (see consumeSku), so it cannot turn a successful
                        // activation into an error.
                        consumeSku(billingHelper, this.pendingPurchase.purchase);
                    }
                    else if (this.result == PurchaseResult.RESULT_ERROR_ACTIVATION)
                    {
                        Log.i(LOG_TAG, "purchased code activation gave a recoverable error");
                        // Keeps the activation-pending step, so hasPendingRecovery stays true and
                        // onActivationDone re-arms the recovery alarm for a later retry.
                        saveRecoveryData(RecoveryStep.PANDA_OK_ACTIVATION_PENDING, this.pendingPurchase);
                    }
                    else if (this.result == PurchaseResult.RESULT_ERROR_ACTIVATION_UNRECOVERABLE)
                    {
                        Log.i(LOG_TAG, "purchased code activation gave an unrecoverable error. Reset recovery data");
                        // The error code comes from the status record in doActivation and reaches
                        // the listener as text through notifyFinalizeResult. Recovery is then
                        // dropped and the purchase consumed, because retrying cannot succeed.
                        this.errorCode = activationOutcome.errorCode;
                        clearRecoveryData();
                        consumeSku(billingHelper, this.pendingPurchase.purchase);
                    }
                }
                catch (Exception e)
                {
                    Log.exception(e);
                    Log.e(LOG_TAG, "Error activating the code");
                    // An exception during activation counts as recoverable, so the same request is
                    // kept for another attempt.
                    this.result = PurchaseResult.RESULT_ERROR_ACTIVATION;
                    saveRecoveryData(RecoveryStep.PANDA_OK_ACTIVATION_PENDING, this.pendingPurchase);
                }
            }
            else
            {
                // Without a code there is nothing left to activate, so the state is cleared and
                // the store purchase consumed; recovery cannot help here.
                this.result = PurchaseResult.RESULT_ERROR_INVALID_PURCHASE;
                Log.i(LOG_TAG, "Unrecoverable Error No activation code");
                clearRecoveryData();
                consumeSku(billingHelper, this.pendingPurchase.purchase);
            }
            return this.result;
        }

        @Override
        protected void onPostExecute(PurchaseResult result)
        {
            onActivationDone(result);
        }

        protected void onActivationDone(PurchaseResult activationResult)
        {
            // if panda activation error must be retried, set recovery alarm
            if (hasPendingRecovery())
            {
                // Only a recoverable activation error leaves recovery data behind; for success or
                // an unrecoverable error, clearRecoveryData has already cancelled the alarm, so no
                // alarm is set again.
                RecoveryAlarmReceiver recoveryAlarmReceiver = new RecoveryAlarmReceiver();
                recoveryAlarmReceiver.setRecoveryAlarm(App.getAppContext(),true);
            }

            // notify outside
            String sku = "";

            if (pendingPurchase != null)
            {
                if (pendingPurchase.sku != null)
                {
                    sku = pendingPurchase.sku;
                }
            }
            notifyFinalizeResult(activationResult, sku, String.valueOf(this.errorCode));
        }
    }

    private class ActivationOutcome
    {
        public PurchaseResult result;
        public long errorCode;
    }

    // task for registering a purchase in progress and checking pending purchases

    private class FixPurchaseTask extends AsyncTask<Integer, Integer, PurchaseResult>
    {
        PurchaseResult result;
        BillingHelper billingHelper;
        Listener listener;
        SkuData purchaseSku;

        /**
         * Receives the billing helper created in checkPendingFix and the product that
         * setPurchaseInProgress recorded. onFixDone disposes of this helper afterwards.
         */
        public FixPurchaseTask(BillingHelper helper, SkuData sku, Listener purchaseListener)
        {
            // Starting at RESULT_OK means a null product or helper, a null inventory or a caught
            // exception before any assignment all report RESULT_OK to the listener.
            result = PurchaseResult.RESULT_OK;
            billingHelper = null;
            listener = null;
            purchaseSku = sku;
            billingHelper = helper;
            listener = purchaseListener;
        }

        @Override
        protected PurchaseResult doInBackground(Integer... params)
        {
            Log.i(LOG_TAG, "FixPurchaseAsyncTask doInBackground");

            // A task built without a product or helper skips the check and reports its initial
            // result.
            if ( (purchaseSku != null) && (billingHelper != null) )
            {
                final boolean RETRIEVE_SKU_DETAILS = true;
                String purchasedSku = null;

                try
                {
                    String singleSkuId = purchaseSku.getInAppId();
                    List<String> skuIds = new ArrayList<String>();
                    skuIds.add(singleSkuId);
                    InAppPurchase inAppPurchase = null;

                    Log.i(LOG_TAG, "Querying google for sku details " + purchaseSku.getInAppId());
                    // Synchronous store query for just the product recorded as in progress; it is
                    // allowed here because doInBackground runs on a worker thread.
                    Inventory pendingInventory = billingHelper.queryInventory(RETRIEVE_SKU_DETAILS, skuIds);

                    // If we have pending purchases, process

                    if (pendingInventory != null)
                    {
                        List<InAppPurchase> pendingPurchases = pendingInventory.getAllPurchases();

                        if ( (pendingPurchases != null) && (!pendingPurchases.isEmpty()) )
                        {
                            // Only the first purchase in the inventory is examined; any others are
                            // left untouched.
                            inAppPurchase = pendingPurchases.get(0);
                            purchasedSku = inAppPurchase.getSku();

                            // Example: in-progress id "x" and store purchase "x" lead to
                            // confirmation. If the store instead returns "y", that purchase is
                            // consumed and the in-progress flag cleared, because the saved product
                            // data cannot describe it.
                            if (purchasedSku.equals(singleSkuId))
                            {
                                PurchaseRequest confirmData = buildConfirmData(inAppPurchase, purchaseSku);
                                // Recovery data and the alarm are set before the server call, so a
                                // crash or exception in finalizeWithPanda still leaves the
                                // purchase to be retried by recovery.
                                saveRecoveryData(RecoveryStep.PURCHASE_OK_FINISH_PENDING, confirmData);

                                // enable the recovery alarm

                                RecoveryAlarmReceiver recoveryAlarmReceiver = new RecoveryAlarmReceiver();
                                recoveryAlarmReceiver.setRecoveryAlarm(App.getAppContext(), true);

                                Log.i(LOG_TAG, "Recovery activated for sku " + purchasedSku);

                                // This interim value is what the task returns if finalizeWithPanda
                                // throws, because the exception is caught below and the assignment
                                // after the call never runs.
                                this.result = PurchaseResult.RESULT_ERROR_PENDING_PURCHASE_RECOVERY;
                                FinalizeResult finalizeResult = finalizeWithPanda(confirmData);
                                this.result = finalizeResult.result;
                            }
                            else
                            {
                                Log.i(LOG_TAG, "Error, skuId does not match " + singleSkuId + " purchased " + purchasedSku + ", reset and consume sku");
                                // The flag is cleared before consuming, so even if consumption
                                // fails, checkPendingFix will not start another check for this
                                // purchase.
                                setPurchaseInProgress(false, null);
                                consumeSku(billingHelper, inAppPurchase);
                            }
                        }
                        else
                        {
                            Log.i(LOG_TAG, "No pending purchases found, reset flag");
                            // The store reports nothing unfinished, so the in-progress record was
                            // left over and is dropped; the task still returns RESULT_OK.
                            setPurchaseInProgress(false, null);
                        }
                    }
                }
                catch (Exception cre)
                {
                    // Any exception is only logged; the task returns whatever result was last
                    // assigned.
                    Log.exception(cre);
                }
            }
            return this.result;
        }

        @Override
        protected void onPostExecute(PurchaseResult result)
        {
            onFixDone(result);
        }

        protected void onFixDone(PurchaseResult fixResult)
        {
            // cleanup
            if (billingHelper != null)
            {
                // checkPendingFix created this helper only for the check, so it is disposed here
                // before the listener hears the result.
                billingHelper.dispose();
            }
            notifyFixResult(fixResult);
        }
    }

    // constructor. Listener will be used to notify back a result

    public PandaPurchaseManager(Listener purchaseListener, PurchaseHandler purchaseBroker, String purchaseOrigin)
    {
        // The origin is stored as given, even null, and is later put into analytics bundles.
        this.listener = purchaseListener;
        this.purchaseOrigin = purchaseOrigin;
        if(purchaseBroker != null)
        {
            // A caller may pass null; a default broker is created instead, so finalizeWithPanda
            // can rely on a non-null broker.
            this.purchaseBroker = purchaseBroker;
        }
        else
        {
            Log.e(LOG_TAG, "PandaPurchaseManager: No purchase broker passed!! Setting a default one.");
            this.purchaseBroker = new PandaPurchaseBroker();
        }
    }

    // NOTIFICATION METHODS FOR CALLBACKS FROM GOOGLE IAB

    // sku list result

    private void notifySkuListResult(PurchaseResult result, List<SkuData> skuList, String msg)
    {
        try
        {
            // A null list is logged as zero elements.
            Log.i(LOG_TAG, "notifyListenerGetPurchasableProductInfoData " + result.name() + " numElements " + ((skuList != null) ? skuList.size() : 0));

            if (listener != null)
            {

                // Both the success events and the bug-tracking event are sent only when marketing
                // analytics is enabled; with it disabled, only the listener is called.
                if (MarketingAnalyticsManager.getInstance().isEnabled() == true)
                {
                    if (result.equals(PurchaseResult.RESULT_OK) == true)
                    {
                        // store the source of the purchase
                        Bundle params = new Bundle();

                        params.putString(AnalyticsTracker.UserProperty.PROPERTY_BUY_SOURCE.getLabel(), purchaseOrigin);
                        MarketingAnalyticsManager.getInstance().trackEvent(AnalyticsTracker.AnalyticsEvent.EVENT_USED_FEATURE_BUY_INAPP, params);
                        // Send notification to Analytics
                        Analytics.sendEvent(Analytics.TrackerType.LICENSE_EVENTS_TRACKER, "InApp Store", "Show Shop", "");
                    }
                    else
                    {
                        // Non-OK results are reported under their enum name, with the failure
                        // message or an empty string when msg is null.
                        Analytics.sendEvent(Analytics.TrackerType.BUG_TRACKING_TRACKER, "InApp Store", result.name(), msg != null ? msg : "");
                    }
                }

                // The listener receives the list whether or not analytics ran; on errors the list
                // passed in is null.
                listener.notifySkus(result, skuList);
            }
        }
        catch (Exception e)
        {
            Log.exception(e);
        }
    }

    // purchase complete

    private void notifyPurchaseCompleted(PurchaseResult result, PurchaseRequest pendingPurchase)
    {
        try
        {
            // Error tracking and start tracking both run before the listener is called, so the
            // analytics events are sent before the UI reacts to the result.
            Log.i(LOG_TAG, "notifyListenerPurchaseCompleted " + result.name() + " sku " + purchasingSku.getInAppId());
            trackPurchaseError(result);
            trackPurchaseStart(result, purchasingSku.getInAppId());
            if (listener != null)
            {
                listener.notifyPurchase(result, pendingPurchase);
            }

            if ( result == PurchaseResult.RESULT_OK )
            {
                // Only a successful purchase removes its offer, keyed by the sku taken from the
                // store purchase; on errors pendingPurchase is null and this line is not reached.
                OfferManager.getInstance().removeOffer(pendingPurchase.sku);
            }
        }
        catch (Exception e)
        {
            Log.exception(e);
        }

        // if not successful, reset the purchase in progress flag

        if (result != PurchaseResult.RESULT_OK)
        {
            // Runs outside the try, so the in-progress flag is cleared even if the listener
            // throws. After RESULT_OK the flag stays set until clearRecoveryData resets it when
            // finalization ends.
            setPurchaseInProgress(false, null);
        }
    }

    // finalize result

    private void notifyFinalizeResult(PurchaseResult result, String sku, String msg)
    {
        try
        {
            Log.i(LOG_TAG, "notifyListenerFinalizePurchaseResult " + result.name() + " sku " + sku + " data " + msg);
            // Recovery analytics and purchase analytics are both sent before the listener is
            // called, using the isRecovery flag of this instance.
            trackRecoveryResult(result, msg, this.isRecovery);

            trackPurchaseEvents(result, sku);

            if (listener != null)
            {
                // Only the result and msg reach the listener; the sku is used for logging and
                // analytics alone.
                listener.notifyFinalize(result, msg);
            }

            // if this was a recovered execution, warn the user
            if (isRecovery)
            {
                // A background recovery has no screen showing, so the user learns the outcome from
                // a notification; notifyRecoveryResult skips recoverable errors, which will be
                // retried.
                notifyRecoveryResult(result);

                // restore persistent log to its previous configuration
                restorePersistentLog();
            }
        }
        catch (Exception e)
        {
            Log.exception(e);
        }
    }


    private void notifyFixResult(PurchaseResult result)
    {
        try
        {
            // Reports the outcome of the check started by checkPendingFix, or a setup failure
            // during it.
            Log.i(LOG_TAG, "notifyListenerFixPendingPurchaseResult " + result.name());
            if (listener != null)
            {
                listener.notifyResult(result);
            }
        }
        catch (Exception e)
        {
            Log.exception(e);
        }
    }

    // pending purchases

    private void notifyPendingPurchases(PurchaseResult result, boolean hasPending)
    {
        try
        {
            // Logs the result and the pending flag, then forwards both to the listener; an
            // exception from the listener is logged and swallowed.
            Log.i(LOG_TAG, "notifyListenerHasPendingPurchases " + result.name() + " hasPending " + hasPending);

            if (listener != null)
            {
                listener.notifyPending(result, hasPending);
            }
        }
        catch (Exception e)
        {
            Log.exception(e);
        }
    }

    private void trackPurchaseError(PurchaseResult result)
    {
        // Only cancellation and store failure produce an event; the switch has no default, so
        // every other result leaves action null and sends nothing.
        String action =null;

        switch(result)
        {
            case RESULT_ERROR_PURCHASE_CANCELLED:
                action = "Purchase Cancelled";
                break;

            case RESULT_ERROR_GOOGLE_PURCHASE_FAILED:
                action = "Purchase Google Error";
                break;
        }

        if (action != null)
        {
            Analytics.sendEvent(Analytics.TrackerType.LICENSE_EVENTS_TRACKER, "InApp Store", action, null);
        }
    }

    private void trackPurchaseStart(PurchaseResult result, String sku)
    {
        if (MarketingAnalyticsManager.getInstance().isEnabled() == true)
        {
            // A failed or cancelled purchase reports "started" here. A successful one reports
            // "started" later from trackPurchaseEvents after finalization, so each purchase sends
            // the started event once.
            if(result.equals(PurchaseResult.RESULT_OK) == false) {
                Bundle params = new Bundle();
                params.putString(AnalyticsTracker.UserProperty.PROPERTY_PRODUCTREF.getLabel(), sku);
                MarketingAnalyticsManager.getInstance().trackEvent(AnalyticsTracker.AnalyticsEvent.EVENT_INAPP_PURCHASE_STARTED, params);
            }
                // Send notification to Analytics
            AnalyticsTracker.AnalyticsEvent event = null;

            // Example: RESULT_ERROR_PURCHASE_CANCELLED sends a started event and then a cancelled
            // event; RESULT_ERROR_GOOGLE_PURCHASE_FAILED sends only the started event.
            switch(result)
            {
                case RESULT_ERROR_PURCHASE_CANCELLED:
                    event = AnalyticsTracker.AnalyticsEvent.EVENT_INAPP_PURCHASE_CANCELLED;
                    break;
            }

            if (event != null)
            {
                Bundle params = new Bundle();
                params.putString(AnalyticsTracker.UserProperty.PROPERTY_PRODUCTREF.getLabel(), sku);
                MarketingAnalyticsManager.getInstance().trackEvent(event, params);
            }

        }
    }

    private void trackPurchaseEvents(PurchaseResult result, String sku)
    {
        if (MarketingAnalyticsManager.getInstance().isEnabled() == true)
        {
            // The started event is sent after finalization for success and for unrecoverable
            // errors except the two invalid-purchase results. Example:
            // RESULT_ERROR_ACTIVATION_UNRECOVERABLE sends started only,
            // RESULT_ERROR_PANDA_SERVER_DOWN sends nothing, RESULT_OK sends started and completed.
            if(result.equals(PurchaseResult.RESULT_OK) || (isUnrecoverableError(result) == true &&
                    result.equals(PurchaseResult.RESULT_ERROR_PANDA_INVALID_PURCHASE) == false &&
                    result.equals(PurchaseResult.RESULT_ERROR_INVALID_PURCHASE) == false))
            {
                Bundle params = new Bundle();
                params.putString(AnalyticsTracker.UserProperty.PROPERTY_PRODUCTREF.getLabel(), sku);
                MarketingAnalyticsManager.getInstance().trackEvent(AnalyticsTracker.AnalyticsEvent.EVENT_INAPP_PURCHASE_STARTED, params);
            }

            if (result.equals(PurchaseResult.RESULT_OK))
            {
                Bundle params = new Bundle();
                params.putString(AnalyticsTracker.UserProperty.PROPERTY_PRODUCTREF.getLabel(), sku);
                MarketingAnalyticsManager.getInstance().trackEvent(AnalyticsTracker.AnalyticsEvent.EVENT_INAPP_PURCHASE_COMPLETED, params);
            }
        }
    }

    private void trackRecoveryResult(PurchaseResult result, String msg, boolean isRecovery)
    {

        String action = null;
        String label = null;

        // Example: RESULT_ERROR_ACTIVATION during recovery sends "Purchase Recovery Recoverable
        // Error" labelled with the enum name. A result in neither error set, such as
        // RESULT_ERROR_INITIALIZING_STORE, sends nothing.
        if ( result == PurchaseResult.RESULT_OK)
        {
            action =  (isRecovery == true ? "Purchase Recovery OK" : "Purchase Finished OK");
        }
        else if (this.isRecoverableError(result) == true)
        {
            action =  (isRecovery == true ? "Purchase Recovery Recoverable Error" : "Purchase Recoverable Error");
            label = result.name();
        }
        else if(this.isUnrecoverableError(result) == true)
        {
            action = (isRecovery == true ? "Purchase Recovery Unrecoverable Error" : "Purchase Unrecoverable Error");
            label = result.name();
        }
        if (action != null)
        {
            Analytics.sendEvent(Analytics.TrackerType.LICENSE_EVENTS_TRACKER, "InApp Store", action, label);
        }
    }

    // identify the situations that are unrecoverable errors

    private boolean isUnrecoverableError(PurchaseResult result)
    {
        // These results end the purchase for good: recovery data is cleared, and during a recovery
        // the user sees the error notification.
        boolean isUnrecoverableError = false;

        switch(result)
        {
            //unrecoverable errors
            case RESULT_ERROR:
            case RESULT_ERROR_PANDA_SERVER_INVALID_RESPONSE:
            case RESULT_ERROR_PANDA_INVALID_PURCHASE:
            case RESULT_ERROR_ACTIVATION_UNRECOVERABLE:
            case RESULT_ERROR_INVALID_PURCHASE:
            case RESULT_ERROR_MAX_RECOVERY_RETRIES_REACHED:
                isUnrecoverableError = true;
                break;

            default:
                break;
        }
        return isUnrecoverableError;
    }

    // identify the situations that are recoverable errors

    private boolean isRecoverableError(PurchaseResult result)
    {
        // Only these two results keep recovery data for a retry. A result in neither set, such as
        // RESULT_ERROR_BILLING_NOT_SUPPORTED, gives no analytics here and no recovery
        // notification.
        boolean isRecoverableError = false;

        switch(result)
        {
            // recoverable errors
            case RESULT_ERROR_PANDA_SERVER_DOWN:
            case RESULT_ERROR_ACTIVATION:
                isRecoverableError = true;
                break;

            default:
                break;
        }
        return isRecoverableError;
    }

    // notification of the recovery result. Only if not recoverable

    private void notifyRecoveryResult(PurchaseResult result)
    {
        // Example: RESULT_ERROR_PANDA_SERVER_DOWN posts nothing because it will be retried;
        // RESULT_ERROR_MAX_RECOVERY_RETRIES_REACHED posts the error notification; RESULT_OK posts
        // the success one. Both notifications use the same notification id.
        if (isRecoverableError(result) == false)
        {
            // if is OK, notify the user
            if (result == PurchaseResult.RESULT_OK)
            {
                showPurchaseNotification(R.string.notification_purchase_recovery_ok_title,
                        R.string.notification_purchase_recovery_ok_text_short,
                        PandaNotifications.NotificationId.purchaseRecoveryNotificationID.getId(), result);

            }
            // if an unrecoverable error, notify too
            else if (isUnrecoverableError(result) == true)
            {
                showPurchaseNotification(R.string.notification_purchase_recovery_error_title,
                        R.string.notification_purchase_recovery_error_text_short,
                        PandaNotifications.NotificationId.purchaseRecoveryNotificationID.getId(), result);
            }
        }
    }

    // PUBLIC METHODS

    /**
     * StartSetup method
     * Starts iab
     */
    public PurchaseResult startSetup()
    {
        // The call returns RESULT_ERROR when a helper already exists, which makes a second call on
        // the same instance a no-op.
        PurchaseResult result = PurchaseResult.RESULT_ERROR;

        // don't allow purchases if there is a recovery pending
        if (true != hasPendingRecovery())
        {
            // Setup starts only when no recovery is pending, so a new purchase cannot begin while
            // an earlier one is still unfinished.
            if (billingHelper == null)
            {
                billingHelper = new BillingHelper(App.getAppContext(), null);
                // The step must be set before startSetup, because onSetupFinished reads it and may
                // be invoked from inside that call.
                currentStep = Step.GET_PANDA_PRODUCT_LIST;
                // set up iabHelper
                billingHelper.startSetup(this);
                // RESULT_OK only means setup started; the product list or an error arrives later
                // through notifySkus.
                result = PurchaseResult.RESULT_OK;
            }
        }
        else
        {
            result = PurchaseResult.RESULT_ERROR_PENDING_PURCHASE_RECOVERY;
        }
        return result;
    }

    /**
     * launchPurchase method
     * launches the purchase flow
     */
    public PurchaseResult launchPurchase(Activity activity, SkuData skuInfo, int requestCode)
    {
        // Stays RESULT_ERROR when setup has not created a helper; launching needs startSetup (or
        // another setup path) first.
        PurchaseResult result = PurchaseResult.RESULT_ERROR;

        if (true != hasPendingRecovery())
        {
            if (billingHelper != null)
            {
                // remove temporary activation code if exists
                SettingsManager settingsManager = new SettingsManager (App.getAppContext());
                // Drops the code stored by an earlier finalization, so hasActivationCode reports
                // only on this purchase.
                settingsManager.removeItem(PreferenceKeys.inAppLastPurchasedCode);

                // Persisted before the store flow opens, so if the app dies during the flow,
                // checkPendingFix can later find and finish the store purchase.
                setPurchaseInProgress (true, skuInfo);

                result = PurchaseResult.RESULT_OK;
                purchasingSku = skuInfo;
                // The payload is generated before the flow starts and checked in
                // onPurchaseFinished; the product must carry store details, as the products
                // delivered through notifySkus do.
                developerPayload = CommonUtils.generateUuid();

                Log.i(LOG_TAG, "Launch purchase of sku " + skuInfo.getSkuDetails().getProductId());
                // This instance is passed as the purchase callback, so the outcome arrives in
                // onPurchaseFinished.
                billingHelper.launchPurchaseFlow(activity, skuInfo.getSkuDetails().getProductId(), requestCode, this, developerPayload);

                //Send notification to Analytics
                Analytics.sendEvent(Analytics.TrackerType.LICENSE_EVENTS_TRACKER, "InApp Store",
                        "Purchase Launched", skuInfo.getSkuDetails().getProductId());

                Analytics.sendEvent(Analytics.TrackerType.LICENSE_EVENTS_TRACKER, "InApp Store",
                        "Purchase Launch Origin", purchaseOrigin);
            }
        }
        else
        {
            result = PurchaseResult.RESULT_ERROR_PENDING_PURCHASE_RECOVERY;
        }
        return result;
    }

    /**
     * handleActivityResult method
     * propagates an activity result to the billing helper
     */
    public PurchaseResult handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Pass on the activity result to the helper for handling
        PurchaseResult result = PurchaseResult.RESULT_ERROR;

        // RESULT_OK only means the activity result was forwarded to the helper; the purchase
        // outcome still arrives through onPurchaseFinished.
        if (billingHelper != null)
        {
            result = PurchaseResult.RESULT_OK;
            billingHelper.handleActivityResult(requestCode, resultCode, data);
        }
        return result;
    }

    /**
     * finalizePurchase method
     * finalizes the purchase after a successful purchase flow
     */
    public PurchaseResult finalizePurchase(PurchaseRequest pendingPurchase)
    {
        // A null request gives RESULT_ERROR at once. Otherwise RESULT_OK means finalization was
        // scheduled, and the outcome arrives through notifyFinalize.
        PurchaseResult result = PurchaseResult.RESULT_ERROR;

        Log.i(LOG_TAG, "finalizePurchaseAsync");

        if (pendingPurchase != null)
        {
            // first of all, check if iab is initialized
            if (billingHelper == null)
            {
                // Without a helper, finalization waits for setup: the request is parked in
                // pendingPurchase and onSetupFinished starts FinalizeTask in the
                // CONFIRM_PURCHASE_PANDA step.
                Log.i(LOG_TAG, "finalizePurchaseAsync no helper. calling start setup");
                billingHelper = new BillingHelper(App.getAppContext(), null);
                this.pendingPurchase = pendingPurchase;
                currentStep = Step.CONFIRM_PURCHASE_PANDA;
                // set up iabHelper
                billingHelper.startSetup(this);
                result = PurchaseResult.RESULT_OK;
            }
            else
            {
                // With a helper already set up, the task starts right away; the helper is needed
                // later to consume the purchase.
                FinalizeTask task = new FinalizeTask(pendingPurchase, listener);
                task.execute(0);
                result = PurchaseResult.RESULT_OK;
            }
        }
        else
        {
            Log.i(LOG_TAG, "Error, no product info available");
            result = PurchaseResult.RESULT_ERROR;
        }
        return result;
    }

    // call startSetup and set a pending recovery

    private PurchaseResult resumeRecovery(RecoveryStep recoveryStep, PurchaseRequest confirmData)
    {
        // Example: PANDA_OK_ACTIVATION_PENDING with no helper sets the step to ACTIVATE_CODE, and
        // ActivationTask runs once setup succeeds; with a helper already present, the task starts
        // right away.
        PurchaseResult result = PurchaseResult.RESULT_ERROR;

        // Mirrors finalizePurchase: a missing helper is created and setup runs first, with
        // nextStepFor translating the saved step into the setup step.
        if (billingHelper == null)
        {
            billingHelper = new BillingHelper(App.getAppContext(), null);
            this.pendingPurchase = confirmData;
            currentStep = nextStepFor(recoveryStep);
            // set up iabHelper
            billingHelper.startSetup(this);
            result = PurchaseResult.RESULT_OK;
        }
        else
        {
            // NO_PURCHASE_RECOVERY_NEEDED starts no task and no listener callback follows; the
            // call still returns RESULT_OK.
            switch (recoveryStep)
            {
                case PURCHASE_OK_FINISH_PENDING:
                    FinalizeTask task = new FinalizeTask(confirmData, listener);
                    task.execute(0);
                    result = PurchaseResult.RESULT_OK;
                    break;

                case PANDA_OK_ACTIVATION_PENDING:
                    ActivationTask activTask = new ActivationTask(confirmData, listener);
                    activTask.execute(0);
                    result = PurchaseResult.RESULT_OK;
                    break;

                case NO_PURCHASE_RECOVERY_NEEDED:
                    result = PurchaseResult.RESULT_OK;
                    break;
            }
        }
        return result;
    }

    // convert a recovery step to the following needed step

    private Step nextStepFor(RecoveryStep recoveryStep)
    {
        // The mapping must stay in step with the task choice in resumeRecovery, so that a deferred
        // resume and an immediate resume run the same task.
        Step nextStep = Step.NO_NEXT_STEP_NEEDED;

        switch (recoveryStep)
        {
            case PURCHASE_OK_FINISH_PENDING:
                nextStep = Step.CONFIRM_PURCHASE_PANDA;
                break;

            case PANDA_OK_ACTIVATION_PENDING:
                nextStep = Step.ACTIVATE_CODE;
                break;

            case NO_PURCHASE_RECOVERY_NEEDED:
                nextStep = Step.NO_NEXT_STEP_NEEDED;
                break;
        }
        return nextStep;
    }
    /**
	 * extractSkus method
	 * build a list of sku ids given a list of SkuData instances
	 */

    private List<String> extractSkus (List<SkuData> listSkuData)
    {
        // A null input gives a null result. Example: ids [A, null, A, B] give [A, B]; the null and
        // the second A are logged and skipped.
        List<String> skuList = null;

        if (listSkuData != null)
        {
            skuList = new ArrayList<String>();

            for(SkuData data : listSkuData)
            {
                String sku = data.getInAppId();

                if ( (sku != null) && (true != skuList.contains(sku)) )
                {
                    skuList.add(sku);
                }
                else
                {
                    Log.i(LOG_TAG, "Invalid or duplicate sku " + sku);
                }
            }
        }
        return skuList;
    }

    /**
	 * attachSkuDetails method
	 * enter skuDetails from the inventory into the structures with sku data
	 */

    private List<SkuData> attachSkuDetails(Inventory inventory)
    {
        // Runs at most two passes. In a pass, the first offer without store details is removed
        // from SkuManager; if that happens in the first pass, offers are reloaded and the list
        // rebuilt. Example: offers A, B, C with B missing remove B, reload, and return copies of A
        // and C. A second pass also removes its first missing offer, so across both passes at most
        // two offers are removed.
        List<SkuData> purchasableSkus = new ArrayList<SkuData>();
        boolean finished = false;
        boolean retried = false;
        boolean skuRemoved = false;

        while (!finished)
        {
            // on a retry, start again with an empty list
            if (skuRemoved)
            {
                // The list is emptied so products from the first pass are not added twice.
                purchasableSkus.clear();
                retried = true;
                skuRemoved = false;
            }
            // A new SkuManager in every pass; removeOffer and getSkuOffers go through it.
            SkuManager skuManager = new SkuManager();

            for (SkuData productInfo : skuInfos)
            {
                SkuDetails skuDetails = inventory.getSkuDetails(productInfo.getInAppId());

                if (skuDetails != null)
                {
                    Log.i(LOG_TAG, "skuDetails " + skuDetails.getOriginalJson());
                    // The details are written onto the original offer before it is copied, so both
                    // the offer in skuInfos and the returned copy carry them.
                    productInfo.setSkuDetails(skuDetails);

                    purchasableSkus.add(productInfo.copy());
                }
                else
                {
                    // if can't get details for one product, remove it from the list of products.
                    // only the first one found is removed
                    if (true != skuRemoved)
                    {
                        Log.d(LOG_TAG,"Can't get details for product sku " + productInfo.getInAppId() + " .Removing it.");
                        skuManager.removeOffer(productInfo.getInAppId());
                        skuRemoved = true;
                    }
                    else
                    {
                        // if there is already another product removed, and we couldn't get this one either
                        // we won't remove it.
                        Log.d(LOG_TAG,"Can't get details for product sku " + productInfo.getInAppId() + " .Dont remove again. If a static product.");
                    }
                }
            }

            // if a product was removed and this was not a retry yet, get a new list of skus
            // and go for it again

            if ( (skuRemoved)
            &&   (true != retried) )
            {
                // The reload gives the second pass the offer list without the removed product, so
                // later products are checked against the updated offers.
                skuInfos = skuManager.getSkuOffers();
            }
            else
            {
                finished = true;
            }
        }
        return purchasableSkus;
    }

    /*
	 * findSkuInList method
	 * find a single sku in a list, given a list and an sku id
	 */

    private SkuData findSkuInList(List<SkuData> skuList, String skuId)
    {
        // Returns the first product whose in-app id equals skuId, or null when either argument is
        // null or nothing matches.
        SkuData foundSku = null;

        if (skuList != null)
        {
            if (skuId != null)
            {
                for (SkuData currentSku : skuList)
                {
                    if (currentSku.getInAppId().equals(skuId))
                    {
                        // we have found the sku
                        foundSku = currentSku;
                        break;
                    }
                }
            }
        }
        return foundSku;
    }

    // set and reset recovery data

    private static void saveRecoveryData(RecoveryStep recoveryStatus, PurchaseRequest confirmData)
    {
        // Each call overwrites both keys, so only the latest step and request are kept. Static so
        // the tasks, which may run after the instance is gone, can save state too.
        String recoveryData = confirmData.toJson();

        SettingsManager settingsManager = new SettingsManager (App.getAppContext());
        // The step is stored as its ordinal; hasPendingRecovery and recoverPendingPurchase read it
        // back through RecoveryStep.values().
        settingsManager.setConfigInt(PreferenceKeys.inAppRecoveryStatus, recoveryStatus.ordinal());
        settingsManager.setConfigString(PreferenceKeys.inAppRecoveryData, recoveryData);

        Log.i(LOG_TAG, "set recovery data in step " + recoveryStatus.name() + " data " + recoveryData);
    }

    private static void clearRecoveryData()
    {
        // Every terminal outcome of a purchase goes through here. It removes both recovery keys,
        // cancels the alarm and clears the in-progress flag, so neither recovery nor
        // checkPendingFix acts on this purchase again.
        Log.i(LOG_TAG, "reset recovery data in step");

        // clear recovery data and free the alarm if set
        SettingsManager settingsManager = new SettingsManager (App.getAppContext());
        settingsManager.removeItem(PreferenceKeys.inAppRecoveryStatus);
        settingsManager.removeItem(PreferenceKeys.inAppRecoveryData);

        // free the recovery alarm
        RecoveryAlarmReceiver recoveryAlarmReceiver = new RecoveryAlarmReceiver();
        recoveryAlarmReceiver.setRecoveryAlarm(App.getAppContext(),false);

        // reset the purchase in progress flag
        setPurchaseInProgress(false, null);
    }

    private PandaPurchaseManager.ActivationOutcome doActivation(String activationCode)
    {
        // The default is always overwritten, because the three branches below cover every status.
        PandaPurchaseManager.ActivationOutcome activationOutcome = new ActivationOutcome();
        activationOutcome.result = PurchaseResult.RESULT_ERROR;

        Log.i(LOG_TAG, "doActivation");
        // Blocking license call, so callers run it on a worker thread (the tasks' doInBackground).
        StatusRecord status = LicenseUtils.getInstance().doSimpleActivation(App.getAppContext(), activationCode, false, false);

        if (status.getStatus() == StatusRecord.Status.VALUE_OK)
        {
            Log.i(LOG_TAG, "Activation OK");
            activationOutcome.result = PurchaseResult.RESULT_OK;
        }
        else if ( (status.getStatus() == StatusRecord.Status.VALUE_CONNECTION) ||
                (status.getStatus() == StatusRecord.Status.VALUE_SERVER_ERROR) ||
                (status.getStatus() == StatusRecord.Status.VALUE_ERROR_UNKNOWN))
        {
            // Connection, server and unknown statuses are treated as temporary, and the caller
            // keeps the activation-pending step for a retry.
            activationOutcome.result = PurchaseResult.RESULT_ERROR_ACTIVATION;
            Log.e(LOG_TAG, "Recoverable error during activation, retry later");
        }
        else
        {
            // any other status is an error, do not allow retry
            activationOutcome.result = PurchaseResult.RESULT_ERROR_ACTIVATION_UNRECOVERABLE;
            // The record's timestamp is used as the error code passed back to the listener.
            activationOutcome.errorCode = status.getTimestamp();

            Log.e(LOG_TAG, "UnRecoverable error during activation " + status.getStatus() + " descriptError " + status.getTimestamp());
        }
        return activationOutcome;
    }

    // check if there's pending recovery

    public static boolean hasPendingRecovery()
    {
        // Static and stateless: it reads settings each time, so any component can ask without
        // holding a manager instance.
        SettingsManager settingsManager = new SettingsManager(App.getAppContext());

        // check if there was a recovery data pending to be recovered
        int recoveryStatusIndex = settingsManager.getConfigInt(PreferenceKeys.inAppRecoveryStatus, RecoveryStep.NO_PURCHASE_RECOVERY_NEEDED.ordinal());
        // An absent key reads as ordinal 0, which is NO_PURCHASE_RECOVERY_NEEDED.
        RecoveryStep recoveryStatus = RecoveryStep.values()[recoveryStatusIndex];

        String recoveryData = settingsManager.getConfigString(PreferenceKeys.inAppRecoveryData, null);

        // if there was recovery data, and it is not NO_RECOVERY mark, then data needs recovery
        boolean hasPending = (recoveryStatus != RecoveryStep.NO_PURCHASE_RECOVERY_NEEDED) && (recoveryData != null);
        // Both keys must be present: a stored step without data, or data under the
        // NO_PURCHASE_RECOVERY_NEEDED step, counts as no pending recovery.
        return hasPending;
    }

    // method to query if it is time to send a recovery notification

    private boolean isRecoveryTimeExpired()
    {
        // Example: a start time of 1000 expires at 1000 + 432000 = 433000 seconds; with no stored
        // start time the default -1 means recovery never expires.
        SettingsManager settingsManager = new SettingsManager(App.getAppContext());

        // check if there was a recovery data pending to be recovered
        long recoveryStartTime = settingsManager.getConfigLong(PreferenceKeys.inAppRecoveryStartDateTime, -1);
        long currentTime = CommonUtils.getCurrentTimeSeconds();

        boolean isExpired = false;

        // The comparison uses >=, so the period expires exactly at its end second.
        if ( (recoveryStartTime != -1) && (currentTime >= (recoveryStartTime + maxRecoveryPeriod) ))
        {
            //max recovery period expired
            isExpired = true;
        }
        return isExpired;
    }

    // method to resume a pending recovery

    public PurchaseResult recoverPendingPurchase()
    {
        // The expiry check runs before the pending check, so on expiry state is cleared and the
        // user notified even if no recovery was pending.
        PurchaseResult result = PurchaseResult.RESULT_ERROR;

        if (true != isRecoveryTimeExpired())
        {
            try
            {
                // With nothing pending, the call returns RESULT_OK and does nothing more.
                if (true == hasPendingRecovery())
                {
                    SettingsManager settingsManager = new SettingsManager (App.getAppContext());

                    int recoveryStatusIndex = settingsManager.getConfigInt(PreferenceKeys.inAppRecoveryStatus, RecoveryStep.NO_PURCHASE_RECOVERY_NEEDED.ordinal());
                    // The step and data are read again here because hasPendingRecovery returns
                    // only a boolean.
                    RecoveryStep recoveryStep = RecoveryStep.values()[recoveryStatusIndex];
                    String recoveryData = settingsManager.getConfigString(PreferenceKeys.inAppRecoveryData, null);

                    // Rebuilds the request from the JSON that saveRecoveryData stored.
                    PurchaseRequest confirmData = new PurchaseRequest(recoveryData);

                    if (confirmData != null)
                    {
                        // indicate that is a recovery. This will influence in the way errors are notified, etc.
                        isRecovery = true;

                        // activate persistent log
                        activatePersistentLog();
                        // isRecovery and persistent logging are set before resuming, so errors
                        // during the resumed task are logged persistently and reported with
                        // recovery labels.
                        result = resumeRecovery(recoveryStep, confirmData);
                        // On a successful start, notifyFinalizeResult restores the log setting
                        // when the task ends; it is restored here only when the resume did not
                        // start.
                        if (result != PurchaseResult.RESULT_OK)
                        {
                            restorePersistentLog();
                        }
                    }
                    else
                    {
                        result = PurchaseResult.RESULT_ERROR_INVALID_PURCHASE;
                        clearRecoveryData();
                    }
                }
                else
                {
                    result = PurchaseResult.RESULT_OK;
                }
            }
            catch (Exception e)
            {
                // An exception is logged and the call returns RESULT_ERROR; any persistent-log
                // change made before the exception stays in place.
                Log.exception(e);
            }
        }
        else
        {
            //max recovery period expired
            Log.i(LOG_TAG, "Max recovery time reached. Reset and warn the user");

            // This result is in the unrecoverable set, so notifyRecoveryResult posts the error
            // notification with the ERROR_MAX_RETRIES target.
            result = PurchaseResult.RESULT_ERROR_MAX_RECOVERY_RETRIES_REACHED;

            // free alarm and clean the data
            clearRecoveryData();

            // notify the error
            notifyRecoveryResult(result);
        }
        return result;
    }

    /**
	 * updateSigfile method
	 * updates the service inapp database with a new sigfile.
	 * Returns true if the update was ok
	 */

    public boolean updateSigfile(String sigfilePath)
    {
        // Loads the signature file, extracts the product subsignature into a temporary file, hands
        // it to SkuManager, then deletes it; false unless the load, the extraction and SkuManager
        // all succeed.
        boolean updateResult = false;
        Log.i(LOG_TAG, "updateSigfile " + sigfilePath);
        // check what signatures we have to update

        SignatureFile sigfile = new SignatureFile();

        // load sigfile
        if (sigfile.load(sigfilePath) == true)
        {
            // check and extract the in-app sku info subsignature
            String tmpSubsigPath = CommonUtils.getTempFilePath("temp_ppm_file");

            // Extraction is by the subsignature type id; a file without that subsignature leaves
            // the product data unchanged.
            if (sigfile.extractSubSignature(UpdateManager.SigfileType.eInAppSkuInfoSubsig.getTypeId(), tmpSubsigPath) == true)
            {
                Log.i(LOG_TAG, "Subsig " + UpdateManager.SigfileType.eInAppSkuInfoSubsig.name() + " extracted ok to " + tmpSubsigPath);
                //update product database with new prices and products

                File sigFile = new File(tmpSubsigPath);

                SkuManager skuManager = new SkuManager();
                // The return value of SkuManager's load is the method's result; whether the
                // temporary file is deleted afterwards does not change it.
                updateResult = skuManager.loadSkuInfoFile(UpdateManager.SigfileType.eInAppSkuInfoSubsig, sigFile);

                // remove tmp
                if (true != sigFile.delete())
                {
                    // A failed delete is only logged and leaves the temporary file on disk.
                    Log.i(LOG_TAG, "Error deleting temporary file " + sigFile.getAbsolutePath());
                }
                Log.i(LOG_TAG, "Update result " + updateResult);
            }
            else
            {
                Log.i(LOG_TAG, "Error extracting subsig " + UpdateManager.SigfileType.eInAppSkuInfoSubsig.getHexId());
            }
        }
        else
        {
            Log.i(LOG_TAG, "sigfile not correctly loaded");
        }
        return updateResult;
    }

    /**
	 * hasActivationCode method
	 * Checks if there is an Activation Code pending to be processed
	 */

    public boolean hasActivationCode()
    {
        // True once finalizeWithPanda has stored a code from the server. launchPurchase removes
        // it, while clearRecoveryData leaves it, so it survives a finished purchase until the next
        // launch.
        SettingsManager settingsManager = new SettingsManager (App.getAppContext());

        // check if there was a code pending
        String activationCode = settingsManager.getConfigString(PreferenceKeys.inAppLastPurchasedCode, null);

        return activationCode != null ? true : false;
    }

    /**
	 * getPurchaseEmail method
	 *  Obtains the email associated to a pending in-app purchase and activation process
     *  Returns NULL if no additional data is available or the purchase data were corrupted
	 */
    public String getPurchaseEmail()
    {
        // The email comes from buildConfirmData: the license account email, or the device account
        // when that is empty. It is null when no recovery data is stored, including an empty
        // string.
        String result = null;
        //Retrieve saved purhcase recovery data
        SettingsManager settingsManager = new SettingsManager (App.getAppContext());
        String recoveryData = settingsManager.getConfigString(PreferenceKeys.inAppRecoveryData, null);

        if(recoveryData != null && !recoveryData.isEmpty())
        {
            // The request is rebuilt from stored JSON; the email is the one saved at confirmation
            // time, not the current account.
            PurchaseRequest request = new PurchaseRequest(recoveryData);
            if (request != null)
            {
                result = request.email;
            }
            else
            {
                Log.w(LOG_TAG, "getPurchaseEmail: Invalid recovery data");
            }
            Log.d(LOG_TAG, "getPurchaseEmail: " + result);
        }
        else
        {
            Log.w(LOG_TAG, "getPurchaseEmail: No recovery data");
        }
        return result;
    }

    // set persistent log to true if it wasn't to allow logging of detailed errors during recovery

    private void activatePersistentLog()
    {
        // remember current cofigured state
        persistentLogWasOn = Log.getPersistentLogConfigState(App.getAppContext());
        // The current setting is stored before anything changes, so restorePersistentLog can put
        // back exactly what was configured.
        Log.d(LOG_TAG, "activatePersistenLogState. Current state: " + persistentLogWasOn);

        if (persistentLogWasOn == false)
        {
            // Turned on only when it was off, so an already enabled log is left as it is.
            Log.setPersistentLog(App.getAppContext(), true);
        }
    }

    // set persistent log again to the previously configured value

    private void restorePersistentLog()
    {
        Log.d(LOG_TAG, "restorePersistenLogState. Restoring log state to: " + persistentLogWasOn);

        // Writes only when the current state differs from the saved one, so a matching setting is
        // not rewritten.
        if (Log.getPersistentLogConfigState(App.getAppContext()) != persistentLogWasOn)
        {
            // if the config state is not the one the user had setup, restore it
            Log.setPersistentLog(App.getAppContext(), persistentLogWasOn);
        }
    }


    // shows a purchase or recovery status notification
    private static void showPurchaseNotification(int titleId, int warningTextId, int notificationID, PurchaseResult result)
    {
        // Any failure while building or posting the notification is logged and swallowed, so
        // recovery handling goes on without the notification.
        try
        {
            App.getAppContext();
            final NotificationContent notificationContent = new NotificationContent();

            // set priority info in content for later comparison
            notificationContent.priority = notificationID;

            //Header info
            ContentConfig header = new ContentConfig();
            // The title and text resources fill both the collapsed header and the expanded
            // big-text data, and the text also serves as ticker.
            header.smallIcon = R.drawable.notification_small;
            header.largeIcon = R.drawable.notification_large;
            header.titleRes = titleId;
            header.textRes = warningTextId;
            header.tickerRes = warningTextId;

            header.autoCancel = true;

            notificationContent.contentConfig = header;

            //Background config
            NotificationBackgroundConfig actionConfig = new NotificationBackgroundConfig();
            actionConfig.background = R.drawable.notification_bamboo_background;
            actionConfig.hideIcon = false;

            notificationContent.backgroundConfig = actionConfig;

            //Notification data
            NotificationData notificationData = new NotificationData();

            // Get texts
            notificationData.titleRes = titleId;
            notificationData.textRes = warningTextId;
            notificationContent.bigTextData = notificationData;

            NotificationTarget target = new NotificationTarget();
            target.targetClass = MainActivity.class;
            // Opens the buy screen by default; only RESULT_OK switches the target to the license
            // screen.
            MainActivity.ShowType showType = MainActivity.ShowType.BUY;

            final ShopInAppFragment.NotificationResult notificationResult;

            Bundle extraParams = new Bundle();

            // The result chosen here is passed as an enum name in the extras, so the shop screen
            // can show the matching panel.
            if (result == PurchaseResult.RESULT_OK)
            {
                notificationResult = ShopInAppFragment.NotificationResult.OK;
                showType = MainActivity.ShowType.LICENSE;
            }
            else if ( result == PurchaseResult.RESULT_ERROR_MAX_RECOVERY_RETRIES_REACHED)
            {
                notificationResult = ShopInAppFragment.NotificationResult.ERROR_MAX_RETRIES;
            }
            // otherwise error, not recoverable, show shop error panel
            else
            {
                notificationResult = ShopInAppFragment.NotificationResult.ERROR_NOT_RECOVERY;
            }

            extraParams.putString("com.syvetra.pandaav.inapp.PARAM_NOTIFICATION_RESULT", notificationResult.name());
            target.showType = showType;
            target.showTypeParams = extraParams;
            notificationContent.target = target;

            PandaNotifications.postNotification(notificationContent);
        }
        catch (Exception ex)
        {
            Log.exception(ex);
        }
    }

    /**
	 * dispose method
	 * cleanup any opened resources
	 */

    public void dispose()
    {
        // Releases the billing helper; an exception from it is logged and not rethrown. The field
        // keeps its value afterwards.
        Log.i(LOG_TAG, "finalizeManager");

        if (billingHelper != null)
        {
            try
            {
                Log.i(LOG_TAG, "disposing iabhelper");
                billingHelper.dispose();
                Log.i(LOG_TAG,"iabhelper disposed");
            }
            catch(Exception ex)
            {
                Log.exception(ex);
            }
        }
    }
    
    private FinalizeResult finalizeWithPanda(PurchaseRequest confirmData)
    {
        // Runs on a worker thread. The result starts as RESULT_ERROR and is set by the broker,
        // then possibly replaced by the activation outcome; errorCode is set only for an
        // unrecoverable activation.
        FinalizeResult result = new FinalizeResult();
        result.result = PurchaseResult.RESULT_ERROR;

        Log.i(LOG_TAG, "FinalizePurchase");

        // Saved before contacting the server, so if the process dies during the call, recovery
        // repeats the confirmation for this purchase.
        saveRecoveryData(RecoveryStep.PURCHASE_OK_FINISH_PENDING, confirmData);

        // invoke panda server to validate purchase
        ConfirmResponse confirmResponse = new ConfirmResponse();

        // The broker returns the transport outcome and fills confirmResponse; resultCode and
        // activationCode are read only when the outcome is RESULT_OK.
        result.result = purchaseBroker.processPurchase(confirmData, confirmResponse);

        if (result.result == PurchaseResult.RESULT_OK)
        {
            // A resultCode of 0 means the server accepted the purchase; any other value ends it as
            // RESULT_ERROR_PANDA_INVALID_PURCHASE, with the state cleared and the purchase
            // consumed.
            if (confirmResponse.resultCode == 0)
            {
                Log.i(LOG_TAG, "FinalizePurchaseAsyncTask confirmation ok");
                confirmData.activationCode = confirmResponse.activationCode;
                if (confirmData.activationCode != null)
                {
                    try
                    {
                        // store code in case activation must be retried
                        SettingsManager settingsManager = new SettingsManager(App.getAppContext());
                        // The code is kept in its own setting, which hasActivationCode reads,
                        // besides being saved in the recovery data.
                        settingsManager.setConfigString(PreferenceKeys.inAppLastPurchasedCode, confirmData.activationCode);

                        // The step moves to activation pending before activating, so a later retry
                        // reuses this code rather than asking the server again.
                        saveRecoveryData(RecoveryStep.PANDA_OK_ACTIVATION_PENDING, confirmData);

                        // activate the code
                        ActivationOutcome activationOutcome = doActivation(confirmResponse.activationCode);
                        result.result = activationOutcome.result;

                        if (result.result == PurchaseResult.RESULT_OK)
                        {
                            Log.i(LOG_TAG, "purchased code activation OK, reset recovery data");
                            clearRecoveryData();
                            // Consumed only after recovery data is cleared; a failure to consume
                            // is logged and the result stays RESULT_OK.
                            consumeSku(billingHelper, confirmData.purchase);
                        }
                        else if (result.result == PurchaseResult.RESULT_ERROR_ACTIVATION)
                        {
                            Log.i(LOG_TAG, "purchased code activation gave a recoverable error");
                            // The state stays at activation pending and the alarm is armed below,
                            // so ActivationTask retries later with the same code.
                            saveRecoveryData(RecoveryStep.PANDA_OK_ACTIVATION_PENDING, confirmData);
                        }
                        else if (result.result == PurchaseResult.RESULT_ERROR_ACTIVATION_UNRECOVERABLE)
                        {
                            Log.i(LOG_TAG, "purchased code activation gave an unrecoverable error. Reset recovery data");
                            result.errorCode = activationOutcome.errorCode;
                            clearRecoveryData();
                            consumeSku(billingHelper, confirmData.purchase);
                        }
                    }
                    catch (Exception ex2)
                    {
                        Log.i(LOG_TAG, "Exception activating product");
                        Log.exception(ex2);
                        // An exception counts as a recoverable activation error; the step is saved
                        // again so recovery retries the activation.
                        result.result = PurchaseResult.RESULT_ERROR_ACTIVATION;
                        // save data again to indicate next recovery step
                        saveRecoveryData(RecoveryStep.PANDA_OK_ACTIVATION_PENDING, confirmData);
                    }
                }
                else
                {
                    // A confirmation without a code cannot be activated or retried, so it ends as
                    // an invalid server response.
                    result.result = PurchaseResult.RESULT_ERROR_PANDA_SERVER_INVALID_RESPONSE;
                    Log.i(LOG_TAG, "Error calling Panda to finalize purchase. No activation code returned");
                    clearRecoveryData();
                    consumeSku(billingHelper, confirmData.purchase);
                }
            }
            else
            {
                result.result = PurchaseResult.RESULT_ERROR_PANDA_INVALID_PURCHASE;
                Log.i(LOG_TAG, "Error calling Panda to finalize purchase " + confirmResponse.resultCode);
                clearRecoveryData();
                consumeSku(billingHelper, confirmData.purchase);
            }
        }
        else if (result.result == PurchaseResult.RESULT_ERROR_PANDA_SERVER_DOWN)
        {
            // only recoverable error.
            Log.i(LOG_TAG, "Error calling Panda to finalize purchase " + result.result.name());
            // The only error that keeps the purchase for a retry. Example:
            // RESULT_ERROR_PANDA_SERVER_DOWN keeps the finish-pending step, arms the alarm below,
            // and a later recovery runs FinalizeTask again.
            saveRecoveryData(RecoveryStep.PURCHASE_OK_FINISH_PENDING, confirmData);
        }
        else if (result.result == PurchaseResult.RESULT_ERROR_PANDA_SERVER_INVALID_RESPONSE)
        {
            Log.i(LOG_TAG, "Error calling Panda to finalize purchase. Invalid response!!");
            clearRecoveryData();
            // An invalid response is final: the state is cleared and the purchase consumed, so the
            // same purchase is not sent again.
            consumeSku(billingHelper, confirmData.purchase);
        }
        else
        {
            // other error, do not save data because it's not recoverable
            Log.i(LOG_TAG, "Error calling Panda to finalize purchase. Other error " + result.result.name());
            // Any other broker result ends the purchase in the same way, and the broker's result
            // is returned unchanged.
            clearRecoveryData();
            consumeSku(billingHelper, confirmData.purchase);
        }
        //status change, set the recovery alarm or not depending if there is recovery data or not

        if (hasPendingRecovery())
        {
            // recovery must be activated, start alarm
            RecoveryAlarmReceiver recoveryAlarmReceiver = new RecoveryAlarmReceiver();
            // After a success or a final error, clearRecoveryData has already cancelled the alarm,
            // so it is armed again only when retryable state remains.
            recoveryAlarmReceiver.setRecoveryAlarm(App.getAppContext(),true);
        }
        return result;
    }

    private void consumeSku(BillingHelper helper, InAppPurchase completedPurchase)
    {
        // A failure is logged, not rethrown, so a failed consumption never changes the purchase
        // result the caller returns.
        try
        {
            helper.consume(completedPurchase);
            Log.i(LOG_TAG, "consumed sku " + completedPurchase.getSku());
        }
        catch (Exception ex)
        {
            Log.i(LOG_TAG, "exception consuming sku " + completedPurchase.getSku());
            Log.exception(ex);
        }
    }

    /**
     * Sets the PurchaseInProgress flag and saves the relative skuData to help on the recovery process
     */

    public static void setPurchaseInProgress(boolean inProgress, SkuData purchasingSku)
    {
        // Static so the tasks and clearRecoveryData can call it. When inProgress is true the
        // product must be non-null, because its JSON is what gets stored.
        SettingsManager settingsManager = new SettingsManager (App.getAppContext());

        if (inProgress)
        {
            Log.i(LOG_TAG, "Set progress flag");
            // register the purchase in progress
            settingsManager.setConfigString(PreferenceKeys.inAppPurchaseInProgress, purchasingSku.serializeToJSON());
        }
        else
        {
            Log.i(LOG_TAG, "Reset progress flag");
            // Removing the key is what getPurchaseInProgressSku and checkPendingFix treat as no
            // purchase in progress.
            settingsManager.removeItem(PreferenceKeys.inAppPurchaseInProgress);
        }
    }

    /**
     * Returns the skuData of the pending purchase in progress, or null if none
     */

    public static SkuData getPurchaseInProgressSku()
    {
        // if a purchase is in progress, check if it should be recovered
        SettingsManager settingsManager = new SettingsManager (App.getAppContext());
        // The stored JSON is rebuilt into a new SkuData each call; null when the flag is not set.
        String skuDataJson = settingsManager.getConfigString(PreferenceKeys.inAppPurchaseInProgress, null);

        SkuData skuData = null;

        if (skuDataJson != null)
        {
            skuData = new SkuData(skuDataJson);
        }
        return skuData;
    }

    /*
        Method to check in-app purchase status looking for pending or faile purchases, prompting the corresponding fix
     */

    public boolean checkPendingFix()
    {
        // Returns true only when a check was started; its result arrives later through
        // notifyResult.
        boolean status = false;

        // only when buying through google in-app is available

        if ( (WhiteMarkHelper.getInstance().isAvailable(IdsWhiteMark.HAS_BUY)) &&
             (WhiteMarkHelper.getInstance().getIntValue(IdsWhiteMark.HAS_BUY_MODE_TYPE) == WhiteMarkHelper.BUY_MODE_TYPE.GOOGLE_INAPP.ordinal() ) )
        {
            // A fix runs only when a purchase is marked in progress and no recovery is pending,
            // since a pending recovery is handled by recoverPendingPurchase instead.
            if ((getPurchaseInProgressSku() != null) && (true != hasPendingRecovery())) {
                // skuData != null means purchase in progress, and flag set
                Log.i(LOG_TAG, "There's an unfinished purchase, fix it");
                // A fresh helper is created for the check, and FixPurchaseTask disposes of it when
                // done.
                billingHelper = new BillingHelper(App.getAppContext(), null);
                currentStep = Step.CHECK_FIX;
                // the fix task will be launched once the billingHelper setup finishes
                billingHelper.startSetup(this);
                status = true;
            }
        }

        return status;
    }

    // fill the purchase request data

    private PurchaseRequest buildConfirmData (InAppPurchase purchase, SkuData purchasingSku)
    {
        // Gathers the account, device and store purchase data the broker sends to the server; the
        // same object is serialized as recovery data.
        PurchaseRequest confirmData = new PurchaseRequest();
        confirmData.email = LicenseUtils.getInstance().getEmail(App.getAppContext());

        if ( (confirmData.email == null) || (confirmData.email.length() == 0) )
        {
            // if no email defined in panda account, use the one of the device
            confirmData.email = CommonUtils.getAccountEmail(App.getAppContext());
        }
        confirmData.deviceId = CommonUtils.getAndroidId(App.getAppContext());
        confirmData.language = CommonUtils.getLocaleString(App.getAppContext());
        confirmData.country  = CommonUtils.getCountryCode(App.getAppContext());
        confirmData.skuData = purchasingSku;
        confirmData.purchase = purchase;
        // The sku is taken from the store purchase, not from the product data, so it names what
        // was actually bought.
        confirmData.sku = purchase.getSku();

        Log.d(LOG_TAG, "ConfirmPurchaseData: " + " \n Email = " + confirmData.email +
                                                 " \n deviceID = " + confirmData.deviceId +
                                                 " \n sku = " + confirmData.sku +
                                                 " \n purchase item type = " + confirmData.purchase.getItemType() +
                                                 " \n purchase signature = " + confirmData.purchase.getSignature() +
                                                 " \n purchase Json = " + confirmData.purchase.getOriginalJson());
        return confirmData;
    }

    /***********************************************
     * Methods and asynccallbacks to be called by iabHelper
     ***********************************************/

    /**
     * onPurchaseFinished
     * Called when a purchase flow has finished. Finish the purchase flow if all was ok, or communicate the problem
     */

    @Override
    public void onPurchaseFinished(BillingResult iabResult,
                            InAppPurchase iabPurchase)
    {
        try
        {
            // There are three paths: a successful flow with a matching payload leads to
            // finalization; a missing purchase, a payload mismatch or a store failure notifies an
            // error; and an exception notifies RESULT_ERROR.
            if (iabResult.isSuccess())
            {
                if (iabPurchase != null)
                {
                    // developerPayload is set by launchPurchase, so this callback relies on a
                    // launch from this instance.
                    if (developerPayload.equals(iabPurchase.getDeveloperPayload()))
                    {
                        PurchaseRequest pendingPurchase = buildConfirmData(iabPurchase, purchasingSku);

                        // in-app purchase is done
                        // update recovery status to indicate that the next step is to finish the purchase

                        saveRecoveryData(RecoveryStep.PURCHASE_OK_FINISH_PENDING, pendingPurchase);

                        // Recovery data is saved before notifying, so the purchase can still be
                        // finalized by recovery if the app stops before finalizePurchase runs.
                        notifyPurchaseCompleted(PurchaseResult.RESULT_OK, pendingPurchase);
                    }
                    else
                    {
                        Log.e(LOG_TAG,"onIabPurchaseFinished: Invalid developer payload!!! Expected: " + developerPayload + " received " + iabPurchase.getDeveloperPayload());
                        // No recovery data is saved for a rejected purchase;
                        // notifyPurchaseCompleted clears the in-progress flag because the result
                        // is not OK.
                        notifyPurchaseCompleted(PurchaseResult.RESULT_ERROR_INVALID_PURCHASE, null);
                    }
                }
                else
                {
                    Log.e(LOG_TAG, "onIabPurchaseFinished: Purchase successfull but NULL info!!!!! Msg: " + iabResult.message);
                    notifyPurchaseCompleted(PurchaseResult.RESULT_ERROR_GOOGLE_PURCHASE_FAILED, null);
                }
            }
            else if (iabResult.isFailure())
            {
                // handle error

                if (iabResult.getResponse() ==  -1005)
                {
                    // Response -1005 is reported as a cancellation, which trackPurchaseError and
                    // trackPurchaseStart count separately from other store failures.
                    Log.e(LOG_TAG,"onIabPurchaseFinished: Purchase hasn't completed successfully!! Msg: " + iabResult.message);
                    notifyPurchaseCompleted(PurchaseResult.RESULT_ERROR_PURCHASE_CANCELLED, null);
                }
                else
                {
                    Log.e(LOG_TAG,"onIabPurchaseFinished: Purchase hasn't completed successfully!! Msg: " + iabResult.message);
                    notifyPurchaseCompleted(PurchaseResult.RESULT_ERROR_GOOGLE_PURCHASE_FAILED, null);
                }
            }
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG,"onIabPurchaseFinished: Exception !!");
            Log.exception(e);
            // Any exception, including one from the payload check, ends the purchase with
            // RESULT_ERROR and clears the in-progress flag.
            notifyPurchaseCompleted(PurchaseResult.RESULT_ERROR, null);
        }
    }

    /**
     * onSetupFinished
     * Called to notify the result of the iabHelper.start. If ok, the next step for the current one will be executed
     */

    @Override
    public void onSetupFinished(BillingResult iabResult)
    {
        try
        {
            if (iabResult.isSuccess())
            {
                // On success the stored step decides the next action; NO_NEXT_STEP_NEEDED has no
                // case and does nothing.
                Log.i(LOG_TAG, "iabHelper successfully started next step " + currentStep.name());

                switch (currentStep)
                {
                    case GET_PANDA_PRODUCT_LIST:
                    {
                        // load the panda product list
                        SkuManager skuManager = new SkuManager();
                        // The offers come from the local product data that updateSigfile loads,
                        // not from the store.
                        skuInfos = skuManager.getSkuOffers();

                        if (skuInfos != null && !skuInfos.isEmpty())
                        {
                            // retrieve sku ids to query google

                            skuIds = extractSkus(skuInfos);

                            if ((skuIds != null) && (!skuIds.isEmpty()))
                            {
                                final boolean RETRIEVE_SKU_DETAILS = true;

                                Log.i(LOG_TAG, "Querying google for sku details");
                                // Set before the async query so onInventoryQueried reads the
                                // inventory as a product-details query.
                                queryType = QueryType.QUERY_SKUS;

                                // query registered panda products to retrieve details
                                billingHelper.queryInventoryAsync(RETRIEVE_SKU_DETAILS, skuIds, this);

                                // go to next async step: query inventory

                            }
                            else
                            {
                                Log.i(LOG_TAG, "Error building sku list");
                                notifySkuListResult(PurchaseResult.RESULT_ERROR_NO_PANDA_PRODUCTS, null, "IabSetup GetProducts error sku list");
                            }
                        }
                        else
                        {
                            Log.i(LOG_TAG, "No panda products available");
                            notifySkuListResult(PurchaseResult.RESULT_ERROR_NO_PANDA_PRODUCTS, null, "IabSetup GetProducts no products");
                        }
                    }
                    break;

                    case CONFIRM_PURCHASE_PANDA:
                    {
                        // check if there finalize action is needed pending to be executed
                        if (pendingPurchase != null)
                        {
                            Log.i(LOG_TAG, "Launching purchase finalization");
                            // The request parked by finalizePurchase or resumeRecovery is
                            // finalized now that the helper can consume purchases.
                            FinalizeTask task = new FinalizeTask(pendingPurchase, listener);
                            task.execute(0);
                        }
                        else
                        {
                            Log.i(LOG_TAG, "Error no purchase data received");
                            notifyFinalizeResult(PurchaseResult.RESULT_ERROR_INVALID_PURCHASE, "", "");
                        }
                    }
                    break;

                    case ACTIVATE_CODE:
                    {
                        // check if there is an activation pending to be executed
                        if (pendingPurchase != null)
                        {
                            Log.i(LOG_TAG, "Launching code activation");
                            ActivationTask task = new ActivationTask(pendingPurchase, listener);
                            task.execute(0);
                        }
                        else
                        {
                            Log.i(LOG_TAG, "Error no purchase data received");
                            notifyFinalizeResult(PurchaseResult.RESULT_ERROR_INVALID_PURCHASE, "", "");
                        }
                    }
                    break;

                    case CHECK_FIX:
                    {
                        // check if there are pending purchases and launch the fix
                        Log.i(LOG_TAG, "Launching purchase fix");
                        // The product is read from settings again here, as saved by
                        // setPurchaseInProgress.
                        FixPurchaseTask task = new FixPurchaseTask(billingHelper, getPurchaseInProgressSku(), listener);
                        task.execute(0);
                    }
                    break;
                }
            }
            else
            {
                // Response 3 is treated as billing unavailable; the listener for the current flow
                // gets RESULT_ERROR_BILLING_NOT_SUPPORTED.
                if (iabResult.getResponse() == 3)
                {
                    Log.i(LOG_TAG, "In-app billing not available");
                    // billing not available. Notify
                    // if activating code, inform the error

                    if ((currentStep.equals(Step.ACTIVATE_CODE)) || (currentStep.equals(Step.CONFIRM_PURCHASE_PANDA)))
                    {
                        notifyFinalizeResult(PurchaseResult.RESULT_ERROR_BILLING_NOT_SUPPORTED, "", "");
                    }
                    else
                    {
                        notifySkuListResult(PurchaseResult.RESULT_ERROR_BILLING_NOT_SUPPORTED, null, "IabSetup billing unavailable");
                    }
                }
                else
                {
                    Log.e(LOG_TAG, "Error initializing iab. Id= " + iabResult.response + " Msg: " + iabResult.message);

                    // Setup errors are routed by step: finalization steps reach notifyFinalize, a
                    // fix check reaches notifyResult, and product loading reaches notifySkus.
                    if ((currentStep.equals(Step.ACTIVATE_CODE)) || (currentStep.equals(Step.CONFIRM_PURCHASE_PANDA)))
                    {
                        notifyFinalizeResult(PurchaseResult.RESULT_ERROR_INITIALIZING_STORE, "", "");
                    }
                    else if (currentStep.equals(Step.CHECK_FIX))
                    {
                        notifyFixResult(PurchaseResult.RESULT_ERROR_INITIALIZING_STORE);
                    }
                    else
                    {
                        notifySkuListResult(PurchaseResult.RESULT_ERROR_INITIALIZING_STORE,
                                null,
                                "Iabsetup error Id= " + iabResult.response + " Msg: " +  iabResult.message);
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "onIabSetupFinished: Exception !!");
            Log.exception(e);

            // An exception reaches notifyFinalize or notifySkus; a CHECK_FIX step here goes to
            // notifySkus.
            if ((currentStep.equals(Step.ACTIVATE_CODE)) || (currentStep.equals(Step.CONFIRM_PURCHASE_PANDA)))
            {
                notifyFinalizeResult(PurchaseResult.RESULT_ERROR_INITIALIZING_STORE, "", "");
            }
            else
            {
                notifySkuListResult(PurchaseResult.RESULT_ERROR_INITIALIZING_STORE, null, "Iabsetup exception " + e.toString());
            }
        }
    }

    /**
     * onInventoryQueried
     * Method called after the iabHelper inventory query. Process the result to
     * select the actions to do.
     */

    @Override
    public void onInventoryQueried(BillingResult iabResult,
                                   Inventory inventory)
    {
        // Only QUERY_SKUS is handled; a QUERY_PURCHASES result is ignored and no listener is
        // called.
        switch (queryType)
        {
            case QUERY_SKUS:
            {
                try
                {
                    if (iabResult.isSuccess() && (inventory != null))
                    {
                        Log.d(LOG_TAG, "Inventory returned ok by the iabHelper");
                        // skuInfos is replaced by the detailed copies, so both the product list
                        // sent to the listener and the lookup below use only products the store
                        // knows.
                        skuInfos = attachSkuDetails(inventory);

                        List<InAppPurchase> pendingPurchaseList = inventory.getAllPurchases();

                        // if there are purchases pending, process them
                        if ( (pendingPurchaseList != null) && (!pendingPurchaseList.isEmpty()) )
                        {
                            // purchases pending
                            InAppPurchase inAppPurchase = pendingPurchaseList.get(0);

                            // only if there is no recovery already pending
                            if (true != hasPendingRecovery())
                            {
                                // The product saved at launch is preferred; otherwise the store
                                // sku is looked up in the detailed list.
                                SkuData pendingSkuData = getPurchaseInProgressSku();

                                // if there is no purchase in progress data, look for the sku in the sku list
                                SkuData purchasedSku = null;

                                if (pendingSkuData == null)
                                {
                                    Log.i(LOG_TAG, "No purchase in progress data found, look for it in sku file");

                                    if ( (skuInfos != null) && (!skuInfos.isEmpty()) )
                                    {
                                        for (SkuData skuInfo : skuInfos)
                                        {
                                            if (skuInfo.getInAppId().equals(inAppPurchase.getSku()))
                                            {
                                                purchasedSku = skuInfo;
                                                break;
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    purchasedSku = pendingSkuData;
                                }

                                if (purchasedSku != null)
                                {
                                    // Recovery data and the in-progress flag are saved before
                                    // FinalizeTask starts, so the confirmation resumes if it is
                                    // interrupted.
                                    PurchaseRequest confirmData = buildConfirmData(inAppPurchase, purchasedSku);

                                    // update recovery status: the purchase still has to be finalized
                                    saveRecoveryData(RecoveryStep.PURCHASE_OK_FINISH_PENDING, confirmData);

                                    setPurchaseInProgress(true, purchasedSku);
                                    FinalizeTask task = new FinalizeTask(confirmData, listener);
                                    task.execute(0);

                                    // The shop gets RESULT_ERROR_PENDING_PURCHASE_RECOVERY without
                                    // a product list, because a new purchase must wait until the
                                    // unfinished one is finalized.
                                    notifySkuListResult(PurchaseResult.RESULT_ERROR_PENDING_PURCHASE_RECOVERY, null, "QuerySku pending purchase recovery");
                                }
                                else
                                {
                                    Log.i(LOG_TAG, "no skudata found for pending purchase, consume purchase");
                                    // A store purchase that matches no known product is consumed,
                                    // so it does not block later purchases, and the shop opens
                                    // normally.
                                    consumeSku(billingHelper, inAppPurchase);

                                    // reset any purchase in progress flag and go on
                                    setPurchaseInProgress(false, null);

                                    if ( (skuInfos != null) && (!skuInfos.isEmpty()) )
                                    {
                                        Log.i(LOG_TAG, "Notify sku list");
                                        notifySkuListResult(PurchaseResult.RESULT_OK, skuInfos, "QuerySku ok");
                                    }
                                    else
                                    {
                                        Log.i(LOG_TAG, "No in-app products to purchase");
                                        notifySkuListResult(PurchaseResult.RESULT_ERROR_NO_INAPP_PRODUCTS, null, "QuerySku no inapp products");
                                    }
                                }
                            }
                            else
                            {
                                Log.i(LOG_TAG, "there's a pending recovery");
                                // An unfinished store purchase with recovery already saved is left
                                // for recoverPendingPurchase, and the shop is told a recovery is
                                // pending.
                                notifySkuListResult(PurchaseResult.RESULT_ERROR_PENDING_PURCHASE_RECOVERY, null, "QuerySku already pending purchase recovery");
                            }
                        }
                        else
                        {
                            Log.i(LOG_TAG, "No pending purchases");

                            // With no unfinished store purchase, any leftover in-progress flag is
                            // stale and is cleared before the list is shown.
                            setPurchaseInProgress(false, null);
                            if ( (skuInfos != null) && (!skuInfos.isEmpty()) )
                            {
                                notifySkuListResult(PurchaseResult.RESULT_OK, skuInfos, "QuerySku ok");
                            }
                            else
                            {
                                Log.i(LOG_TAG, "No in-app products to purchase");
                                notifySkuListResult(PurchaseResult.RESULT_ERROR_NO_INAPP_PRODUCTS, null, "QuerySku no inapp products");
                            }
                        }

                    }
                    else
                    {
                        if (iabResult.isFailure())
                        {
                            // query error
                            Log.e(LOG_TAG, "Error querying inventory iab. Id= " + iabResult.response + " Msg: " + iabResult.message);
                            // A failed query is reported as a store initialization error, with the
                            // response id and message in the analytics label.
                            notifySkuListResult(PurchaseResult.RESULT_ERROR_INITIALIZING_STORE, null, "query sku error id " + iabResult.response + " Msg " + iabResult.message);
                        }
                        else
                        {
                            Log.e(LOG_TAG, "Error no products available iab. Id= " + iabResult.response + " Msg: " + iabResult.message);
                            // A query that neither succeeded nor failed, or returned no inventory,
                            // is reported as no in-app products.
                            notifySkuListResult(PurchaseResult.RESULT_ERROR_NO_INAPP_PRODUCTS, null, "query sku error id " + iabResult.response + " Msg " + iabResult.message);
                        }
                    }
                }
                catch (Exception e)
                {
                    Log.e(LOG_TAG, "onQueryInventoryFinished: Exception !!");
                    Log.exception(e);
                    // An exception while processing the inventory is reported as no in-app
                    // products, so the shop still gets a callback.
                    notifySkuListResult(PurchaseResult.RESULT_ERROR_NO_INAPP_PRODUCTS, null, "query sku exception " + e.toString());
                }
            }
            break;

            case QUERY_PURCHASES:
            {

            }
            break;
        }
    }
}
