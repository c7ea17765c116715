/*
 * Stand-in for Mobile Vision's Detector (play-services-vision), whose detectors run inside Google
 * Play services on a phone. Only the members this app calls: a detector gets frames from
 * CameraSource and hands what it finds to its processor.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

  private final Object processorLock = new Object();
  private Processor<T> processor;

  /** Finds the items in one camera frame whose first width*height bytes are its luminance (NV21). */
  protected abstract SparseArray<T> detect(byte[] frame, int width, int height);

  public boolean isOperational() {
    return true;
  }

  public void setProcessor(Processor<T> processor) {
    synchronized (processorLock) {
      this.processor = processor;
    }
  }

  /** Runs detection on one frame and hands the result to the processor, if there is one. */
  void receiveFrame(byte[] frame, int width, int height) {
    SparseArray<T> items = detect(frame, width, height);
    synchronized (processorLock) {
      if (processor != null) {
        processor.receiveDetections(new Detections<>(items));
      }
    }
  }

  /** Releases the processor; no more results are handed on. */
  public void release() {
    synchronized (processorLock) {
      if (processor != null) {
        processor.release();
        processor = null;
      }
    }
  }

  /** Receives the items found in each frame. */
  public interface Processor<T> {
    void receiveDetections(Detections<T> detections);

    void release();
  }

  /** The items found in one frame. */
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
