/*
 * Locates a content item by one string value, which also serves as its descriptor. The type is
 * LOCATOR_TYPE_CONTENT unless a parcel carries a different type name. The parcel holds the type
 * name followed by the value, and they are read back in that order.
 */
package com.syvetra.engine.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

public class LocatorContent implements ILocator {

    public static final Parcelable.Creator<LocatorContent> CREATOR = new Parcelable.Creator<LocatorContent>() {
        @Override
        public LocatorContent createFromParcel(Parcel parcel) {
            return new LocatorContent(parcel);
        }

        @Override
        public LocatorContent[] newArray(int size) {
            return new LocatorContent[size];
        }
    };

    //-------------------------------------------------
    // Class members
    //-------------------------------------------------
    private LocatorType type = LocatorType.LOCATOR_TYPE_CONTENT;
    /**
     * The default constructor sets this to an empty string. The String constructor and setValue
     * store whatever they are given, including null, and the parcel carries null through
     * unchanged.
     */
    private String value;

    public LocatorContent(Parcel parcel) {
        readFromParcel(parcel);
    }

    public LocatorContent() {
        this.value = "";
    }

    public LocatorContent(String value) {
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
        // Overwrites the default type with the name written by writeToParcel; valueOf throws if
        // the name is not a LocatorType constant.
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
        // The descriptor is the raw value, so a locator built with the default constructor reports
        // an empty descriptor.
        return value;
    }

}
