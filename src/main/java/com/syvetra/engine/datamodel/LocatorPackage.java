/*
 * Locates an installed package by one string value, which also serves as its descriptor. The type
 * is LOCATOR_TYPE_PACKAGE unless a parcel carries a different type name. The parcel stores the
 * type name, then the value, and readFromParcel reads them in that order.
 */
package com.syvetra.engine.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

public class LocatorPackage implements ILocator {

    public static final Parcelable.Creator<LocatorPackage> CREATOR = new Parcelable.Creator<LocatorPackage>() {
        @Override
        public LocatorPackage createFromParcel(Parcel parcel) {
            return new LocatorPackage(parcel);
        }

        @Override
        public LocatorPackage[] newArray(int size) {
            return new LocatorPackage[size];
        }
    };

    //-------------------------------------------------
    // Class members
    //-------------------------------------------------
    private LocatorType type = LocatorType.LOCATOR_TYPE_PACKAGE;
    /**
     * The default constructor sets this to an empty string. The String constructor and setValue
     * accept any value, including null, which writeString and readString carry through as null.
     */
    private String value;

    public LocatorPackage(Parcel parcel) {
        readFromParcel(parcel);
    }

    public LocatorPackage() {
        this.value = "";
    }

    public LocatorPackage(String value) {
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
        // The parcelled type name replaces the default; valueOf throws if the name is not a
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
     * @param  value String
     * @return void
     */
    public void setValue(String value) {
        this.value = value;
    }
    @Override
    public String getDescriptor() {
        // The descriptor is the value unchanged, so it is empty for a locator made with the no-arg
        // constructor.
        return value;
    }

}
