/*
 * Handler in the CheckScheduledTasks state that reads an optional "Force" flag from its message
 * JSON into a private Request class via Gson. A failed parse is logged, returns false and keeps
 * the earlier request. isForce returns false until a parse succeeds, and also when the message
 * omits the "Force" key.
 */
package com.syvetra.aether.a;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.syvetra.aether.MessageHandler;
import com.syvetra.pandaavapi.utils.Log;

public class CheckScheduledTasksHandler extends BaseHandler {

    private Request request = null;

    public CheckScheduledTasksHandler() {
        super.setState(MessageHandler.HandlerState.CheckScheduledTasks);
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
            bParsed = false;
            Log.exception(Ex);
        }

        return bParsed;
    }

    public boolean isForce() {
        return request!=null?request.force:false;
    }

    private class Request {
        @SerializedName("Force")
        boolean force;

    }
}
