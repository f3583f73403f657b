// Stand-in for Google Mobile Vision's Barcode (not served): the content of a decoded barcode.
package com.google.android.gms.vision.barcode;

public class Barcode {
    public String rawValue;

    public Barcode(String rawValue) {
        this.rawValue = rawValue;
    }
}
