/*
 * Draws a message bubble as one rounded rectangle with 16dp corners that fills the bounds. It uses
 * overrideColor when that is set, and otherwise the theme's outgoing or incoming bubble colour,
 * chosen by the constructor's out flag.
 */
package org.telegram.ui.ActionBar;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import org.telegram.messenger.AndroidUtilities;

// A message bubble: a rounded rect in the incoming or outgoing colour, or in overrideColor.
public class MessageDrawable extends Drawable {

    public static final int TYPE_TEXT = 0;

    public boolean shadow = true;
    public Integer overrideColor;
    private final boolean outgoing;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int alpha = 255;

    public MessageDrawable(int type, boolean out, boolean selected) {
        outgoing = out;
    }

    @Override
    public void draw(Canvas canvas) {
        // Both overrideColor and the theme colour are read on every draw, so a new overrideColor
        // takes effect at the next redraw.
        paint.setColor(overrideColor != null ? overrideColor : Theme.getColor(outgoing ? Theme.key_chat_outBubble : Theme.key_chat_inBubble));
        // Scales the colour's own alpha by the drawable's. Example: a colour with alpha 255 and
        // setAlpha(128) draws at 128; a colour already at 128 draws at 128*128/255, which is 64.
        paint.setAlpha(paint.getAlpha() * alpha / 255);
        rect.set(getBounds());
        canvas.drawRoundRect(rect, AndroidUtilities.dp(16), AndroidUtilities.dp(16), paint);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
