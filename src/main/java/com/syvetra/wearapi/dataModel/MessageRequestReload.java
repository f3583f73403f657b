/*
 * Request of kind MESSAGE_REQUEST and action REQUEST_RELOAD with no fields of its own: the DataMap
 * is empty and the parcel carries only the base part, so the action is the whole request.
 */
package com.syvetra.wearapi.dataModel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.wearapi.WearConstants;

public class MessageRequestReload extends WearMessage {

    public final static String NAME = "MessageRequestReload";

    public MessageRequestReload() {
        this.setMessageCategory(WearConstants.WearMessageKind.MESSAGE_REQUEST);
        this.setMessageType(WearConstants.WearAction.REQUEST_RELOAD);
    }

    @Override
    public DataMap toDataMap() {
        Log.d(NAME,"toDataMap");
        return new DataMap();
    }

    @Override
    public void fromDataMap(GoogleApiClient apiClient,DataMap dataMap) {
        Log.d(NAME,"fromDataMap");
    }

    public MessageRequestReload(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The base part is all the parcel holds, so this must stay paired with writeBaseToParcel.
     */
    private void readFromParcel(Parcel in) {
        readBaseFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        writeBaseToParcel(out,flags);
    }

    /**
     * Android rebuilds the message from a Parcel through this field named CREATOR.
     */
    public static final Parcelable.Creator<MessageRequestReload> CREATOR = new Parcelable.Creator<MessageRequestReload>() {
        public MessageRequestReload createFromParcel(Parcel in) {
            return new MessageRequestReload(in);
        }

        public MessageRequestReload[] newArray(int size) {
            return new MessageRequestReload[size];
        }
    };
}
