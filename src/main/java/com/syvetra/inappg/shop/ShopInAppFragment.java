/*
 * Runs the in-app purchase screen. When started from a notification it only shows that
 * notification's outcome. Otherwise it creates a purchase manager, checks for an unfinished
 * purchase, and loads the products into a showcase. The purchase manager reports back through the
 * notify* callbacks, which swap the fragments in the top and bottom slots to show progress,
 * messages or the showcase again. Billing results come in from the host through
 * onFragmentActivityResult, are stored, and are handled in onResume. currentStep decides what a
 * no-network retry does, and finish tells the registered callback whether to launch the
 * alternative shop and whether a purchase was made.
 */
package com.syvetra.inappg.shop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvetra.license.LicenseUtils;
import com.syvetra.inappg.ConfirmResponse;
import com.syvetra.inappg.PandaPurchaseBroker;
import com.syvetra.inappg.PandaPurchaseManager;
import com.syvetra.inappg.PurchaseHandler;
import com.syvetra.inappg.PurchaseRequest;
import com.syvetra.inappg.SkuData;
import com.syvetra.marketing.AnalyticsTracker;
import com.syvetra.marketing.MarketingAnalyticsManager;
import com.syvetra.pandaav.FragmentResults;
import com.syvetra.pandaav.ItemCallback;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaav.FragmentResultCallback;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.pcop.R;
import com.syvetra.support.SupportEmailManager;
import com.syvetra.support.SupportManager;
import com.syvetra.support.SupportUtils;
import com.syvetra.utils.Analytics;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.FontManager;
import com.syvetra.utils.InternetUtils;

import java.util.List;

/**
 * Shop screen hosted by an activity. The TOP slot holds the showcase, progress and messages, and
 * the BOTTOM slot holds the comparison table or the features info. The outcome goes to the
 * FragmentResultCallback set through onItemSelected. The host activity must forward billing activity
 * results through onFragmentActivityResult.
 */
public class ShopInAppFragment extends Fragment implements MessageActionListener, PurchaseListener, PandaPurchaseManager.Listener, ItemCallback {

    /**
     * Tag used by every log call in this class and in its inner task.
     */
    public static final String TAG = "FragmentShopInApp";

    /**
     * Request code handed to launchPurchase in startPurchase; the billing result comes back to the
     * host activity with it and is passed on through onFragmentActivityResult.
     */
    public static final int REQUEST_CODE_PURCHASE = 21249;

    //  Parameters keys
    //  Purchase referral
    public static final String KEY_PURCHASE_REFERRAL = "com.syvetra.pandaav.inapp.PARAM_PURCHASE_REFERRAL";
    //  Result of the last notification processing
    public static final String KEY_NOTIFICATION_RESULT = "com.syvetra.pandaav.inapp.PARAM_NOTIFICATION_RESULT";

    // Callback listener
    private FragmentResultCallback listener;
    // Handle purchase request
    private int requestCode;
    /**
     * Together with requestCode and resultData, holds the last activity result delivered by
     * onFragmentActivityResult until processActivityResult hands it to the purchase manager; a
     * second result before onResume overwrites the first.
     */
    private int resultCode;
    private Intent resultData;
    /**
     * Persistent log state found when the view was created, so onDestroy can put it back.
     */
    private boolean persistentLogWasOn;

    /**
     * Application context set in onCreateView, used for theme, settings and license lookups.
     */
    private Context context = null;
    /**
     * Host activity, needed by launchPurchase to start the billing flow.
     */
    private Activity activity = null;

    private View rootView = null;

    // Current step of purchase process
    private Step currentStep;

    // Fragment shown for the alternative shop info
    private FragmentShopFeaturesInfo featuresInfo = null;

    /**
     * Product list from notifySkus; showcase indices in onPurchaseRequested refer to positions in
     * it, and it is reused to show the showcase again after a cancel or a retry.
     */
    private List<SkuData> skuList = null;
    /**
     * Created in initPurchaseSubsystem, disposed and cleared in onDestroy; loadProducts and
     * startPurchase treat null as no manager.
     */
    private PandaPurchaseManager purchaseManager = null;
    /**
     * Referral read from the arguments under KEY_PURCHASE_REFERRAL and passed to the manager
     * constructor; null when absent.
     */
    private String purchaseReferral = null;

    /**
     * These three values are read in initPurchaseSubsystem and stay empty strings until then.
     */
    private String productId="";
    private String licenseEmail="";
    private String deviceId="";

    /**
     * Non-null only when the arguments carry KEY_NOTIFICATION_RESULT; onCreateView then shows that
     * result instead of starting the shop.
     */
    private NotificationResult notificationResult = null;

