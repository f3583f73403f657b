/*
 * Builds a read-only message from a received DataMap: the type string, timestamp, optional nested
 * data bundle, optional photo asset and coordinates. Any exception while reading, including one
 * from loading the photo, makes fromDataMap return null instead of a partial message, so callers
 * must null-check.
 */
package com.syvetra.wearapi;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataMap;
import com.syvetra.pandaavapi.utils.Log;

public class WearMessage {

    private long timestamp;
    private String type;
    private Bundle data;
    private Bitmap photo;
    private Double latitude;
    private Double longitude;

    public static WearMessage fromDataMap(GoogleApiClient googleApiClient, DataMap dataMap) {
        WearMessage wearMessage = new WearMessage();

        try {
            wearMessage.type = dataMap.getString(WearConstants.KEY_TYPE);
            wearMessage.timestamp = dataMap.getLong(WearConstants.KEY_TIMESTAMP);

            DataMap dataMapBundle = dataMap.getDataMap(WearConstants.KEY_DATA);
            if (dataMapBundle != null) {
                wearMessage.data = dataMapBundle.toBundle();
            }
            Asset photoAssets = dataMap.getAsset(WearConstants.KEY_PHOTO);
            if(photoAssets != null) {
                wearMessage.photo = WearImageUtils.loadBitmapFromAsset(googleApiClient, photoAssets);
            }
            // DataMap.getDouble yields 0.0 for a missing key, so after a successful read latitude
            // and longitude are never null and a missing coordinate reads as 0.0.
            wearMessage.latitude = dataMap.getDouble(WearConstants.KEY_LATITUDE);
            wearMessage.longitude= dataMap.getDouble(WearConstants.KEY_LONGITUDE);
        }catch(Exception e ){
            Log.exception(e);
            wearMessage = null;
        }
        return wearMessage;
    }

    public String getType() {
        return type;
    }

    public Bundle getData() {
        return data;
    }

    /**
     * The primitive timestamp is boxed here, and a map without the key gives 0.
     */
    public Long getTimestamp() {
        return timestamp;
    }


    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Bitmap getPhoto() {
        return photo;
    }
}
