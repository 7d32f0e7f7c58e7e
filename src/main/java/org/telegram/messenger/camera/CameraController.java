/*
 * Keeps one process-wide camera device, opening it on the global queue; a generation counter lets
 * close() void an open that is still in flight.
 */
package org.telegram.messenger.camera;

import org.telegram.device.CameraDevice;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.Utilities;

// Opens the device's camera off the main thread; views show it once it is open.
public class CameraController {

    private static volatile CameraController instance;

    private volatile CameraDevice device;

    private volatile int openGeneration;

    public static CameraController getInstance() {
        if (instance == null) {
            synchronized (CameraController.class) {
                if (instance == null) {
                    instance = new CameraController();
                }
            }
        }
        return instance;
    }

    // onInit runs on the main thread once the camera is open.
    public void initCamera(Runnable onInit) {
        if (device != null) {
            if (onInit != null) AndroidUtilities.runOnUIThread(onInit);
            return;
        }
        // Captured before posting: if close() runs before the open finishes, the counter no longer
        // matches, the fresh device is closed and onInit never runs.
        final int generation = openGeneration;
        Utilities.globalQueue.postRunnable(() -> {
            CameraDevice opened = CameraDevice.open();
            // Checking and publishing under the same lock as close() means a close cannot slip
            // between the test and the assignment.
            synchronized (CameraController.this) {
                if (generation != openGeneration) {
                    CameraDevice.close();
                    return;
                }
                device = opened;
            }
            if (onInit != null) AndroidUtilities.runOnUIThread(onInit);
        });
    }

    public CameraDevice getDevice() {
        return device;
    }

    public void close() {
        synchronized (this) {
            // Bumping the counter marks any pending open as stale.
            openGeneration++;
            device = null;
            CameraDevice.close();
        }
    }
}