    // True when the activity result is launched before onResume
    private boolean activityResultPending = false;
    // True when a puchase has beeen maDE.
    private boolean purchaseMade = false;


    // Position of the fragments (top/bottom)
    private enum FragmentSlot {
        /**
         * replaceFragment maps TOP to top_fragment_holder and BOTTOM to bottom_fragment_holder.
         */
        TOP,
        BOTTOM
    }

    // Possible steps in purchase process
    private enum Step {
        /**
         * Set by initShop before setup; onMessageAction does nothing on a no-network retry in this
         * step.
         */
        NONE,
        /**
         * Set by loadProducts; a no-network retry calls loadProducts again.
         */
        SHOW_PRODUCTS,
        /**
         * Set by startPurchase; a no-network retry shows the saved showcase again.
         */
        GOOGLE_PURCHASE,
        REQUEST_ACTIVATION_CODE,
        /**
         * Set by launchSupport.
         */
        SEND_SUPPORT_TICKET
    }

    /**
     * Passed in by name under KEY_NOTIFICATION_RESULT; readParams converts it with valueOf, so the
     * string must match a constant exactly or valueOf throws IllegalArgumentException.
     */
    public enum NotificationResult {
        OK,
        ERROR_MAX_RETRIES,
        ERROR_NOT_RECOVERY
    }

    // Possible fragment viewState
    private enum ViewState {
        SHOWCASE,
        PROGRESS,
        MESSAGE,
        ERROR
    }

