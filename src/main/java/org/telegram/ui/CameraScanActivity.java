package org.telegram.ui;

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

    public static void showAsSheet(BaseFragment parentFragment, boolean gallery, int type, CameraScanActivityDelegate delegate) {
        if (parentFragment == null || parentFragment.getFragmentView() == null) return;
        QrScanOverlay.open(parentFragment, parentFragment.getFragmentView(), QrScanOverlay::isTelegramLink, delegate::didFindQr, null);
    }
}
