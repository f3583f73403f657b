/*
 * Contract that each server request implements. It covers the request's type, HTTP verb, URL,
 * body, headers and query parameters, parsing of the reply body, header validation, and the
 * actions payload taken from the reply.
 */
package com.syvetra.aether;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Map;

import org.apache.http.NameValuePair;

public interface Request {

    enum RequestType {
        Access,
        Device,
        Config,
        Update,
        SecurityEvent,
        SoftwareInventory,
        Bind,
        Status,
        HardwareInventory,
        TaskStatus,
        Tasks,
        Actions
    }

    Request.RequestType getType();
    String getVerb();
    String getUrl(boolean tokenRequest);
    String getBody();
    ArrayList<NameValuePair> getHeaders();
    ArrayList<String> getQueryParams();
    boolean parseBody(String body);
    boolean validateHeaders(Map<String,String> headers);
    ActionsPayload getResult();

    boolean isReady();

    /**
     * Holds the "CheckConfig" entry of an actions object as an untyped Object, in whatever form
     * Gson builds it.
     */
    class ActionsPayload {

        @SerializedName("CheckConfig")
        public Object checkConfig;
    }

}
