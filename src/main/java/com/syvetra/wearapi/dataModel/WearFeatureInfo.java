/*
 * Describes one wearable feature as an eWearFeatureId plus four boolean flags. It converts to and
 * from JSON with Gson, using the @SerializedName keys rather than the field names. It also
 * converts to and from a Parcel: the id goes first as its enum name, then the four flags as 1 or 0
 * ints, in a fixed order that readFromParcel mirrors.
 */
package com.syvetra.wearapi.dataModel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.syvetra.pandaavapi.utils.Log;

/**
 * Class which will store the information
 * associated to a Wearable feature
 */

public class WearFeatureInfo implements Parcelable {
    public final static String TAG = "FeatureInfo";

    /**
     * Lets Parcel rebuild instances; createFromParcel and newArray forward to the typed helpers,
     * which call the Parcel constructor.
     */
    public static final Parcelable.Creator<WearFeatureInfo> CREATOR = new Parcelable.Creator() {
        public WearFeatureInfo newInstance(Parcel in) {
            return new WearFeatureInfo(in);
        }

        public WearFeatureInfo[] newArrayOf(int size) {
            return new WearFeatureInfo[size];
        }

        @Override
        public Object createFromParcel(Parcel source) {
            return newInstance(source);
        }

        @Override
        public Object[] newArray(int size) {
            return newArrayOf(size);
        }
    };
    /**
     * The JSON keys come from these annotation values, not from the field names. Renaming a field
     * keeps the JSON unchanged, but editing a value breaks reading JSON written with the old key.
     */
    @SerializedName(value = "wear_feature_id")
    public eWearFeatureId featureId;
    @SerializedName(value = "wear_feature_available")
    public boolean available;
    @SerializedName(value = "wear_feature_visible")
    public boolean visible;
    @SerializedName(value = "wear_feature_purchable")
    public boolean purchasable;
    @SerializedName(value = "wear_feature_AT_dependant")
    public boolean atDependant;


    public WearFeatureInfo() {

    }

    public WearFeatureInfo(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must read in the same order writeToParcel writes. valueOf throws IllegalArgumentException
     * for a name that matches no constant, and a null string leaves featureId unset.
     */
    private void readFromParcel(Parcel in) {
        // Features
        String featueStr = in.readString();
        if (featueStr != null) {
            setFeatureId(eWearFeatureId.valueOf(featueStr));
        }
        // Any int other than 1 is read as false.
        setAvailable(in.readInt() == 1);
        setVisible(in.readInt() == 1);
        setPurchasable(in.readInt() == 1);
        setAtDependant(in.readInt() == 1);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // featureId must be set before writing, because toString on null throws
        // NullPointerException.
        dest.writeString(featureId.toString());

        dest.writeInt(available ? 1 : 0);
        dest.writeInt(visible ? 1 : 0);
        dest.writeInt(purchasable ? 1 : 0);
        dest.writeInt(atDependant ? 1 : 0);
    }


    /**
     * Method used to serialize the object into a string
     *
     * @return the object serialized into a JSON formatted string
     */
    public String toJson() {
        // Gson writes each enum by its constant name, and pretty printing adds newlines and
        // indentation to the string.
        String json = new GsonBuilder()
                .setPrettyPrinting()
                .create()
                .toJson(this);

        Log.d(TAG, "toJson ok ");
        return json;
    }

    /**
     * Method used to create the object from a JSON data string
     *
     * @param jsonData string that contains the object data formatted in JSON format
     * @return the created object instance
     */
    static public WearFeatureInfo fromJson(String jsonData) {
        // Returns null when parsing throws, and Gson also returns null for null or empty input.
        // Keys missing from the JSON leave the flags false and featureId null.
        WearFeatureInfo ret = null;

        try {
            ret = new Gson().fromJson(jsonData, WearFeatureInfo.class);
            Log.d(TAG, "fromJson: deserialized ok");
        } catch (Exception e) {
            Log.e(TAG, "fromJson: Exception:");
            Log.exception(e);
        }

        return ret;
    }


    public boolean isPurchasable() {
        return purchasable;
    }

    public void setPurchasable(boolean purchasable) {
        this.purchasable = purchasable;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public eWearFeatureId getFeatureId() {
        return featureId;
    }

    public void setFeatureId(eWearFeatureId featureId) {
        this.featureId = featureId;
    }

    public boolean isAtDependant() {
        return atDependant;
    }

    public void setAtDependant(boolean atDependant) {
        this.atDependant = atDependant;
    }

    /**
     * Constant names are what the Parcel and JSON forms store, so renaming a constant stops data
     * written with the old name from being read.
     */
    public enum eWearFeatureId {
        SCAN,
        ALARM,
        ANCHOR,
        TAKE_PHOTO,
        LOCATE,
        LOCK
    }
}
