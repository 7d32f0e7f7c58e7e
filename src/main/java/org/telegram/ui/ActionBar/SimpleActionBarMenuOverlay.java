package org.telegram.ui.ActionBar;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.core.graphics.ColorUtils;

import java.util.ArrayList;
import java.util.WeakHashMap;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.AnimationNotificationsLocker;
import org.telegram.messenger.Utilities;
import org.telegram.ui.Components.ItemOptions;
import org.telegram.ui.Components.PopupSwipeBackLayout;
import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProvider;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundProvider;
import org.telegram.ui.Components.chat.ViewPositionWatcher;

/**
 * Overlay that dims the screen and morphs a popup menu
 * ({@link ActionBarPopupWindow.ActionBarPopupWindowLayout}) out of an anchor: either an
 * {@link ActionBarMenuItem}'s icon or the host's glass pill.
 *
 * <p>Width and height animate on separate springs; the drawn shape is the anchor rect
 * eased by the two independent factors toward the menu rect. When the host provides a
 * glass drawable, the shape is drawn with it and its colors are blended between the
 * host's buttons glass and menu glass; otherwise a flat fill is used.</p>
 */
public class SimpleActionBarMenuOverlay extends FrameLayout {

    private static final float MENU_RADIUS = 22f;

    public static final class PopupState {
        final ActionBarPopupWindow.ActionBarPopupWindowLayout layout;
        final Drawable background;
        final Drawable backgroundDrawable;
        final int backgroundColor;
        final int paddingLeft, paddingTop, paddingRight, paddingBottom;

        public PopupState(ActionBarPopupWindow.ActionBarPopupWindowLayout layout) {
            this.layout = layout;
            background = layout.getBackground();
            backgroundDrawable = layout.getBackgroundDrawable();
            backgroundColor = layout.getBackgroundColor();
            paddingLeft = layout.getPaddingLeft();
            paddingTop = layout.getPaddingTop();
            paddingRight = layout.getPaddingRight();
            paddingBottom = layout.getPaddingBottom();
        }

        public void restore() {
            layout.setBackground(background);
            layout.setBackgroundDrawable(backgroundDrawable);
            if (backgroundDrawable != null) {
                layout.setBackgroundColor(backgroundColor);
            }
            layout.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }
    }

    private MenuOverlayHost bar;
    private ActionBarMenuItem item;
    /** True when the morph starts from the host's glass pill rather than the item's icon. */
    private boolean startFromPill;
    /**
     * True when the pill sits below the menu, so the menu grows upward from it.
     * Snapshotted from the host at open time.
     */
    private boolean pillBelow;
    private ActionBarPopupWindow.ActionBarPopupWindowLayout content;

    private boolean opened; // user-level: menu content shown (possibly still animating in)
    private boolean animating; // driving frames: opening morph, or content fade-out after close

    private final ArrayList<PopupState> popupStates = new ArrayList<>();

    private Runnable onClosed;

    private float menuW; // 0..1 opening-morph width fraction
    private float menuH; // 0..1 opening-morph height fraction
    private float menuHVel; // menuH change per second, drives the top bulge

    private float lastMenuH; // menuH and time of the last step, for menuHVel
    private float lastStepTime;

    private float wobble; // transient wobble factor
    /** Uptime of the last open; an early tap back on the anchor closes the menu. */
    private long openedAt;
    private long animStart;
    private float animFrom;

