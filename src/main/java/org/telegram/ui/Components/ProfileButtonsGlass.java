/*
 * Builds three blurred-background factories for profile buttons that share one list of linked
 * views and one of linked drawables. The actions and header factories draw through an inner
 * Source, which layers a photo capture (or a black dim) under a button-colour fill. The header
 * Source can also crossfade to a settings-driven simple source by simpleProgress. The menu factory
 * crossfades the header Source with a frosted settings source. Each setter stores its value and
 * calls invalidate(), which refreshes the colours of every linked drawable and redraws every
 * linked view. setPhotoProgress also updates the capture's colour filter first.
 */
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.view.View;

import androidx.annotation.NonNull;

import me.vkryl.core.reference.ReferenceList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.blur3.BlurredBackgroundDrawableViewFactory;
import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProvider;
import org.telegram.utils.glass.BaseFragmentSimpleGlass;
import org.telegram.utils.glass.GlassCaptureSourceCanvas;
import org.telegram.utils.glass.GlassEngine;
import org.telegram.utils.glass.GlassSettings;
import org.telegram.utils.glass.fade.GlassFadeBlurredDrawable;
import org.telegram.utils.glass.source.GlassSource;
import org.telegram.utils.glass.source.GlassSourceCrossfade;

/**
 * Glass sources and factories for the profile action bar buttons:
 * {@link #actionsFactory}, {@link #headerFactory} and {@link #menuFactory}.
 */
public final class ProfileButtonsGlass {

    /**
     * Shared with each factory in createFactory; invalidate() walks this list to redraw views.
     */
    private final ReferenceList views = new ReferenceList();
    public final BlurredBackgroundDrawableViewFactory actionsFactory;
    public final BlurredBackgroundDrawableViewFactory headerFactory;
    public final BlurredBackgroundDrawableViewFactory menuFactory;
    public final GlassSourceCrossfade menuSource;

    /**
     * Shared with each factory like views; invalidate() calls updateColors() on each drawable
     * here.
     */
    private final ReferenceList drawables = new ReferenceList();
    /**
     * Held as Object and cast to GlassCaptureSourceCanvas only inside getFilteredSource and
     * setFilter. It is null below API 31 or when the glass offers no capture canvas.
     */
    private final Object captureCanvas;
    /**
     * The frosted, filtered capture source. When it is null, Source.draw falls back to a plain
     * black dim scaled by photoProgress.
     */
    private final GlassSource photoSource;
    /**
     * Has no simple source, so Source forces its simple progress to 0 and simpleProgress never
     * changes this layer.
     */
    private final Source actionsSource;
    private final Source headerSource;

    /**
     * When hasColorById is true, drawFill paints buttonColor as a radial gradient; otherwise it
     * paints a flat rectangle.
     */
    private int buttonColor;
    private boolean hasColorById;
    /**
     * Fades out the button fill (fill alpha is 1 - photoProgress) and drives the photo colour
     * filter.
     */
    private float photoProgress;
    private float simpleProgress;

    /**
     * The 20-entry identity colour matrix. setPhotoProgress blends from it toward PHOTO_MATRIX.
     */
    private static final float[] IDENTITY = new ColorMatrix().getArray();
    private static final float[] PHOTO_MATRIX;

    static {
        // Saturation is scaled to 0.65 first, then brightness is multiplied by 0.5, both in one
        // matrix.
        ColorMatrix m = new ColorMatrix();
        AndroidUtilities.adjustSaturationColorMatrix(m, 0.65f);
        AndroidUtilities.multiplyBrightnessColorMatrix(m, 0.5f);
        PHOTO_MATRIX = m.getArray();
    }

    public ProfileButtonsGlass(GlassEngine engine, BaseFragmentSimpleGlass glass) {
        // Only API 31 and above get a capture canvas and photo source; older versions keep both
        // null.
        if (Build.VERSION.SDK_INT >= 31) {
            glass.setCaptureIgnoresBlurSetting(true);
            captureCanvas = glass.getCaptureSourceCanvas();
            photoSource = captureCanvas != null ? getFilteredSource(captureCanvas) : null;
        } else {
            captureCanvas = null;
            photoSource = null;
        }

        actionsSource = new Source(null);
        headerSource = new Source(new SettingsSource(glass.factory));

        actionsFactory = createFactory(engine, actionsSource);
        headerFactory = createFactory(engine, headerSource);
        headerFactory.setLiquidGlassEffectAllowed(true);

        // Combines the header Source with a source over the glass's frosted factory, so the menu
        // shares the header's photo, fill and simple layers.
        menuSource = new GlassSourceCrossfade(headerSource, new SettingsSource(glass.frostedFactory));
        menuFactory = createFactory(engine, menuSource);
        menuFactory.setLiquidGlassEffectAllowed(true);
    }

