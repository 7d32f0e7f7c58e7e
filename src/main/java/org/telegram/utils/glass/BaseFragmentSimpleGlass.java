/*
 * Connects a fragment's screen to a GlassEngine. The constructor builds a theme-color source and,
 * on Android 12 (S) and newer, two render-node sources that share one capture canvas, then builds
 * drawable factories from those sources. setViews and setupHeader attach the root content view,
 * the scrolling view whose content is captured, and the header bar. The engine then calls
 * invalidate, which pushes merged drawable positions, the capture callback, the root view and the
 * scroll offset into the capture canvas and redraws it. Below S only color-based factories exist
 * and invalidate does nothing. Static helpers size list-view margins and padding so the list
 * scrolls under the bars.
 */
package org.telegram.utils.glass;

import static me.vkryl.core.BitwiseUtils.hasFlag;
import static org.telegram.messenger.AndroidUtilities.dp;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.SimpleActionBar;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.ui.Components.SectionsScrollView;
import org.telegram.ui.Components.ViewPagerFixed;
import org.telegram.ui.Components.blur3.BlurredBackgroundDrawableViewFactory;
import org.telegram.ui.Components.blur3.capture.IBlur3Capture;
import org.telegram.ui.Components.blur3.drawable.color.impl.BlurredBackgroundProviderImpl;
import org.telegram.ui.Components.blur3.utils.Blur3Utils;
import org.telegram.utils.glass.fade.GlassFadeBlurredDrawable;
import org.telegram.utils.glass.fade.GlassFadeDirection;
import org.telegram.utils.glass.fade.GlassFadeRangeParams;
import org.telegram.utils.glass.positions.GlassPositionsArray;
import org.telegram.utils.glass.positions.GlassPositionsMerger;
import org.telegram.utils.glass.source.GlassSource;
import org.telegram.utils.glass.source.GlassSourceColor;
import org.telegram.utils.glass.source.GlassSourceCrossfade;
import org.telegram.utils.glass.source.GlassSourceEmpty;
import org.telegram.utils.glass.source.GlassSourceRenderNode;

public class BaseFragmentSimpleGlass {

    public final GlassEngine glassEngine;
    public final GlassSourceColor glassBackgroundSourceColor;
    public final BlurredBackgroundDrawableViewFactory factory;
    public final BlurredBackgroundDrawableViewFactory frostedFactory;
    public final BlurredBackgroundDrawableViewFactory menuFactory;
    public final BlurredBackgroundDrawableViewFactory factoryColor;
    public final GlassSource glassSourceForFadeDrawable;
    public final GlassCaptureSourceCanvas glassCaptureSourceCanvas;
    public final GlassSourceRenderNode glassSource;
    public final GlassSourceRenderNode frostedGlassSource;
    public final GlassSourceCrossfade menuGlassSource;

