/*
 * Names device storage as a scan target. It carries no value, only its LocatorType, and its
 * descriptor is that type's name, which is LOCATOR_TYPE_STORAGE for a new instance. The parcel
 * holds just the type name.
 */
package com.syvetra.engine.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class implements a simple storage locator.
 */

public class LocatorStorage implements ILocator {

    public static final Parcelable.Creator<LocatorStorage> CREATOR = new Parcelable.Creator<LocatorStorage>() {
        @Override
        public LocatorStorage createFromParcel(Parcel parcel) {
            return new LocatorStorage(parcel);
        }

        @Override
        public LocatorStorage[] newArray(int size) {
            return new LocatorStorage[size];
        }
    };

    //-------------------------------------------------
    // Class members
    //-------------------------------------------------
    private LocatorType type = LocatorType.LOCATOR_TYPE_STORAGE;

    public LocatorStorage(Parcel parcel) {
        readFromParcel(parcel);
    }


    public LocatorStorage() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    //-------------------------------------------------
    // Parcelable implementation
    //-------------------------------------------------
    private void readFromParcel(Parcel parcel) {
        // Overwrites the default type with the parcelled name; valueOf throws if the name is not a
        // LocatorType constant.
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
        // Returns the enum constant's name, because a storage locator has no value of its own to
        // report.
        return type.name();
    }

}
