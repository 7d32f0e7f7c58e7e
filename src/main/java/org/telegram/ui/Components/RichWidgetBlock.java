/*
 * Embeds a live widget into a rich message layout: the block finds the widget's sandbox message by
 * the embed URL, takes its height from WidgetMedia, and draws through a WidgetSandboxPlayer
 * clipped to a rounded rect that overhangs the text column by the bleed. Attaching either runs the
 * widget live or shows a static preview, depending on WidgetMedia.attach. Detaching stops and
 * unbinds the player, and demote/promote switch between live and preview while attached. Resize
 * reports arrive in onWidgetResized, are delayed through the single settledResize runnable, and
 * end in relayout. relayout stores the new height in laid and asks the cell to lay the message out
 * again. Resizes taken off screen update laid at once and are laid out again by run when shown.
 */
package org.telegram.ui.Components;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.Layout;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.concurrent.atomic.AtomicInteger;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.RichMessageLayout;
import org.telegram.messenger.SharedConfig;
import org.telegram.tgnet.tl.TL_iv;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.ChatMessageCell;
import org.telegram.ui.Cells.ChatMessageTransitionParams;
import org.telegram.ui.Cells.TextSelectionHelper;
import org.telegram.utils.twidget.WidgetMedia;
import org.telegram.utils.twidget.WidgetSandboxMessage;
import org.telegram.utils.twidget.WidgetSandboxSession;
import org.telegram.utils.twidget.WidgetSandboxTheme;
import org.telegram.utils.twidget.WidgetText;