    /***********************************************************************************************
     *                                     Fragment lifecycle
     **********************************************************************************************/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The application context outlives the fragment, so it is used for the longer-lived calls
        // below.
        context = getActivity().getApplicationContext();
        activity = getActivity();
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_shop, container, false);

        // Turned on before the rest of the setup logs anything, so the whole shop session is
        // recorded; onDestroy reverses it.
        activatePersistentLog();
        applyTheme(context,rootView);

        // Must come before the branch below, which depends on notificationResult being set.
        readParams(getArguments());

        bindViews(rootView);
        // Notification path: no purchase manager is created, so the purchase callbacks are not
        // expected here and only the features info and a final message are shown.
        if(notificationResult!=null){
            Log.d(TAG,"onCreateView: Launched from notification. Result: "+notificationResult.toString());
            showFeaturesInfo();
            handleNotificationResult(notificationResult);
        }else{
            Log.d(TAG,"onCreateView: Usual launched");
            // Show comparison table
            showComparisonTable();
            // Progress with no message while initShop sets up; replaced later by the showcase or
            // an error message.
            showMessage(true,null,null);
            initShop();
        }

        // Send analytics event if enabled
        if (MarketingAnalyticsManager.getInstance().isEnabled()) {
            // Tags the view event with the ShopInApp feature label.
            Bundle analyticsParams = new Bundle();
            analyticsParams.putString(AnalyticsTracker.UserProperty.PROPERTY_FEATURE.getLabel(),
                    "ShopInApp");
            MarketingAnalyticsManager.getInstance().trackEvent(AnalyticsTracker.AnalyticsEvent.EVENT_VIEW_FEATURE,
                    analyticsParams);
        }

        return rootView;
    }

    /**
     * Reads the fragment arguments
     * @param params fragment arguments
     */
    private void readParams(Bundle params){
        // Missing arguments leave purchaseReferral and notificationResult null, which gives the
        // normal shop flow.
        if(params==null){
            Log.d(TAG,"readParams: No params");
        }else{
            purchaseReferral=params.getString(KEY_PURCHASE_REFERRAL);
            if(purchaseReferral!=null){
                Log.d(TAG,"readParams: Referrall: "+purchaseReferral);
            }
            String resultName=params.getString(KEY_NOTIFICATION_RESULT);
            // Only a non-empty name is converted; an empty one leaves notificationResult null.
            if(resultName!=null && resultName.length()>0){
                Log.d(TAG,"readParams: Notification result: "+resultName);
                notificationResult=NotificationResult.valueOf(resultName);
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Puts back the log setting, then releases the manager; clearing the field makes the null
        // checks in loadProducts and startPurchase see it as gone.
        restorePersistentLog();
        if (purchaseManager != null) {
            purchaseManager.dispose();
            purchaseManager = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sent on every start, so coming back from the billing screen counts as a new view.
        Analytics.sendScreenView("InApp_Purchase");
    }

    // Assign a caller listener for callback notification
    @Override
    public void onItemSelected(FragmentResultCallback item) {
        // Only one callback is kept, and a later call replaces it; if none was ever set, finish
        // logs an error and reports nothing.
        this.listener = item;
    }

    private  void applyTheme(Context context, View rootView){
        FontManager.applyFonts(context,rootView);
    }

    /**
     * Replaces the given content fragment in the fragment dedicated placeholder.
     * @param fragment with new content
     */
    private void replaceFragment(Fragment fragment, FragmentSlot slot) {
        // The child manager scopes the slot fragments to this fragment rather than to the host
        // activity.
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransition = fragmentManager.beginTransaction();
        int viewId=(slot==FragmentSlot.TOP)?R.id.top_fragment_holder:R.id.bottom_fragment_holder;
        // replace removes whatever fragment is in the slot, so each show* call fully swaps its
        // content; commit is scheduled, so the swap happens on a later main-thread pass.
        fragmentTransition.replace(viewId,fragment).commit();
    }

    @Override
    public void onMessageAction(ShopMessage message) {
        Log.d(TAG,"onUserActionRequested: called with message: "+
                ((message!=null)?message.getType().toString():"null"));

        // Handles a message's action button. A no-network retry depends on currentStep, an
        // unrecoverable purchase goes to support, and a failed ticket send falls back to email;
        // any other type does nothing.
        if(message==null){
            Log.e(TAG,"onUserActionRequested: Message null! Do nothing!");
        }else if(message.getType()==ShopMessage.MessageType.ERROR_NO_NETWORK){
            Log.d(TAG,"onUserActionRequested: Try again network connectivity");
            // Example: if the network dropped while loading, currentStep is SHOW_PRODUCTS and
            // setup starts again; if it dropped at purchase time, currentStep is GOOGLE_PURCHASE
            // and the saved skuList is shown again for a new pick.
            if(currentStep==Step.SHOW_PRODUCTS) {
                loadProducts();
            }else if(currentStep==Step.GOOGLE_PURCHASE){
                showShowcase(skuList);
            }
        }else if(message.getType()==ShopMessage.MessageType.ERROR_PURCHASE_UNRECOVERABLE){
            Log.d(TAG,"onUserActionRequested: Purchase unrecoverable. Send to support");
            launchSupport();
        }else if(message.getType()==ShopMessage.MessageType.ERROR_SALESFORCE_SENT_ERROR){
            Log.d(TAG,"onUserActionRequested: Error contacting salesforce. Launching email contact");
            // Passes the value from getCurrentCountryName to sendSupportEmail as the destination,
            // the same choice launchSupport makes when a ticket cannot start.
            sendSupportEmail(SupportUtils.getCurrentCountryName());
        }
    }

    /***********************************************************************************************
     *                                     Private methods
     **********************************************************************************************/

    /**
     * Shows the features info table
     */
    private void showComparisonTable(){
        // Bottom slot: the comparison table in the normal flow, and features info once a purchase
        // or a notification result is being shown.
        replaceFragment(new FragmentShopComparisonTable(),FragmentSlot.BOTTOM);
    }
    /**
     * Shows the features info
     */
    private void showFeaturesInfo(){
        replaceFragment(new FragmentShopFeaturesInfo(),FragmentSlot.BOTTOM);
    }

    /**
     * Show the shop showcase with the purchase options available
     * @param itemList items available for purchase
     */
    private void showShowcase(List<SkuData> itemList){
        // Builds a new showcase each time, with this fragment receiving the user's choice through
        // onPurchaseRequested.
        ShopShowcaseFragment fragment = new ShopShowcaseFragment();
        fragment.setListener(this);
        // A null list is not passed on, so the showcase then has no items set.
        if(itemList!=null) {
            fragment.setItems(itemList);
        }
        replaceFragment(fragment,FragmentSlot.TOP);
    }

    /**
     * Shows a message to the user
     * @param inProgress True when a progress must be shown
     * @param type type of message to show to the user
     * @param additionalInfoMsg additional text shown as the message subtitle
     */
    private void showMessage(boolean inProgress, ShopMessage.MessageType type,String additionalInfoMsg){
        // Builds a new message fragment for the top slot on every call, replacing the showcase or
        // an earlier message.
        final UserMessageFragment fragment = new UserMessageFragment();
        fragment.setInProgress(inProgress);
        // Create the message object
        if(type!=null) {
            // With a null type only the progress state is shown, as in
            // showMessage(true,null,null).
            ShopMessage message = new ShopMessage(type);
            // The subtitle is set only for non-empty text, such as the error code passed by
            // handlePurchaseError.
            if (additionalInfoMsg!=null && additionalInfoMsg.length() > 0) {
                message.setSubtitle(additionalInfoMsg);
            }
            fragment.setMessage(message, this);
        }

        replaceFragment(fragment,FragmentSlot.TOP);
    }

    /**
     * Initialize the views
     * @param view root view
     */
    private void bindViews(View view){
    }

    /***
     * Initializes
     */
    private void initShop(){
        Log.d(TAG,"init");

        // Reset to NONE so a no-network retry does nothing until loadProducts sets SHOW_PRODUCTS.
        setStep(Step.NONE);
        boolean hasError=!initPurchaseSubsystem();
        if(hasError){
            Log.e(TAG,"init: initializations has failed!!");
            // Setup failure ends the screen and asks the host to launch the alternative shop.
            finish(true);
        // Check if a purchase is pending to recover
        }else{
            // With an unfinished purchase, products are not loaded and no showcase appears, so no
            // new purchase can be picked while one is pending.
            boolean pendingRecovery=PandaPurchaseManager.hasPendingRecovery();
            if(pendingRecovery){
                showFeaturesInfo();
                showMessage(false,ShopMessage.MessageType.PURCHASES_PENDING_TO_COMPLETE,null);
            }else{
                loadProducts();
            }
        }
    }

    /**
     * Init the purchase system
     */
    private boolean initPurchaseSubsystem(){
        boolean result=false;
        // Clears any stored activity result so onResume does not replay one from before this
        // setup.
        activityResultPending=false;
        // Init Inhouse purchase subsystem
        purchaseManager = new PandaPurchaseManager(this,new PandaPurchaseBroker(),
                purchaseReferral);
        if(purchaseManager==null){
            Log.e(TAG,"initializePurchaseSubsystem: Can't create Acme manager created");
        } else {
            SettingsManager settingsManager = new SettingsManager(context);
            if (settingsManager == null) {
                Log.e(TAG, "initializePurchaseSubsystem: Can't access to settings");
            } else {
                // Gathers the product id from settings, the license email and the Android id;
                // result is set to true only when this branch is reached.
                productId= settingsManager.getConfigString(PreferenceKeys.productId, "");
                licenseEmail = LicenseUtils.getInstance().getEmail(context);
                deviceId = CommonUtils.getAndroidId(context);
                result=true;
            }

        }
        return result;
    }

    /**
     * Loads the products available for purchase
     */
    private void loadProducts(){
        // The step is set before the network check, so a retry on the no-network message calls
        // this method again.
        setStep(Step.SHOW_PRODUCTS);
        // This app requires network connectivity, no connectivity, no application.
        if (!InternetUtils.isNetworkConnected(App.getAppContext())) {
            Log.w(TAG, "init: Device not connected");
            showMessage(false,ShopMessage.MessageType.ERROR_NO_NETWORK,null);
        }else {
            {
                Log.d(TAG, "getAvailableProductList: Getting available product list");
                if (purchaseManager == null) {
                    Log.e(TAG, "getAvailableProductList: No Acme manager created");
                    finish(true);
                } else {
                    // Returns without a product list; the progress stays on screen until a
                    // Listener callback such as notifySkus replaces it.
                    purchaseManager.startSetup();
                }
            }
        }
    }


    /***
     * Implementation of PandaPurchaseManager.Listener
     **/
    @Override
    public void notifyFinalize(PurchaseHandler.PurchaseResult result, String errorCode) {
        // Hands the outcome straight to handlePurchaseError, which maps it to a message or the
        // showcase.
        Log.d(TAG, "onFinalizePurchaseResult "+result.name()+" errorCode "+errorCode);
        handlePurchaseError(result, errorCode);
    }

    @Override
    public void notifyPurchase(PurchaseHandler.PurchaseResult result, PurchaseRequest purchase){
        // On success the purchase is marked as made, which finish reports later, and finalized at
        // once; an OK result without purchase data is shown as unrecoverable.
        if (result == PurchaseHandler.PurchaseResult.RESULT_OK) {
            if (purchase!=null) {
                purchaseMade=true;
                showFeaturesInfo();
                showMessage(true,null,null);
                // Finalize purchase.
                PurchaseHandler.PurchaseResult purchaseResult = purchaseManager.finalizePurchase(purchase);
                if (purchaseResult != PurchaseHandler.PurchaseResult.RESULT_OK) {
                    Log.e(TAG, "onPurchaseCompleted Error calling finalizePurchase " + purchaseResult.name());
                    showMessage(false,ShopMessage.MessageType.ERROR_PURCHASE_UNRECOVERABLE,null);
                }else{
                    showMessage(true,null,null);
                }
            } else {
                Log.e(TAG, "onPurchaseCompleted Error no purchase data!!");
                showMessage(false,ShopMessage.MessageType.ERROR_PURCHASE_UNRECOVERABLE,null);
            }
        } else {
            // Example: RESULT_ERROR_PURCHASE_CANCELLED or RESULT_ERROR_GOOGLE_PURCHASE_FAILED go
            // to the else branch and show the showcase again; any other error swaps the bottom
            // slot to features info and shows the unrecoverable message.
            Log.e(TAG, "Error onPurchaseCompleted " + result.name());
            // If user cancelled show showcase again, don't show the failed image
            if (result != PurchaseHandler.PurchaseResult.RESULT_ERROR_PURCHASE_CANCELLED &&
                    result!=PurchaseHandler.PurchaseResult.RESULT_ERROR_GOOGLE_PURCHASE_FAILED){
                showFeaturesInfo();
                showMessage(false,ShopMessage.MessageType.ERROR_PURCHASE_UNRECOVERABLE,null);
            }else{
                showShowcase(skuList);
            }
        }
    }

    @Override
    public void notifySkus(PurchaseHandler.PurchaseResult result, List<SkuData> skuDetails) {
        Log.d(TAG, "onGetPurchasableProductInfoListResult: _result: " + result.toString());
        // An OK result with a null or empty list ends the screen and asks for the alternative
        // shop, as does any error other than pending purchase recovery.
        if (result == PurchaseHandler.PurchaseResult.RESULT_OK) {
            if (skuDetails == null || skuDetails.isEmpty()) {
                Log.e(TAG, "Error no products available");
                finish(true);
            }else{
                Log.d(TAG, "Inventory returned ok by the iabHelper");
                // Kept so purchase indices and later retries refer to the same list the showcase
                // displays.
                skuList=skuDetails;
                showShowcase(skuList);
            }
        }else if(result == PurchaseHandler.PurchaseResult.RESULT_ERROR_PENDING_PURCHASE_RECOVERY) {
            showFeaturesInfo();
            showMessage(false,ShopMessage.MessageType.PURCHASES_PENDING_TO_COMPLETE,null);
        } else {
            Log.e(TAG, "Error onGetPurchasableProductInfoListResult " + result.name());
            finish(true);
        }
    }

    @Override
    public void notifyPending(PurchaseHandler.PurchaseResult result, boolean pendingPurchase){
        // Only logged; pending purchases are checked instead by initShop through
        // hasPendingRecovery.
        Log.d(TAG, "onHasPendingPurchasesResult: " + result.name()+" Pending purchases: "+pendingPurchase);
    }

    @Override
    public void notifyResult(PurchaseHandler.PurchaseResult result) {
    }

    /***
     * Implementation of PurchaseListener
     **/
    @Override
    public void onPurchaseRequested(int index) {
        // This app requires network connectivity, no connectivity, no application.
        if (!InternetUtils.isNetworkConnected(App.getAppContext())) {
            Log.w(TAG, "init: Device not connected");
            showMessage(false,ShopMessage.MessageType.ERROR_NO_NETWORK,null);
        }else {
            // The index is the position chosen in the showcase; a missing list, or an index at or
            // past its size, is logged and ignored.
            if (skuList == null || index >= skuList.size()) {
                Log.e(TAG, "onPurchaseAttempt: Item list empty or index "+index+" out of bounds. Do nothing.");
            }else {
                SkuData skuData = skuList.get(index);
                if (skuData == null) {
                    Log.e(TAG, "onPurchaseAttempt: Item with index "+index+" not found. Do nothing.");
                }else{
                    Log.d(TAG,"onPurchaseAttempt: Start purchase of product: "+skuData.getSkuDetails().getProductId()+
                            " price "+skuData.getSkuDetails().getPrice());
                    // Purchase operation is delegated to the activity
                    boolean result=startPurchase(skuData);
                    // A false result means there was no manager or no network; the screen already
                    // shows any message needed.
                    if(!result){
                        Log.e(TAG,"onPurchaseAttempt: Start Purchase has failed. Do nothing.");
                    }
                }
            }
        }
    }

    /**
     * Start a purchase procedure using in-app billing.
     */
    private boolean startPurchase(SkuData skuData) {
        // Returns true once a launch was tried, even if launchPurchase failed and an error message
        // replaced the showcase; it returns false only with no manager or no network.
        boolean result=false;

        if (purchaseManager == null) {
            Log.e(TAG, "startPurchase: No Acme Purchase Manager created");
        }else{
            // The step is set before the network check, so a no-network retry shows the showcase
            // again.
            setStep(Step.GOOGLE_PURCHASE);
            // This app requires network connectivity, no connectivity, no application.
            if (!InternetUtils.isNetworkConnected(App.getAppContext())) {
                Log.w(TAG, "init: Device not connected");
                showMessage(false,ShopMessage.MessageType.ERROR_NO_NETWORK,null);
            }else {
                // The billing UI reports back to the host activity with REQUEST_CODE_PURCHASE, and
                // the host must pass that result back through onFragmentActivityResult.
                PurchaseHandler.PurchaseResult launchResult = purchaseManager.launchPurchase(activity,skuData, REQUEST_CODE_PURCHASE);
                if (launchResult != PurchaseHandler.PurchaseResult.RESULT_OK) {
                    Log.e(TAG,"startPurchase: Error starting purchase "+launchResult.name());
                    showMessage(false,ShopMessage.MessageType.ERROR_PURCHASE_UNRECOVERABLE,null);
                }
                result=true;
            }
        }
        return result;
    }

    /**
     * Handle in-app billing result. If activity has previous in-app activity result pending, process it.
     */
    private void processActivityResult(){
        // Cleared first, so the same result is not handled again on the next resume, even if
        // handling throws.
        activityResultPending=false;
        try {
            Log.i(TAG, "handleInAppActivityResult requestCode " + requestCode+" resultCode "+resultCode);
            // Only the OK case is logged; the screen is changed by the Listener callbacks, not by
            // this return value.
            if (purchaseManager.handleActivityResult(requestCode, resultCode, resultData)==PurchaseHandler.PurchaseResult.RESULT_OK) {
                Log.d(TAG, "onActivityResult handled by iab object.");
            }
        }catch (Exception e){
            Log.e(TAG,"onActivityResult: Exception !!");
            Log.exception(e);
        }
    }

    /**
     * Callback from activity when an activity result is received
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void onFragmentActivityResult(int requestCode, int resultCode, Intent data){
        try {
            Log.i(TAG, "onFragmentActivityResult requestCode " + requestCode+" resultCode "+resultCode);
            // Only stores the result; handling waits for onResume, when the fragment is resumed
            // and the callbacks can commit fragment transactions.
            this.requestCode=requestCode;
            this.resultCode=resultCode;
            this.resultData=data;
            // Handling operation is launched in onResume
            activityResultPending=true;
        }catch (Exception e){
            Log.e(TAG,"onFragmentActivityResult: Exception !!");
            Log.exception(e);
        }
    }


    /***
     *  Fragment lifecycle
     */
    @Override
    public void onResume(){
        super.onResume();
        Log.d(TAG, "onResume");
        // The flag is set by onFragmentActivityResult and cleared by initPurchaseSubsystem and
        // processActivityResult.
        if(activityResultPending){
            Log.d(TAG, "onResume: Handling activity result pending");
            processActivityResult();
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        Log.d(TAG, "onPause");
    }

    /**
     * Send callback to the listener when the fragment must finish
     * @param launchShop True to launch alternative shop
     */
    private void finish(boolean launchShop){
        Log.d(TAG, "onFinish: "+" launchAltShop:"+launchShop);
        // Without a listener the result is dropped and the screen stays as it is.
        if(listener==null){
            Log.e(TAG,"onFinish: No listener registered");
        }else{
            Bundle result = new Bundle();
            // Indicates if the alternative shop must be launched
            result.putBoolean(FragmentResults.launchShop,launchShop);
            // Indicates if a purchase has been made
            result.putBoolean(FragmentResults.genericBooleanValue,purchaseMade);
            FragmentResults.FragmentResult fragmentResult=null;
            // The listener receives INAPP_SHOP_RESULT's ordinal as the result id, along with the
            // bundle.
            listener.onFragmentResult(fragmentResult.INAPP_SHOP_RESULT.ordinal(), result);
        }
    }

    /**
     * Handle error returned by PurchaseManager
     *
     * @param errorCode Identifies error code to be handled*/
    private void handlePurchaseError(PurchaseHandler.PurchaseResult result, String errorCode) {
        Log.d(TAG, "handlePurchaseManagerErrorCode: Handling _result: " + result.toString());
        // Checks the error caused by the purchase
        if (result == PurchaseHandler.PurchaseResult.RESULT_OK) {
            showMessage(false, ShopMessage.MessageType.SUCCESSFUL_PURCHASE,null);
        } else if (result == PurchaseHandler.PurchaseResult.RESULT_ERROR_PURCHASE_CANCELLED) {
            showShowcase(skuList);
        } else if (result == PurchaseHandler.PurchaseResult.RESULT_ERROR_ACTIVATION||
                result == PurchaseHandler.PurchaseResult.RESULT_ERROR_PANDA_SERVER_DOWN) {
            // Server is not available. User can retry later.
            showMessage(false, ShopMessage.MessageType.ERROR_SERVER_COMMUNICATIONS,null);
        } else {
            String errorData=null;
            if (result == PurchaseHandler.PurchaseResult.RESULT_ERROR_ACTIVATION_UNRECOVERABLE) {
                errorData=errorCode;
            }
            showMessage(false,ShopMessage.MessageType.ERROR_PURCHASE_UNRECOVERABLE, errorData);
        }
    }

    /**
     * A PurchaseHandler whose processPurchase returns RESULT_ERROR_PANDA_SERVER_DOWN for every
     * input; handlePurchaseError shows that result as a server communications message.
     */
    public class ServerDownStub implements PurchaseHandler {
        @Override
        public PurchaseHandler.PurchaseResult processPurchase(PurchaseRequest purchase, ConfirmResponse _confirmResponse){
            return PurchaseHandler.PurchaseResult.RESULT_ERROR_PANDA_SERVER_DOWN;
        }
    }

    private void activatePersistentLog(){
        // The state is saved before any change, so restorePersistentLog can put back exactly what
        // was there.
        persistentLogWasOn = Log.getPersistentLogConfigState(App.getAppContext());
        Log.d(TAG, "activatePersistenLogState. Current state: "+persistentLogWasOn);
        if(!persistentLogWasOn){
            Log.setPersistentLog(App.getAppContext(),true);

        }
    }

    private void restorePersistentLog(){
        Log.d(TAG, "restorePersistenLogState. Restoring log state to: "+persistentLogWasOn);
        // The saved state is written back only when the current state differs from it.
        if(Log.getPersistentLogConfigState(App.getAppContext())!=persistentLogWasOn){
            Log.setPersistentLog(App.getAppContext(),persistentLogWasOn);
        }
    }

    private void setStep(Step step){
        this.currentStep=step;
        Log.d(TAG,"Current step: "+step.toString());
    }

    private void launchSupport(){
        Log.d(TAG,"launchSupport. Contacting support");
        // With an activation code and a valid client id, a ticket is tried first; an invalid id,
        // or a ticket that cannot start, falls back to the country mail. Without an activation
        // code, mail goes to the stored config value.
        setStep(Step.SEND_SUPPORT_TICKET);
        // Uses purchaseManager without a null check; this is reached only from a message action in
        // the normal flow, after initShop created the manager.
        boolean hasActivationCode=purchaseManager.hasActivationCode();
        LicenseUtils licenseUtils=LicenseUtils.getInstance();
        String clientId=licenseUtils.getClientId(App.getAppContext());
        boolean validId=licenseUtils.isClientIdValid(clientId);

        Log.d(TAG,"launchSupport: \n"+
                "activation code available: "+hasActivationCode+"\n"+
                "cliend id valid: "+validId);
        if(hasActivationCode){
            boolean success=false;
            if(validId){
                Log.d(TAG,"launchSupport: salesforce ticket");
                // success is true only if a send was started in the background, not if it worked;
                // onSendResult shows the real outcome later.
                success=sendTicketSalesforce();
            }
            if(!validId || !success){
                Log.d(TAG,"launchSupport: email country service");
                sendSupportEmail(SupportUtils.getCurrentCountryName());
            }
        }else{
            Log.d(TAG,"launchSupport: email general customer services");
            sendSupportEmail(SupportUtils.getStoredConfigString());
        }
    }

    /**
     * Sends an email to the given address
     * @param destinationAddress
     */
    private void sendSupportEmail(String destinationAddress){
        Log.d(TAG,"sendSupportEmail: Sending mail to:"+destinationAddress);
        SupportEmailManager supportEmailManager=new SupportEmailManager();

        // The given value is used as the recipient; the subject and body come from string
        // resources.
        supportEmailManager.setEmail(destinationAddress);
        supportEmailManager.setSubject(getString(R.string.shop_error_contact_email_subject));
        supportEmailManager.setBody(getString(R.string.shop_error_contact_email_body));
        supportEmailManager.sendEmail(App.getAppContext());
    }

    /**
     * Sends a support ticket off the main thread. doInBackground runs sendTicket, and
     * onPostExecute shows the outcome as a message on the main thread.
     */
    private class TicketSalesforceTask extends AsyncTask<String,String, SupportManager.SendResult>{

        private String email;
        private String description;

        /**
         * Note the argument order: description first, then email.
         */
        public TicketSalesforceTask(String description, String email){
            super();
            this.email=email;
            this.description=description;
        }

        protected SupportManager.SendResult sendTicket(String... params) {
            Log.d(TAG, "TicketSalesforceAsyncTask: Sending issue report to Acme.");
            Log.d(TAG, "TicketSalesforceAsyncTask: Email: " + email);
            Log.d(TAG, "TicketSalesforceAsyncTask: Description: " +description);

            SupportManager supportManager=new SupportManager();
            SupportManager.setEmail(email);
            SupportManager.setDescription(description);

            return supportManager.sendTicket();
        }

        protected void onSendResult(SupportManager.SendResult result) {
            Log.d(TAG, "TicketSalesforceAsyncTask: Send result:" + result);

            try {

                // OK, DELAYED and ERROR each map to a message, and the ERROR message's action
                // falls back to email in onMessageAction; any other value leaves the progress on
                // screen.
                if (result==SupportManager.SendResult.OK) {
                    showMessage(false,ShopMessage.MessageType.ERROR_SALESFORCE_SENT_OK,null);
                }else if (result==SupportManager.SendResult.DELAYED) {
                    showMessage(false,ShopMessage.MessageType.ERROR_SALESFORCE_SENT_DELAYED,null);
                }else if (result==SupportManager.SendResult.ERROR) {
                    showMessage(false,ShopMessage.MessageType.ERROR_SALESFORCE_SENT_ERROR,null);
                }

            }catch(Exception e){
                Log.exception(e);
            }
        }
        @Override
        protected SupportManager.SendResult doInBackground(String... params) {
            return sendTicket(params);
        }

        @Override
        protected void onPostExecute(SupportManager.SendResult result) {
            onSendResult (result);
        }
    }

    private boolean sendTicketSalesforce() {

        // Returns false when no ticket starts, either because one is already pending or because no
        // email was found, so launchSupport falls back to email.
        boolean result=true;
        Log.d(TAG, "sendTicketSalesforce");
        // Only allow one async operation of support ticket send
        if(SupportManager.hasPendingUpload()){
            result=false;
            Log.w(TAG, "sendTicketSalesforce: There's already a ticket pending. Do nothing.");
        }else {
            SupportManager supportManager = new SupportManager();

            // A new ticket is started with the client id and Android id only when support is not
            // already active; otherwise the open one is reused.
            if (!SupportManager.isSupportActive()) {
                Log.d(TAG, "sendTicketSalesforce: Starting ticket");
                supportManager.startNewTicket(LicenseUtils.getInstance().getClientId(App.getAppContext()), CommonUtils.getAndroidId(App.getAppContext()));
            }else{
                Log.d(TAG, "sendTicketSalesforce: Support manager already active");
            }

            String information = getString(R.string.shop_error_contact_email_body);


            // Email lookup order: the purchase email, then the license account email, then the
            // device account email; the first non-empty one wins.
            String emailAddress=purchaseManager.getPurchaseEmail();
            if(emailAddress ==null ||emailAddress.length()==0){
                Log.w(TAG, "sendTicketSalesforce: No email registered from purchase. Getting MyAccount account email!");
                emailAddress=LicenseUtils.getInstance().getEmail(App.getAppContext());
                if(emailAddress==null || emailAddress.length()==0){
                    Log.w(TAG, "sendTicketSalesforce: No MyAccount email. Getting device account email!");
                    emailAddress= CommonUtils.getAccountEmail(App.getAppContext());
                }
            }
            if(emailAddress==null || emailAddress.length()<=0){
                Log.e(TAG, "sendTicketSalesforce: Can't get customer email. Do nothing");
                result=false;
            }else{
                // Progress replaces the message until onSendResult shows the outcome.
                showMessage(true,null,null);
                Log.d(TAG, "sendTicketSalesforce: Sending Saleforce ticket ");
                // execute runs the task in the background, so this method returns before the
                // ticket is sent.
                new TicketSalesforceTask(information,emailAddress).execute();
            }
        }
        return result;
    }


    private void handleNotificationResult(NotificationResult notificationResult){
        // OK shows success, and both error values show the unrecoverable message, whose action
        // contacts support; a null leaves the top slot unchanged.
        if(notificationResult==NotificationResult.OK){
            showMessage(false,ShopMessage.MessageType.SUCCESSFUL_PURCHASE,null);
        }else if(notificationResult==NotificationResult.ERROR_MAX_RETRIES ||
                notificationResult==NotificationResult.ERROR_NOT_RECOVERY){
            showMessage(false,ShopMessage.MessageType.ERROR_PURCHASE_UNRECOVERABLE,null);
        }
    }
}
