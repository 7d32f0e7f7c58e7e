/*
 * Makes outline providers for views, which the platform uses for clipping and shadows.
 */
package org.telegram.messenger.utils;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

public class ViewOutlineProviderImpl {

    // A rounded rect over the view's bounds less the given padding.
    public static ViewOutlineProvider boundsWithPaddingRoundRect(int padding, float radius) {
        return new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Read from the view's current size on each call, so the outline follows resizes;
                // padding is taken off all four sides.
                outline.setRoundRect(padding, padding, view.getWidth() - padding, view.getHeight() - padding, radius);
            }
        };
    }
}