/** Rich message block that hosts a live widget, drawn through a sandbox player. */
public final class RichWidgetBlock extends RichMessageLayout.RichBlock
        implements WidgetSandboxPlayer.Host {

    /**
     * Shared by all blocks; each new block takes the next value as its serial.
     */
    private static final AtomicInteger serials = new AtomicInteger();

    public final TL_iv.pageBlockEmbed embed;
    /**
     * Only a first block may get full-radius top corners in cornerRadii.
     */
    public final boolean first;

    private final Path clip = new Path();
    /**
     * Corner radii as x/y pairs in Path.addRoundRect order: top-left, top-right, bottom-right,
     * bottom-left; refilled by cornerRadii before each draw.
     */
    private final float[] radii = new float[8];

    /**
     * May stay null when WidgetMedia has no message for the URL yet; onAttachedToWindow looks it
     * up again.
     */
    public WidgetSandboxMessage message;
    public final int serial = serials.incrementAndGet();
    private WidgetSandboxPlayer player;
    private WidgetText selectable;
    private TextSelectionHelper.TextLayoutBlock[] texts;
    /**
     * Left shift applied when drawing, set in onDraw and read by hover, touch and selection
     * offsets, so events before the first draw use 0.
     */
    private int bleedLeft;
    private float drawnBottom;
    private boolean running;
    /**
     * Set by setSafeArea when the time band has height; it rounds one bottom corner in
     * cornerRadii.
     */
    private boolean timeOver;
    private long runSince;
    /**
     * False until a loaded frame is seen; until then onWidgetResized polls instead of laying out.
     */
    private boolean loadedHeight;
    /**
     * Uptime of the last animated relayout, or 0; while nonzero, onDraw follows the cell's
     * transition params.
     */
    private long resizeAnimationSince;
    private boolean resizeAnimating;
    /**
     * Signature of the theme last pushed to the message; onDraw rebuilds the theme when it no
     * longer matches.
     */
    private int themeSignature;
    // Height the block was last laid out at, px.
    private int laid;
    // Where {@link #laid} came from.
    private String laidSource;
    /**
     * Set when an off-screen resize changed laid; run consumes it to lay out again once shown.
     */
    private boolean wentAway;
    /**
     * One instance, so cancelRunOnUIThread can remove the pending check before another is
     * scheduled; at most one is queued.
     */
    private final Runnable settledResize = this::onSettled;

    /**
     * If the height came from a placeholder or a cache for another width, a measurement at this
     * width is requested. A block already registered for the URL with a different height is logged
     * before this one replaces it.
     */
    public RichWidgetBlock(RichMessageLayout root, Rect padding, int maxWidth, TL_iv.pageBlockEmbed embed, boolean first) {
        super(root, padding, maxWidth);
        this.embed = embed;
        this.first = first;
        message = WidgetMedia.find(embed.url);
        laid = contentHeight();
        laidSource = WidgetMedia.heightSource(embed.url, message, widthPx());
        if (laidSource.equals("placeholder") || laidSource.startsWith("cache of width")) {
            WidgetMedia.measure(embed.url, widthPx(), root.isOut());
        }
        RichWidgetBlock previous = WidgetMedia.registered(embed.url);
        if (previous != null && previous != this && previous.laid != laid) {
            logHeight("new layout, width " + css(previous.widthPx()) + " -> " + css(widthPx()), previous.laid, previous.laidSource, false);
        }
        WidgetMedia.register(embed.url, this);
        estimateSafeArea();
    }

    /**
     * A null embed, a missing html or a non-widget URL all give false.
     */
    public static boolean supports(TL_iv.pageBlockEmbed e) {
        return e != null && e.html != null && WidgetMedia.isWidgetUrl(e.url);
    }

    /**
     * WidgetMedia is asked about the full width with bleed on both sides, and the bleed is taken
     * off again: maxWidth 300 and bleed 10 ask for 320.
     */
    public static int contentWidth(TL_iv.pageBlockEmbed e, int maxWidth) {
        if (!WidgetMedia.isWidgetUrl(e.url)) return maxWidth;
        return WidgetMedia.widgetWidthPx(e.url, maxWidth + bleed() * 2) - bleed() * 2;
    }

    /** How far the widget overhangs the text column on each side, px. */
    public static int bleed() {
        // dp(9) minus dp(2) plus the inset: bubble radius 15 or more gives dp(9), 11 to 14 gives
        // dp(8), below 11 gives dp(7).
        int radius = SharedConfig.bubbleRadius;
        int bubbleInset = radius >= 15 ? dp(2) : radius >= 11 ? dp(1) : 0;
        return dp(9) + bubbleInset - dp(2);
    }

    /** Tells the widget where the message time will sit over it. */
    public void estimateSafeArea() {
        // Without a widget message or a message object there is nothing to report.
        if (message == null) return;
        MessageObject o = root.messageObject;
        if (o == null || o.messageOwner == null) return;
        // Compact incoming messages, and messages with text whose media isn't inverted, get an
        // empty safe area.
        if (o.isCompactMode() && !o.isOutOwner() || !TextUtils.isEmpty(o.messageOwner.message) && !o.messageOwner.invert_media) {
            // No meta over the widget.
            message.setSafeArea(0, 0, false);
            return;
        }
        // Whether the edited mark is counted changes the measured time string; it is never counted
        // for scheduled messages or when edit_hide is set.
        boolean edited = !o.scheduled && !o.messageOwner.edit_hide && ((o.messageOwner.flags & 0x8000) != 0 || o.isEditing());
        String time = ChatMessageCell.timeString(o, o, edited, o.messageOwner.edit_date);
        // The theme paint may not exist yet; measure with a stand-in.
        Paint tp = Theme.chat_timePaint;
        if (tp == null) {
            tp = new Paint(Paint.ANTI_ALIAS_FLAG);
            tp.setTextSize(dp(12));
        }
        // Width of the time text, rounded up to whole px.
        int reserve = (int) Math.ceil(tp.measureText(time));
        // With the views flag set and the views icon loaded, the views count, the icon scaled to
        // the text size minus dp(2) keeping its aspect, and a dp(10) gap are added.
        if ((o.messageOwner.flags & 0x400) != 0 && Theme.chat_msgInViewsDrawable != null) {
            String views = LocaleController.formatShortNumber(Math.max(1, o.messageOwner.views), null);
            Drawable icon = Theme.chat_msgInViewsDrawable;
            reserve += (int) Math.ceil(tp.measureText(views)) + icon.getIntrinsicWidth() * (tp.getTextSize() - dp(2)) / icon.getIntrinsicHeight() + dp(10);
        }
        // Both values go to the widget in css px, rounded up by cssCeil.
        message.setSafeArea(cssCeil(timeBand()), cssCeil(timeCorner(reserve, o.isOutOwner())), false);
    }

    /** Height of the band the time occupies at the bottom, px. */
    public static int timeBand() { return dp(23); }

    /**
     * Example at density 1 and bubble radius 10 (padding 6): reserve 40 gives 40+6+12+4 = 62, or
     * 82 for outgoing.
     */
    public static int timeCorner(int reserve, boolean out) {
        return reserve + dp(6) + timePadding() * 2 + (out ? dp(20) : 0) + dp(4);
    }

    /** Time pill padding; wider for larger bubble radii. */
    public static int timePadding() { return dp(SharedConfig.bubbleRadius >= 10 ? 6 : 4); }

    /**
     * Takes px from the host and passes true as the last argument, unlike estimateSafeArea; bottom
     * > 0 also rounds a bottom corner.
     */
    public void setSafeArea(int bottom, int right) {
        timeOver = bottom > 0;
        if (message != null) message.setSafeArea(cssCeil(bottom), cssCeil(right), true);
    }

    public static float cssCeil(int px) {
        // The 0.01 tolerance keeps float noise from rounding up a whole step: 8.005 gives 8, 8.36
        // gives 9.
        return (float) Math.ceil(px / AndroidUtilities.density - 0.01f);
    }

    /** Right edge of the drawn widget. */
    public float drawnRight() {
        // Uses the left shift of the last draw, which can be smaller than bleed().
        return padding.left - bleedLeft + widthPx();
    }

    /** Bottom of the drawn widget, including a running resize animation. */
    public float drawnBottom() {
        return padding.top + drawnBottom;
    }

    /** Width of the widget including the bleed on both sides, px. */
    public int widthPx() {
        // Always adds the full bleed on both sides, even when onDraw shifts by less.
        return maxWidth + bleed() * 2;
    }

    public static boolean shownInList(View v) {
        // Only a direct child of a RecyclerView can count as shown; it must overlap the list's
        // padded area vertically.
        if (!(v.getParent() instanceof RecyclerView)) return false;
        View list = (View) v.getParent();
        return v.getBottom() > list.getPaddingTop() && v.getTop() < list.getHeight() - list.getPaddingBottom();
    }

    public boolean anchorBottom() {
        return WidgetMedia.anchorBottom(embed.url, message);
    }

    /** Height the widget wants at our width, px. */
    public int contentHeight() {
        return WidgetMedia.contentHeightPx(embed.url, message, widthPx());
    }

    @Override
    public int getHeight() {
        // Uses laid, not contentHeight, so the block's height changes only through relayout or
        // onResizedAway.
        return padding.top + laid + padding.bottom;
    }

    public void onResizedAway(String reason) {
        // On screen, a positive heightPx from the widget leaves the height to the resize path;
        // otherwise a differing height is laid out without animation.
        if (view != null) {
            if (message != null && message.heightPx() > 0) return;
            if (contentHeight() != laid) relayout(false, "on screen: " + reason);
            return;
        }
        // Off screen: take the new height now and have the message laid out again.
        int now = contentHeight();
        int from = laid;
        if (now != from) {
            String fromSource = laidSource;
            laid = now;
            laidSource = WidgetMedia.heightSource(embed.url, message, widthPx());
            logHeight("away: " + reason, from, fromSource, false);
            // Repositions the layout and forces the cell to rebuild when next bound; wentAway
            // makes run lay out again on show.
            root.reposition();
            if (root.messageObject != null) root.messageObject.forceUpdate = true;
            wentAway = true;
        }
    }

    public void logHeight(String reason, int from, String fromSource, boolean animated) {
        if (!BuildVars.LOGS_ENABLED) return;
        // -1 when not running; the touch delay is shown only when under 5000 ms.
        long running = this.running ? SystemClock.uptimeMillis() - runSince : -1;
        long quiet = player != null ? player.msSinceTouch() : -1;
        FileLog.d("widget height " + embed.url.substring(10) + ": " + reason
                + ", " + css(from) + " (" + fromSource + ") -> " + css(laid)
                + " (" + laidSource + "), width " + css(widthPx())
                + (animated ? ", animated" : "")
                + (view != null ? ", on screen" : ", off screen")
                + (running >= 0 ? ", running " + running + " ms" : ", not running")
                + (message != null ? ", session " + message.sessions()
                + (message.hasSnapshot() ? " (snapshot)" : "")
                + (message.scriptsRunning() ? "" : ", scripts held") : ", no widget yet")
                + (quiet >= 0 && quiet < 5000 ? ", touched " + quiet + " ms ago" : ""));
    }

    public static int css(int px) {
        // Rounds to nearest: 31 px at density 3 is 10.33, giving 10.
        return Math.round(px / AndroidUtilities.density);
    }

    @Override
    public void onAttachedToWindow() {
        // The message may have appeared after construction.
        if (message == null) message = WidgetMedia.find(embed.url);
        if (message == null) return;
        if (player == null) player = new WidgetSandboxPlayer(this, AndroidUtilities.density);
        // When attach returns true the widget runs live in this block; otherwise the static
        // preview is shown.
        if (WidgetMedia.attach(embed.url, this)) {
            run();
        } else {
            // Show the static preview until the widget runs here.
            player.preview(message);
        }
    }

    private void run() {
        running = true;
        runSince = SystemClock.uptimeMillis();
        // If a loaded frame already exists, onWidgetResized skips its loading poll.
        loadedHeight = message.hasLoadedFrame();
        // Width and theme are set before binding so the widget starts at this block's size and
        // colors.
        message.setWidthPx(widthPx());
        updateTheme();
        player.bind(message);
        player.setVisible(true);
        // Makes this block the registered one for the URL again.
        WidgetMedia.register(embed.url, this);
        WidgetMedia.onShown(message);
        // A resize taken while off screen forced an update; lay out again once shown.
        boolean away = wentAway && root.messageObject != null && root.messageObject.forceUpdate;
        wentAway = false;
        // Nothing to do when not returning from an off-screen change and the height still matches
        // laid.
        if (!away && contentHeight() == laid) return;
        final boolean afterAway = away;
        // Posted to the UI thread queue rather than run inside this call.
        AndroidUtilities.runOnUIThread(() -> relayout(false, afterAway ? "shown after a change away" : "shown, height differs"));
    }

    @Override
    public void onDetachedFromWindow() {
        // Without a player nothing was started or previewed.
        if (player == null) return;
        stop();
        // Unbinds again to cover the preview case, where stop returns early.
        player.unbind();
        WidgetMedia.detach(embed.url, this);
    }

    private void stop() {
        // Returns early when not running; cancelling the pending check keeps onSettled from firing
        // after stop.
        if (!running) return;
        running = false;
        AndroidUtilities.cancelRunOnUIThread(settledResize);
        player.setVisible(false);
        player.unbind();
        if (message != null) WidgetMedia.onHidden(message);
    }

    public void demote() {
        // Only a running block with a player is switched back to the preview.
        if (!running || player == null) return;
        stop();
        player.preview(message);
        if (view != null) view.invalidate();
    }

    public void promote() {
        // Requires an attached view, a player and a message, and the block must not be running;
        // the preview is unbound first.
        if (running || view == null || player == null || message == null) return;
        player.unbind();
        run();
        view.invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (player == null) return;
        // Checked on every frame so theme or direction changes reach the widget.
        if (themeSignature != WidgetSandboxTheme.signature(resourcesProvider(), root.isOut())) updateTheme();
        // Inside a quote there is no shift; otherwise the bleed is capped at root.padLeft minus
        // dp(2) and never negative: bleed 27 and padLeft 20 at density 3 give 14.
        bleedLeft = isInQuote() ? 0 : Math.max(0, Math.min(bleed(), root.padLeft - dp(2)));
        int width = widthPx();
        float top = 0, bottom = laid;
        // Transition params are read only while an animated relayout is pending.
        ChatMessageTransitionParams tp = resizeAnimationSince != 0 && root.getCell() != null ? root.getCell().getTransitionParams() : null;
        float deltaY = 0;
        // The clip follows the bubble's deltas; content shifts with the bottom delta when
        // bottom-anchored, with the top delta otherwise.
        if (tp != null && tp.animateBackgroundBoundsInner) {
            // Follow the bubble's background while it animates a resize.
            resizeAnimating = true;
            top += tp.deltaTop;
            bottom += tp.deltaBottom;
            if (anchorBottom()) {
                deltaY = tp.deltaBottom;
            } else {
                deltaY = tp.deltaTop;
            }
        } else {
            // The pending animation is cleared once it has run, or after 250 ms if it never
            // started.
            if (tp != null && (resizeAnimating || SystemClock.uptimeMillis() - resizeAnimationSince > 250)) {
                resizeAnimationSince = 0;
                resizeAnimating = false;
            }
        }
        // A bottom-anchored widget keeps its bottom in place while the laid out height lags.
        float translateY = anchorBottom() ? deltaY + (laid - contentHeight()) : deltaY;
        drawnBottom = bottom;
        canvas.save();
        // Shifts left so the widget overhangs the text column.
        canvas.translate(-bleedLeft, 0);
        clip.rewind();
        cornerRadii();
        AndroidUtilities.rectTmp.set(0, top, width, bottom);
        clip.addRoundRect(AndroidUtilities.rectTmp, radii, Path.Direction.CW);
        canvas.clipPath(clip);
        canvas.translate(0, translateY);
        // A true result asks for another frame, scheduled with the next animation tick.
        if (player.draw(canvas, width)) {
            if (view != null) view.postInvalidateOnAnimation();
        }
        canvas.restore();
    }

    public void updateTheme() {
        // Stores the signature and pushes a fresh theme; requires message to be non-null.
        Theme.ResourcesProvider rp = resourcesProvider();
        themeSignature = WidgetSandboxTheme.signature(rp, root.isOut());
        message.setTheme(WidgetSandboxTheme.build(rp, root.isOut()));
    }

    public Theme.ResourcesProvider resourcesProvider() {
        ChatMessageCell cell = root.getCell();
        // Null when the block has no cell.
        return cell == null ? null : cell.getResourcesProvider();
    }

    // The widget's text is offered to selection like the text around it.
    @Override
    public TextSelectionHelper.TextLayoutBlock[] getText() {
        return texts;
    }

    public void syncText() {
        // Rebuilds the selection blocks only when the frame's text object changes by reference,
        // then repositions the layout.
        WidgetSandboxSession.Frame frame = message == null ? null : message.frame();
        WidgetText text = frame == null ? null : frame.text;
        if (text == selectable) return;
        selectable = text;
        if (text != null) {
            texts = new TextSelectionHelper.TextLayoutBlock[text.paragraphs.size()];
            for (int i = 0; i < texts.length; i++) texts[i] = new ParagraphBlock(text.paragraphs.get(i));
        } else {
            texts = null;
        }
        root.reposition();
    }

    public View hostView() {
        return view;
    }

    public void cornerRadii() {
        int bubbleRadius = SharedConfig.bubbleRadius;
        // radius is the bubble radius less 2 dp when above 2; hugged corners use at most dp(3):
        // bubble radius 17 gives dp(15) and dp(3).
        int radius = dp(bubbleRadius > 2 ? bubbleRadius - 2 : bubbleRadius);
        int hugged = Math.min(dp(3), radius);
        // Top-left is full only for a first block without a name offset that is outgoing or not
        // pinned to the top.
        radii[0] = radii[1] = first && !root.hasNameOffset() && (root.isOut() || !root.isPinnedTop()) ? radius : hugged;
        // Top-right is full only for a first block that is incoming or not pinned to the top.
        radii[2] = radii[3] = first && (!root.isOut() || !root.isPinnedTop()) ? radius : hugged;
        // With the time over the widget, bottom-right is full for incoming and bottom-left for
        // outgoing.
        radii[4] = radii[5] = timeOver && !root.isOut() ? radius : hugged;
        radii[6] = radii[7] = timeOver && root.isOut() ? radius : hugged;
    }

    public void onHoverEvent(MotionEvent event) {
        if (player == null || !running) return;
        // Moves the event into widget coordinates; finally restores it, since the caller keeps
        // using the same event.
        event.offsetLocation(-padding.left + bleedLeft, -padding.top);
        boolean inside;
        try {
            // inside is judged against the full width and the laid height.
            inside = event.getX() >= 0 && event.getX() < widthPx() && event.getY() >= 0 && event.getY() < laid;
            player.onHoverEvent(event, inside);
        } finally {
            event.offsetLocation(padding.left - bleedLeft, padding.top);
        }
    }

    @Override
    public void setCursor(String cursor) {
        if (view != null) Cursors.set(view, cursor);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (player == null || !running) return false;
        // A preview URL never takes touches.
        if (WidgetMedia.isPreview(embed.url)) return false;
        // Only x is shifted by bleedLeft here, and restored in finally.
        event.offsetLocation(bleedLeft, 0);
        try {
            return player.onTouchEvent(event);
        } finally {
            event.offsetLocation(-bleedLeft, 0);
        }
    }

    @Override
    public boolean isHorizontallyDragging() {
        // True when the running player blocks the message menu.
        return player != null && running && player.blocksMessageMenu();
    }

    public boolean mayGiveSwipe() {
        return player != null && running && player.mayGiveSwipe();
    }

    public long lastDownTime() {
        return player != null ? player.lastDownTime() : 0;
    }

    /**
     * Maps a CSS cursor keyword to a system pointer icon; several keywords share an icon, and any
     * unknown keyword falls to the default.
     */
    public static abstract class Cursors {
        public static void set(View view, String cursor) {
            int type;
            switch (cursor) {
                case "pointer": type = PointerIcon.TYPE_HAND; break;
                case "text": type = PointerIcon.TYPE_TEXT; break;
                case "vertical-text": type = PointerIcon.TYPE_VERTICAL_TEXT; break;
                case "crosshair": type = PointerIcon.TYPE_CROSSHAIR; break;
                case "cell": type = PointerIcon.TYPE_CELL; break;
                case "copy": type = PointerIcon.TYPE_COPY; break;
                case "alias": type = PointerIcon.TYPE_ALIAS; break;
                case "context-menu": type = PointerIcon.TYPE_CONTEXT_MENU; break;
                case "help": type = PointerIcon.TYPE_HELP; break;
                case "wait": case "progress": type = PointerIcon.TYPE_WAIT; break;
                case "no-drop": case "not-allowed": type = PointerIcon.TYPE_NO_DROP; break;
                case "move": case "all-scroll": type = PointerIcon.TYPE_ALL_SCROLL; break;
                case "col-resize": case "ew-resize": case "w-resize": case "e-resize": type = PointerIcon.TYPE_HORIZONTAL_DOUBLE_ARROW; break;
                case "row-resize": case "ns-resize": case "n-resize": case "s-resize": type = PointerIcon.TYPE_VERTICAL_DOUBLE_ARROW; break;
                case "nwse-resize": case "nw-resize": case "se-resize": type = PointerIcon.TYPE_TOP_LEFT_DIAGONAL_DOUBLE_ARROW; break;
                case "nesw-resize": case "ne-resize": case "sw-resize": type = PointerIcon.TYPE_TOP_RIGHT_DIAGONAL_DOUBLE_ARROW; break;
                case "zoom-in": type = PointerIcon.TYPE_ZOOM_IN; break;
                case "zoom-out": type = PointerIcon.TYPE_ZOOM_OUT; break;
                case "grab": type = PointerIcon.TYPE_GRAB; break;
                case "grabbing": type = PointerIcon.TYPE_GRABBING; break;
                case "none": type = PointerIcon.TYPE_NULL; break;
                default: type = PointerIcon.TYPE_DEFAULT;
            }
            // The default passes null, clearing the view's custom icon; "none" uses TYPE_NULL.
            view.setPointerIcon(type == PointerIcon.TYPE_DEFAULT ? null : PointerIcon.getSystemIcon(view.getContext(), type));
        }
    }

    public void relayout(boolean animated, String reason) {
        // laid and its source are always refreshed and the cell always forced to update; logging,
        // repositioning and the animation start happen only when the height changed.
        int now = contentHeight();
        boolean changed = now != laid;
        int from = laid;
        String fromSource = laidSource;
        laid = now;
        laidSource = WidgetMedia.heightSource(embed.url, message, widthPx());
        if (changed) logHeight(reason, from, fromSource, animated);
        if (changed) root.reposition();
        if (changed && animated) {
            resizeAnimationSince = SystemClock.uptimeMillis();
            resizeAnimating = false;
        }
        // Have the cell lay the message out again.
        if (root.messageObject != null) root.messageObject.forceUpdate = true;
        ChatMessageCell cell = root.getCell();
        ChatMessageCell.ChatMessageCellDelegate delegate = root.getDelegate();
        if (view != null && cell != null && delegate != null) {
            // A forced layout is asked only for a changed, top-anchored block whose cell is
            // visible in the list.
            boolean forceLayout = changed && !anchorBottom() && shownInList(cell);
            if (animated) delegate.forceUpdate(cell, forceLayout, forceLayout);
            else delegate.forceUpdateNoAnimation(cell, forceLayout, forceLayout);
        } else if (view != null) {
            view.requestLayout();
        }
    }

    @Override
    public void onWidgetResized() {
        // A new report replaces any pending check.
        AndroidUtilities.cancelRunOnUIThread(settledResize);
        // Before loading, checks again after 1500 ms; once loaded, runSince restarts so the settle
        // window counts from the load.
        if (!loadedHeight) {
            if (!message.hasLoadedFrame()) {
                // Still loading: check again later.
                AndroidUtilities.runOnUIThread(settledResize, 1500);
                return;
            }
            loadedHeight = true;
            runSince = SystemClock.uptimeMillis();
            if (contentHeight() != laid) relayout(true, "on screen, loaded");
            return;
        }
        // Right after starting, let the height settle before laying out again.
        if (SystemClock.uptimeMillis() - runSince < 1500) {
            AndroidUtilities.runOnUIThread(settledResize, 200);
            return;
        }
        if (contentHeight() != laid) relayout(true, "on screen");
    }

    public void onSettled() {
        // Runs from settledResize; ignored once the block stopped.
        if (running && contentHeight() != laid) relayout(true, "on screen, settled after start");
    }

    @Override
    public void invalidateWidget() {
        // Text is synced before redrawing so selection matches the new frame.
        syncText();
        if (view != null) view.invalidate();
    }

    @Override
    public void onBubbleHold() {
        ChatMessageCell cell = root.getCell();
        // Forwarded to the cell when one exists.
        if (cell != null) cell.onWidgetHold();
    }

    @Override
    public void disallowParentIntercept(boolean disallow) {
        requestDisallowParentIntercept(disallow);
    }

    /**
     * Exposes one widget paragraph to text selection, placed in the rich layout's coordinates.
     */
    public final class ParagraphBlock implements TextSelectionHelper.TextLayoutBlock {
        private final WidgetText.Paragraph paragraph;

        public ParagraphBlock(WidgetText.Paragraph paragraph) {
            this.paragraph = paragraph;
        }

        @Override
        public Layout getLayout() {
            return paragraph.layout();
        }

        @Override
        public int getX() {
            // Subtracts bleedLeft to match the left shift used in onDraw.
            return layoutX - bleedLeft + paragraph.left;
        }

        @Override
        public int getY() {
            return layoutY + paragraph.top;
        }

        @Override
        public int getRow() {
            return layoutRow;
        }
    }
}