    private boolean trackingOutside;
    /** Glass instances per host. */
    private final WeakHashMap<MenuOverlayHost, BlurredBackgroundDrawable> glasses = new WeakHashMap<>();
    private BlurredBackgroundDrawable glass;
    private MenuOverlayHost glassBar;
    private float glassColorsFactor = 1f;
    private final BlurredBackgroundColorProvider glassColors;

{
    glassColors = new BlurredBackgroundColorProvider() {
        private BlurredBackgroundColorProvider base() {
            return bar != null ? bar.getMenuGlassColorProvider() : null;
        }
        @Override public int getShadowColor() {
            BlurredBackgroundColorProvider from = base(), to = buttons();
            int fromC = from != null ? from.getShadowColor() : 0;
            return to != null ? blend(to.getShadowColor(), fromC) : fromC;
        }
        @Override public int getBackgroundColor() {
            BlurredBackgroundColorProvider from = base();
            int fromC = from != null ? from.getBackgroundColor() : 0;
            if (glassColorsFactor >= 1f || bar == null) return fromC;
            int toC = bar.getButtonsGlassBackgroundColor();
            return ColorUtils.blendARGB(toC, fromC, glassColorsFactor);
        }
        @Override public int getStrokeColorTop() {
            BlurredBackgroundColorProvider from = base();
            int fromC = from != null && bar.hasMenuGlassStroke() ? from.getStrokeColorTop() : 0;
            BlurredBackgroundColorProvider to = buttons();
            return to != null ? blend(to.getStrokeColorTop(), fromC) : fromC;
        }
        @Override public int getStrokeColorBottom() {
            BlurredBackgroundColorProvider from = base();
            int fromC = from != null && bar.hasMenuGlassStroke() ? from.getStrokeColorBottom() : 0;
            BlurredBackgroundColorProvider to = buttons();
            return to != null ? blend(to.getStrokeColorBottom(), fromC) : fromC;
        }
        @Override public int getOutlineColor() {
            BlurredBackgroundColorProvider from = base();
            int fromC = from != null ? from.getOutlineColor() : 0;
            BlurredBackgroundColorProvider to = buttons();
            return to != null ? blend(to.getOutlineColor(), fromC) : fromC;
        }
        @Override public float getOutlineWidth() {
            BlurredBackgroundColorProvider from = base();
            float fromC = from != null ? from.getOutlineWidth() : 0;
            BlurredBackgroundColorProvider to = buttons();
            return to != null ? AndroidUtilities.lerp(to.getOutlineWidth(), fromC, glassColorsFactor) : fromC;
        }
        @Override public int getOutlineShadowColor() {
            BlurredBackgroundColorProvider from = base();
            int fromC = from != null ? from.getOutlineShadowColor() : 0;
            BlurredBackgroundColorProvider to = buttons();
            return to != null ? blend(to.getOutlineShadowColor(), fromC) : fromC;
        }

        @Override
        public float getShadowRadiusOverride() {
            BlurredBackgroundColorProvider from = base();
            float glassVal  = (from != null) ? from.getShadowRadiusOverride() : -1f;

            BlurredBackgroundColorProvider to = buttons();
            float buttonsVal = (to != null) ? to.getShadowRadiusOverride() : glassVal;

            // If both are valid, lerp.
            if (buttonsVal >= 0 && glassVal >= 0) return AndroidUtilities.lerp(buttonsVal, glassVal, glassColorsFactor);

            // Otherwise use the one that is closer in progress.
            return glassColorsFactor < 0.5f ? buttonsVal : glassVal;
        }

        @Override
        public float getShadowDyOverride() {
            BlurredBackgroundColorProvider from = base();
            float glassVal  = (from != null) ? from.getShadowDyOverride() : -1f;

            BlurredBackgroundColorProvider to = buttons();
            float buttonsVal = (to != null) ? to.getShadowDyOverride() : glassVal;

            // If both are valid, lerp.
            if (buttonsVal >= 0 && glassVal >= 0) return AndroidUtilities.lerp(buttonsVal, glassVal, glassColorsFactor);

            // Otherwise use the one that is closer in progress.
            return glassColorsFactor < 0.5f ? buttonsVal : glassVal;
        }

        private BlurredBackgroundColorProvider buttons() {
            return glassColorsFactor < 1f && bar != null ? bar.getButtonsGlassColorProvider() : null;
        }
        private int blend(int a, int b) {
            return ColorUtils.blendARGB(a, b, glassColorsFactor);
        }
    };
}
    private final Paint fallbackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dimPaint = new Paint();
    private final AnimationNotificationsLocker notificationsLocker = new AnimationNotificationsLocker();

    /** Anchor rect the morph starts from, in local coords. */
    private final RectF startRect = new RectF();
    private final RectF endRect = new RectF();
    private final RectF shapeRect = new RectF();
    private final RectF tmpRect = new RectF();
    private final RectF bulgedRect = new RectF();
    private final float[] shapeRadii = new float[8];
    private final Path clipPath = new Path();

    private PopupSwipeBackLayout swipeBackListening;

    /**
     * Starts GONE; open() makes it visible and finish() hides it again.
     */
    public SimpleActionBarMenuOverlay(Context context) {
        super(context);
        setWillNotDraw(false);
        setClipChildren(false);
        setVisibility(GONE);
        dimPaint.setColor(0xFF000000);
    }

    public boolean isOpened() {
        return opened;
    }

