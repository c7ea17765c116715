/*
 * Stand-in for Mobile Vision's CameraSource (play-services-vision). Only the members this app
 * calls: it runs the preview of the back camera (android.hardware.Camera) on a surface and feeds
 * the preview frames, the latest one at a time, to a detector on a thread of its own.
 */
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import com.google.android.gms.common.images.Size;

import java.io.IOException;
import java.util.List;

public class CameraSource {

  private final Object cameraLock = new Object();
  private final Detector<?> detector;
  private final int requestedWidth;
  private final int requestedHeight;
  /** The open camera, or null; AppUtils.setCameraFocusMode finds this field by its type. */
  private Camera camera;
  private Size previewSize;
  private FrameProcessor frameProcessor;
  private Thread processingThread;

  private CameraSource(Detector<?> detector, int requestedWidth, int requestedHeight) {
    this.detector = detector;
    this.requestedWidth = requestedWidth;
    this.requestedHeight = requestedHeight;
  }

  /** Opens the back camera, shows its preview on the holder's surface and starts detection. */
  public CameraSource start(SurfaceHolder holder) throws IOException {
    synchronized (cameraLock) {
      if (camera != null) {
        return this;
      }
      Camera opened = Camera.open();
      if (opened == null) {
        throw new IOException("No back-facing camera.");
      }
      try {
        Camera.Parameters parameters = opened.getParameters();
        Camera.Size size = closestSize(parameters.getSupportedPreviewSizes());
        if (size != null) {
          parameters.setPreviewSize(size.width, size.height);
        }
        parameters.setPreviewFormat(ImageFormat.NV21);
        opened.setParameters(parameters);
        Camera.Size used = opened.getParameters().getPreviewSize();
        previewSize = new Size(used.width, used.height);
        opened.setPreviewDisplay(holder);
        frameProcessor = new FrameProcessor(used.width, used.height);
        processingThread = new Thread(frameProcessor, "CameraSource frames");
        processingThread.start();
        opened.setPreviewCallback(frameProcessor);
        opened.startPreview();
      } catch (IOException | RuntimeException e) {
        opened.release();
        stopProcessing();
        throw e;
      }
      camera = opened;
      return this;
    }
  }

  /** Stops the preview and frees the camera; start may be called again. */
  public void stop() {
    synchronized (cameraLock) {
      stopProcessing();
      if (camera != null) {
        camera.stopPreview();
        camera.setPreviewCallback(null);
        camera.release();
        camera = null;
      }
    }
  }

  /** Stops and releases the detector as well. */
  public void release() {
    synchronized (cameraLock) {
      stop();
      detector.release();
    }
  }

  /** The preview size the camera runs at, or null before the first start. */
  public Size getPreviewSize() {
    return previewSize;
  }

  private Camera.Size closestSize(List<Camera.Size> sizes) {
    Camera.Size best = null;
    int bestDiff = Integer.MAX_VALUE;
    if (sizes != null) {
      for (Camera.Size size : sizes) {
        int diff = Math.abs(size.width - requestedWidth) + Math.abs(size.height - requestedHeight);
        if (diff < bestDiff) {
          best = size;
          bestDiff = diff;
        }
      }
    }
    return best;
  }

  private void stopProcessing() {
    if (frameProcessor != null) {
      frameProcessor.finish();
      try {
        processingThread.join();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      frameProcessor = null;
      processingThread = null;
    }
  }

  /** Keeps the latest preview frame and runs the detector on it; frames that come meanwhile are dropped. */
  private final class FrameProcessor implements Runnable, Camera.PreviewCallback {
    private final int width;
    private final int height;
    private byte[] pendingFrame;
    private boolean active = true;

    FrameProcessor(int width, int height) {
      this.width = width;
      this.height = height;
    }

    @Override
    public synchronized void onPreviewFrame(byte[] data, Camera camera) {
      pendingFrame = data;
      notifyAll();
    }

    synchronized void finish() {
      active = false;
      notifyAll();
    }

    @Override
    public void run() {
      while (true) {
        byte[] frame;
        synchronized (this) {
          while (active && pendingFrame == null) {
            try {
              wait();
            } catch (InterruptedException e) {
              return;
            }
          }
          if (!active) {
            return;
          }
          frame = pendingFrame;
          pendingFrame = null;
        }
        try {
          detector.receiveFrame(frame, width, height);
        } catch (RuntimeException e) {
          Log.e("CameraSource", "Frame processing failed", e);
        }
      }
    }
  }

  public static class Builder {
    private final Detector<?> detector;
    private int width = 1024;
    private int height = 768;

    public Builder(Context context, Detector<?> detector) {
      if (context == null) {
        throw new IllegalArgumentException("No context supplied.");
      }
      if (detector == null) {
        throw new IllegalArgumentException("No detector supplied.");
      }
      this.detector = detector;
    }

    public Builder setRequestedPreviewSize(int width, int height) {
      this.width = width;
      this.height = height;
      return this;
    }

    public CameraSource build() {
      return new CameraSource(detector, width, height);
    }
  }
}
