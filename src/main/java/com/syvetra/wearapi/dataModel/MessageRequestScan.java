/*
 * Request of kind MESSAGE_REQUEST and action REQUEST_SCAN carrying a scan id string and a
 * ScanAction. Both go into a DataMap under scan_id and scan_action and into a parcel after the
 * base part, the action as its enum ordinal.
 */
package com.syvetra.wearapi.dataModel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.wearapi.WearConstants;

public class MessageRequestScan extends WearMessage {

    public final static String NAME = "MessageRequestScan";

    /**
     * Sent by ordinal, so constant order must match on both ends.
     */
    public enum ScanAction {
        ACTION_START,
        ACTION_STOP
    };

    /**
     * Defaults apply only through the no-argument constructor; the Parcel constructor overwrites
     * both.
     */
    private String scanId="0";
    private ScanAction scanAction=ScanAction.ACTION_START;


    public MessageRequestScan() {
        this.setMessageCategory(WearConstants.WearMessageKind.MESSAGE_REQUEST);
        this.setMessageType(WearConstants.WearAction.REQUEST_SCAN);


    }

    /**
     * Category and action are not set by the no-argument constructor on this path.
     */
    public MessageRequestScan(Parcel in) {
        readFromParcel(in);
    }

    public void setScanId(String id) {
        scanId=id;
    }

    public String getScanId() {
        return scanId;
    }

    public void setScanAction(ScanAction action) {
        scanAction=action;
    }

    public ScanAction getScanAction() {
        return scanAction;
    }

    @Override
    public DataMap toDataMap() {
        Log.d(NAME,"toDataMap");
        DataMap dataMap = new DataMap();
        dataMap.putString("scan_id", scanId);
        dataMap.putInt("scan_action", scanAction.ordinal());


        return dataMap;
    }

    @Override
    public void fromDataMap(GoogleApiClient apiClient, DataMap dataMap) {
        Log.d(NAME, "fromDataMap");
        try {

            // A missing scan_id yields null, replacing the default; a missing scan_action reads as
            // 0, ACTION_START. A bad ordinal throws, is logged, and leaves scanAction unchanged
            // after scanId was already updated.
            scanId = dataMap.getString("scan_id");
            scanAction=ScanAction.values()[dataMap.getInt("scan_action")];


        } catch (Exception ex) {
            Log.exception(ex);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order mirrors writeToParcel: base, id, ordinal; an out-of-range ordinal throws to the
     * caller.
     */
    private void readFromParcel(Parcel in) {
        readBaseFromParcel(in);
        scanId=in.readString();
        scanAction=ScanAction.values()[in.readInt()];

    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        writeBaseToParcel(out,flags);

        out.writeString(scanId);
        out.writeInt(scanAction.ordinal());
    }

    /**
     * Android finds this field by the name CREATOR to rebuild the message from a Parcel.
     */
    public static final Parcelable.Creator<MessageRequestScan> CREATOR = new Parcelable.Creator<MessageRequestScan>() {
        public MessageRequestScan createFromParcel(Parcel in) {
            return new MessageRequestScan(in);
        }

        public MessageRequestScan[] newArray(int size) {
            return new MessageRequestScan[size];
        }
    };

}
