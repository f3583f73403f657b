package com.syvetra.myaccount;

import android.content.Context;
import android.os.AsyncTask;

import com.syvetra.license.LicenseUtils;
import com.syvetra.pandaav.PeriodicCheckManager;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.InternetUtils;
import com.syvetra.utils.TimeConstants;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * Client of the My Account service at the URL in setting urlMyAccount. Every reply is JSON with a
 * "ResultCode" (a ResultCode name) and, where it applies, "Email", "Token" and "Registered".
 * <ul>
 * <li>POST {url}/ReserveAccount: links the license to an existing account, with its password.</li>
 * <li>POST {url}/AssociateAccount: links the license to an email; the service reserves the account
 * and mails a validation link, or answers that an activated account already exists.</li>
 * <li>GET {url}/GetAccountData?Token=&amp;MUID=&amp;AC=: the account's email and whether it is
 * validated.</li>
 * </ul>
 * The account data received is saved through LicenseUtils (email, token, registered user).
 */
public class MyAccountWs {

    private static final String TAG = "MyAccountWs";

    private static final int CONNECTION_TIMEOUT_MS = 10000;

    private static final String KEY_RESULT_CODE = "ResultCode";
    private static final String KEY_EMAIL = "Email";
    private static final String KEY_TOKEN = "Token";
    private static final String KEY_REGISTERED = "Registered";

    public enum ResultCode {
        NO_ERROR,
        ERROR_GENERIC,
        ACTIVATE_MYACCOUNT_OK,
        ACTIVATE_MYACCOUNT_LOGINFAILED,
        RESERVE_MYACCOUNT_ACTIVATEDACCOUNTEXISTS,
        RESERVE_MYACCOUNT_RESERVED,
        RESERVE_MYACCOUNT_RESERVEDAGAIN,
        RESERVE_MYACCOUNT_RESERVATIONCHANGED,
        RESERVE_MYACCOUNT_OTHERRESERVATIONEXISTS
    }

    private MyAccountWs() {
    }

    /**
     * Logs into the account with the request's email and password and links the license to it.
     * ACTIVATE_MYACCOUNT_OK marks the user as registered.
     */
    public static ResultCode reserveAccount(Context context, MyAccountRequest request, MyAccountResult result) {
        return sendAccountRequest(context, "ReserveAccount", request, result);
    }

    /**
     * Links the license to the request's email without a password.
     */
    public static ResultCode associateAccount(Context context, MyAccountRequest request, MyAccountResult result) {
        return sendAccountRequest(context, "AssociateAccount", request, result);
    }

    /**
     * Refreshes the account email and registration from the service, at most once a day unless
     * forced. Needs the account token got at activation. In sync mode returns whether the data is
     * up to date; in async mode the refresh is queued and true is returned.
     */
    public static boolean doUpdateData(Context context, boolean force, boolean async) {
        if (!force && !PeriodicCheckManager.isDue(PreferenceKeys.licenseLastCheckDateMyAccount, TimeConstants.ONE_DAY_SECONDS)) {
            Log.d(TAG, "doUpdateData: checked less than a day ago, nothing to do");
            return true;
        }

        if (async) {
            new UpdateDataTask().execute(context);
            return true;
        }
        return internalUpdateData(context);
    }

