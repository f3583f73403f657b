/*
 * Callback through which a detected barcode is handed to client code.
 */
package com.syvetra.utils.googlebarcodescanner;

import com.google.android.gms.vision.barcode.Barcode;

public interface BarcodeListener {

    void onBarcodeDetected(Barcode barcode);
}
