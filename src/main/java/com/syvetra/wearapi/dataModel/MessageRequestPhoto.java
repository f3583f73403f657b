/*
 * Request of kind MESSAGE_REQUEST and action REQUEST_PHOTO with a width, a height and a
 * PhotoAction, exchanged as DataMap ints and parcelled after the base part. The action travels as
 * its enum ordinal in both forms.
 */
package com.syvetra.wearapi.dataModel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.wearapi.WearConstants;

public class MessageRequestPhoto extends WearMessage {

    public final static String NAME = "MessageRequestPhoto";

    /**
     * Order of constants is the wire format, since both encodings use ordinal(); reordering or
     * inserting constants changes what the other side decodes.
     */
    public enum PhotoAction {
        ACTION_TAKE_PHOTO,
        ACTION_SAVE_TO_GALLERY,
        ACTION_SHOW_IN_PHONE,
        ACTION_DELETE_PHOTO
    };

    private int width;
    private int height;
    private PhotoAction photoAction;

    public MessageRequestPhoto() {
        this.setMessageCategory(WearConstants.WearMessageKind.MESSAGE_REQUEST);
        this.setMessageType(WearConstants.WearAction.REQUEST_PHOTO);
    }

    public void setPhotoAction(PhotoAction action) {
        photoAction=action;
    }

    public PhotoAction getPhotoAction() {
        return photoAction;
    }

    @Override
    public DataMap toDataMap() {
        Log.d(NAME,"toDataMap");
        DataMap dataMap = new DataMap();
        dataMap.putInt("width", width);
        dataMap.putInt("height", height);

        // photoAction must be set before this call, as ordinal() is invoked on it directly.
        dataMap.putInt("photo_action",photoAction.ordinal());

        return dataMap;
    }

    @Override
    public void fromDataMap(GoogleApiClient apiClient,DataMap dataMap) {
        Log.d(NAME,"fromDataMap");
        try {
            width = dataMap.getInt("width");
            height = dataMap.getInt("height");
            // Missing photo_action reads as 0, ACTION_TAKE_PHOTO; an out-of-range ordinal throws,
            // is logged, and leaves photoAction unchanged while width and height are already
            // updated.
            photoAction=PhotoAction.values()[dataMap.getInt("photo_action")];
        }catch (Exception ex) {
            Log.exception(ex);
        }

    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Runs without the no-argument constructor, so category and action are not set by it here.
     */
    public MessageRequestPhoto(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order must match writeToParcel: base, width, height, ordinal. Unlike fromDataMap, an
     * out-of-range ordinal here throws to the caller.
     */
    private void readFromParcel(Parcel in) {
        readBaseFromParcel(in);

        width=in.readInt();
        height=in.readInt();

        photoAction=PhotoAction.values()[in.readInt()];



    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        writeBaseToParcel(out,flags);

        out.writeInt(width);
        out.writeInt(height);
        out.writeInt(photoAction.ordinal());

    }

    /**
     * Required under this name for Android to recreate the message from a Parcel.
     */
    public static final Parcelable.Creator<MessageRequestPhoto> CREATOR = new Parcelable.Creator<MessageRequestPhoto>() {
        public MessageRequestPhoto createFromParcel(Parcel in) {
            return new MessageRequestPhoto(in);
        }

        public MessageRequestPhoto[] newArray(int size) {
            return new MessageRequestPhoto[size];
        }
    };
}
