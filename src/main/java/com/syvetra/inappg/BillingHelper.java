package com.syvetra.inappg;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.syvetra.pandaavapi.utils.Log;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (billing API v3, "inapp" items only). The service
 * is bound in startSetup; purchases, inventory queries and consumption go through it. The
 * purchase signature is not checked here: the key may be null and the purchase server checks it.
 */
public class BillingHelper
{
    private static final String TAG = "BillingHelper";

    // Store response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    // Helper error codes
    public static final int BILLING_ERROR_REMOTE_EXCEPTION = -1001;
    public static final int BILLING_ERROR_BAD_RESPONSE = -1002;
    public static final int BILLING_ERROR_SEND_INTENT_FAILED = -1004;
    public static final int BILLING_ERROR_USER_CANCELLED = -1005;
    public static final int BILLING_ERROR_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int BILLING_ERROR_MISSING_TOKEN = -1007;
    public static final int BILLING_ERROR_UNKNOWN_ERROR = -1008;
    public static final int BILLING_ERROR_INVALID_CONSUMPTION = -1010;

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    // Keys of the service's bundles
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    public interface SetupCallback
    {
        void onSetupFinished(BillingResult result);
    }

    public interface PurchaseCallback
    {
        void onPurchaseFinished(BillingResult result, InAppPurchase purchase);
    }

    public interface InventoryCallback
    {
        void onInventoryQueried(BillingResult result, Inventory inventory);
    }

    private Context context;
    private IInAppBillingService service = null;
    private ServiceConnection serviceConnection = null;
    private boolean setupDone = false;
    private boolean disposed = false;

    private int purchaseRequestCode;
    private PurchaseCallback purchaseCallback = null;

