/*
 * Builds one tracker per barcode for a Mobile Vision MultiProcessor. Each tracker reports new
 * barcodes back to this object, which relays them to a single listener set with setListener.
 */
package com.syvetra.utils.googlebarcodescanner;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

public class BarcodeProcessor implements MultiProcessor.Factory, BarcodeListener {

    BarcodeListener listener = null;

    @Override
    public Tracker create(Object o) {
        // The factory receives an untyped item and casts it to Barcode. Each tracker gets this
        // object as its listener.
        return createProcessor((Barcode) o);
    }

    public void setListener(BarcodeListener listener) {
        this.listener = listener;
    }


    public Tracker<Barcode> createProcessor(Barcode barcode){

        return new BarcodeEventProcessor(this);
    }

    @Override
    public void onBarcodeDetected(Barcode barcode) {
        // Events that arrive before setListener is called, or after it is set to null, are
        // dropped.
        if (listener != null)
        {
            listener.onBarcodeDetected(barcode);
        }
    }
}
