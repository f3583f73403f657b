/*
 * Sends a configuration and license request and keeps the parsed reply. The body is the JSON array
 * of FeatureData items, filled by addItem or replaced by setItems. Verb and URL come from
 * CommsManager for the ConfigLic method. The reply is parsed with Gson into a LicenseResponse, and
 * its license info is initialized when present. getResult exposes the reply's actions.
 */
package com.syvetra.aether;

import com.google.gson.Gson;
import com.syvetra.aether.licensing.FeatureData;
import com.syvetra.aether.licensing.LicenseResponse;
import com.syvetra.pandaavapi.utils.Log;

import java.util.ArrayList;
import java.util.Map;

import org.apache.http.NameValuePair;

public class ConfigMessage implements Request
{
    //-------  Constants  ------
    public static final String TAG = "MessageConfig";

    //-------  Data -------------
    private String json =null;
    Request.RequestType type = Request.RequestType.Config;
    /**
     * Starts as an empty LicenseResponse, so getConfig is non-null before any parse.
     */
    private LicenseResponse config=new LicenseResponse();
    private ArrayList<FeatureData> items=new ArrayList<>();


    //-------- Public -----------
    @Override
    public RequestType getType()
    {
        return type;
    }

    @Override
    public String getVerb()
    {
        return CommsManager.getInstance().getVerb(CommsManager.CommsMethod.ConfigLic);
    }

    @Override
    public String getUrl(boolean immediate)
    {
        return CommsManager.getInstance().buildUrl(CommsManager.CommsMethod.ConfigLic, immediate);
    } // getUrl

    @Override
    public String getBody()
    {
        // An empty list serializes as "[]".
        return new Gson().toJson(items);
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

    @Override
    public boolean parseBody(String json)
    {
        boolean bContinue=false;

        // Any non-null input returns true, even when parsing fails. If fromJson throws, config
        // keeps its previous value. For "", Gson returns null, so config becomes null, the
        // licenseInfo access throws inside the try and is logged, and getResult then returns null.
        if (json!=null)
        {
            this.json=json;
            // Parse the response
            try
            {
                Gson gson = new Gson();
                // Parse json
                config = gson.fromJson(json, LicenseResponse.class);

                if (config.licenseInfo!=null)
                {
                    // Initialization runs only when the reply actually contains license info.
                    config.licenseInfo.initialize();
                }
            }
            catch (Exception poe)
            {
                Log.e(TAG, "setMessageResponse: Error converting from json to object. " + poe.toString());
            }

            bContinue=true;
        }

        return bContinue;
    } // parseBody

    @Override
    public boolean validateHeaders(Map<String, String> headers)
    {
        return true;
    }

    @Override
    public ActionsPayload getResult()
    {
        ActionsPayload result = null;
        if (config != null)
        {
            result = config.getActions();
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
    public LicenseResponse getConfig()
    {
        return config;
    }

    public void addItem (FeatureData feature)
    {
        items.add(feature);
    }

    public void setItems(ArrayList<FeatureData> items)
    {
        // Stores the caller's list itself, so later addItem calls also append to that list.
        this.items = items;
    }
}
