/*
 * Contract for messages exchanged with the wearable: each has a kind and an action, converts to
 * and from a DataMap, and is Parcelable for passing within Android.
 */
package com.syvetra.wearapi.dataModel;

import android.os.Parcelable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.syvetra.wearapi.WearConstants;

public interface IWearMessage extends Parcelable {
    void setMessageCategory(WearConstants.WearMessageKind category);
    WearConstants.WearMessageKind getMessageCategory();
    void setMessageType(WearConstants.WearAction action);
    WearConstants.WearAction getMessageType();
    DataMap toDataMap();
    void fromDataMap(GoogleApiClient apiClient, DataMap data);
}
