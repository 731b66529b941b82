// Stand-in for Google's vision library (com.google.android.gms.vision): the served one decodes only through Google Play services.
package com.google.android.gms.vision;

import android.util.SparseArray;

/** Finds items of type T in camera frames and passes them to its processor. */
public abstract class Detector<T> {

    private Processor<T> processor;

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    /** After this no detections are passed on. */
    public void release() {
        Processor<T> released = processor;
        processor = null;
        if (released != null) {
            released.release();
        }
    }

    /** CameraSource hands each preview frame here: NV21 bytes of the given size. */
    void receiveFrame(byte[] nv21, int width, int height) {
        Processor<T> current = processor;
        if (current != null) {
            current.receiveDetections(new Detections<>(detect(nv21, width, height)));
        }
    }

    protected abstract SparseArray<T> detect(byte[] nv21, int width, int height);

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {
        private final SparseArray<T> detectedItems;

        Detections(SparseArray<T> detectedItems) {
            this.detectedItems = detectedItems;
        }

        public SparseArray<T> getDetectedItems() {
            return detectedItems;
        }
    }
}
