/*
 * Gson model of an actions reply: a list of FeatureActions, each holding a feature name, an Etag
 * and its ActionEntry list. Each ActionEntry carries an id, a created time, an Action string and
 * an expiration number. ActionInfo and ActionDescriptor, with the action type and the device,
 * issue and customer fields, hang only from the transient actionInfo field, so Gson never fills
 * them from this reply.
 */
package com.syvetra.aether.actions;

import com.syvetra.aether.ActionsHolder;

import java.util.ArrayList;

public class ActionsResponse extends ActionsHolder {

    public class ActionDescriptor {
        @com.google.gson.annotations.SerializedName("DeviceId")
        public String deviceId;
        @com.google.gson.annotations.SerializedName("IssueDescription")
        public String issueDescription;
        @com.google.gson.annotations.SerializedName("ContactEmail")
        public String contactEmail;
        @com.google.gson.annotations.SerializedName("CustomerId")
        public String customerId;
        @com.google.gson.annotations.SerializedName("GlobalCustomerId")
        public String globalCustomerId;
        @com.google.gson.annotations.SerializedName("NationalOrganizationId")
        public String nationalOrganizationId;
    }

    public class ActionInfo {
        @com.google.gson.annotations.SerializedName("ActionType")
        public int actionType;
        @com.google.gson.annotations.SerializedName("ActionDescriptor")
        public ActionDescriptor descriptor;
    }

    public class ActionEntry {
        @com.google.gson.annotations.SerializedName("ActionId")
        public String actionId;
        @com.google.gson.annotations.SerializedName("CreatedTime")
        public String createdTime;
        @com.google.gson.annotations.SerializedName("Action")
        public String action;
        @com.google.gson.annotations.SerializedName("ExecutionWindowExpiration")
        public long executionWindowExpiration;

        /**
         * Transient, so Gson skips it both ways; it stays null until other code assigns it.
         */
        public transient ActionInfo actionInfo;
    }

    public class FeatureActions {
        @com.google.gson.annotations.SerializedName("Feature")
        public String feature;
        @com.google.gson.annotations.SerializedName("Etag")
        public String etag;
        @com.google.gson.annotations.SerializedName("Actions")
        public ArrayList<ActionEntry> actions;

    }

    /**
     * Has no SerializedName, so Gson reads this list from the JSON key featureActions.
     */
    public ArrayList<FeatureActions> featureActions;
}
