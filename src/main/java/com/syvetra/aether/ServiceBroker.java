/*
 * Sends a Request to the server over HTTP and feeds the reply back into it. sendRequest builds the
 * option map HttpClientImpl expects (url, verb, body, headers) and signs it with digest headers
 * built from the stored registration and device settings. On a 200 reply, it has the request parse
 * the body and passes the request's result to AetherActionsManager. A 403 whose body reports an
 * expired timestamp triggers one retry signed with the server's time. The caller gets the status
 * code, or 0 when no response came back.
 */
package com.syvetra.aether;

import android.content.Context;

import com.syvetra.http.HttpClientImpl;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.httpclient.HTTPRequestIn;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.DigestHeaderBuilder;
import com.syvetra.utils.ZipUtils;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceBroker {
    private static final String TAG = "AetherServiceBroker";

    private static ServiceBroker INSTANCE = null;

    private ServiceBroker() {

    }

    /**
     * One shared instance, which keeps no state between calls.
     */
    public static synchronized ServiceBroker getInstance(Context ctx) {
        if (INSTANCE == null) {
            INSTANCE = new ServiceBroker();
        }

        return INSTANCE;
    }

    public int send(Request request) {
        int result = 0;

        // The first attempt passes no date, which is what allows exactly one timestamp retry
        // later.
        result = sendRequest(request, null);
        return result;
    }

    private int sendRequest(Request request, String autoUpdatedDate) {
        String message = null;
        int result = 0;

        // getBody supplies the payload ("content") and getUrl(true) the target ("url"), as the map
        // keys below show.
        message = request.getBody();
        byte[] compressedRequest = null;

        Log.i(TAG, "message json: " + message);

        HttpClientImpl httpClient = new HttpClientImpl();

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("url", request.getUrl(true));
        map.put("contentType", HTTPRequestIn.ContentType.STRING.ordinal());
        // Ready requests send a zipped body and sign the compressed bytes; others send UTF-8 text
        // and sign the text. A null body sends no content entry.
        if (message != null) {
            if (request.isReady()) {
                compressedRequest = toCompressedBytes(message);
                map.put("content", compressedRequest);
            } else {
                map.put("content", message.getBytes(Charset.forName("UTF-8")));
            }
        }

        map.put("command", request.getVerb());
        List<NameValuePair> headers = null;
        if (request.isReady()) {
            // Credentials come from the settings read with false when that register setting
            // exists, otherwise from those read with true. The register and device values are
            // always taken from the same side.
            headers = DigestHeaderBuilder.buildHeaders(request.getVerb(), compressedRequest, request.getUrl(false), autoUpdatedDate,
                    (CommsManager.getRegisterSetting(false) != null) ? (CommsManager.getRegisterSetting(false)) : (CommsManager.getRegisterSetting(true)),
                    (CommsManager.getRegisterSetting(false) != null) ? (CommsManager.getDeviceSetting(false)) : (CommsManager.getDeviceSetting(true)),
                    PreferenceKeys.aetherServerDateOffset);
        } else {
            headers = DigestHeaderBuilder.buildHeadersFromText(request.getVerb(),  message, request.getUrl(false), autoUpdatedDate,
                    (CommsManager.getRegisterSetting(false) != null) ? (CommsManager.getRegisterSetting(false)) : (CommsManager.getRegisterSetting(true)),
                    (CommsManager.getRegisterSetting(false) != null) ? (CommsManager.getDeviceSetting(false)) : (CommsManager.getDeviceSetting(true)),
                    PreferenceKeys.aetherServerDateOffset);
        }

        // Each attempt, the retry included, gets a fresh message id and the current UTC time in
        // ISO form with milliseconds.
        headers.add(new BasicNameValuePair("x-panda-messageId", CommonUtils.generateUuid()));
        headers.add(new BasicNameValuePair("x-panda-messageDate", CommonUtils.formatIsoDateTimeMillisUtc(System.currentTimeMillis())));

        String userAgent = CommsManager.getInstance().getUserAgent();
        if (userAgent != null) {
            headers.add(new BasicNameValuePair("User-Agent", userAgent));
        }

        ArrayList<NameValuePair> sentHeaders = request.getHeaders();
        if (sentHeaders != null) {
            // Headers that the request supplies itself are appended after the generated ones.
            headers.addAll(sentHeaders);
        }

        map.put("headers", headers);

        // The request's query-param list is what goes under responseHeaders, and response headers
        // are checked only when that list is non-null.
        ArrayList<String> responseHeaders = request.getQueryParams();
        if (responseHeaders != null) {
            map.put("responseHeaders", responseHeaders);
        }

        Map<String, Object> stringHashMap = httpClient.makeRequestSync(map);
        if (stringHashMap != null) {
            // A reply map without a status gives 0, the same as no reply at all.
            int response = HttpClientImpl.getInteger(stringHashMap, "httpReponse", new Integer(0));
            result = response;
            if (response == 200) {
                final String responseString = HttpClientImpl.getString(stringHashMap, "contentString", null);
                if (responseString != null) {
                    Log.i(TAG, "message response json: " + responseString);
                    // The action manager is handed the request's result only after parseBody has
                    // run on the reply body.
                    request.parseBody(responseString);
                    AetherActionsManager actionManager = AetherActionsManager.getInstance();
                    actionManager.handleAction(request.getResult());
                } else {
                    Log.i(TAG, "Null response body");
                }
                if (responseHeaders != null) {
                    List<NameValuePair> headersList = HttpClientImpl.getHeaders(stringHashMap);
                    Map<String,String> responseHeaderValues = toHeaderMap(headersList);
                    if (responseHeaderValues != null) {
                        Log.i(TAG, "return " + responseHeaderValues.size() +" response headers");
                        request.validateHeaders(responseHeaderValues);
                    }
                }
            } else if (response == 403) {
                // on an expired timestamp, retry with the server time
                Log.i(TAG, "Server error Forbidden, retry");
                // The retry is made only on the first attempt, when the 403 body carries an
                // expired-timestamp code with ServerTime. The result then becomes the retried call's status.
                final String responseString = HttpClientImpl.getString(stringHashMap, "contentString", null);
                String newDate = parseServerTime(responseString);
                if (newDate != null && autoUpdatedDate == null) {
                    // The retried call's status replaces this one. Because the retry carries a
                    // non-null date, a second 403 on it is returned as is.
                    result = sendRequest(request, newDate);
                } else {
                    Log.i(TAG, "No new date found in response");
                }
            } else {
                Log.i(TAG, "Server error response " + response);
            }
        } else {
            Log.i(TAG, "Request response is null");
        }
        return result;
    }

    /**
     * Returns null for a missing or empty list; when a header name repeats, its last value wins.
     */
    private Map<String, String> toHeaderMap(List<NameValuePair> headersList) {
        Map<String, String> result = null;
        if ((headersList != null) && (!headersList.isEmpty())) {
            result = new HashMap<String, String>();
            for(NameValuePair header : headersList) {
                result.put(header.getName(), header.getValue());
            }
        }
        return result;
    }

    /**
     * Returns ServerTime only when Code is exactly ExpiredTimestampException. A body that isn't
     * JSON, or that lacks ServerTime, is logged and gives null.
     */
    private String parseServerTime(String responseString) {
        String newDate = null;
        if (responseString != null) {
            try {
                JSONObject object = new JSONObject(responseString);
                String code = null;
                if (object.has("Code")) {
                    code = object.getString("Code");
                }
                String msg = null;
                if (object.has("Message")) {
                    msg = object.getString("Message");
                }
                Log.i(TAG, "Error code " + code + " : " + msg);
                if ((code != null) && (code.compareTo("ExpiredTimestampException") == 0)) {
                    newDate = object.getString("ServerTime");
                    Log.i(TAG, "Server time " + newDate);
                }
            } catch (JSONException e) {
                Log.exception(e);
            }
            Log.i(TAG, "New date " + newDate);
        }
        return newDate;
    }

    /**
     * Packs the UTF-8 bytes as a single zip entry named content; any failure is logged and null is
     * returned.
     */
    private byte[] toCompressedBytes(String message) {
        byte[] result = null;
        try {
            byte[] messageBytes = message.getBytes("UTF-8");
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(messageBytes);
            result = ZipUtils.zipStreamEntry(byteArrayInputStream, "content");
            byteArrayInputStream.close();
        } catch (Exception e) {
            Log.exception(e);
        }
        return result;
    }

}
