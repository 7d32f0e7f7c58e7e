/*
 * Holds one target view above the activity content for system PiP. setTarget swaps the single
 * child and stores the source rect; onMeasure detects PiP by comparing the current size with the
 * last size measured outside PiP, and onLayout places the target from that result.
 */
package org.telegram.utils.pip;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import org.telegram.messenger.AndroidUtilities;

// container on the activity's decor view; outside pip the target is laid out at the source rect,
// in pip it fills the whole layout
public final class SystemPipLayout extends ViewGroup {
    public final Activity activity;
    public int originalWidth;
    public int originalHeight;
    /**
     * True only once the window has actually shrunk in PiP mode, so during the transition the
     * target keeps its source rect.
     */
    public boolean isViewInPip;

    public View target;
    public final Rect sourceRect = new Rect();

    public SystemPipLayout(Activity activity) {
        super(activity);
        this.activity = activity;
        setWillNotDraw(false);
    }

    public void setTarget(View view, Rect sourceRect) {
        // Removing the previous target keeps the layout at one child at most.
        if (target != null && target != view) {
            removeView(target);
        }
        target = view;
        if (sourceRect != null) {
            this.sourceRect.set(sourceRect);
        } else {
            this.sourceRect.setEmpty();
        }
        if (view != null && view.getParent() != this) {
            AndroidUtilities.removeFromParent(view);
            addView(view);
        }
        requestLayout();
        invalidate();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        boolean isInPip = AndroidUtilities.isInPictureInPictureMode(activity);
        if (!isInPip) {
            originalWidth = width;
            originalHeight = height;
        }
        // E.g. 1080x2340 is stored outside PiP; a PiP measure of 540x960 sets the flag, while a
        // PiP-mode measure still at 1080x2340 does not.
        isViewInPip = isInPip && (width < originalWidth || height < originalHeight);

        setMeasuredDimension(width, height);
        if (target != null) {
            boolean full = isViewInPip || sourceRect.isEmpty();
            int childWidth = full ? width : sourceRect.width();
            int childHeight = full ? height : sourceRect.height();
            target.measure(
                MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY)
            );
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        if (target == null) {
            return;
        }
        if (isViewInPip || sourceRect.isEmpty()) {
            target.layout(0, 0, r - l, b - t);
        } else {
            target.layout(sourceRect.left, sourceRect.top, sourceRect.right, sourceRect.bottom);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (target != null && isViewInPip) {
            // Black fills the PiP window behind the target.
            canvas.drawColor(Color.BLACK);
        }
    }
}
