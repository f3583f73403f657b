package com.syvetra.http;

/**
 * A simple class for name-value pairing.
 *
 */

public class NameValue {
    /**
     * Plain public fields with no accessors; both start as null.
     */
    public String name;
    public String value;
}
