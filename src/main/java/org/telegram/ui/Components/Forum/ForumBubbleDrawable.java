/*
 * Builds a circle plus a triangular tail as one path, sized from the bounds on every draw, and
 * fills it with a single paint.
 */
package org.telegram.ui.Components.Forum;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

// A topic's icon without an emoji: a speech bubble in the topic's colour.
public class ForumBubbleDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public ForumBubbleDrawable(int color) {
        // The colour is forced opaque, so a colour value given without alpha still shows.
        paint.setColor(0xff000000 | color);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // The radius is 42% of the shorter side. E.g. 100×100 bounds give r = 42, and the centre
        // is raised by 3.36 px to 46.64.
        float r = Math.min(b.width(), b.height()) * 0.42f;
        float cx = b.exactCenterX(), cy = b.exactCenterY() - r * 0.08f;
        path.reset();
        path.addCircle(cx, cy, r, Path.Direction.CW);
        // the tail at the bottom left
        path.moveTo(cx - r * 0.7f, cy + r * 0.5f);
        // The tail tip sits 1.15 r below the centre: 46.64 + 48.3 = 94.94, just inside 100px
        // square bounds.
        path.lineTo(cx - r * 0.95f, cy + r * 1.15f);
        path.lineTo(cx - r * 0.1f, cy + r * 0.95f);
        path.close();
        canvas.drawPath(path, paint);
    }

    @Override
    public void setAlpha(int alpha) {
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
