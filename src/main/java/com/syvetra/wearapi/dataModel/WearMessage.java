/*
 * Base for messages that carry a kind and an action and convert to and from a DataMap. Subclasses
 * implement the DataMap conversion and use the two protected helpers to put both enums at the head
 * of their Parcel.
 */
package com.syvetra.wearapi.dataModel;

import android.os.Parcel;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.syvetra.wearapi.WearConstants;

public abstract class WearMessage implements IWearMessage {
    private WearConstants.WearMessageKind messageCategory;
    private WearConstants.WearAction messageType;


    @Override
    public WearConstants.WearMessageKind getMessageCategory() {
        return messageCategory;
    }

    @Override
    public void setMessageCategory(WearConstants.WearMessageKind val) {
        messageCategory = val;
    }

    @Override
    public WearConstants.WearAction getMessageType() {
        return messageType;
    }

    @Override
    public void setMessageType(WearConstants.WearAction val) {
        messageType = val;
    }

    /**
     * Reads the type and then the category, the same order writeBaseToParcel writes them. valueOf
     * throws on a null or unknown name.
     */
    protected void readBaseFromParcel(Parcel in) {
        messageType = WearConstants.WearAction.valueOf(in.readString());
        messageCategory = WearConstants.WearMessageKind.valueOf(in.readString());
    }


    /**
     * Both enums must be set, or toString throws NullPointerException. Subclasses call this first,
     * so the base fields lead the parcel.
     */
    protected void writeBaseToParcel(Parcel parcel, int i) {
        parcel.writeString(messageType.toString());
        parcel.writeString(messageCategory.toString());
    }

    @Override
    public abstract DataMap toDataMap();

    @Override
    public abstract void fromDataMap(GoogleApiClient googleApiClient, DataMap dataMap);
}
