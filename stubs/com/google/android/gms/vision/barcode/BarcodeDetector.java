// Stand-in for Google Mobile Vision's BarcodeDetector (not served): decodes the barcode in a
// camera frame with ZXing (com.google.zxing:core). The tracking id is the hash of the content, so
// the same code keeps its id from frame to frame.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

public class BarcodeDetector extends Detector<Barcode> {
    private final MultiFormatReader reader = new MultiFormatReader();

    private BarcodeDetector() {
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }

    @Override
    protected synchronized SparseArray<Barcode> detect(byte[] nv21, int width, int height) {
        SparseArray<Barcode> found = new SparseArray<>();
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false);
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            found.put(result.getText().hashCode(), new Barcode(result.getText()));
        } catch (NotFoundException e) {
            // No barcode in this frame.
        } finally {
            reader.reset();
        }
        return found;
    }
}
