/*
 * Carries a request asking the other side to show one of two screens, with the choice encoded as
 * the enum's ordinal. toDataMap and fromDataMap move that ordinal through a wearable DataMap under
 * "screen_to_show". writeToParcel and the Parcel constructor write it after the base-class fields.
 * Both paths only work if sender and receiver share the same ScreenToShow order.
 */
package com.syvetra.wearapi.dataModel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.wearapi.WearConstants;

public class MessageRequestShowScreen extends WearMessage {

    public static final Parcelable.Creator<MessageRequestShowScreen> CREATOR = new Parcelable.Creator<MessageRequestShowScreen>() {
        @Override
        public MessageRequestShowScreen createFromParcel(Parcel pIn) {
            return new MessageRequestShowScreen(pIn);
        }

        @Override
        public MessageRequestShowScreen[] newArray(int pSize) {
            return new MessageRequestShowScreen[pSize];
        }
    };


    public static final String LOG_TAG = "MessageRequestShowScreen";

    /**
     * Only each constant's position crosses the wire: SCREEN_LICENSE is sent as 0 and
     * SCREEN_ANTITHEFT_ACTIVATION as 1. Inserting or reordering constants therefore changes which
     * screen an existing peer shows.
     */
    public enum ScreenToShow
    {
        SCREEN_LICENSE,
        SCREEN_ANTITHEFT_ACTIVATION
    }

    /**
     * Starts null and must be set before toDataMap or writeToParcel, since both call ordinal() on
     * it.
     */
    private ScreenToShow screenToShow;

    public MessageRequestShowScreen() {
        setMessageCategory(WearConstants.WearMessageKind.MESSAGE_REQUEST);
        setMessageType(WearConstants.WearAction.REQUEST_SHOW_SCREEN);
    }

    public void setScreenToShow(ScreenToShow screen)
    {
        this.screenToShow = screen;
    }
    public ScreenToShow getScreenToShow()
    {
        return this.screenToShow;
    }

    @Override
    public DataMap toDataMap() {
        Log.d(LOG_TAG, "toDataMap");
        DataMap dataMap = new DataMap();
        dataMap.putInt("screen_to_show",screenToShow.ordinal());
        return dataMap;
    }

    @Override
    public void fromDataMap(GoogleApiClient apiClient, DataMap dataMap) {
        Log.d(LOG_TAG, "fromDataMap");

        try {
            // An index outside values() throws here and is only logged, so screenToShow keeps its
            // previous value.
            this.screenToShow = ScreenToShow.values()[dataMap.getInt("screen_to_show")];
         }
        catch (Exception e)
        {
            Log.exception(e);
        }
    }

    /***********************************************************************************************
     *  PARCELABLE
     **********************************************************************************************/
    @Override
    public int describeContents() {
        return 0;
    }

    public MessageRequestShowScreen (Parcel pIn)
    {
        readFromParcel(pIn);
    }

    private void readFromParcel(Parcel pIn)
    {
        readBaseFromParcel(pIn);
        this.screenToShow = ScreenToShow.values()[pIn.readInt()];
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        writeBaseToParcel(out, flags);
        out.writeInt(screenToShow.ordinal());
    }
}
