/*
 * Stand-in for Mobile Vision's BarcodeDetector (play-services-vision), whose detector runs inside
 * Google Play services. This one reads QR codes in camera frames with ZXing (com.google.zxing:core).
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public final class BarcodeDetector extends Detector<Barcode> {

  private final int formats;
  private final QRCodeReader reader = new QRCodeReader();

  private BarcodeDetector(int formats) {
    this.formats = formats;
  }

  /** Reads at most one QR code per frame; other formats are not read. */
  @Override
  protected synchronized SparseArray<Barcode> detect(byte[] frame, int width, int height) {
    SparseArray<Barcode> found = new SparseArray<>();
    // 0 asks for all formats.
    if ((formats != 0 && (formats & Barcode.QR_CODE) == 0) || frame.length < width * height) {
      return found;
    }
    PlanarYUVLuminanceSource source =
        new PlanarYUVLuminanceSource(frame, width, height, 0, 0, width, height, false);
    try {
      Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
      found.put(0, new Barcode(result.getText()));
    } catch (ReaderException e) {
      // No readable QR code in this frame.
    } finally {
      reader.reset();
    }
    return found;
  }

  public static class Builder {
    private int formats;

    public Builder(Context context) {
    }

    public Builder setBarcodeFormats(int formats) {
      this.formats = formats;
      return this;
    }

    public BarcodeDetector build() {
      return new BarcodeDetector(formats);
    }
  }
}
