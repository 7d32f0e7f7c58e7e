package org.telegram.ui.Components.chat;

import android.graphics.RectF;
import android.view.View;
import android.view.ViewParent;

public final class ViewPositionWatcher {

    // A watcher of the views under root.
    public final View root;

    public ViewPositionWatcher(View root) {
        this.root = root;
    }

    private static final int[] viewLocation = new int[2], parentLocation = new int[2];

    // The view's bounds in parent's coordinates: summed through the parents when parent holds it,
    // else through both places in the window. False when neither works.
    public static boolean computeRectInParent(View view, View parent, RectF out) {
        if (view == null || parent == null) {
            return false;
        }
        float x = 0, y = 0;
        View current = view;
        while (current != parent) {
            x += current.getX();
            y += current.getY();
            ViewParent next = current.getParent();
            if (!(next instanceof View)) {
                current = null;
                break;
            }
            current = (View) next;
            x -= current.getScrollX();
            y -= current.getScrollY();
        }
        if (current == null) {
            if (!view.isAttachedToWindow() || !parent.isAttachedToWindow()) {
                return false;
            }
            view.getLocationInWindow(viewLocation);
            parent.getLocationInWindow(parentLocation);
            x = viewLocation[0] - parentLocation[0];
            y = viewLocation[1] - parentLocation[1];
        }
        out.set(x, y, x + view.getWidth(), y + view.getHeight());
        return true;
    }
}
