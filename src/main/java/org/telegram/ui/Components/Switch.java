/*
 * Draws a fixed-size on/off switch: a theme-coloured track with a round thumb, at the right end
 * when checked and at the left end when not. setChecked stores the state and asks for a redraw,
 * and onDraw reads it to pick the colour and the thumb position.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;

// An on/off switch: a rounded track with its thumb at the end the state names.
public class Switch extends View {

    private final Theme.ResourcesProvider resourcesProvider;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private boolean checked;

    public Switch(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
    }

    public void setChecked(boolean checked, boolean animated) {
        // Setting the state it already has does not redraw.
        if (this.checked != checked) {
            this.checked = checked;
            invalidate();
        }
    }

    public boolean isChecked() {
        return checked;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Always 37 by 20dp, whatever size the parent offers.
        setMeasuredDimension(AndroidUtilities.dp(37), AndroidUtilities.dp(20));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float height = getHeight();
        float radius = height / 2f;
        // The track takes the middle 70% of the height, so the full-height thumb overhangs it
        // above and below. At 20dp tall, the track runs from 3dp to 17dp.
        rect.set(0, height * 0.15f, getWidth(), height * 0.85f);
        paint.setColor(Theme.getColor(checked ? Theme.key_switchTrackChecked : Theme.key_switchTrack, resourcesProvider));
        canvas.drawRoundRect(rect, radius, radius, paint);
        // The thumb's centre is one radius in from the chosen end, so the circle touches that
        // edge.
        float cx = checked ? getWidth() - radius : radius;
        // The outer circle is painted in the track colour. The circle drawn over it is 2dp smaller
        // and uses the background colour, which leaves a 2dp ring.
        canvas.drawCircle(cx, radius, radius, paint);
        paint.setColor(Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider));
        canvas.drawCircle(cx, radius, radius - AndroidUtilities.dp(2), paint);
    }
}
