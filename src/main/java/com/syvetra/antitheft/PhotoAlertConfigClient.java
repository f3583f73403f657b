/*
 * Fetches from a configurable PAC service the request template (verb, URL and headers) that the
 * photo upload uses. fetchConfig sends a signed GET to the URL assembled by buildUrl and maps the
 * HTTP outcome to a ConfigResult. On a 403 it retries once, using the server time found in the
 * response body. parseConfig turns the JSON body into a RequestTemplate whose fields
 * PhotoAlertManager reads directly from the same package.
 */
package com.syvetra.antitheft;

import com.syvetra.http.HttpClientImpl;
import com.syvetra.pandaavapi.httpclient.HTTPRequestIn;
import com.syvetra.pandaavapi.httpclient.HTTPRequestOut;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.DigestHeaderBuilder;
import com.syvetra.utils.InternetUtils;
import com.syvetra.utils.ProductInfoUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoAlertConfigClient {
    private static final String LOG_TAG = "PACServiceBroker";

    private static final String VERB_KEY = "Verb";
    private static final String URL_KEY = "Url";
    private static final String HEADERS_KEY = "Headers";
    private static final String KEY_FIELD = "Key";
    private static final String VALUE_FIELD = "Value";

    /**
     * serverTime is null on the first call. After a 403 on that call the method calls itself once
     * with the time parsed from the response body, and returns that call's result.
     */
    public ConfigResult fetchConfig(String serverTime) {
        ConfigResult res = new ConfigResult();
        HttpClientImpl client = new HttpClientImpl();
        HTTPRequestIn req = new HTTPRequestIn();

        // Build the url
        req.URL = buildUrl(true);
        // A STRING result type puts the body in contentString, which both parseConfig and
        // parseServerTime read.
        req.resultContentType = HTTPRequestIn.ContentType.STRING;
        req.command = HTTPRequestIn.RequestCommand.GET;
        // The request goes to the full URL, but the text passed for signing is the same path and
        // query without the server prefix.
        req.headers = buildHeaders("GET", null,
                buildUrl(false), serverTime);

        // Do the request
        HTTPRequestOut out = client.makeRequestSync(req);

        if (out != null) {
            // A success code with a body yields status Ok even when parseConfig returns null for
            // bad JSON, so callers must also check config for null.
            if ((InternetUtils.isSuccessCode(out.HTTPresponse)) &&
                        out.contentString != null) {
                // Success response. Parse the config and return it
                if (out.contentString != null) {
                    RequestTemplate config = parseConfig(out.contentString);
                    res.status = ResultCode.Ok;
                    res.config = config;
                } else {
                    Log.i(LOG_TAG, "Null response body");
                    res.status = ResultCode.Error;
                }
            } else if (out.HTTPresponse == 403) {
                Log.i(LOG_TAG, "Server error Forbidden, retry?");
                JsonHelper jsonHelper = new JsonHelper();
                String newDate = jsonHelper.parseServerTime(out.contentString);
                // Retry with the server time found in the response
                if (newDate != null && serverTime == null) {
                    res = fetchConfig(newDate);
                } else {
                    Log.i(LOG_TAG, "No new date found in response");
                    res.status = ResultCode.Error;
                }
            } else if (InternetUtils.isServerErrorCode(out.HTTPresponse)) {
                // Codes that InternetUtils classes as server errors become NotAvailable, which
                // sendAlert reports as a connectivity error.
                res.status = ResultCode.NotAvailable;
            } else {
                // Any other code leaves status null; sendAlert treats that like Error.
                Log.i(LOG_TAG, "Server error response " + out.HTTPresponse);
            }
        } else {
            Log.i(LOG_TAG, "Request result is null");
            res.status = ResultCode.NotAvailable;
        }

        return res;
    }

    /**
     * With server setting S, service name N, stored product id P, version name V and Android id D,
     * true gives "S/v2/N/P/V?deviceid=D" and false gives "/v2/N/P/V?deviceid=D". Unset server or
     * service name settings default to empty strings.
     */
    private String buildUrl(boolean prependServer) {
        SettingsManager settings = new SettingsManager(App.getAppContext());
        String pacServer = settings.getConfigString(
                PreferenceKeys.antiTheftPacServiceUrl, "");
        return (prependServer == true ? pacServer :"") + "/" +
                getApiVersion() + "/" +
                getConfigPath() + "/" +
                getAppVersion() + "/" +
                getRegion() + "?" +
                getDeviceIdParam();
    }

    private String getApiVersion() {
        return "v2";
    }

    private String getConfigPath() {
        SettingsManager settings = new SettingsManager(App.getAppContext());
        return settings.getConfigString(
                PreferenceKeys.antiTheftPacServiceName, "");
    }

    private String getAppVersion() {
        return ProductInfoUtils.getStoredProductId(App.getAppContext());
    }

    /**
     * Returns the app version name, which fills the path segment after the product id.
     */
    private String getRegion() {
        return CommonUtils.getAppVersionName(App.getAppContext());
    }

    private String getDeviceIdParam() {
        return "deviceid=" + CommonUtils.getAndroidId(App.getAppContext());
    }

    /**
     * Url and Verb are required, and Headers is optional. In each header object, Key becomes the
     * pair's name and Value its value. A header missing either field fails the whole parse and
     * returns null, while null array elements are skipped.
     */
    RequestTemplate parseConfig(String s) {
        RequestTemplate res = new RequestTemplate();
        boolean error = false;
        if (s != null ) {
            try {
                JSONObject jsonObj = new JSONObject(s);
                res.url = jsonObj.getString(URL_KEY);
                res.verb = jsonObj.getString(VERB_KEY);
                res.headers = new ArrayList<NameValuePair>();

                JSONArray headers = null;
                try  {
                    // A missing Headers array is only logged and leaves the template with an empty
                    // header list.
                    headers = jsonObj.getJSONArray(HEADERS_KEY);
                } catch (JSONException ex) {
                    // There are no headers
                    Log.exception(ex);
                }
                if (headers != null) {
                    for (int i = 0; i < headers.length(); i++) {
                        JSONObject h = headers.getJSONObject (i);
                        if (h != null) {
                            String value = h.getString (KEY_FIELD);
                            String type = h.getString (VALUE_FIELD);
                            NameValuePair pair = new BasicNameValuePair (value, type);
                            res.headers.add (pair);
                        }
                    }
                }

            } catch (JSONException ex) {
                Log.exception(ex);
                error = true;
            }
        } else {
            error = true;
        }


        return (error != true) ? res : null;
    }

    /**
     * Generate the headers needed to do the request
     *
     * @param verb Request verb
     * @return List of key-value pairs with the headers needed for the request.
     */
    private List<NameValuePair> buildHeaders(String verb, String query,
                                             String buffer,
                                             String serverTime) {
        // The auth id and key default to null when unset; both are forwarded with the name of the
        // server time offset preference to DigestHeaderBuilder.
        SettingsManager settings = new SettingsManager(App.getAppContext());
        String authId = settings.getConfigString(
                PreferenceKeys.antiTheftPacAuthId, null);
        String secretkey = settings.getConfigString(
                PreferenceKeys.antiTheftPacCommKey, null);
        return DigestHeaderBuilder.buildHeadersFromText(verb,
                query, buffer, serverTime, authId, secretkey,
                PreferenceKeys.antiTheftPacServerTimeOffset);
    }

    /**
     * status is null until fetchConfig assigns it, and config is set only on a success response.
     */
    public class ConfigResult {
        ResultCode status;
        RequestTemplate config;
    }

    public class RequestTemplate {
        String verb;
        String url;
        List<NameValuePair> headers;
    }
}
