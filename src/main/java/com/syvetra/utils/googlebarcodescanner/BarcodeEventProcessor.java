/*
 * Forwards each barcode that a Google Mobile Vision detector starts tracking to a listener. Later
 * updates to a barcode it is already tracking are ignored.
 */
package com.syvetra.utils.googlebarcodescanner;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

public class BarcodeEventProcessor extends Tracker<Barcode> {
    BarcodeListener listener = null;

    public BarcodeEventProcessor(BarcodeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onUpdate(Detector.Detections<Barcode> detections, Barcode barcode) {

    }

    @Override
    public void onNewItem(int id, Barcode barcode) {
        // The listener comes from the constructor and must be non-null when the detector reports a
        // new item.
        listener.onBarcodeDetected(barcode);
    }
}
