/*
 * Requests access from the endpoint that CommsManager maps to its Access method, sending no body,
 * headers or query parameters. The reply is read into an AccessResponse that holds an
 * authorization id, a secret and an actions payload. The verb and URL come from the CommsManager
 * singleton. parseBody must receive a reply before getResponse or getResult return anything but
 * null.
 */
package com.syvetra.aether;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Map;

import org.apache.http.NameValuePair;

public class AccessRequest implements Request{

    /**
     * Gson target for the access reply. "AuthorizationId" and "Secret" map to the fields here, and
     * "Actions" maps to the field inherited from ActionsHolder.
     */
    public class AccessResponse extends ActionsHolder {

        @SerializedName("AuthorizationId")
        public String authorizationId;

        @SerializedName("Secret")
        public String secret;

        public String getAuthorizationId() {
            return authorizationId;
        }

        public void setAuthorizationId(String authorizationId) {
            this.authorizationId = authorizationId;
        }

        public String getSecret() {
            return secret;
        }

        public void setSecret(String secret) {
            this.secret = secret;
        }
    }

    private String json = null;
    Request.RequestType type = Request.RequestType.Access;
    /**
     * Stays null until parseBody receives a non-null body, and each later such call replaces it.
     */
    private AccessResponse response = null;


    @Override
    public Request.RequestType getType() {
        return type;
    }

    @Override
    public String getVerb() {
        return CommsManager.getInstance().getVerb(CommsManager.CommsMethod.Access);
    }

    @Override
    public String getUrl(boolean tokenRequest) {
        return CommsManager.getInstance().buildUrl(CommsManager.CommsMethod.Access,tokenRequest);
    }

    @Override
    public String getBody() {
        return null;
    }

    @Override
    public ArrayList<NameValuePair> getHeaders() {
        return null;
    }

    @Override
    public ArrayList<String> getQueryParams() {
        return null;
    }


    @Override
    public boolean parseBody(String body) {
        // A null body returns false and keeps the earlier response. A non-null body returns true
        // once Gson has parsed it; a Gson parse exception is not caught here.
        boolean bRet = false;
        if (body != null) {
            json = body;
            response = (new Gson()).fromJson(json, AccessResponse.class);
            bRet = true;
        }
        return bRet;
    }

    @Override
    public boolean validateHeaders(Map<String,String> headers) {
        return true;
    }

    @Override
    public ActionsPayload getResult() {
        // Null before a successful parse; otherwise the reply's "Actions" object, which is itself
        // null if the reply had no such key.
        return response != null ? response.getActions() : null;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    public AccessResponse getResponse() {
        return response;
    }
}
