/*
 * Carries a RESPONSE_PHOTO response: a Bitmap plus whether it is an ALERT or ONDEMMAND photo. Over
 * the wearable link, the bitmap becomes an Asset via WearImageUtils and is loaded back with the
 * receiving GoogleApiClient, while the type travels by ordinal. In a Parcel, the bitmap is written
 * as a Parcelable before the type.
 */
package com.syvetra.wearapi.dataModel;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataMap;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.wearapi.WearConstants;
import com.syvetra.wearapi.WearImageUtils;

public class MessageResponsePhoto extends WearMessage {


    public static final Parcelable.Creator<MessageResponsePhoto> CREATOR = new Parcelable.Creator<MessageResponsePhoto>() {
        @Override
        public MessageResponsePhoto createFromParcel(Parcel pIn) {
            return new MessageResponsePhoto(pIn);
        }

        @Override
        public MessageResponsePhoto[] newArray(int pSize) {
            return new MessageResponsePhoto[pSize];
        }
    };


    public static final String LOG_TAG = "MessageResponsePhoto";

    public enum PhotoType
    {
        ALERT
        ,ONDEMMAND
    }

    private Bitmap photo;
    private PhotoType photoType;



    public MessageResponsePhoto() {
        setMessageCategory(WearConstants.WearMessageKind.MESSAGE_RESPONSE);
        setMessageType(WearConstants.WearAction.RESPONSE_PHOTO);
    }

    @Override
    public DataMap toDataMap() {

        // Returns null when no photo is set, so callers must handle a missing DataMap. When a
        // photo is set, photoType must also be set, because its ordinal is read.
        DataMap dataMap = null;

        Log.d(LOG_TAG, "toDataMap");

        if(photo == null)
        {
            Log.e(LOG_TAG, "toDataMap: Photo is null");
        }
        else {
            dataMap = new DataMap();
            dataMap.putAsset("photo",WearImageUtils.toAsset(photo));
            dataMap.putInt("photo_type",this.photoType.ordinal());
        }
        return dataMap;
    }

    @Override
    public void fromDataMap(GoogleApiClient apiClient, DataMap dataMap) {
        Log.d(LOG_TAG, "fromDataMap");

        try {
            // Cleared first so that a missing or unreadable asset leaves photo null instead of
            // keeping a bitmap from an earlier message.
            photo = null;

            Asset a = dataMap.getAsset("photo");

            if(a != null) {
                this.photo = WearImageUtils.loadBitmapFromAsset(apiClient, a);
            }
            else
            {
                Log.w(LOG_TAG,"fromDataMap: photo asset can't be read from datamap");
            }
            // Read even when the asset was missing, so the type can still arrive without a
            // picture; ALERT is 0 and ONDEMMAND is 1.
            photoType = PhotoType.values()[dataMap.getInt("photo_type")];
        }
        catch (Exception e)
        {
            Log.exception(e);
        }
    }

    public Bitmap getPhoto()
    {
        return photo;
    }
    public void setPhoto(Bitmap photo)
    {
        this.photo = photo;
    }

    public PhotoType getPhotoType()
    {
        return this.photoType;
    }
    public void setPhotoType(PhotoType photoType)
    {
        // Because name() is called here, a null photoType throws instead of being stored.
        Log.i(LOG_TAG,"set photo type " + photoType.name());
        this.photoType = photoType;
    }


    /***********************************************************************************************
     *  PARCELABLE
     **********************************************************************************************/
    @Override
    public int describeContents() {
        return 0;
    }

    public MessageResponsePhoto (Parcel pIn)
    {
        readFromParcel(pIn);
    }

    private void readFromParcel(Parcel pIn)
    {
        readBaseFromParcel(pIn);
        // readParcelable yields null when writeToParcel was given a null photo, so a photo-less
        // message still round-trips.
        photo   = pIn.readParcelable(Bitmap.class.getClassLoader());
        photoType = PhotoType.values()[pIn.readInt()];

    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        writeBaseToParcel(out, flags);
        out.writeParcelable(photo,0);
        // photoType must be set before parceling, because ordinal() is called on it.
        out.writeInt(photoType.ordinal());
    }
}
