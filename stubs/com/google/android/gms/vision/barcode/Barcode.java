// Stand-in for Play Services Vision's Barcode (com.google.android.gms:play-services-vision), which is
// not served here: one QR code found by the BarcodeDetector stand-in, with its text.
package com.google.android.gms.vision.barcode;

public class Barcode {

    public static final int QR_CODE = 256;

    public String rawValue;

    Barcode(String value) {
        this.rawValue = value;
    }
}
