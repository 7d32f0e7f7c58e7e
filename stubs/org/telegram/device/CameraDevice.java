/*
 * Stand-in for the device's camera, which can't be had here: it "sees" the picture in the image file
 * that the global setting "camera_image" names (no setting or no file: a dark, empty view), keeps
 * the torch and the focus point it is given, and hands out the current frame.
 */
package org.telegram.device;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;

import org.telegram.messenger.MessagesController;

public class CameraDevice {

    public static final String IMAGE_KEY = "camera_image";

    private static CameraDevice open;

    private Bitmap frame;
    public boolean torch;
    public final Point focus = new Point(-1, -1);

    // The camera, opened on first use; the picture is read again on each open.
    public static synchronized CameraDevice open() {
        if (open == null) {
            CameraDevice device = new CameraDevice();
            String path = MessagesController.getGlobalMainSettings().getString(IMAGE_KEY, null);
            Bitmap image = null;
            if (path != null) {
                try (java.io.InputStream in = new java.io.FileInputStream(path)) {
                    image = BitmapFactory.decodeStream(in);
                } catch (java.io.IOException ignored) {
                    // no picture: the camera sees nothing
                }
            }
            if (image == null) {
                image = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
                image.eraseColor(Color.rgb(24, 24, 28));
            }
            device.frame = image;
            open = device;
        }
        return open;
    }

    public static synchronized void close() {
        open = null;
    }

    // The current frame (the same picture while the camera stays open).
    public synchronized Bitmap frame() {
        return frame;
    }
}
