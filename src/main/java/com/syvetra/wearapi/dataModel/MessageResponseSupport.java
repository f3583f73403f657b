/*
 * Carries a support payload of raw bytes as a response message, both over the Wearable data layer
 * and through an Android Parcel. toDataMap packs the bytes as an Asset next to a size int, and
 * fromDataMap reads them back, fetching the asset bytes through the given GoogleApiClient. The
 * Parcel form writes the base type and category first, then the size, then the bytes, and
 * readFromParcel expects exactly that order.
 */
package com.syvetra.wearapi.dataModel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataMap;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.wearapi.WearConstants;
import com.syvetra.wearapi.WearImageUtils;

public class MessageResponseSupport extends WearMessage {
    public final static Parcelable.Creator<MessageResponseSupport> CREATOR = new Parcelable.Creator() {
        public MessageResponseSupport newInstance(Parcel in) {
            return new MessageResponseSupport(in);
        }

        public MessageResponseSupport[] newArrayOf(int size) {
            return new MessageResponseSupport[size];
        }

        @Override
        public Object createFromParcel(Parcel parcel) {
            return newInstance(parcel);
        }

        @Override
        public Object[] newArray(int i) {
            return newArrayOf(i);
        }


    };
    public static final String TAG = "MessageResponseSupport";
    private byte[] supportInfo;
    /**
     * Byte count sent with the payload; setSupportInfo keeps it equal to supportInfo.length, and
     * writeToParcel writes the bytes only when it is above zero.
     */
    int supportInfoSize;

    public MessageResponseSupport() {
        setMessageCategory(WearConstants.WearMessageKind.MESSAGE_RESPONSE);
        setMessageType(WearConstants.WearAction.RESPONSE_SUPPORT);
    }

    @Override
    public DataMap toDataMap() {
        Log.d(TAG, "toDataMap");
        DataMap datamap = null;
        // With no payload this returns null instead of an empty map, so callers must check the
        // result.
        if (supportInfo == null) {
            Log.e(TAG, "toDataMap: support info is null");
        } else {
            datamap = new DataMap();

            Asset photoAsset = Asset.createFromBytes(supportInfo);

            datamap.putInt("support_info_size", supportInfoSize);

            datamap.putAsset("support_info", photoAsset);
        }
        return datamap;
    }

    @Override
    public void fromDataMap(GoogleApiClient googleApiClient, DataMap dataMap) {
        Log.d(TAG, "fromDataMap");
        try {
            // Cleared first so that a missing asset or a failed read leaves null, not bytes from
            // an earlier message; exceptions are logged and not rethrown.
            supportInfo = null;

            supportInfoSize = dataMap.getInt("support_info_size");
            Asset photoAsset = dataMap.getAsset("support_info");
            if (photoAsset != null) {
                supportInfo = WearImageUtils.readAssetBytes(googleApiClient, photoAsset);

            } else {
                Log.w(TAG, "fromDataMap: photo asset can't be read from datamap");
            }
        } catch (Exception ex) {
            Log.exception(ex);
        }

    }

    public byte[] getSupportInfo() {
        return supportInfo;
    }

    /**
     * A null argument is ignored, so the previous payload and size stay.
     */
    public void setSupportInfo(byte[] val) {
        if (val != null) {
            supportInfo = val;
            supportInfoSize = supportInfo.length;
        }
    }

    public MessageResponseSupport(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private void readFromParcel(Parcel in) {
        readBaseFromParcel(in);
        supportInfoSize = in.readInt();
        // Mirrors writeToParcel: a size of 0 or the -1 marker yields a null payload.
        if (supportInfoSize > 0) {
            supportInfo = new byte[supportInfoSize];
            in.readByteArray(supportInfo);
        } else {
            supportInfo = null;
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        writeBaseToParcel(parcel, i);

        // Example: after setSupportInfo(new byte[3]) this writes 3 and then the three bytes. An
        // empty array gives a size of 0, so -1 is written and the reader ends up with null.
        if ((supportInfoSize > 0) && (supportInfo != null)) {
            parcel.writeInt(supportInfoSize);
            parcel.writeByteArray(supportInfo);
        } else {
            parcel.writeInt(-1);
        }

    }
}
