/*
 * Gson model whose single field maps the JSON key UserBlockList to a list of user block entries.
 */
package com.syvetra.phonecallcontrol;

import com.google.gson.annotations.SerializedName;
import com.syvetra.phonecallcontrol.models.CallBlockListItemModel;

import java.util.ArrayList;

public class BlockListData {

    @SerializedName("UserBlockList")
    ArrayList<CallBlockListItemModel> userBlockList;
}
