/*
 * Locates a file by one string value, which also serves as its descriptor. The type is
 * LOCATOR_TYPE_FILE unless a parcel carries a different type name. The parcel holds the type name
 * and then the value, and they are read back in that order.
 */
package com.syvetra.engine.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

public class LocatorFile implements ILocator {

    public static final Parcelable.Creator<LocatorFile> CREATOR = new Parcelable.Creator<LocatorFile>() {
        @Override
        public LocatorFile createFromParcel(Parcel parcel) {
            return new LocatorFile(parcel);
        }

        @Override
        public LocatorFile[] newArray(int size) {
            return new LocatorFile[size];
        }
    };

    //-------------------------------------------------
    // Class members
    //-------------------------------------------------
    private LocatorType type = LocatorType.LOCATOR_TYPE_FILE;
    /**
     * The default constructor sets this to an empty string. The String constructor and setValue
     * keep whatever they are given, null included, and the parcel passes null through.
     */
    private String value;

    public LocatorFile(Parcel parcel) {
        readFromParcel(parcel);
    }

    public LocatorFile() {
        this.value = "";
    }

    public LocatorFile(String value) {
        this.value = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    //-------------------------------------------------
    // Parcelable implementation
    //-------------------------------------------------
    private void readFromParcel(Parcel parcel) {
        // Replaces the default type with the parcelled name; valueOf throws if that name is not a
        // LocatorType constant.
        type = LocatorType.valueOf(parcel.readString());
        this.value=parcel.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(type.name());
        parcel.writeString(value);
    }


    //-------------------------------------------------
    // Public methods
    //-------------------------------------------------
    /**
     * Returns the locator type
     *
     * @return LocatorType
     */
    @Override
    public LocatorType getType() {
        return type;
    }

    /**
     * Returns the locator value
     *
     * @return String
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the locator value
     *
     * @return void
     */
    public void setValue(String value) {
        this.value = value;
    }
    @Override
    public String getDescriptor() {
        // The descriptor is the value itself, so it is empty for a default-constructed locator.
        return value;
    }

}
