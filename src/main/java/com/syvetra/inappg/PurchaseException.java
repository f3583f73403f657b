/*
 * Checked exception for purchase failures, with an optional message and no extra fields.
 */
package com.syvetra.inappg;

public class PurchaseException extends Exception {

    /**
     * Serial Version UID
     */
    private static final long SERIAL_VERSION_UID = 1L;
    /**
     * A fixed serialVersionUID keeps serialized instances compatible when the class is recompiled.
     */
    private static final long serialVersionUID = SERIAL_VERSION_UID;


    /**
     * Constructor
     *
     */
    public PurchaseException() { }

    /**
     * Constructor
     *
     * @param message
     */
    public PurchaseException(String message) { super(message); }
}
