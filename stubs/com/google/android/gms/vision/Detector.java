// Stand-in for Play Services Vision's Detector (com.google.android.gms:play-services-vision), which is
// not served here. receiveFrame runs detect on the caller's thread (the camera's frame thread) and
// hands the result to the processor.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

    private Processor<T> processor;

    public abstract SparseArray<T> detect(Frame frame);

    public boolean isOperational() {
        return true;
    }

    public void receiveFrame(Frame frame) {
        SparseArray<T> items = detect(frame);
        Processor<T> current;
        synchronized (this) {
            current = processor;
        }
        if (current != null) {
            current.receiveDetections(new Detections<T>(items, frame.getMetadata(), isOperational()));
        }
    }

    public synchronized void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    public void release() {
        Processor<T> current;
        synchronized (this) {
            current = processor;
            processor = null;
        }
        if (current != null) {
            current.release();
        }
    }

    public interface Processor<T> {

        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {

        private final SparseArray<T> detectedItems;

        private final Frame.Metadata frameMetadata;

        private final boolean operational;

        public Detections(SparseArray<T> detectedItems, Frame.Metadata frameMetadata, boolean operational) {
            this.detectedItems = detectedItems;
            this.frameMetadata = frameMetadata;
            this.operational = operational;
        }

        public SparseArray<T> getDetectedItems() {
            return detectedItems;
        }

        public Frame.Metadata getFrameMetadata() {
            return frameMetadata;
        }

        public boolean detectorIsOperational() {
            return operational;
        }
    }
}
