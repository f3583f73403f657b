/*
 * Carries a RESPONSE_LOCATION response holding one latitude/longitude pair as doubles. toDataMap
 * and fromDataMap move them under "latitude" and "longitude". The Parcel path writes them after
 * the base fields, latitude first.
 */
package com.syvetra.wearapi.dataModel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.wearapi.WearConstants;

public class MessageResponseLocation extends WearMessage {


    public static final Parcelable.Creator<MessageResponseLocation> CREATOR = new Parcelable.Creator<MessageResponseLocation>() {
        @Override
        public MessageResponseLocation createFromParcel(Parcel pIn) {
            return new MessageResponseLocation(pIn);
        }

        @Override
        public MessageResponseLocation[] newArray(int pSize) {
            return new MessageResponseLocation[pSize];
        }
    };

    public static final String LOG_TAG = "MessageResponseLocation";

    /**
     * Both coordinates default to 0.0 and are stored exactly as given; no setter checks their
     * range.
     */
    private double latitude;
    private double longitude;


    public MessageResponseLocation() {
        setMessageCategory(WearConstants.WearMessageKind.MESSAGE_RESPONSE);
        setMessageType(WearConstants.WearAction.RESPONSE_LOCATION);
    }

    @Override
    public DataMap toDataMap() {
        Log.d(LOG_TAG, "toDataMap");
        DataMap dataMap = new DataMap();
        dataMap.putDouble("latitude",latitude);
        dataMap.putDouble("longitude",longitude);
        return dataMap;
    }

    @Override
    public void fromDataMap(GoogleApiClient apiClient, DataMap dataMap) {
        Log.d(LOG_TAG, "fromDataMap");

        // If the second read fails, latitude is already updated while longitude keeps its old
        // value. The exception is only logged.
        try {
            this.latitude = dataMap.getDouble("latitude");
            this.longitude = dataMap.getDouble("longitude");
        }
        catch (Exception e)
        {
            Log.exception(e);
        }
    }

    public double getLatitude()
    {
        return latitude;
    }
    public void setLatitude(double latitude)
    {
        this.latitude = latitude;
    }
    public double getLongitude()
    {
        return longitude;
    }
    public void setLongitude(double longitude)
    {
        this.longitude = longitude;
    }
    /***********************************************************************************************
     *  PARCELABLE
     **********************************************************************************************/
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Does not chain to the default constructor, so category and type come from the base-class
     * fields in the parcel.
     */
    public MessageResponseLocation (Parcel pIn)
    {
        readFromParcel(pIn);
    }

    private void readFromParcel(Parcel pIn)
    {
        readBaseFromParcel(pIn);
        // Read order must match writeToParcel, latitude before longitude. A Parcel carries no
        // field names, so swapped reads would silently exchange the coordinates.
        latitude = pIn.readDouble();
        longitude = pIn.readDouble();
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // Base fields go first because readFromParcel consumes them before the coordinates.
        writeBaseToParcel(out, flags);
        out.writeDouble(latitude);
        out.writeDouble(longitude);
    }
}
