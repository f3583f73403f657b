/*
 * Reports a single flag, whether devices are connected, as a RESPONSE_CONNECTIVITY_STATUS
 * response. toDataMap and fromDataMap carry it as a boolean under "devices_connected". The Parcel
 * path stores it after the base fields as an int.
 */
package com.syvetra.wearapi.dataModel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.wearapi.WearConstants;

public class MessageResponseConnectivity extends WearMessage {

    public static final Parcelable.Creator<MessageResponseConnectivity> CREATOR = new Parcelable.Creator<MessageResponseConnectivity>() {
        @Override
        public MessageResponseConnectivity createFromParcel(Parcel pIn) {
            return new MessageResponseConnectivity(pIn);
        }

        @Override
        public MessageResponseConnectivity[] newArray(int pSize) {
            return new MessageResponseConnectivity[pSize];
        }
    };


    public static final String LOG_TAG = "MessageResponseConnectivity";

    /**
     * Defaults to false, so a response sent without calling setDevicesConnected reports
     * disconnected.
     */
    private boolean devicesConnected;


    public MessageResponseConnectivity()
    {
        setMessageCategory(WearConstants.WearMessageKind.MESSAGE_RESPONSE);
        setMessageType(WearConstants.WearAction.RESPONSE_CONNECTIVITY_STATUS);
    }

    @Override
    public DataMap toDataMap() {
        Log.d(LOG_TAG, "toDataMap");
        DataMap dataMap = new DataMap();
        dataMap.putBoolean("devices_connected",devicesConnected);
        return dataMap;
    }

    @Override
    public void fromDataMap(GoogleApiClient apiClient, DataMap dataMap) {
        Log.d(LOG_TAG, "fromDataMap");

        try {
            // If this read fails, the exception is only logged and devicesConnected keeps the
            // value it had before the call.
            this.devicesConnected = dataMap.getBoolean("devices_connected");
        }
        catch (Exception e)
        {
            Log.exception(e);
        }
    }

    public boolean getDevicesConnected()
    {
        return devicesConnected;
    }
    public void setDevicesConnected(boolean devicesConnected)
    {
        this.devicesConnected = devicesConnected;
    }


    /***********************************************************************************************
     *  PARCELABLE
     **********************************************************************************************/
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Does not run the default constructor, so message category and type come only from what
     * readBaseFromParcel restores.
     */
    public MessageResponseConnectivity (Parcel pIn)
    {
        readFromParcel(pIn);
    }

    private void readFromParcel(Parcel pIn)
    {
        readBaseFromParcel(pIn);
        // Any nonzero int counts as true. writeToParcel emits 1 or 0, so true round-trips as 1 and
        // back to true.
        this.devicesConnected = (pIn.readInt() != 0);
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        writeBaseToParcel(out, flags);
        // The flag must stay after the base fields to match the read order in readFromParcel.
        out.writeInt(devicesConnected ? 1 : 0);
    }
}
