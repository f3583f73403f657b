/*
 * Base for replies that carry an "Actions" object; Gson maps it to an ActionsPayload, which
 * getActions returns.
 */
package com.syvetra.aether;

import com.google.gson.annotations.SerializedName;

public class ActionsHolder {
    @SerializedName("Actions")
    public Request.ActionsPayload actions;


    public Request.ActionsPayload getActions() {
        return actions;
    }

    public void setActions(Request.ActionsPayload actions) {
        this.actions = actions;
    }
}
