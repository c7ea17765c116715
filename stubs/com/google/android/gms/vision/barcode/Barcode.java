/*
 * Stand-in for Mobile Vision's Barcode (play-services-vision): a code found by BarcodeDetector.
 * Only the members this app uses.
 */
package com.google.android.gms.vision.barcode;

public class Barcode {

  /** Format flag for QR codes, as given to BarcodeDetector.Builder.setBarcodeFormats. */
  public static final int QR_CODE = 256;

  /** The text encoded in the code. */
  public String rawValue;

  Barcode(String rawValue) {
    this.rawValue = rawValue;
  }
}
