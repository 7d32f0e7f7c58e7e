package org.telegram.ui.Components;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.Utilities;
import org.telegram.ui.LaunchActivity;

// Options over a scrim of the blurred screen: here, the screen's blur bitmaps that such overlays
// draw behind themselves.
public class ScrimOptions {

    // Two pictures of the current screen, at a quarter and an eighth of its size, softened by the
    // down-scaling, to the callback on the UI thread.
    public static void makeGlobalBlurBitmaps(Utilities.Callback2<Bitmap, Bitmap> onBitmaps) {
        AndroidUtilities.runOnUIThread(() -> {
            LaunchActivity activity = LaunchActivity.instance;
            View root = activity == null ? null : activity.getWindow().getDecorView();
            int w = root == null ? 0 : root.getWidth(), h = root == null ? 0 : root.getHeight();
            if (w <= 0 || h <= 0) {
                onBitmaps.run(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
                return;
            }
            Bitmap full = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(full));
            Bitmap quarter = Bitmap.createScaledBitmap(full, Math.max(1, w / 4), Math.max(1, h / 4), true);
            Bitmap eighth = Bitmap.createScaledBitmap(full, Math.max(1, w / 8), Math.max(1, h / 8), true);
            full.recycle();
            onBitmaps.run(quarter, eighth);
        });
    }
}
