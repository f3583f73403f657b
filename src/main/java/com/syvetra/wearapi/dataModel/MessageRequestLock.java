/*
 * Request of kind MESSAGE_REQUEST and action REQUEST_LOCK carrying a password string, put in a
 * DataMap under param_password and parcelled as a string after the base part.
 */
package com.syvetra.wearapi.dataModel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.wearapi.WearConstants;

public class MessageRequestLock extends WearMessage {

    public final static String NAME = "MessageRequestLock";

    private String password;

    public MessageRequestLock() {
        this.setMessageCategory(WearConstants.WearMessageKind.MESSAGE_REQUEST);
        this.setMessageType(WearConstants.WearAction.REQUEST_LOCK);
    }

    @Override
    public DataMap toDataMap() {
        Log.d(NAME,"toDataMap");
        DataMap dataMap = new DataMap();
        dataMap.putString("param_password", password);
        return dataMap;
    }

    @Override
    public void fromDataMap(GoogleApiClient apiClient,DataMap dataMap) {
        Log.d(NAME,"fromDataMap");
        try{

            password=dataMap.getString("param_password");

        }catch (Exception ex) {
            Log.exception(ex);
        }

    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String pwd) {
        password=pwd;
    }

    /**
     * The no-argument constructor is not run, so category and action are not set by it here.
     */
    public MessageRequestLock(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads base part then string, matching writeToParcel; Parcel string methods carry null as
     * well as text.
     */
    private void readFromParcel(Parcel in) {
        readBaseFromParcel(in);
        password =in.readString();

    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        writeBaseToParcel(out,flags);
        out.writeString(password);
    }

    /**
     * Android rebuilds the message from a Parcel through this field, found by the name CREATOR.
     */
    public static final Parcelable.Creator<MessageRequestLock> CREATOR = new Parcelable.Creator<MessageRequestLock>() {
        public MessageRequestLock createFromParcel(Parcel in) {
            return new MessageRequestLock(in);
        }

        public MessageRequestLock[] newArray(int size) {
            return new MessageRequestLock[size];
        }
    };


}
