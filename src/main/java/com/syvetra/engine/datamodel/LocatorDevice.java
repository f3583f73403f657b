/*
 * Names the whole device as a scan target. It carries no value, only its LocatorType, and its
 * descriptor is that type's name, which is LOCATOR_TYPE_DEVICE for a new instance. The parcel
 * holds just the type name.
 */
package com.syvetra.engine.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class implements a simple device locator.
 */

public class LocatorDevice implements ILocator {

    public static final Parcelable.Creator<LocatorDevice> CREATOR = new Parcelable.Creator<LocatorDevice>() {
        @Override
        public LocatorDevice createFromParcel(Parcel parcel) {
            return new LocatorDevice(parcel);
        }

        @Override
        public LocatorDevice[] newArray(int size) {
            return new LocatorDevice[size];
        }
    };

    //-------------------------------------------------
    // Class members
    //-------------------------------------------------
    private LocatorType type = LocatorType.LOCATOR_TYPE_DEVICE;

    public LocatorDevice(Parcel parcel) {
        readFromParcel(parcel);
    }


    public LocatorDevice() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    //-------------------------------------------------
    // Parcelable implementation
    //-------------------------------------------------
    private void readFromParcel(Parcel parcel) {
        // Overwrites the default type with the name from the parcel; valueOf throws if the name is
        // not a LocatorType constant.
        type = LocatorType.valueOf(parcel.readString());
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(type.name());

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

    @Override
    public String getDescriptor() {
        // Returns the enum constant's name, because this locator has no value of its own to
        // report.
        return type.name();
    }
}
