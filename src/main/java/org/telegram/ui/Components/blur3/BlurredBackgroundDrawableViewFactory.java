package org.telegram.ui.Components.blur3;

import android.graphics.Canvas;
import android.os.Build;
import android.view.View;

import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;
import org.telegram.utils.glass.GlassEngine;
import org.telegram.utils.glass.GlassSettings;
import org.telegram.utils.glass.source.GlassSource;

/**
 * Makes glass drawables for views. Each drawable shows, by the current glass settings, the clear
 * source (liquid glass, where allowed and the device has it), the frosted source (blur), or the
 * static source (no blur); with an engine set, the drawable is registered with it for its view.
 */
public class BlurredBackgroundDrawableViewFactory {

    private final GlassSource source;
    private final GlassSource frostedSource;
    private final GlassSource staticSource;
    private GlassEngine glassEngine;
    private boolean liquidGlassEffectAllowed;

    private final GlassSource currentSource = new GlassSource() {
        @Override
        public void draw(Canvas canvas, float left, float top, float right, float bottom) {
            current().draw(canvas, left, top, right, bottom);
        }
    };

    public BlurredBackgroundDrawableViewFactory(GlassSource source) {
        this(source, source, source);
    }

    public BlurredBackgroundDrawableViewFactory(GlassSource source, GlassSource frostedSource, GlassSource staticSource) {
        this.source = source;
        this.frostedSource = frostedSource;
        this.staticSource = staticSource;
    }

    public void setGlassEngine(GlassEngine glassEngine) {
        this.glassEngine = glassEngine;
    }

    public void setLiquidGlassEffectAllowed(boolean allowed) {
        liquidGlassEffectAllowed = allowed;
    }

    private GlassSource current() {
        GlassSettings settings = GlassEngine.getCurrentGlassSettings();
        if (!settings.isBlurEnabled) {
            return staticSource;
        }
        return liquidGlassEffectAllowed && settings.isLiquidGlassEnabled && Build.VERSION.SDK_INT >= 33 ? source : frostedSource;
    }

    public BlurredBackgroundDrawable create(View view) {
        GlassSource shown = source == frostedSource && source == staticSource ? source : currentSource;
        // A source that owns its drawables makes them; linked lists learn of the view and drawable.
        BlurredBackgroundDrawable drawable = shown instanceof DrawableOwner ? ((DrawableOwner) shown).createDrawable() : new BlurredBackgroundDrawable(shown);
        drawable.setCallback(view);
        if (linkedViews != null) {
            linkedViews.add(view);
        }
        if (linkedDrawables != null) {
            linkedDrawables.add(drawable);
        }
        if (glassEngine != null) {
            glassEngine.registerDrawable(view, drawable);
        }
        return drawable;
    }

    // A source that makes the drawables that show it.
    public interface DrawableOwner {
        BlurredBackgroundDrawable createDrawable();
    }

    private me.vkryl.core.reference.ReferenceList linkedViews, linkedDrawables;

    @SuppressWarnings("rawtypes")
    public void setLinkedViewsRef(me.vkryl.core.reference.ReferenceList views) {
        linkedViews = views;
    }

    @SuppressWarnings("rawtypes")
    public void setLinkedDrawablesRef(me.vkryl.core.reference.ReferenceList drawables) {
        linkedDrawables = drawables;
    }

    public GlassSource getSource() {
        return source;
    }

    public GlassSource getFrostedSource() {
        return frostedSource;
    }

    public GlassSource getStaticSource() {
        return staticSource;
    }

    private View sourceRoot;

    // The views made while a root is set are redrawn together when what shows through changes.
    public void setSourceRootView(org.telegram.ui.Components.chat.ViewPositionWatcher watcher, View root) {
        sourceRoot = root;
    }

    public void invalidateAllLinkedViews() {
        if (linkedViews != null) {
            for (Object view : linkedViews) ((View) view).invalidate();
        }
        if (sourceRoot != null) sourceRoot.invalidate();
    }

    public BlurredBackgroundDrawable create(View view, org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProvider colorProvider) {
        BlurredBackgroundDrawable drawable = create(view);
        drawable.setColorProvider(colorProvider);
        return drawable;
    }
}
