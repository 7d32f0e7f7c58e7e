package app.velmevel.player;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import androidx.core.graphics.ColorUtils;

// A round-cornered icon button that morphs to its alternative icon and colours (and animates its
// corner radius) instead of switching at once.
public class MorphButton extends View {

    private final PlayerIcon icon;
    private PlayerIcon altIcon;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int background, foreground, altBackground, altForeground;
    private float radius;
    // 0 shows the icon, 1 the alternative.
    private float alt;
    private ValueAnimator animator;

    public MorphButton(Context context, PlayerIcon icon) {
        super(context);
        this.icon = icon;
    }

    public void setAltIcon(PlayerIcon icon) {
        altIcon = icon;
        invalidate();
    }

    public void setRadius(int radius, boolean animate) {
        animate(this.radius, radius, animate, value -> this.radius = value);
    }

    public void setColors(int background, int foreground, int altBackground, int altForeground) {
        this.background = background;
        this.foreground = foreground;
        this.altBackground = altBackground;
        this.altForeground = altForeground;
        invalidate();
    }

    public void setAlt(boolean value, boolean animate) {
        animate(alt, value ? 1f : 0f, animate, progress -> alt = progress);
    }

    private void animate(float from, float to, boolean animate, FloatSetter setter) {
        if (animator != null) animator.end();
        if (!animate) {
            setter.set(to);
            invalidate();
            return;
        }
        animator = ValueAnimator.ofFloat(from, to).setDuration(200);
        animator.addUpdateListener(a -> {
            setter.set((float) a.getAnimatedValue());
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        rect.set(0, 0, getWidth(), getHeight());
        paint.setColor(ColorUtils.blendARGB(background, altBackground, alt));
        canvas.drawRoundRect(rect, radius, radius, paint);
        int color = ColorUtils.blendARGB(foreground, altForeground, alt);
        drawIcon(canvas, icon, color, altIcon == null ? 255 : Math.round(255 * (1 - alt)));
        if (altIcon != null) drawIcon(canvas, altIcon, color, Math.round(255 * alt));
    }

    private void drawIcon(Canvas canvas, PlayerIcon drawable, int color, int alpha) {
        if (alpha <= 0) return;
        int w = drawable.getIntrinsicWidth(), h = drawable.getIntrinsicHeight();
        int x = (getWidth() - w) / 2, y = (getHeight() - h) / 2;
        drawable.setBounds(x, y, x + w, y + h);
        drawable.setColor(color);
        drawable.setAlpha(alpha);
        drawable.draw(canvas);
    }

    private interface FloatSetter {
        void set(float value);
    }
}
