/*
 * Stand-in for play-services-vision's BarcodeDetector (not served by a package registry): the
 * called members only. It hands the decoding on to zxing: the frame's luminance, binarized, read by
 * zxing's QR reader; the corners are the finder patterns and the alignment point zxing reports.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class BarcodeDetector {

    private final int formats;
    private boolean released;

    private BarcodeDetector(int formats) {
        this.formats = formats;
    }

    public boolean isOperational() {
        return !released;
    }

    // The codes found in the frame, by index; empty when there is none.
    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> out = new SparseArray<>();
        Bitmap bitmap = frame.getBitmap();
        if (released || bitmap == null || (formats & Barcode.QR_CODE) == 0) {
            return out;
        }
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        try {
            Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))));
            Barcode barcode = new Barcode();
            barcode.format = Barcode.QR_CODE;
            barcode.rawValue = result.getText();
            ResultPoint[] points = result.getResultPoints();
            barcode.cornerPoints = new Point[points != null ? points.length : 0];
            for (int i = 0; i < barcode.cornerPoints.length; i++) {
                barcode.cornerPoints[i] = new Point((int) points[i].getX(), (int) points[i].getY());
            }
            out.put(0, barcode);
        } catch (Exception ignored) {
            // no code in this frame
        }
        return out;
    }

    public void release() {
        released = true;
    }

    public static class Builder {
        private int formats = 0xFFFF;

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