    /**
     * Hands the shared views and drawables lists to each new factory, so one invalidate() reaches
     * everything that any of the three factories produced.
     */
    public final BlurredBackgroundDrawableViewFactory createFactory(GlassEngine engine, GlassSource source) {
        BlurredBackgroundDrawableViewFactory factory = new BlurredBackgroundDrawableViewFactory(source);
        factory.setGlassEngine(engine);
        factory.setLinkedViewsRef(views);
        factory.setLinkedDrawablesRef(drawables);
        return factory;
    }

    /**
     * The argument must be a GlassCaptureSourceCanvas, or the cast throws ClassCastException.
     */
    public static GlassSource getFilteredSource(Object captureSourceCanvas) {
        return ((GlassCaptureSourceCanvas) captureSourceCanvas).getSource(GlassCaptureSourceCanvas.SourceIndex.FROSTED_FILTERED);
    }

    public static void setFilter(Object captureSourceCanvas, ColorMatrixColorFilter colorFilter) {
        ((GlassCaptureSourceCanvas) captureSourceCanvas).setFilteredColorFilter(colorFilter);
    }

    /**
     * Returns early when neither value changed, which avoids needless colour updates and redraws.
     */
    public void setButtonColor(int color, boolean byId) {
        if (this.buttonColor == color && this.hasColorById == byId) return;
        this.buttonColor = color;
        this.hasColorById = byId;
        invalidate();
    }

    /**
     * The filter is rebuilt only when progress changes. Above 0 it is the entry-by-entry blend of
     * IDENTITY and PHOTO_MATRIX (at 0.5, each entry lies halfway between the two). At 0 the filter
     * is cleared to null.
     */
    public void setPhotoProgress(float progress) {
        if (this.photoProgress != progress) {
            this.photoProgress = progress;
            if (Build.VERSION.SDK_INT >= 31 && captureCanvas != null) {
                setFilter(captureCanvas, progress > 0f
                    ? new ColorMatrixColorFilter(lerp(IDENTITY, PHOTO_MATRIX, progress))
                    : null);
            }
            invalidate();
        }
    }

    public void setSimpleProgress(float progress) {
        if (this.simpleProgress != progress) {
            this.simpleProgress = progress;
            invalidate();
        }
    }

    @SuppressWarnings("unchecked")
    public final void invalidate() {
        // Drawables update their colours before the views are invalidated, so the redraw picks up
        // the new values. The casts are unchecked because ReferenceList is iterated raw.
        for (BlurredBackgroundDrawable drawable : (Iterable<BlurredBackgroundDrawable>) drawables) {
            drawable.updateColors();
        }
        for (View view : (Iterable<View>) views) {
            view.invalidate();
        }
    }

    /**
     * Every call goes through current(), which reads the global glass settings each time, so
     * consecutive calls can reach different sources if the settings change in between.
     */
    public static final class SettingsSource implements GlassSource, GlassFadeBlurredDrawable.GlassFadeDownsampledSource {

        private final BlurredBackgroundDrawableViewFactory factory;

        public SettingsSource(BlurredBackgroundDrawableViewFactory factory) {
            this.factory = factory;
        }

        /**
         * Blur off gives the static source. Liquid glass on API 33+ gives factory.getSource(). Any
         * other case gives the frosted source.
         */
        public final GlassSource current() {
            final GlassSettings s = GlassEngine.getCurrentGlassSettings();
            if (!s.isBlurEnabled) return factory.getStaticSource();
            return s.isLiquidGlassEnabled && Build.VERSION.SDK_INT >= 33 ? factory.getSource() : factory.getFrostedSource();
        }

        @Override
        public void draw(Canvas canvas, float ox, float oy, float scaleX, float scaleY) {
            current().draw(canvas, ox, oy, scaleX, scaleY);
        }

        @Override
        public boolean isDownsampledSourceSupported() {
            final GlassSource source = current();
            return source instanceof GlassFadeBlurredDrawable.GlassFadeDownsampledSource
                && ((GlassFadeBlurredDrawable.GlassFadeDownsampledSource) source).isDownsampledSourceSupported();
        }

        @Override
        public int getDownsample() {
            // This cast and those in the other downsample methods are unchecked; they hold only
            // when isDownsampledSourceSupported() is true for the same current source.
            return ((GlassFadeBlurredDrawable.GlassFadeDownsampledSource) current()).getDownsample();
        }

        @Override
        public int getDownsampleOffsetX() {
            return ((GlassFadeBlurredDrawable.GlassFadeDownsampledSource) current()).getDownsampleOffsetX();
        }

        @Override
        public int getDownsampleOffsetY() {
            return ((GlassFadeBlurredDrawable.GlassFadeDownsampledSource) current()).getDownsampleOffsetY();
        }