    public BillingHelper(Context context, String base64PublicKey)
    {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Binds the billing service and checks that in-app billing is supported. The callback gets
     * OK, or billing unavailable (3) when the service can't be bound or refuses.
     */
    public void startSetup(final SetupCallback callback)
    {
        if (setupDone)
        {
            throw new IllegalStateException("BillingHelper is already set up.");
        }

        Log.d(TAG, "Starting in-app billing setup.");
        serviceConnection = new ServiceConnection()
        {
            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                Log.d(TAG, "Billing service disconnected.");
                service = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder)
            {
                if (disposed)
                {
                    return;
                }
                Log.d(TAG, "Billing service connected.");
                service = IInAppBillingService.Stub.asInterface(binder);
                String packageName = context.getPackageName();
                BillingResult result;
                try
                {
                    int response = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK)
                    {
                        result = new BillingResult(response, "Error checking for billing v3 support.");
                    }
                    else
                    {
                        setupDone = true;
                        result = new BillingResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
                    }
                }
                catch (RemoteException e)
                {
                    Log.exception(e);
                    result = new BillingResult(BILLING_ERROR_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                if (callback != null)
                {
                    callback.onSetupFinished(result);
                }
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        boolean bound = false;
        try
        {
            bound = context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        catch (Exception e)
        {
            Log.exception(e);
        }

        if (!bound)
        {
            serviceConnection = null;
            if (callback != null)
            {
                callback.onSetupFinished(new BillingResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                        "Billing service unavailable on device."));
            }
        }
    }

    /**
     * Unbinds the service. The helper can't be used afterwards.
     */
    public void dispose()
    {
        Log.d(TAG, "Disposing.");
        setupDone = false;
        if (serviceConnection != null)
        {
            try
            {
                context.unbindService(serviceConnection);
            }
            catch (Exception e)
            {
                Log.exception(e);
            }
        }
        disposed = true;
        serviceConnection = null;
        service = null;
        purchaseCallback = null;
    }

    /**
     * Asks the store for a buy intent and starts it for a result with requestCode. The host must
     * hand that result to handleActivityResult. Any failure is reported to the callback at once.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseCallback callback, String developerPayload)
    {
        BillingResult result;

        if (!checkSetupDone("launchPurchaseFlow"))
        {
            result = new BillingResult(BILLING_ERROR_UNKNOWN_ERROR, "Billing is not set up.");
            if (callback != null) callback.onPurchaseFinished(result, null);
            return;
        }

        try
        {
            Log.d(TAG, "Constructing buy intent for " + sku);
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, developerPayload);
            int response = getResponseCodeFromBundle(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK)
            {
                Log.e(TAG, "Unable to buy item, Error response: " + getResponseDesc(response));
                result = new BillingResult(response, "Unable to buy item");
                if (callback != null) callback.onPurchaseFinished(result, null);
                return;
            }

            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            Log.d(TAG, "Launching buy intent for " + sku + ". Request code: " + requestCode);
            purchaseRequestCode = requestCode;
            purchaseCallback = callback;
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        }
        catch (IntentSender.SendIntentException e)
        {
            Log.exception(e);
            result = new BillingResult(BILLING_ERROR_SEND_INTENT_FAILED, "Failed to send intent.");
            if (callback != null) callback.onPurchaseFinished(result, null);
        }
        catch (RemoteException e)
        {
            Log.exception(e);
            result = new BillingResult(BILLING_ERROR_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
            if (callback != null) callback.onPurchaseFinished(result, null);
        }
    }

    /**
     * Handles the result of the buy intent started by launchPurchaseFlow. Returns false when the
     * request code is not the purchase's, so the caller can handle it itself.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        BillingResult result;
        if (requestCode != purchaseRequestCode)
        {
            return false;
        }

        PurchaseCallback callback = purchaseCallback;
        purchaseCallback = null;

        if (!checkSetupDone("handleActivityResult"))
        {
            return true;
        }

        if (data == null)
        {
            Log.e(TAG, "Null data in billing activity result.");
            result = new BillingResult(BILLING_ERROR_BAD_RESPONSE, "Null data in billing result");
            if (callback != null) callback.onPurchaseFinished(result, null);
            return true;
        }

        int responseCode = getResponseCodeFromIntent(data);
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

        if ((resultCode == Activity.RESULT_OK) && (responseCode == BILLING_RESPONSE_RESULT_OK))
        {
            Log.d(TAG, "Successful resultcode from purchase activity.");
            if ((purchaseData == null) || (dataSignature == null))
            {
                Log.e(TAG, "Either purchaseData or dataSignature is null.");
                result = new BillingResult(BILLING_ERROR_UNKNOWN_ERROR, "Billing returned null purchase data or signature");
                if (callback != null) callback.onPurchaseFinished(result, null);
                return true;
            }

            InAppPurchase purchase;
            try
            {
                purchase = new InAppPurchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
            }
            catch (JSONException e)
            {
                Log.exception(e);
                result = new BillingResult(BILLING_ERROR_BAD_RESPONSE, "Failed to parse purchase data.");
                if (callback != null) callback.onPurchaseFinished(result, null);
                return true;
            }

            if (callback != null)
            {
                callback.onPurchaseFinished(new BillingResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            }
        }
        else if (resultCode == Activity.RESULT_OK)
        {
            Log.d(TAG, "Result code was OK but in-app billing response was not OK: " + getResponseDesc(responseCode));
            result = new BillingResult(responseCode, "Problem purchashing item.");
            if (callback != null) callback.onPurchaseFinished(result, null);
        }
        else if (resultCode == Activity.RESULT_CANCELED)
        {
            Log.d(TAG, "Purchase canceled - Response: " + getResponseDesc(responseCode));
            result = new BillingResult(BILLING_ERROR_USER_CANCELLED, "User canceled.");
            if (callback != null) callback.onPurchaseFinished(result, null);
        }
        else
        {
            Log.e(TAG, "Purchase failed. Result code: " + resultCode + ". Response: " + getResponseDesc(responseCode));
            result = new BillingResult(BILLING_ERROR_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
            if (callback != null) callback.onPurchaseFinished(result, null);
        }
        return true;
    }

    /**
     * Queries the owned purchases and, if querySkuDetails is set, the details of moreSkus. Blocks,
     * so it must not run on the main thread.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws InAppErrorException
    {
        if (!checkSetupDone("queryInventory"))
        {
            throw new InAppErrorException(BILLING_ERROR_UNKNOWN_ERROR, "Billing is not set up.");
        }
        try
        {
            Inventory inv = new Inventory();
            int r = queryPurchases(inv);
            if (r != BILLING_RESPONSE_RESULT_OK)
            {
                throw new InAppErrorException(r, "Error refreshing inventory (querying owned items).");
            }

            if (querySkuDetails)
            {
                r = querySkuDetails(inv, moreSkus);
                if (r != BILLING_RESPONSE_RESULT_OK)
                {
                    throw new InAppErrorException(r, "Error refreshing inventory (querying prices of items).");
                }
            }
            return inv;
        }
        catch (RemoteException e)
        {
            throw new InAppErrorException(BILLING_ERROR_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        }
        catch (JSONException e)
        {
            throw new InAppErrorException(BILLING_ERROR_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        }
    }

    /**
     * Runs queryInventory on a worker thread and reports on the main thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final InventoryCallback callback)
    {
        final Handler handler = new Handler(Looper.getMainLooper());
        if (!checkSetupDone("queryInventoryAsync"))
        {
            if (callback != null)
            {
                callback.onInventoryQueried(new BillingResult(BILLING_ERROR_UNKNOWN_ERROR, "Billing is not set up."), null);
            }
            return;
        }

        new Thread(new Runnable()
        {
            public void run()
            {
                BillingResult result = new BillingResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inv = null;
                try
                {
                    inv = queryInventory(querySkuDetails, moreSkus);
                }
                catch (InAppErrorException ex)
                {
                    result = ex.getError();
                }

                final BillingResult result_f = result;
                final Inventory inv_f = inv;
                if (!disposed && (callback != null))
                {
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            callback.onInventoryQueried(result_f, inv_f);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Consumes an owned purchase so it can be bought again. Throws when the store refuses.
     */
    public void consume(InAppPurchase purchase) throws InAppErrorException
    {
        if (!checkSetupDone("consume"))
        {
            throw new InAppErrorException(BILLING_ERROR_UNKNOWN_ERROR, "Billing is not set up.");
        }

        if (!ITEM_TYPE_INAPP.equals(purchase.getItemType()))
        {
            throw new InAppErrorException(BILLING_ERROR_INVALID_CONSUMPTION,
                    "Items of type '" + purchase.getItemType() + "' can't be consumed.");
        }

        try
        {
            String token = purchase.getToken();
            String sku = purchase.getSku();
            if ((token == null) || token.equals(""))
            {
                Log.e(TAG, "Can't consume " + sku + ". No token.");
                throw new InAppErrorException(BILLING_ERROR_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + sku + " " + purchase);
            }

            Log.d(TAG, "Consuming sku: " + sku + ", token: " + token);
            int response = service.consumePurchase(API_VERSION, context.getPackageName(), token);
            if (response == BILLING_RESPONSE_RESULT_OK)
            {
                Log.d(TAG, "Successfully consumed sku: " + sku);
            }
            else
            {
                Log.d(TAG, "Error consuming sku " + sku + ". " + getResponseDesc(response));
                throw new InAppErrorException(response, "Error consuming sku " + sku);
            }
        }
        catch (RemoteException e)
        {
            throw new InAppErrorException(BILLING_ERROR_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase, e);
        }
    }

    /**
     * Text for a store response code or for one of the helper's own error codes.
     */
    public static String getResponseDesc(int code)
    {
        String[] storeMsgs = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/"
                + "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");

        switch (code)
        {
            case BILLING_ERROR_REMOTE_EXCEPTION: return "-1001:Remote exception during initialization";
            case BILLING_ERROR_BAD_RESPONSE: return "-1002:Bad response received";
            case BILLING_ERROR_SEND_INTENT_FAILED: return "-1004:Send intent failed";
            case BILLING_ERROR_USER_CANCELLED: return "-1005:User cancelled";
            case BILLING_ERROR_UNKNOWN_PURCHASE_RESPONSE: return "-1006:Unknown purchase response";
            case BILLING_ERROR_MISSING_TOKEN: return "-1007:Missing token";
            case BILLING_ERROR_UNKNOWN_ERROR: return "-1008:Unknown error";
            case BILLING_ERROR_INVALID_CONSUMPTION: return "-1010:Invalid consumption attempt";
        }
        if (code <= -1000)
        {
            return String.valueOf(code) + ":Unknown billing helper error";
        }
        else if (code < 0 || code >= storeMsgs.length)
        {
            return String.valueOf(code) + ":Unknown";
        }
        else
        {
            return storeMsgs[code];
        }
    }

    private boolean checkSetupDone(String operation)
    {
        if (!setupDone || (service == null))
        {
            Log.e(TAG, "Illegal state for operation (" + operation + "): billing helper is not set up.");
            return false;
        }
        return true;
    }

    // A missing code counts as OK; an Integer or Long is read as an int.
    private int getResponseCodeFromBundle(Bundle b)
    {
        Object o = b.get(RESPONSE_CODE);
        if (o == null)
        {
            return BILLING_RESPONSE_RESULT_OK;
        }
        else if (o instanceof Integer)
        {
            return ((Integer) o).intValue();
        }
        else if (o instanceof Long)
        {
            return (int) ((Long) o).longValue();
        }
        else
        {
            Log.e(TAG, "Unexpected type for bundle response code: " + o.getClass().getName());
            return BILLING_ERROR_BAD_RESPONSE;
        }
    }

    private int getResponseCodeFromIntent(Intent i)
    {
        Object o = i.getExtras() != null ? i.getExtras().get(RESPONSE_CODE) : null;
        if (o == null)
        {
            return BILLING_RESPONSE_RESULT_OK;
        }
        else if (o instanceof Integer)
        {
            return ((Integer) o).intValue();
        }
        else if (o instanceof Long)
        {
            return (int) ((Long) o).longValue();
        }
        else
        {
            Log.e(TAG, "Unexpected type for intent response code: " + o.getClass().getName());
            return BILLING_ERROR_BAD_RESPONSE;
        }
    }

    // Reads the owned items page by page into the inventory.
    private int queryPurchases(Inventory inv) throws JSONException, RemoteException
    {
        String continueToken = null;

        do
        {
            Bundle ownedItems = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continueToken);

            int response = getResponseCodeFromBundle(ownedItems);
            if (response != BILLING_RESPONSE_RESULT_OK)
            {
                Log.d(TAG, "getPurchases() failed: " + getResponseDesc(response));
                return response;
            }
            if (!ownedItems.containsKey(RESPONSE_INAPP_ITEM_LIST)
                    || !ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST)
                    || !ownedItems.containsKey(RESPONSE_INAPP_SIGNATURE_LIST))
            {
                Log.e(TAG, "Bundle returned from getPurchases() doesn't contain required fields.");
                return BILLING_ERROR_BAD_RESPONSE;
            }

            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);

            for (int i = 0; i < purchaseDataList.size(); ++i)
            {
                InAppPurchase purchase = new InAppPurchase(ITEM_TYPE_INAPP, purchaseDataList.get(i), signatureList.get(i));
                if ((purchase.getToken() == null) || purchase.getToken().isEmpty())
                {
                    Log.w(TAG, "BUG: empty/null token!");
                }
                inv.addPurchase(purchase);
            }

            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while ((continueToken != null) && !continueToken.isEmpty());

        return BILLING_RESPONSE_RESULT_OK;
    }

