package org.telegram.messenger.camera;

import org.telegram.device.CameraDevice;

// The open camera as a view uses it: flash and torch, focus.
public class CameraSessionWrapper {

    private final CameraDevice device;
    private String flashMode = "off";

    public CameraSessionWrapper(CameraDevice device) {
        this.device = device;
    }

    public void setCurrentFlashMode(String mode) {
        flashMode = mode;
        device.torch = "torch".equals(mode);
    }

    public void focusToPoint(int x, int y) {
        device.focus.set(x, y);
    }
}
