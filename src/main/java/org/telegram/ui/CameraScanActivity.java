package org.telegram.ui;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.QrShare.QrScanOverlay;

// The QR scanner over a screen: the camera preview grows out of the screen, and an app link
// found there goes to the delegate.
public class CameraScanActivity {

    public static final int TYPE_QR = 1;

    public interface CameraScanActivityDelegate {
        default void didFindQr(String text) {
        }
    }

    // The request code of the camera permission that the sheet asks for before it opens; the
    // parent screen opens the sheet again once it is granted.
    public static final int CAMERA_PERMISSION_REQUEST = 35;

    public static void showAsSheet(BaseFragment parentFragment, boolean gallery, int type, CameraScanActivityDelegate delegate) {
        if (parentFragment == null || parentFragment.getFragmentView() == null) return;
        Activity activity = parentFragment.getParentActivity();
        if (activity != null && activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
            return;
        }
        QrScanOverlay.open(parentFragment, parentFragment.getFragmentView(), QrScanOverlay::isTelegramLink, delegate::didFindQr, null);
    }
}