        @Override
        public void drawDownsampled(Canvas canvas, RectF outRect, int downsample, float offsetX, float offsetY) {
            ((GlassFadeBlurredDrawable.GlassFadeDownsampledSource) current())
                .drawDownsampled(canvas, outRect, downsample, offsetX, offsetY);
        }
    }

    /**
     * Being an inner class, it reads the outer buttonColor, hasColorById, photoProgress,
     * simpleProgress and photoSource on every draw.
     */
    public final class Source implements GlassSource, BlurredBackgroundDrawableViewFactory.DrawableOwner, GlassFadeBlurredDrawable.GlassFadeDownsampledSource {

        private final GlassSource simpleSource;
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint dimPaint = new Paint();
        private float gradientRadius;
        private int gradientColor;
        private RadialGradient gradient;

        public Source(GlassSource simpleSource) {
            this.simpleSource = simpleSource;
        }

        @NonNull
        @Override
        public BlurredBackgroundDrawable createDrawable() {
            return new BlurredBackgroundDrawable(this);
        }

        @Override
        public void draw(Canvas canvas, float ox, float oy, float scaleX, float scaleY) {
            // scaleX and scaleY are used as the right and bottom edges of the drawn rectangle
            // here. Without a simple source, sp stays 0, so only the base layer draws.
            final float sp = simpleSource != null ? simpleProgress : 0f;
            // The base layer is skipped entirely once sp reaches 1, because the simple source then
            // covers it fully.
            if (sp < 1f) {
                // The photo capture draws only on a hardware canvas. Otherwise a black dim of
                // alpha photoProgress * 0.5 stands in, reaching 50% black at photoProgress 1.
                if (photoSource != null && canvas.isHardwareAccelerated()) {
                    photoSource.draw(canvas, ox, oy, scaleX, scaleY);
                } else if (photoProgress > 0f) {
                    dimPaint.setColor(Theme.multAlpha(Color.BLACK, photoProgress * .5f));
                    canvas.drawRect(ox, oy, scaleX, scaleY, dimPaint);
                }

                final float fillAlpha = 1f - photoProgress;
                if (fillAlpha > 0f) {
                    drawFill(canvas, ox, oy, scaleX, scaleY, fillAlpha, 0);
                }
            }

            if (sp > 0f) {
                if (sp < 1f) {
                    // A partial crossfade draws the simple source in an alpha layer; for example,
                    // sp 0.5 gives alpha (int) 127.5 = 127.
                    canvas.saveLayerAlpha(ox, oy, scaleX, scaleY, (int) (sp * 0xff));
                }
                simpleSource.draw(canvas, ox, oy, scaleX, scaleY);
                if (sp < 1f) {
                    canvas.restore();
                }
            }
        }

        /**
         * Returns null when photoSource is missing or cannot draw downsampled.
         */
        public final GlassFadeBlurredDrawable.GlassFadeDownsampledSource photoDownsampled() {
            return photoSource instanceof GlassFadeBlurredDrawable.GlassFadeDownsampledSource ? (GlassFadeBlurredDrawable.GlassFadeDownsampledSource) photoSource : null;
        }

        public final GlassFadeBlurredDrawable.GlassFadeDownsampledSource simpleDownsampled() {
            return simpleSource instanceof GlassFadeBlurredDrawable.GlassFadeDownsampledSource ? (GlassFadeBlurredDrawable.GlassFadeDownsampledSource) simpleSource : null;
        }

        @Override
        public boolean isDownsampledSourceSupported() {
            final GlassFadeBlurredDrawable.GlassFadeDownsampledSource photo = photoDownsampled();
            final GlassFadeBlurredDrawable.GlassFadeDownsampledSource simple = simpleDownsampled();
            // Downsampled drawing requires a photo source that supports it with a factor above 1,
            // and a simple source that either is absent or also supports it.
            return photo != null && photo.isDownsampledSourceSupported() && photo.getDownsample() > 1
                && (simpleSource == null || simple != null && simple.isDownsampledSourceSupported());
        }

        public final GlassFadeBlurredDrawable.GlassFadeDownsampledSource finer() {
            final GlassFadeBlurredDrawable.GlassFadeDownsampledSource photo = photoDownsampled();
            final GlassFadeBlurredDrawable.GlassFadeDownsampledSource simple = simpleDownsampled();
            // Chooses the source with the smaller downsample factor, that is, the finer bitmap.
            // Without a simple source it takes the photo. For photo 4 and simple 2 it takes
            // simple, and on a tie it also takes simple. It assumes photo is non-null, as
            // isDownsampledSourceSupported guarantees.
            return simple == null || photo.getDownsample() < simple.getDownsample() ? photo : simple;
        }

