// Stand-in for Google's vision library (com.google.android.gms.vision): the served one decodes only through Google Play services.
package com.google.android.gms.vision.barcode;

/** One decoded barcode. */
public class Barcode {

    public static final int QR_CODE = 256;

    public String displayValue;

    Barcode(String displayValue) {
        this.displayValue = displayValue;
    }
}