    public BaseFragmentSimpleGlass(GlassEngine glassEngine, GlassEngine.ThemedColorDelegate colorDelegate) {
        this.glassEngine = glassEngine;
        // From here on the engine calls invalidate(flags). That method reads capture, contentView
        // and clipView, which stay null until setViews or the setters run.
        glassEngine.setGlassInvalidationListener(this::invalidate);
        glassEngine.setPositionsMerger(new GlassPositionsMerger(Float.POSITIVE_INFINITY, dp(48)));
        glassBackgroundSourceColor = new GlassSourceColor();
        // Seeds the color source with the current themed color, so it has a value before it is
        // registered with the engine.
        glassBackgroundSourceColor.setColor(colorDelegate.getThemedColor());
        glassEngine.addColorSource(glassBackgroundSourceColor, colorDelegate);
        this.factoryColor = new BlurredBackgroundDrawableViewFactory(glassBackgroundSourceColor);
        // Every field below is final, so each branch must assign all of them. Render-node sources
        // and the capture canvas exist only on S and newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            glassCaptureSourceCanvas = new GlassCaptureSourceCanvas();
            // Both render-node sources draw from the same capture canvas through different slots
            // (GLASS and FROSTED_GLASS), and each has the theme color beneath it.
            glassSource = new GlassSourceRenderNode(glassBackgroundSourceColor);
            glassSource.setUnderSource(glassBackgroundSourceColor);
            glassSource.setGlassCaptureSourceCanvas(glassCaptureSourceCanvas, GlassCaptureSourceCanvas.SourceIndex.GLASS);
            frostedGlassSource = new GlassSourceRenderNode(glassBackgroundSourceColor);
            frostedGlassSource.setUnderSource(glassBackgroundSourceColor);
            frostedGlassSource.setGlassCaptureSourceCanvas(glassCaptureSourceCanvas, GlassCaptureSourceCanvas.SourceIndex.FROSTED_GLASS);
            factory = new BlurredBackgroundDrawableViewFactory(glassSource, frostedGlassSource, glassBackgroundSourceColor);
            factory.setGlassEngine(glassEngine);
            factory.setLiquidGlassEffectAllowed(true);

            // The menu source crossfades between the plain and frosted sources. menuFactory uses
            // it in place of glassSource. Liquid glass is allowed on factory and menuFactory but
            // not on frostedFactory.
            menuGlassSource = new GlassSourceCrossfade(glassSource, frostedGlassSource);
            frostedFactory = new BlurredBackgroundDrawableViewFactory(frostedGlassSource, frostedGlassSource, glassBackgroundSourceColor);
            frostedFactory.setGlassEngine(glassEngine);
            menuFactory = new BlurredBackgroundDrawableViewFactory(menuGlassSource, frostedGlassSource, glassBackgroundSourceColor);
            menuFactory.setGlassEngine(glassEngine);
            menuFactory.setLiquidGlassEffectAllowed(true);
            // Fade drawables read the BLURRED slot of the same capture canvas.
            glassSourceForFadeDrawable = glassCaptureSourceCanvas.getSource(GlassCaptureSourceCanvas.SourceIndex.BLURRED);
        } else  {
            // Below S the fade drawables get an empty source, and factory, menuFactory and
            // frostedFactory are one shared color-only instance. Any option set on one of them
            // applies to all three.
            glassSourceForFadeDrawable = GlassSourceEmpty.INSTANCE;
            glassCaptureSourceCanvas = null;
            glassSource = null;
            frostedGlassSource = null;
            factory = new BlurredBackgroundDrawableViewFactory(glassBackgroundSourceColor);
            factory.setGlassEngine(glassEngine);
            menuGlassSource = null;
            menuFactory = factory;
            frostedFactory = factory;
        }
    }

    public GlassCaptureSourceCanvas getCaptureSourceCanvas() {
        return glassCaptureSourceCanvas;
    }

    /**
     * When true, invalidate keeps feeding the capture canvas even while blur is off in the current
     * glass settings.
     */
    public boolean captureIgnoresBlurSetting;
    public void setCaptureIgnoresBlurSetting(boolean ignores) {
        this.captureIgnoresBlurSetting = ignores;
    }

    /**
     * Returns null when blur is disabled, and always returns null below S because the field is
     * null there.
     */
    public GlassSourceRenderNode getGlassSource() {
        return GlassEngine.getCurrentGlassSettings().isBlurEnabled
                ? glassSource
                : null;
    }

    public GlassSourceRenderNode getFrostedGlassSource() {
        return GlassEngine.getCurrentGlassSettings().isBlurEnabled
                ? frostedGlassSource
                : null;
    }

    /**
     * Draws the captured content into the canvas. The RecyclerListView and SectionsScrollView
     * overloads of setViews assign it, as does setCapture, and invalidate hands it to the canvas
     * on every pass.
     */
    public IBlur3Capture capture;

    /**
     * Runs at the end of each invalidate pass that reaches the capture canvas. It does not run
     * when the pass is skipped.
     */
    public Runnable onCaptured;
    public void setOnCaptured(Runnable runnable) {
        this.onCaptured = runnable;
    }

    /**
     * Builds a top-edge fade over the blurred capture. Its ranges are measured from the top: a
     * 32dp mask, a 56dp overlay and a 48dp overlay-only band. The overlay is tinted with the theme
     * color at alpha 160, and the overlay-only band at 210 (out of 255). The drawable is
     * registered with the engine against the given view.
     */
    public Drawable createActionBarFadeDrawable(View view) {
        GlassFadeBlurredDrawable drawable = new GlassFadeBlurredDrawable(glassSourceForFadeDrawable);
        GlassFadeRangeParams maskRange = new GlassFadeRangeParams(dp(32), GlassFadeRangeParams.Gravity.START, 0, 0);
        GlassFadeRangeParams overlayRange = new GlassFadeRangeParams(dp(56), GlassFadeRangeParams.Gravity.START, 0, 0);
        GlassFadeRangeParams overlayOnlyRange = new GlassFadeRangeParams(dp(48), GlassFadeRangeParams.Gravity.START, 0, 0);
        drawable.setDirection(GlassFadeDirection.TOP);
        drawable.setOverlayColorSource(glassBackgroundSourceColor);
        drawable.setOverlayAlpha(160);
        drawable.setMaskRange(maskRange);
        drawable.setOverlayRange(overlayRange);
        drawable.setOverlayOnlyAlpha(210);
        drawable.setOverlayOnlyRange(overlayOnlyRange);
        glassEngine.registerDrawable(view, drawable);
        return drawable;
    }

    /**
     * Bottom-edge counterpart of createActionBarFadeDrawable. It uses the same alphas but shorter
     * ranges: 28dp mask, 40dp overlay and 30dp overlay-only.
     */
    public Drawable createNavigationBarFadeDrawable(View view) {
        GlassFadeBlurredDrawable drawable = new GlassFadeBlurredDrawable(glassSourceForFadeDrawable);
        GlassFadeRangeParams maskRange = new GlassFadeRangeParams(dp(28), GlassFadeRangeParams.Gravity.START, 0, 0);
        GlassFadeRangeParams overlayRange = new GlassFadeRangeParams(dp(40), GlassFadeRangeParams.Gravity.START, 0, 0);
        GlassFadeRangeParams overlayOnlyRange = new GlassFadeRangeParams(dp(30), GlassFadeRangeParams.Gravity.START, 0, 0);
        drawable.setDirection(GlassFadeDirection.BOTTOM);
        drawable.setOverlayColorSource(glassBackgroundSourceColor);
        drawable.setOverlayAlpha(160);
        drawable.setMaskRange(maskRange);
        drawable.setOverlayRange(overlayRange);
        drawable.setOverlayOnlyAlpha(210);
        drawable.setOverlayOnlyRange(overlayOnlyRange);
        glassEngine.registerDrawable(view, drawable);
        return drawable;
    }

    /**
     * invalidate uses contentView as the capture root and as the clip width. It uses clipView's
     * vertical span to clip the merged positions, or skips clipping when clipView is null.
     */
    public View contentView, clipView;

    /**
     * Captures clipView relative to contentView and lets section decorators be captured. Turning
     * off clip-to-padding keeps items that scroll into the padding area drawn, so they can show
     * through the bars.
     */
    public void setViews(FrameLayout contentView, RecyclerListView clipView, View header, Theme.ResourcesProvider resourcesProvider) {
        this.contentView = contentView;
        this.clipView = clipView;
        clipView.setCaptureSectionsDecoratorAllowed(true);
        this.capture = (canvas, rect) -> {
            Blur3Utils.captureRelativeParent(clipView, canvas, rect, clipView, contentView);
        };
        glassEngine.addScrolledView(clipView);
        clipView.setClipToPadding(false);
        setupHeader(contentView, header, resourcesProvider);
    }
    public void setViews(FrameLayout contentView, SectionsScrollView clipView, View header, Theme.ResourcesProvider resourcesProvider) {
        this.contentView = contentView;
        this.clipView = clipView;
        this.capture = (canvas, rect) -> {
            Blur3Utils.captureRelativeParent(clipView, canvas, rect, clipView, contentView);
        };
        glassEngine.addScrolledView(clipView);
        clipView.setClipToPadding(false);
        setupHeader(contentView, header, resourcesProvider);
    }
    /**
     * This overload sets no capture callback and leaves clip-to-padding as it is. capture keeps
     * whatever value it had before, for example one passed to setCapture.
     */
    public void setViews(FrameLayout contentView, ViewPagerFixed clipView, View header, Theme.ResourcesProvider resourcesProvider) {
        this.contentView = contentView;
        this.clipView = clipView;
        glassEngine.addScrolledView(clipView);
        setupHeader(contentView, header, resourcesProvider);
    }
    /**
     * With no scrolling view, clipView is null, so invalidate does not clip positions. capture is
     * left untouched.
     */
    public void setViews(FrameLayout contentView, View header, Theme.ResourcesProvider resourcesProvider) {
        this.contentView = contentView;
        this.clipView = null;
        setupHeader(contentView, header, resourcesProvider);
    }

    /**
     * Detaches header from any current parent and pins it to the top of contentView at full width.
     * A SimpleActionBar also gets the menu factory and menu source, and the menu source is null
     * below S. A plain ActionBar is centered and given glass, but its center glass is not drawn.
     * Any other header is only placed.
     */
    public final void setupHeader(FrameLayout contentView, View header, Theme.ResourcesProvider resourcesProvider) {
        if (header != null) {
            AndroidUtilities.removeFromParent(header);
            contentView.addView(header, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP));
            if (header instanceof SimpleActionBar) {
                SimpleActionBar actionBar = (SimpleActionBar) header;
                actionBar.setExtraHeight(dp(6));
                actionBar.setupGlass(factory, BlurredBackgroundProviderImpl.simpleActionBar(resourcesProvider));
                actionBar.setMenuGlass(menuFactory, menuGlassSource);
            } else if (header instanceof ActionBar) {
                ActionBar actionBar = (ActionBar) header;
                actionBar.setAddToContainer(false);
                actionBar.setCenterTitleAndGlass(true);
                actionBar.setExtraHeight(dp(6));
                actionBar.doNotDrawCenterGlass = true;
                actionBar.setupGlass(factory, BlurredBackgroundProviderImpl.simpleActionBar(resourcesProvider));
            }
        }
    }

    /**
     * Overrides the view chosen by setViews. The new value takes effect on the next invalidate,
     * which then also needs contentView to be set.
     */
    public void setClipView(View clipView) {
        this.clipView = clipView;
    }
    /**
     * Replaces the callback set by setViews. The next invalidate passes it to the canvas.
     */
    public void setCapture(IBlur3Capture capture) {
        this.capture = capture;
    }

    /**
     * Only flags 2 or 4 recompute positions; other passes just refresh the canvas settings and
     * redraw. Positions are clipped to the band between clipView's top and bottom across
     * contentView's width. For example, a clipView at y=100 with height 800 keeps only positions
     * inside y 100 to 900.
     */
    public final void invalidate(int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && glassCaptureSourceCanvas != null && (captureIgnoresBlurSetting || GlassEngine.getCurrentGlassSettings().isBlurEnabled)) {
            if (hasFlag(flags, 4) || hasFlag(flags, 2)) {
                GlassPositionsArray positions = glassEngine.getAllVisibleDrawablesWithDisplayListPositionsMerged();
                if (clipView != null) {
                    positions.clip(0, clipView.getY(), contentView.getWidth(), clipView.getY() + clipView.getHeight());
                }
                if (glassCaptureSourceCanvas != null) {
                    glassCaptureSourceCanvas.setPositions(positions);
                }
            }
            if (glassCaptureSourceCanvas != null) {
                glassCaptureSourceCanvas.setCapture(capture);
                glassCaptureSourceCanvas.setRootView(contentView);
                // Downsampling is allowed only while the engine reports no scroll edges.
                glassCaptureSourceCanvas.setAllowDownsample(!glassEngine.hasScrollEdges());
                glassCaptureSourceCanvas.setOffset(glassEngine.getScrollOffsetX(), glassEngine.getScrollOffsetY());
                glassCaptureSourceCanvas.invalidate();
            }
            if (onCaptured != null) onCaptured.run();
        }

    }

    /**
     * Takes the action bar's bottom, moves up by half the gap between the bar height and a 46dp
     * pill, then adds 7dp. At density 1, with a 24px status bar and a 56px bar, this gives 24 + 56
     * - 5 + 7 = 82.
     */
    public static int getPillGlassTop(int statusBarHeight) {
        return statusBarHeight + ActionBar.getCurrentActionBarHeight() - (ActionBar.getCurrentActionBarHeight() - dp(46)) / 2 + dp(7);
    }

    /**
     * Returns 48dp minus the inset, but never less than 8dp. At density 1, an inset of 24 gives
     * 24, and an inset of 48 or more gives 8.
     */
    public static int getOverscan(int inset) {
        return Math.max(dp(8), dp(48) - inset);
    }

    /**
     * The negative margins push the list past its parent's edges by the overscan amount. The
     * padding adds that amount back, so the first and last items still sit at inset plus extra. At
     * density 1, with inset 24 and extra 0, the margin is -24 and the padding is 24 + 0 + 24 = 48.
     */
    public static void setListViewParams(ViewGroup chatListView, int topInset, int bottomInset, int topExtraPadding, int bottomExtraPadding) {
        int topOverscan = -getOverscan(topInset);
        int bottomOverscan = -getOverscan(bottomInset);

        AndroidUtilities.setViewLayoutMargins(
                chatListView,
                0,
                topOverscan,
                0,
                bottomOverscan
        );
        chatListView.setPadding(
                0,
                topInset + topExtraPadding - topOverscan,
                0,
                bottomInset + bottomExtraPadding - bottomOverscan
        );
    }
}
