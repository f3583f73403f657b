// Stand-in for Google Mobile Vision's Detector (not served): finds items in camera frames (NV21
// bytes from CameraSource) and hands each frame's detections, keyed by tracking id, to its
// Processor.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

    public interface Processor<T> {
        void receiveDetections(Detections<T> detections);

        void release();
    }

    public static class Detections<T> {
        private final SparseArray<T> items;

        public Detections(SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }

    private Processor<T> processor;

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    /** The detection runs in-process (zxing for barcodes), so it is always ready. */
    public boolean isOperational() {
        return true;
    }

    public void release() {
        if (processor != null) {
            processor.release();
            processor = null;
        }
    }

    /** Items found in one NV21 frame, keyed by a tracking id that stays the same for the same item. */
    protected abstract SparseArray<T> detect(byte[] nv21, int width, int height);

    void receiveFrame(byte[] nv21, int width, int height) {
        Processor<T> current = processor;
        if (current != null) {
            current.receiveDetections(new Detections<>(detect(nv21, width, height)));
        }
    }
}
