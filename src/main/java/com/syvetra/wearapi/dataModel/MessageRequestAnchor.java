/*
 * Request of kind MESSAGE_REQUEST and action REQUEST_ANCHOR_TO_WEARABLE holding one boolean,
 * carried in a DataMap under anchor_state and in a parcel as a 0 or 1 int following the base part.
 */
package com.syvetra.wearapi.dataModel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.wearapi.WearConstants;

public class MessageRequestAnchor extends WearMessage {

    public final static String NAME = "MessageRequestAnchor";

    private boolean anchorState;

    public MessageRequestAnchor() {
        this.setMessageCategory(WearConstants.WearMessageKind.MESSAGE_REQUEST);
        this.setMessageType(WearConstants.WearAction.REQUEST_ANCHOR_TO_WEARABLE);
    }

    @Override
    public DataMap toDataMap() {
        Log.d(NAME,"toDataMap");
        DataMap dataMap = new DataMap();
        dataMap.putBoolean("anchor_state", anchorState);
        return dataMap;
    }

    @Override
    public void fromDataMap(GoogleApiClient apiClient,DataMap dataMap) {
        Log.d(NAME,"fromDataMap");
        try {
            anchorState = dataMap.getBoolean("anchor_state");
        }catch (Exception ex) {
            Log.exception(ex);
        }

    }

    public boolean getAnchorState() {
        return anchorState;
    }

    public void setAnchorState(boolean state) {
        anchorState=state;
    }

    /**
     * Skips the no-argument constructor, so category and action are not assigned by it on this
     * path.
     */
    public MessageRequestAnchor(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order mirrors writeToParcel, base part then flag; a non-zero int becomes true.
     */
    private void readFromParcel(Parcel in) {
        readBaseFromParcel(in);
        anchorState = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        writeBaseToParcel(out,flags);
        out.writeInt(anchorState ? 1 : 0);
    }

    /**
     * Required under this exact name so Android can recreate the message from a Parcel.
     */
    public static final Parcelable.Creator<MessageRequestAnchor> CREATOR = new Parcelable.Creator<MessageRequestAnchor>() {
        public MessageRequestAnchor createFromParcel(Parcel in) {
            return new MessageRequestAnchor(in);
        }

        public MessageRequestAnchor[] newArray(int size) {
            return new MessageRequestAnchor[size];
        }
    };
}
