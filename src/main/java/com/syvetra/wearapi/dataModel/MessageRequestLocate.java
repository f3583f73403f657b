/*
 * Request of kind MESSAGE_REQUEST and action REQUEST_LOCATE_DEVICE with one boolean flag, carried
 * in a DataMap under last_recorded_location and in a parcel as an int after the base part.
 */
package com.syvetra.wearapi.dataModel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.wearapi.WearConstants;

public class MessageRequestLocate extends WearMessage{

    public final static String NAME = "MessageRequestLocate";

    private boolean locateFlag;

    public MessageRequestLocate() {
        this.setMessageCategory(WearConstants.WearMessageKind.MESSAGE_REQUEST);
        this.setMessageType(WearConstants.WearAction.REQUEST_LOCATE_DEVICE);
    }

    @Override
    public DataMap toDataMap() {
        Log.d(NAME,"toDataMap");
        DataMap dataMap = new DataMap();
        dataMap.putBoolean("last_recorded_location", locateFlag);
        return dataMap;
    }

    @Override
    public void fromDataMap(GoogleApiClient apiClient,DataMap dataMap) {
        Log.d(NAME,"fromDataMap");
        try {
            locateFlag=dataMap.getBoolean("last_recorded_location");
        }catch (Exception ex) {
            Log.exception(ex);
        }

    }

    public boolean getLocateFlag() {
        return locateFlag;
    }

    public void setLocateFlag(boolean flag) {
        locateFlag=flag;
    }

    /**
     * Bypasses the no-argument constructor, so category and action are not set by it here.
     */
    public MessageRequestLocate(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must match writeToParcel's order; 0 maps to false and any other int to true.
     */
    private void readFromParcel(Parcel in) {
        readBaseFromParcel(in);

        locateFlag =(in.readInt()==0?false:true);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        writeBaseToParcel(out,flags);

        out.writeInt(locateFlag ?1:0);
    }

    /**
     * Android locates this field as CREATOR to rebuild the message from a Parcel.
     */
    public static final Parcelable.Creator<MessageRequestLocate> CREATOR = new Parcelable.Creator<MessageRequestLocate>() {
        public MessageRequestLocate createFromParcel(Parcel in) {
            return new MessageRequestLocate(in);
        }

        public MessageRequestLocate[] newArray(int size) {
            return new MessageRequestLocate[size];
        }
    };
}
