/*
 * Handler in the SendData state that reads a "Features" list of names from its message JSON and
 * turns them into AetherFeature values. Unlike its sibling handlers, parse does not reset its
 * result on an exception, so a Gson failure is logged but still returns true.
 */
package com.syvetra.aether.a;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.syvetra.aether.AetherFeature;
import com.syvetra.aether.MessageHandler;
import com.syvetra.pandaavapi.utils.Log;

import java.util.ArrayList;

public class SendDataHandler extends BaseHandler {

    private Request request = null;

    public SendDataHandler() {
        super.setState(MessageHandler.HandlerState.SendData);
    }

    @Override
    public boolean parse(String data) {
        boolean bParsed = false;

        try {

            bParsed = super.parse(data);
            if (bParsed) {
                request = (new Gson()).fromJson(data, Request.class);
                bParsed = true;
            }

        } catch (Exception Ex) {
            Log.exception(Ex);
        }

        return bParsed;

    }

    public ArrayList<AetherFeature> getFeatures() {

        ArrayList<AetherFeature> features = null;

        try {
            // Returns null when no request was parsed or when the list is null or empty. valueOf
            // throws for an unknown or null name; the exception is logged, and the list is
            // returned holding only the names converted before it.
            if ((request != null) && (request.features != null) && (request.features.isEmpty() == false)) {
                features = new ArrayList<>();
                for (String feature: request.features) {
                    features.add(AetherFeature.valueOf(feature));
                }
            }
        } catch (Exception Ex) {
                Log.exception(Ex);
        }

        return features;
    }

    private class Request {
        @SerializedName("Features")
        public ArrayList<String> features = new ArrayList<>();
    }
}
