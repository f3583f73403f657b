// Stand-in for Google Mobile Vision's Tracker (not served): follows one item across frames. The
// callbacks do nothing here; the app overrides them.
package com.google.android.gms.vision;

public class Tracker<T> {
    public void onNewItem(int id, T item) {
    }

    public void onUpdate(Detector.Detections<T> detections, T item) {
    }

    public void onMissing(Detector.Detections<T> detections) {
    }

    public void onDone() {
    }
}