        @Override
        public int getDownsample() {
            return finer().getDownsample();
        }

        @Override
        public int getDownsampleOffsetX() {
            return finer().getDownsampleOffsetX();
        }

        @Override
        public int getDownsampleOffsetY() {
            return finer().getDownsampleOffsetY();
        }

        @Override
        public void drawDownsampled(Canvas canvas, RectF outRect, int downsample, float offsetX, float offsetY) {
            final float sp = simpleSource != null ? simpleProgress : 0f;
            if (sp < 1f) {
                // No software fallback here: the photo is drawn directly, since this path is only
                // valid after isDownsampledSourceSupported().
                photoDownsampled().drawDownsampled(canvas, outRect, downsample, offsetX, offsetY);
                final float fillAlpha = 1f - photoProgress;
                if (fillAlpha > 0f) {
                    canvas.save();
                    // Scaling by 1/downsample and shifting by the offsets lets the fill use
                    // outRect's full-size coordinates. The expand of downsample * 2 always comes
                    // out as 2 downsampled pixels per side; at downsample 4 it is 8 units, which
                    // shrink to 2.
                    final float scale = 1f / downsample;
                    canvas.scale(scale, scale);
                    canvas.translate(-offsetX, -offsetY);
                    drawFill(canvas, outRect.left, outRect.top, outRect.right, outRect.bottom, fillAlpha, downsample * 2);
                    canvas.restore();
                }
            }

            if (sp > 0f) {
                if (sp < 1f) {
                    // A null bounds argument makes the alpha layer cover the whole canvas.
                    canvas.saveLayerAlpha(null, (int) (sp * 0xff));
                }
                simpleDownsampled().drawDownsampled(canvas, outRect, downsample, offsetX, offsetY);
                if (sp < 1f) {
                    canvas.restore();
                }
            }
        }

        /**
         * ox, oy, scaleX and scaleY are the left, top, right and bottom edges. expand grows the
         * rectangle on every side.
         */
        public final void drawFill(Canvas canvas, float ox, float oy, float scaleX, float scaleY, float alpha, float expand) {
            if (hasColorById) {
                final float width = scaleX - ox;
                // The radius is 65% of the width and at least 1. A 100-unit-wide button gets a
                // 65-unit radius.
                final float radius = Math.max(1f, width * .65f);
                // The gradient is cached and rebuilt only when the colour or radius changes.
                if (gradient == null || gradientColor != buttonColor || gradientRadius != radius) {
                    gradientColor = buttonColor;
                    gradientRadius = radius;
                    // Centred at the origin: buttonColor at 80% alpha in the middle, full
                    // buttonColor at the radius, and clamped to that edge colour beyond it.
                    gradient = new RadialGradient(
                        0,
                        0,
                        radius,
                        Theme.multAlpha(buttonColor, 0.8f),
                        buttonColor,
                        Shader.TileMode.CLAMP
                    );
                }
                canvas.save();
                // Moves the origin to the rectangle's centre so the origin-centred gradient sits
                // in the middle of the button.
                canvas.translate((ox + scaleX) / 2f, (oy + scaleY) / 2f);
                fillPaint.setShader(gradient);
                // With a shader set, only the paint's alpha matters; the black colour just gives
                // setAlpha a known base for the fade.
                fillPaint.setColor(Color.BLACK);
                fillPaint.setAlpha((int) (alpha * 0xff));
                canvas.drawRect(-(scaleX - ox) / 2f - expand, -(scaleY - oy) / 2f - expand, (scaleX - ox) / 2f + expand, (scaleY - oy) / 2f + expand, fillPaint);
                canvas.restore();
            } else {
                fillPaint.setShader(null);
                fillPaint.setColor(Theme.multAlpha(buttonColor, alpha));
                canvas.drawRect(ox - expand, oy - expand, scaleX + expand, scaleY + expand, fillPaint);
            }
        }
    }

    /**
     * Blends entry by entry, with output length taken from `from`, so `to` must be at least as
     * long.
     */
    public static float[] lerp(float[] from, float[] to, float t) {
        final float[] out = new float[from.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = AndroidUtilities.lerp(from[i], to[i], t);
        }
        return out;
    }

    // Color provider with fully transparent background, shadow and strokes.
    public static final BlurredBackgroundColorProvider NO_COLORS = new BlurredBackgroundColorProvider() {
        @Override
        public int getStrokeColorTop() {
            return Color.TRANSPARENT;
        }

        @Override
        public int getStrokeColorBottom() {
            return Color.TRANSPARENT;
        }

        @Override
        public int getBackgroundColor() {
            return Color.TRANSPARENT;
        }

        @Override
        public int getShadowColor() {
            return Color.TRANSPARENT;
        }
    };
}
