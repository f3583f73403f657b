/*
 * Gson model of a blocked-calls report: the total and new blocked-call counts plus the list of
 * blocked contacts, each mapped by its JSON key.
 */
package com.syvetra.phonecallcontrol;

import com.google.gson.annotations.SerializedName;
import com.syvetra.phonecallcontrol.models.BlockedContactModel;

import java.util.ArrayList;

public class BlockedCallsReport {
    @SerializedName("totalBlockedCalls")
    int totalBlockedCalls;

    @SerializedName("newBlockedCalls")
    int newBlockedCalls;

    @SerializedName("blockedCalls")
    ArrayList<BlockedContactModel> blockedCalls;


}
