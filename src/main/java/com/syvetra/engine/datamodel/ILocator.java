package com.syvetra.engine.datamodel;

import android.os.Parcelable;

public interface ILocator extends Parcelable {
    //-------------------------------------------------
    // Public constants & definitions
    //-------------------------------------------------
    public enum LocatorType {
        /**
         * Implementations write these constant names with name() and read them back with valueOf,
         * so a renamed constant fails to parse on the reading side.
         */
        LOCATOR_TYPE_PACKAGE,
        LOCATOR_TYPE_DEVICE,
        LOCATOR_TYPE_STORAGE,
        LOCATOR_TYPE_RETRY,
        LOCATOR_TYPE_FILE,
        LOCATOR_TYPE_CONTENT
    }

    //-------------------------------------------------
    // Public methods
    //-------------------------------------------------
    /**
     * Return the type of the locator
     *
     * @return LocatorType
     */
    public LocatorType getType();

    /**
     * Return the descriptor of the locator
     *
     * @return String
     */
    public String getDescriptor();
}
