/*
 * Confirms a store purchase with a remote server. processPurchase builds a JSON request from the
 * PurchaseRequest, encrypts it with a configured key, POSTs it, then decrypts the reply with the
 * same key. It copies the reply's result code and activation code into the caller's
 * ConfirmResponse. The server URL and the key are both read from app settings on each call. Each
 * failure stage maps to a PurchaseResult: no reply counts as the server being down, while an
 * undecryptable or unparseable reply, or any exception, counts as an invalid response.
 */
package com.syvetra.inappg;

import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.Crypto;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.utils.Analytics;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PandaPurchaseBroker implements PurchaseHandler {
    public static final String TAG="PandaPurchaseBroker";

    public static final int STATUS_OK = 0;
    public static final int STATUS_CODE_100 = 100;
    public static final int STATUS_CODE_200 = 200;
    public static final int STATUS_CODE_201 = 201;
    public static final int STATUS_CODE_202 = 202;
    public static final int STATUS_CODE_300 = 300;
    public static final int STATUS_CODE_999 = 999;

    /**
     * JSON key names used in the request that buildConfirmRequest writes and in the reply that
     * parseConfirmResponse reads.
     */
    private static final String KEY_EMAIL = "Email";
    private static final String KEY_MUID = "MUID";
    private static final String KEY_LANGUAGE = "Language";
    private static final String KEY_COUNTRY = "Country";
    private static final String KEY_DISCOUNT = "Discount";
    private static final String KEY_PRODUCT_REFERENCE = "ProductReference";
    private static final String KEY_RESULT_CODE = "ResultCode";
    private static final String KEY_PURCHASE_DATA = "PurchaseData";
    private static final String KEY_PURCHASE_SIGNATURE = "PurchaseSignature";
    private static final String KEY_ACTIVATION_DATA = "ActivationData";
    private static final String KEY_PURCHASE_RETURN = "PurchaseReturn";
    private static final String KEY_ACTIVATION_CODE = "ActivationCode";

    @Override
    public PurchaseResult processPurchase(PurchaseRequest request, ConfirmResponse response) {
        // Every branch below replaces this default.
        PurchaseResult result = PurchaseResult.RESULT_ERROR;
        Log.i(TAG, "doPandaConfirmPurchase");

        try {
            // Null if any mandatory request field is missing or the JSON cannot be built.
            String plainConfirmPurchase = buildConfirmRequest(request);
            Log.i(TAG, "getConfirmPurchaseJSON");
            String cryptKey = getEncryptionKey();
            // The same configured key decrypts the server's reply further down.
            String activationDataCrypted = Crypto.encryptAES128(plainConfirmPurchase, cryptKey);
            Log.i(TAG, "String sent to server " + activationDataCrypted);
            // postToServer returns null on any non-200 status or exception, which is reported here
            // as the server being down.
            String activationDataResponseCrypted = postToServer(getServerUrl(), activationDataCrypted);

            if(activationDataResponseCrypted!=null) {
                Log.i(TAG, "String to decrypt " + activationDataResponseCrypted);
                String activationDataResponse = Crypto.decryptAES128(activationDataResponseCrypted, cryptKey);
                // A null from decryption is treated as an invalid server reply.
                if (activationDataResponse != null) {
                    Log.i(TAG, "doPandaConfirmPurchase parsing response");
                    ConfirmResponse confirm = parseConfirmResponse(activationDataResponse);
                    // confirm is also non-null when the server's result code is not 0. For
                    // example, ResultCode 200 is copied to the caller with no activation code, and
                    // the overall result is still RESULT_OK.
                    if(confirm!=null) {
                        response.resultCode = confirm.resultCode;
                        response.activationCode = confirm.activationCode;
                        result = PurchaseResult.RESULT_OK;
                    }
                    else {
                        Log.i(TAG, "doPandaConfirmPurchase error parsing json response " + activationDataResponseCrypted);
                        result = PurchaseResult.RESULT_ERROR_PANDA_SERVER_INVALID_RESPONSE;
                    }
                } else {
                    Log.i(TAG, "doPandaConfirmPurchase error decrypting response " + activationDataResponseCrypted);
                    result = PurchaseResult.RESULT_ERROR_PANDA_SERVER_INVALID_RESPONSE;
                }
            }
            else {
                result = PurchaseResult.RESULT_ERROR_PANDA_SERVER_DOWN;
            }
        }
        catch(Exception e) {
            Log.exception(e);
            result=PurchaseResult.RESULT_ERROR_PANDA_SERVER_INVALID_RESPONSE;
        }

        return result;
    }

    /**
     * Builds {ActivationData: {Email, MUID, Language, Country, Discount, ProductReference},
     * PurchaseData, PurchaseSignature}, where the last two are the store purchase's original JSON
     * and signature.
     */
    private String buildConfirmRequest(PurchaseRequest request) {

        // Stays null, and null is returned, when any mandatory field checked below is missing or a
        // put throws.
        String ret = null;
        boolean error = false;

        // Check if we have mandatory data for the operation
        if( request != null &&
            request.purchase != null &&
            request.email != null &&
            request.deviceId != null &&
            request.language != null &&
            request.country != null &&
            request.skuData != null) {

            JSONObject rootNode = new JSONObject();

            try {
                JSONObject activationDataNode = new JSONObject();
                activationDataNode.put(KEY_EMAIL, request.email);
                activationDataNode.put(KEY_MUID, request.deviceId);
                activationDataNode.put(KEY_LANGUAGE, request.language);
                activationDataNode.put(KEY_COUNTRY, request.country);
                activationDataNode.put(KEY_DISCOUNT, request.skuData.getDiscount());
                activationDataNode.put(KEY_PRODUCT_REFERENCE, request.skuData.getProductRef());

                rootNode.put(KEY_ACTIVATION_DATA, activationDataNode);
                rootNode.put(KEY_PURCHASE_DATA, request.purchase.getOriginalJson());
                rootNode.put(KEY_PURCHASE_SIGNATURE, request.purchase.getSignature());
            }
            catch (JSONException e) {
                error = true;
                Log.exception(e);
            }

            if(!error) {
                ret=rootNode.toString();
            }
        }

        return ret;
    }

    /**
     * Reads ResultCode and requires PurchaseReturn.ActivationCode only when that code is 0. For
     * example, {ResultCode:0, PurchaseReturn:{ActivationCode:X}} yields code 0 and activation X,
     * while {ResultCode:200} yields code 200 and leaves activationCode unset. A missing
     * ResultCode, a missing PurchaseReturn when the code is 0, or malformed JSON throws and
     * returns null.
     */
    private ConfirmResponse parseConfirmResponse(String purchaseResult) {
        ConfirmResponse retValue = null;
        boolean error = false;

        try {
            retValue = new ConfirmResponse();

            JSONObject rootNode = new JSONObject(purchaseResult);
            retValue.resultCode = rootNode.getInt(KEY_RESULT_CODE);
            if(retValue.resultCode==0) {
                JSONObject purchaseReturnNode = rootNode.getJSONObject(KEY_PURCHASE_RETURN);
                if(purchaseReturnNode!=null) {
                    retValue.activationCode=purchaseReturnNode.getString(KEY_ACTIVATION_CODE);
                    if(retValue.activationCode==null) {
                        error=true;
                    }
                }
                else {
                    error=true;
                }
            }
        }
        catch (JSONException e) {
            error=true;
            Log.exception(e);
        }
        if(error) {
            retValue=null;
        }
        return retValue;
    }

    /**
     * Returns the response body only for HTTP 200. Any other status or exception returns null
     * after an analytics report that includes the payload.
     */
    private String postToServer(String serverURI, String payload) {
        String responseStr = null;

        try {
            HttpClient httpclient = CommonUtils.createHttpClient(true);

            // Turns off the Expect: 100-continue handshake, so the body is sent together with the
            // headers without waiting for an interim reply.
            httpclient.getParams().setBooleanParameter("http.protocol.expect-continue", false);

            // Ten-second (10000 ms) limit for establishing the connection.
            HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 10000); // http.connection.timeout

            HttpPost httppost = new HttpPost(serverURI);

            HttpResponse response = null;

            StringEntity httppostData = new StringEntity(payload, "UTF-8");
            httppostData.setContentType("application/json");
            httppost.setEntity(httppostData);
            Log.d(TAG, "postToServer -> Execute post to server");
            response = httpclient.execute(httppost);

            // A missing status line is handled like a non-200 status.
            if (response.getStatusLine() != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                Log.d(TAG, "postToServer -> Received correct response");
                // Server replied
                responseStr = EntityUtils.toString(response.getEntity());
            } else {
                if (response.getStatusLine() != null) {
                    // Send Analytics Error
                    Analytics.sendEvent(Analytics.TrackerType.BUG_TRACKING_TRACKER, "Purchase_Confirm_Error", "InAppConfirmError_" + response.getStatusLine().getStatusCode(), payload);
                } else {
                    // Send Analytics Error
                    Analytics.sendEvent(Analytics.TrackerType.BUG_TRACKING_TRACKER, "Purchase_Confirm_Error", "InAppConfirmError_null", payload);
                }
            }
        } catch (Exception e) {
            Log.exception(e);
            // Send Analytics Exception
            Analytics.sendEvent(Analytics.TrackerType.BUG_TRACKING_TRACKER, "Purchase_Confirm_Error", "InAppConfirmErrorException: " + e.getClass().getName() +": "+e.getMessage(), payload);
        }
        return responseStr;
    }

    /**
     * Read from settings on every call, so a changed configuration takes effect on the next
     * purchase.
     */
    private String getServerUrl() {
        SettingsManager manager = new SettingsManager(App.getAppContext());
        return manager.getConfigString(PreferenceKeys.inAppPandaServerUrl, "");
    }

    /**
     * The AES key text comes from configuration, just as the server URL does.
     */
    private String getEncryptionKey() {
        SettingsManager manager = new SettingsManager(App.getAppContext());
        return  manager.getConfigString(PreferenceKeys.inAppPandaServerData, "");
    }

}
