/*
 * Draws skeleton rows: one rounded bar per row height, stacked down the view, with an alpha that
 * pulses on a sine wave. onMeasure takes the offered height, or a single row's height in
 * single-cell mode. onDraw requests another frame each time it runs, so the pulse animates for as
 * long as the view is drawn.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

import androidx.core.graphics.ColorUtils;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;

// A placeholder row of a list that is still loading: grey bars that pulse. The view type gives
// the row's height; single cell draws one row only.
public class FlickerLoadingView extends View {

    private final Theme.ResourcesProvider resourcesProvider;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private boolean singleCell;
    private int viewType;

    public FlickerLoadingView(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
    }

    public void setIsSingleCell(boolean singleCell) {
        this.singleCell = singleCell;
        requestLayout();
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
        requestLayout();
    }

    private int rowHeight() {
        // View type 31 gives 44dp rows; every other type gives 56dp.
        return AndroidUtilities.dp(viewType == 31 ? 44 : 56);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Outside single-cell mode the offered height is taken whatever the spec mode, so the view
        // fills the space it is given.
        int height = singleCell ? rowHeight() : MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int base = Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider);
        // The phase runs from 0 to 1 and back with a period of 2π × 400 ms, about 2.5 s.
        float phase = (float) (Math.sin(SystemClock.uptimeMillis() / 400.0) + 1) / 2f;
        // Alpha swings between 40 and 70 of 255, replacing whatever alpha the base colour has.
        paint.setColor(ColorUtils.setAlphaComponent(base, (int) (40 + 30 * phase)));
        int row = rowHeight();
        for (int top = 0; top < getHeight(); top += row) {
            // Each bar spans 30% to 70% of its row's height and runs from 18dp to 55% of the
            // width. E.g. a 56dp row at density 1 puts the bar 16.8 to 39.2 px below the row's
            // top.
            rect.set(AndroidUtilities.dp(18), top + row * 0.3f, getWidth() * 0.55f, top + row * 0.7f);
            canvas.drawRoundRect(rect, AndroidUtilities.dp(4), AndroidUtilities.dp(4), paint);
            if (singleCell) break;
        }
        postInvalidateOnAnimation();
    }
}
