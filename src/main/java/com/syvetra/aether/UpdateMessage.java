package com.syvetra.aether;

import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.utils.App;

import java.util.ArrayList;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Requests the update catalog conditionally, using the ETag saved in preferences.
 */
public class UpdateMessage implements Request {

    Request.RequestType messageType = RequestType.Update;


    @Override
    public RequestType getType() {
        return messageType;
    }

    @Override
    public String getVerb() {
        return CommsManager.getInstance().getVerb(CommsManager.CommsMethod.Update);
    }

    @Override
    public String getUrl(boolean includeHost) {
        String ret=null;
        String url = CommsManager.getInstance().buildUrl(CommsManager.CommsMethod.Update, includeHost);
        if(url != null) {
            // Only {knowledgeID} is filled, with the API version, e.g. "2".
            ret = CommsManager.getInstance().fillPlaceholders(url, null, null, CommsManager.API_VERSION);
        }

        return ret;
    }

    @Override
    public String getBody() {

        return null;
    }

    @Override
    public ArrayList<NameValuePair> getHeaders() {

        ArrayList<NameValuePair> ret=null;

        SettingsManager settingsMngr = new SettingsManager(App.getAppContext());
        String etag=settingsMngr.getConfigString(PreferenceKeys.aetherUpdateCatalogEtag, null);
        if(etag != null) {

            ret = new ArrayList<>(1);

            // The saved value is wrapped in quotes as an HTTP entity tag, e.g. abc becomes "abc";
            // a value the server already sent quoted is used as it is.
            ret.add(new BasicNameValuePair("If-None-Match", etag.startsWith("\"") ? etag : "\"" + etag + "\""));

            Log.i(TAG, "added etag " + etag);
        }

        // Null when no ETag is saved, so the request goes out without If-None-Match.
        return ret ;
    }

    @Override
    public ArrayList<String> getQueryParams() {

        ArrayList<String> ret = new ArrayList<>(1);
        ret.add("ETag");

        return ret;
    }

    @Override
    public boolean parseBody(String body) {

        boolean ret=false;

        if (body != null) {

            ret=true;
            // The whole response body is kept as the saved ETag.
            savedEtag = body;
        }

        return ret;
    }

    @Override
    public boolean validateHeaders(Map<String, String> headers) {

        boolean ret = true;

        // Exact-key lookup; null when the header is absent. A null headers map throws. This method
        // always returns true.
        responseEtag = headers.get("ETag");

        return ret;
    }

    @Override
    public ActionsPayload getResult() {
        return null;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    private static final String TAG="MessageUpdate";

    private String savedEtag=null;
    private String responseEtag = null;

    /**
     * Either value is null if parseBody or validateHeaders has not stored one.
     */
    public UpdateRequestInfo toUpdateRequest() {
        UpdateRequestInfo info = new UpdateRequestInfo();
        info.responseEtag=responseEtag;
        info.savedEtag=savedEtag;
        return info;
    }

    public class UpdateRequestInfo {
        String savedEtag;
        String responseEtag;
    }
}
