/*
 * Obtains a login token. login joins email and password into "email=…;password=…", encrypts it
 * with an RSA public key read from settings, and passes the result to loginWithEncodedCredentials;
 * getStoredLogin sends encrypted credentials already saved in settings. That step URL-encodes the
 * realm from urlIdpRealm and the ciphertext, fills them into the urlIdpServer format, runs a
 * synchronous GET, and reads the token with JsonHelper.parseResultString. A null LoginResult means
 * no request was made; otherwise status tells success, rejected credentials or another error.
 */
package com.syvetra.antitheft;

import com.syvetra.http.HttpClientImpl;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.httpclient.HTTPRequestIn;
import com.syvetra.pandaavapi.httpclient.HTTPRequestOut;
import com.syvetra.pandaavapi.utils.Crypto;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.utils.Analytics;
import com.syvetra.utils.App;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class LoginManager {
    private static final String LOG_TAG = "LoginManager";

    /**
     * token is set only from a 200 response and is non-null exactly when status is OK.
     */
    public class LoginResult {
        public LoginStatus status;
        public String token;
    }
    public enum LoginStatus {

        OK, ERROR, INVALID_CREDENTIALS
    }

    /**
     * Returns null when no encrypted credentials are stored; otherwise replays them without the
     * RSA step, so no password is needed.
     */
    public LoginResult getStoredLogin(){
        LoginResult result = null;
        SettingsManager mSettings = new SettingsManager(App.getAppContext());
        // Load stored credentials
        String encodedText = mSettings.getConfigString(PreferenceKeys.licenseAccData, null);
        if (encodedText != null) {
            result = loginWithEncodedCredentials(encodedText);
        }
        return result;
    }

    public static String getPublicKeyBase64() {
        SettingsManager mSettings = new SettingsManager(App.getAppContext());
        return mSettings.getConfigString(PreferenceKeys.idpSig, "");
    }

    /**
     * Returns null when the public key cannot be built, or when encryption throws or yields null.
     * For email x and password y the encrypted text is "email=x;password=y"; the values are not
     * escaped, so a ';' inside either is passed on as is.
     */
    public LoginResult login(String _email, String _password) {
        LoginResult result = null;

        String unencodedText = "email=" + _email + ";" + "password=" + _password;

        // Encode email + password
        RSAPublicKey publicKey = Crypto.getRSAPublicKeyFromBase64(getPublicKeyBase64());
        if (publicKey != null) {
            String encodedText = null;
            try {
                encodedText = Crypto.encodeWithRSAPublicKey(publicKey, unencodedText);
                Log.i(LOG_TAG, "encoded string ready");

                if (encodedText != null) {
                    result = loginWithEncodedCredentials(encodedText);
                }
            } catch (InvalidKeyException e) {
                Log.exception(e);
            } catch (NoSuchAlgorithmException e) {
                Log.exception(e);
            } catch (NoSuchPaddingException e) {
                Log.exception(e);
            } catch (IllegalBlockSizeException e) {
                Log.exception(e);
            } catch (BadPaddingException e) {
                Log.exception(e);
            }
        }
        return result;
    }

    private LoginResult loginWithEncodedCredentials(String encodedText) {
        LoginResult result = null;

        if (encodedText != null) {
            // Build URL
            String finalUrl = buildLoginUrl(getTokenUrlFormat(), encodedText);
            Log.i(LOG_TAG, "final URL built");

            Log.i(LOG_TAG, "Encoded base64 ready");

            // Request url
            result = requestLoginToken(finalUrl);
        }
        return result;
    }

    private static String getLoginUrlFormat() {
        SettingsManager mSettings = new SettingsManager(App.getAppContext());
        return mSettings.getConfigString(PreferenceKeys.urlIdpServer, "");
    }

    private static String getTokenUrlFormat() {
        SettingsManager mSettings = new SettingsManager(App.getAppContext());
        return mSettings.getConfigString(PreferenceKeys.urlIdpRealm, "");
    }

    /**
     * URL-encodes both values and substitutes them, realm first, into the urlIdpServer format with
     * String.format, so that format must hold two %s-style placeholders. For example, with
     * "r=%s&c=%s", realm "a b" and ciphertext "x+y" give r=a+b&c=x%2By. UTF-8 is always supported,
     * so the catch is not reached in practice.
     */
    public String buildLoginUrl(String name, String encodedText) {
        // Encode name to UrlEncoded format
        String nameToUse = null;

        String encodedTextToUse = null;
        try {
            nameToUse = URLEncoder.encode(name, "UTF-8");
            encodedTextToUse = URLEncoder.encode(encodedText, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.exception(e);
        }

        // Put data into URL
        String urlFormat = getLoginUrlFormat();
        String finalUrl = String.format(urlFormat, nameToUse,encodedTextToUse);
        Log.i(LOG_TAG, "URL to use built");

        return finalUrl;
    }

    /**
     * Never returns null. A 200 response with a body yields OK only if parseResultString finds a
     * token, and ERROR otherwise. A 403 gives INVALID_CREDENTIALS. Any other status, or a null
     * result from makeRequestSync, stays ERROR and sends an analytics event.
     */
    public LoginResult requestLoginToken(String loginUrl) {
        HttpClientImpl httpClient = new HttpClientImpl();
        LoginResult retVal = new LoginResult();
        // Starts as ERROR so every path that does not reach a recognised outcome reports an error.
        retVal.status = LoginStatus.ERROR;

        HTTPRequestIn requestIn = new HTTPRequestIn();
        requestIn.URL = loginUrl;
        requestIn.resultContentType = HTTPRequestIn.ContentType.STRING;
        requestIn.command = HTTPRequestIn.RequestCommand.GET;
        HTTPRequestOut out = httpClient.makeRequestSync(requestIn);
        if (out != null) {
            if ((out.HTTPresponse == 200) && (out.contentString != null)) {
                if (out.contentString != null) {
                    // Retrieve token from results
                    JsonHelper json = new JsonHelper();
                    retVal.token = json.parseResultString(out.contentString);
                    Log.i(LOG_TAG, "token received " + (retVal.token != null));
                    if (retVal.token != null) {
                        retVal.status = LoginStatus.OK;
                    }
                } else {
                    Log.i(LOG_TAG, "Null response body");
                }
            } else if (out.HTTPresponse == 403) {
                Log.i(LOG_TAG, "Server error Forbidden");
                retVal.status = LoginStatus.INVALID_CREDENTIALS;
            } else {
                Log.i(LOG_TAG, "Server error response " + out.HTTPresponse);
                Analytics.sendEvent(Analytics.TrackerType.BUG_TRACKING_TRACKER, "IDP_Error", String.valueOf(out.HTTPresponse), out.contentString);
            }
        } else {
            Log.i(LOG_TAG, "Request result is null");
            Analytics.sendEvent(Analytics.TrackerType.BUG_TRACKING_TRACKER, "IDP_Error", "possible connectivity error", "");
        }
        return retVal;
    }

}
