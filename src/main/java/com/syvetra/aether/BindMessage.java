/*
 * Builds a Bind request and reads its reply. The body is JSON holding the notification provider,
 * fixed to Gcm, and the recipient id given through setRecipient. Verb and URL come from
 * CommsManager for the Bind method. The reply is parsed by Gson into a BindResponse, and getResult
 * returns the actions held there, or null before a successful parse.
 */
package com.syvetra.aether;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * Bind request.
 */
public class BindMessage implements Request
{
    //-------  Data -------------
    private String rawJson=null;
    Request.RequestType type = Request.RequestType.Bind;
    // Response
    private BindMessage.BindResponse payload=null;
    // Request value
    private String recipientId=null;

    //-------- Public -----------
    @Override
    public RequestType getType()
    {
        return type;
    }

    @Override
    public String getVerb()
    {
        return CommsManager.getInstance().getVerb(CommsManager.CommsMethod.Bind);
    }

    @Override
    public String getUrl(boolean immediate)
    {
        return CommsManager.getInstance().buildUrl(CommsManager.CommsMethod.Bind, immediate);
    }

    @Override
    public String getBody()
    {
        Gson gson = new Gson();
        BindRequest request = new BindRequest();

        // Always sends the Gcm provider, serialized as its value 1. Gson omits null fields by
        // default, so RecipientId is absent if setRecipient was never called.
        request.provider=Provider.Gcm.getValue();
        request.recipientId=recipientId;

        return gson.toJson(request);
    }

    @Override
    public ArrayList<NameValuePair> getHeaders()
    {
        return null;
    }

    @Override
    public ArrayList<String> getQueryParams()
    {
        return null;
    }

    /**
     * Null input returns false and leaves the previous payload. Gson returns null for an empty
     * string, so "" sets payload to null yet returns true. Malformed JSON makes fromJson throw,
     * and nothing here catches it.
     */
    @Override
    public boolean parseBody(String rawJson)
    {
        boolean bContinue=false;

        if (rawJson!=null)
        {
            this.rawJson=rawJson;
            // Parse the response
            Gson gson = new Gson();

            payload = gson.fromJson(rawJson, BindResponse.class);

            bContinue=true;
        }

        return bContinue;
    }

    @Override
    public boolean validateHeaders(Map<String, String> headers)
    {
        return true;
    }

    @Override
    public ActionsPayload getResult()
    {
        ActionsPayload result = null;

        if (payload != null)
        {
            result = payload.getActions();
        }

        return result;
    }

    @Override
    public boolean isReady()
    {
        // Always false for this request type.
        return false;
    }

    //----- Get/Set -----
    public BindMessage.BindResponse getPayload()
    {
        return payload;
    }

    public void setRecipient (String pdata)
    {
        recipientId=pdata;
    }

    //-- Payload serialization elements

    private enum Provider
    {
        /**
         * getValue gives the number written to NotificationProvider, not the ordinal. WindowsPush
         * is 6 although its ordinal is 5.
         */
        Undefined(0),
        Gcm(1),
        Panda(2),
        ApnV7(3),
        ApnV8(4),
        WindowsPush(6);

        private int value;

        private Provider(int pValue)
        {
            this.value=pValue;

        }
        public int getValue()
        {
            return value;
        }
    }

    /**
     * Exists only for Gson serialization of the request body; SerializedName sets the JSON field
     * names.
     */
    private class BindRequest
    {
        @SerializedName("NotificationProvider")
        int provider;

        @SerializedName("RecipientId")
        String recipientId;
    }

    /**
     * Adds nothing to ActionsHolder; it gives Gson a concrete type to fill from the Bind reply.
     */
    public class BindResponse extends ActionsHolder
    {
        public BindResponse()
        {

        }

    } // BindResponse

}