    private static class UpdateDataTask extends AsyncTask<Context, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Context... contexts) {
            return internalUpdateData(contexts[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Log.d(TAG, "doUpdateData async result: " + result);
        }
    }

    private static boolean internalUpdateData(Context context) {
        boolean updated = false;
        String token = LicenseUtils.getInstance().getLicenseKey(context);

        if (token.length() == 0) {
            Log.i(TAG, "doUpdateData: no account token, nothing to update");
            return false;
        }

        if (!InternetUtils.isNetworkConnected(context)) {
            Log.w(TAG, "doUpdateData: device not connected");
            return false;
        }

        // The check time is stored before the request, so a failed refresh waits a day as well.
        SettingsManager sm = new SettingsManager(context);
        sm.setConfigLong(PreferenceKeys.licenseLastCheckDateMyAccount, CommonUtils.getCurrentTimeSeconds());

        try {
            String url = getServiceUrl(context) + "/GetAccountData"
                    + "?Token=" + URLEncoder.encode(token, "UTF-8")
                    + "&MUID=" + URLEncoder.encode(CommonUtils.getAndroidId(App.getAppContext()), "UTF-8")
                    + "&AC=" + URLEncoder.encode(LicenseUtils.getInstance().getLicenseCode(context), "UTF-8");

            JSONObject reply = execute(new HttpGet(url));
            if (reply != null && parseResultCode(reply) == ResultCode.NO_ERROR) {
                String email = reply.optString(KEY_EMAIL, "");
                if (email.length() > 0) {
                    LicenseUtils.getInstance().setEmail(email);
                }
                LicenseUtils.getInstance().setRegisteredUser(reply.optBoolean(KEY_REGISTERED, false));
                updated = true;
            }
        } catch (Exception e) {
            Log.exception(e);
        }

        Log.d(TAG, "doUpdateData -> updated: " + updated);
        return updated;
    }

    private static ResultCode sendAccountRequest(Context context, String operation, MyAccountRequest request, MyAccountResult result) {
        ResultCode code = ResultCode.ERROR_GENERIC;

        if (!InternetUtils.isNetworkConnected(context)) {
            Log.w(TAG, operation + ": device not connected");
            result.resultCode = code;
            return code;
        }

        try {
            HttpPost post = new HttpPost(getServiceUrl(context) + "/" + operation);
            StringEntity entity = new StringEntity(request.toJson(), "UTF-8");
            entity.setContentType("application/json");
            post.setEntity(entity);

            JSONObject reply = execute(post);
            if (reply != null) {
                code = parseResultCode(reply);
                result.email = reply.has(KEY_EMAIL) ? reply.getString(KEY_EMAIL) : null;
                result.token = reply.has(KEY_TOKEN) ? reply.getString(KEY_TOKEN) : null;
                result.registered = reply.optBoolean(KEY_REGISTERED, code == ResultCode.ACTIVATE_MYACCOUNT_OK);
                saveAccountData(request, result, code);
            }
        } catch (Exception e) {
            Log.exception(e);
            code = ResultCode.ERROR_GENERIC;
        }

        result.resultCode = code;
        Log.d(TAG, operation + " -> " + code);
        return code;
    }

    /**
     * A linked account keeps its email, token and registration. A reservation keeps the email
     * waiting for validation, not yet registered. Other results change nothing.
     */
    private static void saveAccountData(MyAccountRequest request, MyAccountResult result, ResultCode code) {
        String email = (result.email != null) ? result.email : request.getField(MyAccountRequest.Field.EMAIL);

        switch (code) {
            case ACTIVATE_MYACCOUNT_OK:
                if (email != null) {
                    LicenseUtils.getInstance().setEmail(email);
                }
                if (result.token != null && result.token.length() > 0) {
                    SettingsManager sm = new SettingsManager(App.getAppContext());
                    sm.setConfigString(PreferenceKeys.licenseIdMyAccount, result.token);
                }
                LicenseUtils.getInstance().setRegisteredUser(result.registered);
                break;

            case RESERVE_MYACCOUNT_RESERVED:
            case RESERVE_MYACCOUNT_RESERVEDAGAIN:
            case RESERVE_MYACCOUNT_RESERVATIONCHANGED:
                if (email != null) {
                    LicenseUtils.getInstance().setEmail(email);
                }
                LicenseUtils.getInstance().setRegisteredUser(false);
                break;

            default:
                break;
        }
    }

    /**
     * Returns the reply as JSON, or null when the status is not 200 or the body is not JSON.
     */
    private static JSONObject execute(HttpUriRequest request) throws Exception {
        HttpClient httpClient = CommonUtils.createHttpClient(true);
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), CONNECTION_TIMEOUT_MS);
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), CONNECTION_TIMEOUT_MS);

        HttpResponse response = httpClient.execute(request);
        if (response.getStatusLine() != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            String body = EntityUtils.toString(response.getEntity(), "UTF-8");
            try {
                return new JSONObject(body);
            } catch (Exception e) {
                Log.e(TAG, "Invalid reply: " + body);
                return null;
            }
        }
        Log.e(TAG, "Service replied " + (response.getStatusLine() != null ? response.getStatusLine().getStatusCode() : "nothing"));
        return null;
    }

    private static ResultCode parseResultCode(JSONObject reply) {
        try {
            return ResultCode.valueOf(reply.getString(KEY_RESULT_CODE));
        } catch (Exception e) {
            Log.e(TAG, "Unknown result code in reply: " + reply);
            return ResultCode.ERROR_GENERIC;
        }
    }

    private static String getServiceUrl(Context context) {
        SettingsManager sm = new SettingsManager(context);
        return sm.getConfigString(PreferenceKeys.urlMyAccount, "");
    }
}