    /**
     * Stays true through the close animation, so an anchor can tell its menu is still on screen
     * while it collapses.
     */
    public boolean isShown(ActionBarMenuItem item) {
        return this.item == item && (opened || animating);
    }

    /**
     * Only the host-anchored variant matches here; a menu opened from an item never counts as
     * shown for its host.
     */
    public boolean isShown(MenuOverlayHost bar) {
        return this.bar == bar && item == null && (opened || animating);
    }

    /**
     * Host-anchored variant without an {@link ActionBarMenuItem}: morphs out of {@code bar}'s
     * {@link MenuOverlayHost#getMenuItemGlassRect} / {@link MenuOverlayHost#getMenuView}.
     */
    public void open(MenuOverlayHost bar, ActionBarPopupWindow.ActionBarPopupWindowLayout content) {
        open(bar, null, content);
    }

    public void open(MenuOverlayHost bar, ActionBarMenuItem item, ActionBarPopupWindow.ActionBarPopupWindowLayout content) {
        // Reopening the same anchor while open is a no-op. Reopening it mid-close skips this and
        // the finish below, so the shape grows again from its current size.
        if (opened && this.bar == bar && this.item == item) return;
        // Switching anchors ends the previous menu at once, which restores its popup look and icon
        // and runs its close callback first.
        if (this.bar != null && (this.bar != bar || this.item != item)) finish();
        this.bar = bar;
        this.item = item;
        pillBelow = bar.isMenuFromPillBelow();
        // A replaced content view is detached so that only one popup is ever a child here.
        if (this.content != content) {
            if (this.content != null) AndroidUtilities.removeFromParent(this.content);
            this.content = content;
        }

        prepareContent(content);
        if (content.getParent() != this) {
            AndroidUtilities.removeFromParent(content);
            addView(content, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        // Glass drawables are cached per host. The outgoing one loses its reservation and gets
        // empty bounds so it stops drawing where the old menu was.
        if (glass == null || glassBar != bar) {
            if (glass != null) {
                glass.clearReservedBounds();
                glass.setBounds(0, 0, 0, 0);
            }
            glass = glasses.get(bar);
            if (glass == null) {
                glass = bar.createMenuGlass(this);
                if (glass != null) {
                    glass.setColorProvider(glassColors);
                    glasses.put(bar, glass);
                }
            }
            glassBar = bar;
        }
        ViewParent vp = getParent();
        // Raise the overlay above its siblings so the dim covers them.
        if (vp instanceof ViewGroup) ((ViewGroup) vp).bringChildToFront(this);
        setVisibility(View.VISIBLE);
        opened = true;
        openedAt = SystemClock.uptimeMillis();
        startAnimation();
        bar.setMenuOverlay(this, item);

        computeStartRect();
        // The overlay draws its own fading copy of the icon inside the shape, so the real icon is
        // hidden until finish() sets it back to 1.
        if (!startFromPill && item != null) item.getIconView().setAlpha(0f);
        View current = getRootView() != null ? getRootView().findFocus() : null;
        // Focus is taken for MENU/BACK keys, except from a visible EditText that holds focus, so
        // that field keeps its input.
        if (!(current instanceof EditText) || !current.isShown()) {
            setFocusableInTouchMode(true);
            requestFocus();
        }
    }

    public void close(boolean animated) {
        if (!opened && !animating) return;
        if (opened) {
            opened = false;
            // Without a window or a layout there is no frame to animate, so the close falls
            // through to an immediate finish.
            if (animated && isAttachedToWindow() && isLaidOut()) {
                startAnimation();
                return;
            }
        }
        // Also reached by a second close() during the collapse, which cuts the animation short.
        finish();
    }

    public void setOnClosed(Runnable onClosed) {
        this.onClosed = onClosed;
    }

    /** Ends immediately, restores the popup and the anchor, then runs the close callback once. */
    private void finish() {
        // Released first so the cached glass keeps no reservation while hidden.
        if (glass != null) glass.clearReservedBounds();
        // Unlocks notifications; setAnimating keeps lock and unlock balanced.
        setAnimating(false);
        opened = false;
        wobble = 0f;
        menuH = menuW = 0;
        clearFocus();
        setVisibility(View.GONE);
        restorePopupLook();
        // Fields are cleared before the callbacks below run, so a callback that reopens the menu
        // starts from a clean state.
        ActionBarMenuItem item = this.item;
        MenuOverlayHost bar = this.bar;
        this.item = null;
        this.bar = null;
        if (bar != null) bar.setMenuOverlay(null, null);
        if (item != null) {
            item.getIconView().setAlpha(1f);
            item.onOverlayMenuClosed();
        }
        // Cleared before running so it fires once, and the callback may set a new one.
        if (onClosed != null) { Runnable r = onClosed; onClosed = null; r.run(); }
    }

    /**
     * Strips the popup layout's own background and sets its vertical padding, remembering
     * the original look once so it can be restored on close.
     */
    private void takeOffPopupLook(ActionBarPopupWindow.ActionBarPopupWindowLayout layout, int padding) {
        // Only the first snapshot of each layout is kept. Another call before restore would
        // otherwise save the stripped look and restore that.
        int i = 0;
        for (; i < popupStates.size(); ++i)
            if (popupStates.get(i).layout == layout) break;
        if (i >= popupStates.size()) popupStates.add(new PopupState(layout));
        layout.setBackground(null);
        layout.setBackgroundDrawable(null);
        layout.setPadding(0, padding, 0, padding);
    }

    private void restorePopupLook() {
        for (int i = 0; i < popupStates.size(); ++i)
            popupStates.get(i).restore();
        // Snapshots are consumed; the next open takes fresh ones.
        popupStates.clear();
        if (content != null && content.getSwipeBack() != null)
            content.getSwipeBack().setForegroundOnGlass(false);
    }

    /**
     * Per-open layout prep: strip the popup look, reset transforms, apply the menu colors
     * and redraw while the swipe-back submenu moves.
     */
    private void prepareContent(ActionBarPopupWindow.ActionBarPopupWindowLayout content) {
        takeOffPopupLook(content, AndroidUtilities.dp(5));
        content.setTranslationX(0);
        content.setTranslationY(0);
        content.setAlpha(1f);
        ThemeBind.updateTree(content, false);
        // Gaps use the submenu item color at 6% alpha.
        ItemOptions.setGapBackgroundColor(content, Theme.multAlpha(Theme.getColor(Theme.key_actionBarDefaultSubmenuItem, bar.getMenuResourcesProvider()), .06f));
        content.updateRadialSelectors();
        final PopupSwipeBackLayout swipeBack = content.getSwipeBack();
        if (swipeBack != null) {
            swipeBack.closeForeground(false);
            swipeBack.setForegroundOnGlass(true);
            // The listener is attached once per swipe-back instance, so reopening does not stack
            // redraw listeners.
            if (swipeBackListening != swipeBack) {
                swipeBackListening = swipeBack;
                swipeBack.addOnSwipeBackProgressListener((layout, toProgress, progress) -> invalidate());
            }
            // Layouts at index 1 and later are stripped with zero vertical padding.
            for (int i = 1; i < swipeBack.getChildCount(); ++i) {
                View child = swipeBack.getChildAt(i);
                if (child instanceof ActionBarPopupWindow.ActionBarPopupWindowLayout) {
                    ActionBarPopupWindow.ActionBarPopupWindowLayout layout = (ActionBarPopupWindow.ActionBarPopupWindowLayout) child;
                    takeOffPopupLook(layout, 0);
                    ThemeBind.updateTree(layout, false);
                    ItemOptions.setGapBackgroundColor(layout, Theme.multAlpha(Theme.getColor(Theme.key_actionBarDefaultSubmenuItem, bar.getMenuResourcesProvider()), .06f));
                }
            }
        }
        content.scrollToTop();
    }

    /** Settled content bounds in local coords (size = current measure × back scale). */
    private void computeContentRect(RectF out) {
        final float w = content.getMeasuredWidth() * content.getBackScaleX();
        final float h = content.getMeasuredHeight() * content.getBackScaleY();
        PopupSwipeBackLayout swipeBack = content.getSwipeBack();
        // A right-anchored swipe-back keeps the right edge fixed while the back scale changes the
        // width.
        if (swipeBack != null && (swipeBack.stickToRight || content.swipeBackGravityRight)) {
            out.set(content.getRight() - w, content.getTop(), content.getRight(), content.getTop() + h);
        } else {
            out.set(content.getLeft(), content.getTop(), content.getLeft() + w, content.getTop() + h);
        }
    }

    /** Step response of an underdamped spring with the given damping ratio and period. */
    private static double springStep(double t, double damping, double duration) {
        // Zero before the start, so a negative time holds the value at its starting point.
        if (t <= 0) return 0;
        // duration is the undamped period. damping must stay below 1, or the square roots below
        // yield NaN.
        final double w = 2 * Math.PI / duration;
        final double wd = w * Math.sqrt(1 - damping * damping);
        return 1 - Math.exp(-damping * w * t) * (Math.cos(wd * t) + damping / Math.sqrt(1 - damping * damping) * Math.sin(wd * t));
    }

    private void startAnimation() {
        // restart from the current size
        animFrom = Math.max(this.menuW, this.menuH);
        lastMenuH = this.menuH;
        // Zero means no step yet: the clock restarts on the next drawn frame and menuHVel resets.
        lastStepTime = 0;
        animStart = 0;
        setAnimating(true);
        invalidate();
    }

    private void setAnimating(boolean v) {
        if (animating == v) return;
        animating = v;
        if (v) notificationsLocker.lock(); else notificationsLocker.unlock();
    }

    private float getAnimatorDurationScale() {
        // Scale 0 means animations are disabled in the system settings.
        if (Build.VERSION.SDK_INT >= 33) return ValueAnimator.getDurationScale();
        try {
            return Settings.Global.getFloat(getContext().getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
        } catch (Exception e) {
            return 1f;
        }
    }

    private float animationTime() {
        final long now = AnimationUtils.currentAnimationTimeMillis();
        // The clock starts at the first frame drawn after startAnimation, not when it was called.
        if (animStart == 0) animStart = now;
        final float durationScale = getAnimatorDurationScale();
        // A zero scale jumps to 10 s, past every threshold, so the animation ends on the next
        // frame.
        return durationScale <= 0 ? 10f : (now - animStart) / 1000f / durationScale;
    }

    /** Advances the shape: open = independent menuW/menuH springs, close = collapse + micro-wobble. */
    private void stepAnimation() {
        if (!animating) return;
        final float time = animationTime();
        final float From = animFrom;
        if (opened) {
            wobble = 0;
            // width and height on separate springs, the height starting slightly later
            menuW = time > .7f ? 1f : From + (1f - From) * (float) springStep(time, 0.78, 0.30);
            // Starts 20 ms after the width, with a slightly longer period.
            menuH = time > .7f ? 1f : From + (1f - From) * (float) springStep(time - 0.02, 0.80, 0.34);
            if (time > .7f) setAnimating(false);
        } else {
            // collapse back to the button…
            final float ht = Utilities.clamp01(time / 0.20f), smoothH = ht * ht * (3 - 2 * ht);
            // Width collapses in 0.17 s and height in 0.20 s, so the shape narrows before it
            // flattens.
            final float wt = Utilities.clamp01(time / 0.17f), smoothW = wt * wt * (3 - 2 * wt);
            menuW = (1 - smoothW) * From;
            menuH = (1 - smoothH) * From;
            // …and wobble briefly when collapsing into the pill
            float tw = time - 0.20f;
            // Amplitude is 7% of the start size, decaying with a 0.11 s time constant at a 0.17 s
            // period. From 1, the first peak is about 0.05.
            wobble = tw > 0 && startFromPill ? From * 0.07f * (float) Math.exp(-tw / 0.11f) * (float) Math.sin(tw * 2 * Math.PI / 0.17f) : 0;
            // finish once the collapse (and wobble) is over
            if (startFromPill ? tw > .45f : tw >= 0) {
                wobble = 0;
                // Posted rather than called during draw. The guard skips it if the menu was
                // reopened or already finished meanwhile.
                post(() -> {
                    if (!opened && animating) finish();
                });
            }
        }
        final float dt = lastStepTime == 0 ? 0 : time - lastStepTime;
        // Frames under 1 ms apart keep the last velocity instead of dividing by a near-zero dt.
        if (dt > 0.001f) {
            menuHVel = (menuH - lastMenuH) / dt;
        } else if (lastStepTime == 0) {
            menuHVel = 0;
        }
        lastMenuH = menuH;
        // Kept above zero so a first frame at time 0 is not taken for the "no step yet" marker.
        lastStepTime = Math.max(time, 0.0001f);
    }

    /** 0 at edge0 … 1 at edge1 (smoothstep). */
    private static float smooth(float edge0, float edge1, float value) {
        final float t = Utilities.clamp01((value - edge0) / (edge1 - edge0));
        return t * t * (3 - 2 * t);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        // The overlay itself fills the given size; only its own content child is measured.
        if (content == null || content.getParent() != this) return;
        computeStartRect();
        int maxH;
        if (pillBelow) {
            // grows upward: the room between the pill's bottom and the status bar is available
            maxH = (int) (startRect.bottom - AndroidUtilities.statusBarHeight - AndroidUtilities.dp(16));
        } else {
            maxH = height - getContentTop() - AndroidUtilities.dp(16) - AndroidUtilities.navigationBarHeight;
        }
        content.measure(
            MeasureSpec.makeMeasureSpec(width - AndroidUtilities.dp(16), MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(Math.max(AndroidUtilities.dp(48), maxH), MeasureSpec.AT_MOST)
        );
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (content == null || content.getParent() != this) return;
        computeStartRect();
        final int measW = content.getMeasuredWidth();
        final int measH = content.getMeasuredHeight();
        int l, t;
        if (pillBelow) {
            // centered over the pill (kept on screen), bottom edge at the pill's bottom
            l = (int) Math.max(
                AndroidUtilities.dp(8),
                Math.min(getWidth() - AndroidUtilities.dp(8) - measW, startRect.centerX() - measW / 2f)
            );
            t = (int) startRect.bottom - measH;
        } else {
            // Right edges of the menu and the anchor line up.
            l = (int) startRect.right - measW;
            t = getContentTop();
            // keep the menu's left edge on screen
            l = Math.max(AndroidUtilities.dp(8), l);
        }
        content.layout(l, t, l + measW, t + measH);
    }

    /** The anchor's top raised by the host's menu rise, but not above the top of this view. */
    private int getContentTop() {
        int baseTop = (int) startRect.top;
        // Example: anchor top 100 with a rise of 150 gives 0, not -50. An anchor already above 0
        // keeps its own top.
        return Math.max(Math.min(baseTop, 0), baseTop - bar.getMenuRise());
    }

    /** In this view's coords: the host's pill, or the item's rect. */
    private void computeStartRect() {
        if (bar == null) return;
        // Recomputed on each measure, layout and frame so the start follows the anchor if it
        // moves.
        startFromPill = bar.getMenuItemGlassRect(item, startRect);
        computeOffset(bar.getMenuHostView());
        startRect.offset(offset[0], offset[1]);
    }

    private final float[] offset = new float[2];
    private final RectF offsetRect = new RectF();

    /** The view's top-left inside this view (or 0 if it can't be computed). */
    private void computeOffset(View view) {
        if (ViewPositionWatcher.computeRectInParent(view, this, offsetRect)) {
            offset[0] = offsetRect.left;
            offset[1] = offsetRect.top;
        } else {
            offset[0] = offset[1] = 0;
        }
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // finish() nulls bar, so a frame drawn after closing draws nothing.
        if (bar == null || content == null) return;

        // Stepped before the rects are read so this frame uses the new fractions.
        stepAnimation();
        computeStartRect();
        computeContentRect(endRect);

        final float menuW = this.menuW;
        final float menuH = this.menuH;
        // overall open progress, drives the dim and the fades
        final float openFraction = Utilities.clamp01(Math.max(menuW, menuH));

        // width and height morph independently from the anchor rect to the menu rect
        shapeRect.set(
            AndroidUtilities.lerp(startRect.left, endRect.left, menuW),
            AndroidUtilities.lerp(startRect.top, endRect.top, menuH),
            AndroidUtilities.lerp(startRect.right, endRect.right, menuW),
            AndroidUtilities.lerp(startRect.bottom, endRect.bottom, menuH)
        );

        // transient wobble: width and height swell in opposite phase
        if (wobble != 0) {
            final float cx = shapeRect.centerX(), cy = shapeRect.centerY();
            final float halfW = shapeRect.width() / 2 * (1 + wobble * .5f);
            // Example: wobble 0.1 makes the shape 5% wider and 10% shorter.
            final float halfH = shapeRect.height() / 2 * (1 - wobble);
            shapeRect.set(cx - halfW, cy - halfH, cx + halfW, cy + halfH);
        }

        // corner radius eases from the anchor's to the menu's
        final float radius = Math.min(Math.min(shapeRect.height(), shapeRect.width()) / 2, AndroidUtilities.lerp(
            startRect.height() / 2,
            AndroidUtilities.dp(MENU_RADIUS),
            Utilities.clamp01(menuH)
        ));

        float bulge = 0; // with the pill below, the top edge bulges up with the height velocity
        if (pillBelow) {
            // Full bulge is 3.75 dp at a height speed of 9 per second. Collapsing speeds are
            // negative and give none.
            bulge = AndroidUtilities.dp(5) * 0.75f * Utilities.clamp01(menuHVel / 9);
        }
        final float topRadius = radius + bulge;
        // top corners take the bulge
        shapeRadii[3] = shapeRadii[2] = shapeRadii[1] = shapeRadii[0] = topRadius;
        shapeRadii[7] = shapeRadii[6] = shapeRadii[5] = shapeRadii[4] = radius;

        bulgedRect.set(shapeRect.left, shapeRect.top - bulge, shapeRect.right, shapeRect.bottom);
        // At most 26 of 255, about 10% black when fully open.
        dimPaint.setAlpha((int) (26 * openFraction));
        canvas.drawRect(0, 0, getWidth(), getHeight(), dimPaint);

        // --- background: glass (padded around the shape) or a flat fill
        final int pad = AndroidUtilities.dp(6);
        // From the item icon the glass fades in over the first quarter of the progress; from the
        // pill it is opaque from the start.
        final float glassAlpha = startFromPill ? 1f : Utilities.clamp01(openFraction / 0.25f);
        if (glass != null) {
            // from the pill, cross-fade from the buttons' glass colors to the menu's
            glassColorsFactor = startFromPill ? Utilities.clamp01(openFraction) : 1f;
            bar.setMenuGlassFrostedProgress(glassColorsFactor);
            glass.updateColors();
            final float strokeTop = AndroidUtilities.lerp(strokeWidth(bar.getButtonsGlassColorProvider(), true), strokeWidth(glassColors, true), glassColorsFactor);
            final float strokeBot = AndroidUtilities.lerp(strokeWidth(bar.getButtonsGlassColorProvider(), false), strokeWidth(glassColors, false), glassColorsFactor);
            glass.setStrokeWidth(strokeTop, strokeBot);
            // separate top radii only while bulging
            if (bulge > 0) {
                glass.setRadius(topRadius, topRadius, radius, radius, false);
            } else {
                glass.setRadius(radius);
            }
            // Padded by 6 dp on each side around the shape.
            glass.setBounds(Math.round(bulgedRect.left) - pad, Math.round(bulgedRect.top) - pad, Math.round(bulgedRect.right) + pad, Math.round(bulgedRect.bottom) + pad);
            reserveGlass();
            glass.setAlpha((int) (glassAlpha * 255));
            glass.draw(canvas);
        } else {
            fallbackPaint.setColor(Theme.getColor(Theme.key_actionBarDefaultSubmenuBackground, bar.getMenuResourcesProvider()));
            fallbackPaint.setAlpha((int) (fallbackPaint.getAlpha() * glassAlpha));
            clipPath.rewind();
            clipPath.addRoundRect(bulgedRect, shapeRadii, Path.Direction.CW);
            canvas.drawPath(clipPath, fallbackPaint);
        }

        // --- shape-clipped content: the fading anchor view, then the menu ---
        canvas.save();
        clipPath.rewind();
        clipPath.addRoundRect(bulgedRect, shapeRadii, Path.Direction.CW);
        canvas.clipPath(clipPath);

        // Opening, the anchor copy is gone by 30% progress. Closing, it returns only below 70%, so
        // at 0.35 it has alpha 0.5.
        final float iconAlpha = 1f - Utilities.clamp01(openFraction / (opened ? 0.30f : 0.70f));
        final View v = startFromPill || item == null ? bar.getMenuView() : item.getIconView();
        if (iconAlpha > 0.004f && v != null) {
            computeViewRect(v, tmpRect);
            // Shrinks to 85% by 30% progress.
            final float iconScale = 1f - Utilities.clamp01(openFraction / 0.30f) * 0.15f;
            saveFaded(canvas, tmpRect.left, tmpRect.top, tmpRect.right, tmpRect.bottom, iconAlpha);
            canvas.scale(iconScale * (1 + wobble * .5f), iconScale * (1 - wobble), tmpRect.centerX(), tmpRect.centerY());
            canvas.translate(tmpRect.left, tmpRect.top);
            v.draw(canvas);
            canvas.restore();
        }

        // content fade depends on the growth direction and on opening vs closing
        final float contentAlpha = pillBelow
            ? (opened ? smooth(.15f, .6f, openFraction) : smooth(.6f, 1f, openFraction))
            : (opened ? smooth(.25f, .75f, openFraction) : smooth(.5f, .95f, openFraction));

        if (contentAlpha > 0.004f && pillBelow) {
            // pill below: the content moves with the shape without scaling
            float tx = shapeRect.centerX() - endRect.centerX();
            float ty = shapeRect.top - endRect.top;
            // snap to whole pixels while the height is nearly still
            if (Math.abs(menuHVel) < .6f) {
                tx = Math.round(tx);
                ty = Math.round(ty);
            }
            saveFaded(canvas, bulgedRect.left, bulgedRect.top, bulgedRect.right, bulgedRect.bottom, contentAlpha);
            canvas.translate(tx, ty);
            super.dispatchDraw(canvas); // the real popup
            canvas.restore();
        } else if (contentAlpha > 0.004f) {
            // Never below 30% scale. The max with 1 avoids dividing by zero before the content has
            // a width.
            final float swiped = Math.max(.3f, shapeRect.width() / Math.max(1, endRect.width()));
            saveFaded(canvas, shapeRect.left, shapeRect.top, shapeRect.right, shapeRect.bottom, contentAlpha);
            // the content follows the shape's top-right corner and scales down with its width
            canvas.translate(shapeRect.right - endRect.right, shapeRect.top - endRect.top);
            canvas.scale(swiped, swiped, endRect.right, endRect.top);
            super.dispatchDraw(canvas); // the real popup
            canvas.restore();
        }

        canvas.restore();

        // Keeps frames coming until the open settles or the close posts finish().
        if (animating) invalidate();
    }

    private static void saveFaded(Canvas c, float l, float t, float r, float b, float a) {
        // At full alpha a plain save avoids an offscreen layer. Either way, the caller must
        // restore.
        if (a >= 1f) c.save(); else c.saveLayerAlpha(l, t, r, b, (int) (a * 255));
    }

    /** Stroke width of a provider; the overlay's own colors resolve to the host's menu glass. */
    private float strokeWidth(BlurredBackgroundColorProvider provider, boolean top) {
        if (provider == glassColors) provider = bar != null ? bar.getMenuGlassColorProvider() : null;
        return provider instanceof BlurredBackgroundProvider
            ? (top ? ((BlurredBackgroundProvider) provider).getStrokeWidthTop() : ((BlurredBackgroundProvider) provider).getStrokeWidthBottom())
            : AndroidUtilities.dpf2(top ? 1f : 0.6666667f);
    }

    /** Reserves glass bounds covering the menu content and the anchor rect. */
    private void reserveGlass() {
        tmpRect.set(content.getLeft(), content.getTop(), content.getRight(), content.getBottom());
        tmpRect.union(startRect);
        // pad a few percent so the morphing shape stays inside the reserved area
        final float pad = AndroidUtilities.dp(4) + Math.max(tmpRect.width(), tmpRect.height()) * 0.04f;
        glass.setReservedBounds(
            (int) Math.floor(tmpRect.left - pad),
            (int) Math.floor(tmpRect.top - pad),
            (int) Math.ceil(tmpRect.right + pad),
            (int) Math.ceil(tmpRect.bottom + pad)
        );
    }

    private void computeViewRect(View v, RectF out) {
        computeOffset(v);
        float l = offset[0];
        out.set(l, offset[1], l + v.getWidth(), offset[1] + v.getHeight());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While closing, touches are not taken, so they reach the views below.
        if (!opened) return false;
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // claim the gesture so later move/up events stay here
            ViewParent parent = getParent();
            if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
            // an early tap back on the anchor or any tap outside the menu closes it
            boolean over = SystemClock.uptimeMillis() - openedAt < 300 && startRect.contains(ev.getX(), ev.getY());
            trackingOutside = over || !endRect.contains(ev.getX(), ev.getY());
            if (trackingOutside) {
                close(true);
                return true;
            }
        }
        // The rest of a gesture that closed the menu is swallowed, not passed to views below.
        if (trackingOutside) return true;
        super.dispatchTouchEvent(ev);
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (opened) {
            // Only the first up of a key closes the menu. Repeats and down events pass on.
            if (event.getAction() == KeyEvent.ACTION_UP && event.getRepeatCount() == 0 &&
                (event.getKeyCode() == KeyEvent.KEYCODE_MENU || event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
                close(true);
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Restores the popup and icon and releases the notifications lock that an unfinished
        // animation would hold.
        if (opened || animating) finish();
    }

    /** The menu item currently anchoring the menu, or null. */
    public ActionBarMenuItem getItem() {
        return item;
    }
}
