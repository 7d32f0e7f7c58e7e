package org.telegram.messenger.camera;

import org.telegram.device.CameraDevice;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.Utilities;

// Opens the device's camera off the main thread; views show it once it is open.
public class CameraController {

    private static volatile CameraController instance;

    private volatile CameraDevice device;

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
        Utilities.globalQueue.postRunnable(() -> {
            device = CameraDevice.open();
            if (onInit != null) AndroidUtilities.runOnUIThread(onInit);
        });
    }

    public CameraDevice getDevice() {
        return device;
    }

    public void close() {
        device = null;
        CameraDevice.close();
    }
}
