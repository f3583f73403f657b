/*
 * Request of kind MESSAGE_REQUEST and action REQUEST_SET_ALARM carrying one boolean, sent in a
 * DataMap under alarm_state and parcelled as an int after the base part.
 */
package com.syvetra.wearapi.dataModel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.wearapi.WearConstants;

public class MessageRequestAlarm extends WearMessage {

    public final static String NAME = "MessageRequestAlarm";

    private boolean alarmState;

    public MessageRequestAlarm() {
        this.setMessageCategory(WearConstants.WearMessageKind.MESSAGE_REQUEST);
        this.setMessageType(WearConstants.WearAction.REQUEST_SET_ALARM);
    }

    @Override
    public DataMap toDataMap() {
        Log.d(NAME,"toDataMap");
        DataMap dataMap = new DataMap();
        dataMap.putBoolean("alarm_state", alarmState);
        return dataMap;
    }

    @Override
    public void fromDataMap(GoogleApiClient apiClient,DataMap dataMap) {
        Log.d(NAME,"fromDataMap");
        try {

            alarmState = dataMap.getBoolean("alarm_state");

        }catch (Exception ex) {
            Log.exception(ex);
        }

    }

    public boolean getAlarmState() {
        return alarmState;
    }

    public void setAlarmState(boolean state) {
        alarmState=state;
    }

    /**
     * Does not run the no-argument constructor, so category and action are not set by it here.
     */
    public MessageRequestAlarm(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must read in the exact order writeToParcel writes: base part first, then the int where any
     * non-zero value means true.
     */
    private void readFromParcel(Parcel in) {
        readBaseFromParcel(in);
        alarmState = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        writeBaseToParcel(out,flags);
        out.writeInt(alarmState ? 1 : 0);
    }

    /**
     * Android finds this field by the name CREATOR to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<MessageRequestAlarm> CREATOR = new Parcelable.Creator<MessageRequestAlarm>() {
        public MessageRequestAlarm createFromParcel(Parcel in) {
            return new MessageRequestAlarm(in);
        }

        public MessageRequestAlarm[] newArray(int size) {
            return new MessageRequestAlarm[size];
        }
    };
}
