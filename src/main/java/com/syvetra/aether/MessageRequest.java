/*
 * Fetches feature actions from the endpoint that CommsManager maps to its Action method, using a
 * stored etag to make the request conditional. getHeaders reads the etag from settings under
 * aetherActionSetag, and parseBody writes the first returned entry's etag back to the same key, so
 * one reply sets the If-None-Match header of the next request. parseBody decodes the body as a
 * list of FeatureActions, then decodes each entry's action string a second time into an
 * ActionInfo.
 */
package com.syvetra.aether;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syvetra.aether.actions.ActionsResponse;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.utils.App;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MessageRequest implements Request{

    public static final String TAG = "MessageActions";
    private String etag = null;
    Request.RequestType type = Request.RequestType.Actions;
    private String json = null;
    /**
     * Starts as an empty ActionsResponse, so getResponse never returns null before parseBody runs.
     */
    private ActionsResponse response = new ActionsResponse();

    @Override
    public Request.RequestType getType() {
        return type;
    }

    @Override
    public String getVerb() {
        return CommsManager.getInstance().getVerb(CommsManager.CommsMethod.Action);
    }

    @Override
    public String getUrl(boolean tokenRequest) {
        return CommsManager.getInstance().buildUrl(CommsManager.CommsMethod.Action,tokenRequest);
    }

    @Override
    public String getBody() {
        return null;
    }

    @Override
    public ArrayList<NameValuePair> getHeaders() {
        ArrayList<NameValuePair> headers = null;
        // Reads the settings value, not the etag field, which parseBody fills with the raw body.
        String etag = new SettingsManager(App.getAppContext()).getConfigString(PreferenceKeys.aetherActionSetag, null);
        if (etag != null) {
            headers = new ArrayList<NameValuePair>();
            // The etag is wrapped in quotes for the header, unless it is already quoted. With no
            // stored etag, null is returned and the request is unconditional.
            headers.add(new BasicNameValuePair("If-None-Match", etag.startsWith("\"") ? etag : "\"" + etag + "\""));
            Log.i(TAG, "added etag " + etag);
        }
        return headers;
    }

    @Override
    public ArrayList<String> getQueryParams() {
        return null;
    }

    @Override
    public boolean parseBody(String body) {

        boolean bRet = false;
        if (body != null) {
            this.etag = body;
            try {
                Gson gson = new Gson();
                Type feature_actions_list_type = new TypeToken<ArrayList<ActionsResponse.FeatureActions>>() {
                }.getType();
                // If this throws, the exception is logged below and response keeps its earlier
                // value.
                ArrayList<ActionsResponse.FeatureActions> feature_actions_list = gson.fromJson(etag, feature_actions_list_type);

                response = new ActionsResponse();

                response.featureActions = feature_actions_list;

                if ((response.featureActions != null) && response.featureActions.isEmpty()==false) {
                    for (ActionsResponse.FeatureActions featureActions : response.featureActions) {
                        if ((featureActions.actions != null) && (featureActions.actions.isEmpty() == false)) {
                            for (ActionsResponse.ActionEntry action_entry : featureActions.actions) {
                                if ((action_entry.action != null) && (action_entry.action.isEmpty() == false)) {
                                    // Each entry's action is itself a JSON string, so it is parsed
                                    // a second time. Null or empty strings leave actionInfo unset.
                                    action_entry.actionInfo = gson.fromJson(action_entry.action, ActionsResponse.ActionInfo.class);
                                }
                            }
                        }
                    }
                }

                // Only the first entry's etag is saved. An empty or null list keeps the stored
                // etag for the next request.
                if ((feature_actions_list != null) && feature_actions_list.isEmpty()==false)
                {
                    new SettingsManager(App.getAppContext()).setConfigString(PreferenceKeys.aetherActionSetag, feature_actions_list.get(0).etag);
                }
            }
            catch (Exception e) {
                Log.e(TAG,"setMessageResponse: Error converting from json to object. " + e.toString());
            }

            // Any non-null body returns true, even when parsing threw; only a null body returns
            // false.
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
        return response != null ? response.getActions() : null;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    public ActionsResponse getResponse() {
        return response;
    }
}
