/*
 * Gson model mapping the JSON key contacts to a list of contact block items.
 */
package com.syvetra.phonecallcontrol;

import com.google.gson.annotations.SerializedName;
import com.syvetra.phonecallcontrol.models.ContactBlockItemModel;

import java.util.ArrayList;

public class ContactsData {

    @SerializedName("contacts")
    ArrayList<ContactBlockItemModel> contacts;

}