    // Asks the details of the given skus, in batches of 20 as the store allows.
    private int querySkuDetails(Inventory inv, List<String> moreSkus) throws RemoteException, JSONException
    {
        ArrayList<String> skuList = new ArrayList<String>();
        if (moreSkus != null)
        {
            for (String sku : moreSkus)
            {
                if (!skuList.contains(sku))
                {
                    skuList.add(sku);
                }
            }
        }

        for (int start = 0; start < skuList.size(); start += 20)
        {
            ArrayList<String> batch = new ArrayList<String>(skuList.subList(start, Math.min(start + 20, skuList.size())));
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, batch);
            Bundle skuDetails = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, querySkus);

            if (!skuDetails.containsKey(RESPONSE_GET_SKU_DETAILS_LIST))
            {
                int response = getResponseCodeFromBundle(skuDetails);
                if (response != BILLING_RESPONSE_RESULT_OK)
                {
                    Log.d(TAG, "getSkuDetails() failed: " + getResponseDesc(response));
                    return response;
                }
                Log.e(TAG, "getSkuDetails() returned a bundle with neither an error nor a detail list.");
                return BILLING_ERROR_BAD_RESPONSE;
            }

            ArrayList<String> responseList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
            for (String thisResponse : responseList)
            {
                SkuDetails d = new SkuDetails(ITEM_TYPE_INAPP, thisResponse);
                Log.d(TAG, "Got sku details: " + d);
                inv.addSkuDetails(d);
            }
        }
        return BILLING_RESPONSE_RESULT_OK;
    }
}
