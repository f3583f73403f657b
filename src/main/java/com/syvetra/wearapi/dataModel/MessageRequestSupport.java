/*
 * Carries a support request whose only payload is a SupportEvent. The event is encoded by ordinal
 * in a DataMap under "support_event" for the wearable link, and after the base fields in a Parcel.
 * The default constructor marks the message as a REQUEST_SUPPORT request, while the Parcel
 * constructor relies on the base read to restore category and type.
 */
package com.syvetra.wearapi.dataModel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.wearapi.WearConstants;

public class MessageRequestSupport extends WearMessage {


    public static final Parcelable.Creator<MessageRequestSupport> CREATOR = new Parcelable.Creator<MessageRequestSupport>() {
        @Override
        public MessageRequestSupport createFromParcel(Parcel pIn) {
            return new MessageRequestSupport(pIn);
        }

        @Override
        public MessageRequestSupport[] newArray(int pSize) {
            return new MessageRequestSupport[pSize];
        }
    };


    public static final String LOG_TAG = "MessageRequestSupport";

    /**
     * Sent by ordinal, so EVENT_LOG_TRANSFER travels as 2 and decodes back through values()[2].
     * Reordering the constants breaks peers built with the old order.
     */
    public enum SupportEvent
    {
          EVENT_LOG_ACTIVATE
        , EVENT_LOG_DEACTIVATE
        , EVENT_LOG_TRANSFER
        , EVENT_UNKNOWN
    }

    /**
     * Defaults to EVENT_UNKNOWN, so a message built without setSupportEvent still serializes
     * instead of calling ordinal() on null.
     */
    private SupportEvent supportEvent = SupportEvent.EVENT_UNKNOWN;

    public MessageRequestSupport() {
        setMessageCategory(WearConstants.WearMessageKind.MESSAGE_REQUEST);
        setMessageType(WearConstants.WearAction.REQUEST_SUPPORT);
    }

    public void setSupportEvent(SupportEvent event)
    {
        supportEvent = event;
    }
    public SupportEvent getSupportEvent()
    {
        return supportEvent;
    }

    @Override
    public DataMap toDataMap() {
        Log.d(LOG_TAG, "toDataMap");
        DataMap dataMap = new DataMap();
        dataMap.putInt("support_event",supportEvent.ordinal());
        return dataMap;
    }

    @Override
    public void fromDataMap(GoogleApiClient apiClient, DataMap dataMap) {
        Log.d(LOG_TAG, "fromDataMap");

            // There is no try/catch around this read. An ordinal outside values() therefore
            // propagates an ArrayIndexOutOfBoundsException to the caller instead of being logged.
            supportEvent = SupportEvent.values()[dataMap.getInt("support_event")];
    }

    /***********************************************************************************************
     *  PARCELABLE
     **********************************************************************************************/
    @Override
    public int describeContents() {
        return 0;
    }

    public MessageRequestSupport (Parcel pIn)
    {
        readFromParcel(pIn);
    }

    private void readFromParcel(Parcel pIn)
    {
        readBaseFromParcel(pIn);
        this.supportEvent = SupportEvent.values()[pIn.readInt()];
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        writeBaseToParcel(out, flags);
        out.writeInt(supportEvent.ordinal());
    }
}
