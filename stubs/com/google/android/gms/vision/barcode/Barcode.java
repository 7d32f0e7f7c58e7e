/*
 * Stand-in for play-services-vision's Barcode (not served by a package registry): the called
 * members only. A decoded code: its text and its corner points in the frame.
 */
package com.google.android.gms.vision.barcode;

import android.graphics.Point;

public class Barcode {

    public static final int QR_CODE = 256;

    public int format;
    public String rawValue;
    public Point[] cornerPoints;
}
