package org.telegram.ui.Wallet;
import static org.telegram.messenger.AndroidUtilities.dp;
import static org.telegram.messenger.AndroidUtilities.dpf2;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.UpdateAppearance;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;
import java.util.HashSet;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AnimatedFloat;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.ui.Components.ScaleStateListAnimator;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalFragment;
import org.telegram.ui.Components.UniversalRecyclerView;

public class WalletActivity extends UniversalFragment implements NotificationCenter.NotificationCenterDelegate {

    /** Views */

    public static class AddressRingView extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final Path path = new Path();
        public final PathMeasure pathMeasure = new PathMeasure();

        public String ringText;
        public float[] characterAdvances;
        public float addressWidth;
        public float perimeter;
        public float advanceScale;
        public float textOffset;
        public ValueAnimator scrollAnimator;

        public final RectF oval = new RectF();
        public final float[] position = new float[2];
        public final float[] tangent = new float[2];

        public final String address;

        public AddressRingView(Context context, String address) {
            super(context);
            // Upper-cases the address, turns '_' and '-' into spaces, and appends a separator so
            // repeated copies are visibly apart.
            this.address = formatAddress(address
                .toUpperCase()
                .replace('_', ' ')
                .replace('-', ' ')
            ) + "   ·   ";
            paint.setColor(0xFF0072CE);
            paint.setTextSize(dp(12));
            paint.setTypeface(AndroidUtilities.getTypeface("fonts/rmono.ttf"));
        }

        @Override
        public void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            final float radius = dp(32), padding = dp(12);
            final float width = dp(200 + 6 + 6);

            // A 212dp-wide box centred horizontally, 244dp tall starting 22dp from the top, grown
            // by the padding on every side.
            oval.set(
                (w - width) / 2.f - padding,
                dp(10 + 12) - padding,
                (w + width) / 2f + padding,
                dp(10 + 12 + 244) + padding
            );

            path.reset();
            path.addRoundRect(oval, radius, radius, Path.Direction.CW);

            pathMeasure.setPath(path, true);
            perimeter = pathMeasure.getLength();

            // repeat the address so that it roughly fills the whole ring
            final float textWidth = paint.measureText(address);
            // Use whole copies only, so the ring shows the address a whole number of times. A text
            // longer than the perimeter still gets one copy, squeezed by advanceScale.
            final int repeats = Math.max(1, Math.round(perimeter / textWidth));

            StringBuilder sb = new StringBuilder(address.length() * repeats);
            for (int i = 0; i < repeats; ++i)
                sb.append(address);

            ringText = sb.toString();
            characterAdvances = new float[ringText.length()];
            float sum = 0f;
            for (int i = 0; i < ringText.length(); ++i) {
                characterAdvances[i] = paint.measureText(ringText, i, i + 1);
                sum += characterAdvances[i];
            }

            // Stretch every glyph's advance by the same factor so the repeated text spans exactly
            // one perimeter. For example, a perimeter of 1000px and a 300px address give 3 copies
            // measuring about 900px, so the factor is about 1.11.
            advanceScale = perimeter / sum;
            // The length of one copy after stretching (about 333px in the example above).
            // Scrolling by exactly this much looks the same as not scrolling, so the repeating
            // animator loops without a visible jump.
            addressWidth = perimeter / repeats;
            restartScrollAnimator();
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Nothing is drawn before the first size pass has measured the ring.
            if (characterAdvances == null || perimeter <= 0 || addressWidth <= 0) return;

            float distance = 0;
            for (int i = 0; i < ringText.length(); i++) {
                float width = characterAdvances[i] * advanceScale;
                // Each glyph is placed at the centre of its stretched slot along the path, shifted
                // back by the scroll offset.
                float pos = distance + width / 2f - textOffset;
                // Java's % keeps the sign of the dividend, so a negative position stays negative
                // here and needs the correction below to land in [0, perimeter).
                pos %= perimeter;
                if (pos < 0) pos += perimeter;

                // Spaces are not drawn but still use up distance, which keeps the separators and
                // the scroll spacing.
                if (ringText.charAt(i) != ' ') {
                    if (pathMeasure.getPosTan(pos, position, tangent)) {
                        float angle = (float) Math.atan2(tangent[1], tangent[0]);

                        canvas.save();
                        canvas.translate(position[0], position[1]);
                        canvas.rotate((float) Math.toDegrees(angle));
                        // Centre the glyph on its path point using its unscaled advance. The dp(3)
                        // baseline shift moves the text down by that much along the path normal.
                        canvas.drawText(ringText, i, i + 1, -characterAdvances[i] / 2f, dp(3), paint);
                        canvas.restore();
                    }
                }

                distance += width;
            }
        }

        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();
            restartScrollAnimator();
        }

        @Override
        public void onDetachedFromWindow() {
            // The animator repeats forever, so it must be stopped and dropped on detach.
            // onAttachedToWindow builds a new one.
            if (scrollAnimator != null) {
                scrollAnimator.cancel();
                scrollAnimator = null;
            }
            super.onDetachedFromWindow();
        }

        public final void restartScrollAnimator() {
            // This is called from both onSizeChanged and onAttachedToWindow. Whichever happens
            // last starts the animator, because it needs both a window and a measured ring.
            if (!isAttachedToWindow() || addressWidth <= 0) return;
            if (scrollAnimator != null) {
                scrollAnimator.cancel();
            }
            scrollAnimator = ValueAnimator.ofFloat(0f, addressWidth);
            // Scroll speed is 24dp per second. For example, 333px at 3px per dp (72px per 24dp)
            // gives about 4.6 seconds per loop. The minimum of 1ms keeps the duration positive for
            // very short text.
            scrollAnimator.setDuration(Math.max(1, (long) (addressWidth / dp(24) * 1000)));
            scrollAnimator.setInterpolator(new LinearInterpolator());
            scrollAnimator.setRepeatCount(ValueAnimator.INFINITE);
            scrollAnimator.addUpdateListener(this::onScrollUpdate);
            scrollAnimator.start();
        }

        private void onScrollUpdate(ValueAnimator animator) {
            textOffset = (float) animator.getAnimatedValue();
            invalidate();
        }
    }

    /**
     * Only the text colour is changed. After setColor the caller has to redraw the text to see the
     * new colour.
     */
    public static class BalanceLabelSpan extends CharacterStyle implements UpdateAppearance {

        public int color;

        public BalanceLabelSpan(int color) {
            this.color = color;
        }

        public void setColor(int color) {
            this.color = color;
        }

        @Override
        public void updateDrawState(TextPaint p) {
            p.setColor(color);
        }
    }

    public static class LearnCell extends FrameLayout implements Theme.Colorable {

        public final ImageView icon;
        public final LinearLayout layout;
        public final TextView header;
        public final TextView text;
        public final Theme.ResourcesProvider resourcesProvider;

        public LearnCell(Context context, Theme.ResourcesProvider resourcesProvider) {
            super(context);

            this.resourcesProvider = resourcesProvider;

            setPadding(dp(36), dp(8), dp(36), dp(8));

            icon = new ImageView(context);
            addView(icon, LayoutHelper.createFrame(28, 28, Gravity.LEFT | Gravity.TOP, 0, 2, 0, 0));

            layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            // The 42dp left margin clears the 28dp icon plus a 14dp gap.
            addView(layout, LayoutHelper.createFrame(-1, -2, Gravity.FILL_HORIZONTAL | Gravity.TOP, 42, 0, 0, 0));

            header = new TextView(context);
            header.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            header.setTypeface(AndroidUtilities.bold());
            layout.addView(header, LayoutHelper.createLinear(-1, -2, Gravity.FILL_HORIZONTAL | Gravity.TOP, 0, 0, 0, 2));

            text = new TextView(context);
            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            layout.addView(text, LayoutHelper.createLinear(-1, -2, Gravity.FILL_HORIZONTAL | Gravity.TOP, 0, 0, 0, 2));

            updateColors();
        }

        public void set(int iconResId, CharSequence title, CharSequence text) {
            icon.setImageResource(iconResId);
            header.setText(title);
            this.text.setText(text);
        }

        @Override
        public void updateColors() {
            icon.setColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider), PorterDuff.Mode.SRC_IN));
            header.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
            text.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider));
        }

        @Override
        public void addColorKeys(HashSet<Integer> keys) {
            keys.add(Theme.key_windowBackgroundWhiteBlackText);
            keys.add(Theme.key_windowBackgroundWhiteGrayText2);
        }

        public static class Factory extends UItem.UItemFactory {
            static { setup(new Factory()); }

            @Override
            public LearnCell createView(Context context, RecyclerListView listView, int currentAccount, int classGuid, Theme.ResourcesProvider resourcesProvider) {
                return new LearnCell(context, resourcesProvider);
            }

            @Override
            public void bindView(View view, UItem item, boolean divider, UniversalAdapter adapter, UniversalRecyclerView listView) {
                ((LearnCell) view).set(item.iconResId, item.text, item.subtext);
            }

            public static UItem of(int resId, CharSequence title, CharSequence text) {
                UItem item = UItem.ofFactory(Factory.class);
                item.iconResId = resId;
                item.text = title;
                item.subtext = text;
                return item;
            }

            @Override
            public boolean isShadow() {
                return true;
            }

            @Override
            public boolean isClickable() {
                return false;
            }
        }

    }

    public static class TabsView extends FrameLayout implements Theme.Colorable {

        public final LinearLayout layout;
        public final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final TextView[] tabs;
        public final Theme.ResourcesProvider resourcesProvider;

        public int selected = 0;
        public boolean shadowed = false;
        public final AnimatedFloat animatedSelected;

        public TabsView(Context context, CharSequence[] texts, Utilities.Callback<Integer> callback, Theme.ResourcesProvider resourcesProvider) {
            super(context);

            this.resourcesProvider = resourcesProvider;

            // Each animation tick posts stepAnimation to the UI thread, so label colours follow
            // the pill.
            animatedSelected = new AnimatedFloat(() -> AndroidUtilities.runOnUIThread(this::stepAnimation), 420, CubicBezierInterpolator.EASE_OUT_QUINT);

            this.layout = new LinearLayout(context) {

                public final RectF lowRect = new RectF(), highRect = new RectF(), rect = new RectF();
                public final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

                public final void set(TextView tv, RectF out) {
                    out.set(tv.getX(), tv.getY(), tv.getX() + tv.getWidth(), tv.getY() + tv.getHeight());
                }

                @Override
                public void dispatchDraw(Canvas canvas) {
                    final float selected = animatedSelected.set(TabsView.this.selected);
                    // The animated value is fractional mid-transition: floor and ceil pick the two
                    // tabs the pill is moving between. The range checks below skip an index equal
                    // to tabs.length, in which case the rect keeps its previous bounds.
                    final int lowIndex = Utilities.clamp((int) Math.floor(selected), tabs.length, 0);
                    final int highIndex = Utilities.clamp((int) Math.ceil(selected), tabs.length, 0);

                    if (lowIndex >= 0 && lowIndex < tabs.length) {
                        set(tabs[lowIndex], lowRect);
                    }
                    if (highIndex >= 0 && highIndex < tabs.length) {
                        set(tabs[highIndex], highRect);
                    }
                    // The pill is interpolated by the fractional part. For example, 1.25 puts it a
                    // quarter of the way from tab 1 to tab 2. It is drawn before the children so
                    // it stays behind the labels.
                    AndroidUtilities.lerp(lowRect, highRect, selected - lowIndex, rect);
                    backgroundPaint.setColor(Theme.multAlpha(Theme.getColor(Theme.key_featuredStickers_addButton, resourcesProvider), 0.1f));
                    canvas.drawRoundRect(rect, dp(14), dp(14), backgroundPaint);

                    super.dispatchDraw(canvas);
                }
            };
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setPadding(dp(3), dp(3), dp(3), dp(3));
            tabs = new TextView[texts.length];
            for (int i = 0; i < texts.length; ++i) {
                final TextView tab = new TextView(context);
                tab.setPadding(dp(12), dp(6), dp(12), dp(6));
                tab.setTypeface(AndroidUtilities.bold());
                tab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                tab.setText(texts[i]);
                final int finalI = i;
                // The callback sees the new index before the selection animation starts.
                tab.setOnClickListener(e -> {
                    if (callback != null) {
                        callback.run(finalI);
                    }
                    setSelected(finalI);
                });
                ScaleStateListAnimator.apply(tab);
                layout.addView(tab, LayoutHelper.createLinear(-2, -2, 0, Gravity.LEFT | Gravity.CENTER_VERTICAL, i == 0 ? 0 : 3, 0, 0, 0));
                tabs[i] = tab;
            }
            addView(layout, LayoutHelper.createFrame(-2, -2, Gravity.CENTER));

            updateColors();
        }

        public void setSelected(int i) {
            // Selecting the current tab again does not restart the animation.
            if (selected == i) return;
            this.selected = i;
            stepAnimation();
        }

        @Override
        public boolean drawChild(Canvas canvas, View child, long drawingTime) {
            // When shadowed, a rounded background with a shadow is painted behind the tab strip
            // instead of the plain background drawable.
            if (shadowed && child == layout) {
                shadowPaint.setShadowLayer(dpf2(1.67f), 0, dpf2(.67f), 0x1f000000);
                shadowPaint.setColor(Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider));
                RectF rect = AndroidUtilities.rectTmp;
                rect.set(
                        layout.getX(), layout.getY(),
                        layout.getX() + layout.getWidth(), layout.getY() + layout.getHeight()
                );
                canvas.drawRoundRect(rect, dp(18), dp(18), shadowPaint);
            }
            return super.drawChild(canvas, child, drawingTime);
        }

        public final void stepAnimation() {
            final float selected = animatedSelected.set(this.selected);
            for (int i = 0; i < tabs.length; ++i) {
                // A tab is fully accent-coloured when selected and fades to grey one tab away. For
                // example, 0.4 gives tab 0 a weight of 0.6 and tab 1 a weight of 0.4.
                float t = Utilities.clamp01(1f - Math.abs(selected - i));
                tabs[i].setTextColor(ColorUtils.blendARGB(
                    Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider),
                    Theme.getColor(Theme.key_featuredStickers_addButton, resourcesProvider),
                    t
                ));
            }
            layout.invalidate();
        }

        @Override
        public void updateColors() {
            stepAnimation();
            // Only one of the drawable and the shadow paint fills the strip, so updateColors must
            // run again after shadowed changes.
            layout.setBackground(!shadowed ? Theme.createRoundRectDrawable(dp(18), Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider)) : null);
        }

        @Override
        public void addColorKeys(HashSet<Integer> keys) {
            keys.add(Theme.key_windowBackgroundWhiteGrayText2);
            keys.add(Theme.key_featuredStickers_addButton);
            keys.add(Theme.key_windowBackgroundWhite);
        }
    }

    public static class ThemedLinkSpan extends ClickableSpan {

        public final int colorKey;
        public final Theme.ResourcesProvider resourcesProvider;
        public final Runnable onClick;

        public ThemedLinkSpan(int colorKey, Theme.ResourcesProvider resourcesProvider, Runnable onClick) {
            super();
            this.colorKey = colorKey;
            this.resourcesProvider = resourcesProvider;
            this.onClick = onClick;
        }

        @Override
        public void updateDrawState(TextPaint textPaint) {
            super.updateDrawState(textPaint);
            textPaint.setUnderlineText(false);
            // The colour is looked up on every draw, so theme changes apply without rebuilding the
            // span.
            textPaint.setColor(Theme.getColor(colorKey, resourcesProvider));
        }

        @Override
        public void onClick(View view) {
            if (onClick != null) {
                onClick.run();
            }
        }
    }

    public class WalletHeaderSnapHelper extends SnapHelper {

        public UniversalRecyclerView recyclerView;
        public boolean touchInProgress;
        public boolean verticalGesture;
        public boolean userSnapPending;
        public float touchStartX;
        public float touchStartY;
        public final Runnable snapWhenIdle = this::snapIfIdle;

        public void cancelGesture() {
            touchInProgress = false;
            verticalGesture = false;
            userSnapPending = false;
            if (recyclerView != null) {
                recyclerView.removeCallbacks(snapWhenIdle);
            }
        }

        public void onTouchEvent(MotionEvent event) {
            final int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                cancelGesture();
                touchInProgress = true;
                touchStartX = event.getX();
                touchStartY = event.getY();
            } else if (action == MotionEvent.ACTION_CANCEL) {
                cancelGesture();
            } else if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
                final float deltaX = Math.abs(event.getX() - touchStartX);
                final float deltaY = Math.abs(event.getY() - touchStartY);
                final int touchSlop = ViewConfiguration.get(recyclerView.getContext()).getScaledTouchSlop();
                // A gesture counts as vertical only past the touch slop and when it is more than
                // 1.5 times as vertical as horizontal. With a slop of 24, dy 30 and dx 15 is
                // vertical, but dy 30 and dx 25 is not.
                verticalGesture = deltaY > touchSlop && deltaY > deltaX * 1.5f;
                if (!verticalGesture) {
                    userSnapPending = false;
                }
                if (action == MotionEvent.ACTION_UP) {
                    // verticalGesture is kept after release so the fling and the idle snap that
                    // follow can still use it.
                    touchInProgress = false;
                }
            }
        }
        public void onUserScroll() {
            if (verticalGesture) {
                userSnapPending = true;
            }
        }

        @Override
        public boolean onFling(int velocityX, int velocityY) {
            // Returning false for non-vertical gestures leaves those flings to the RecyclerView.
            if (!verticalGesture) return false;
            onUserScroll();
            return super.onFling(velocityX, velocityY);
        }

        public void onNestedScrollStopped() {
            if (recyclerView == null) return;
            recyclerView.removeCallbacks(snapWhenIdle);
            // Removing before posting keeps at most one pending check. Posting lets both scroll
            // states settle before isIdle is read.
            recyclerView.post(snapWhenIdle);
        }

        @Override
        public void attachToRecyclerView(RecyclerView recyclerView) {
            if (this.recyclerView != null) {
                // A check still pending on the old list must not run after switching lists. The
                // cast below requires a UniversalRecyclerView.
                this.recyclerView.removeCallbacks(snapWhenIdle);
            }
            this.recyclerView = (UniversalRecyclerView) recyclerView;
            super.attachToRecyclerView(recyclerView);
        }

        public final boolean isIdle() {
            if (recyclerView == null || recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) return false;
            final UniversalRecyclerView historyPager = getCurrentHistoryList();
            // With no history list, only the outer list decides idleness.
            return historyPager == null || historyPager.getScrollState() == RecyclerView.SCROLL_STATE_IDLE;
        }

        @Override
        public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
            // Snaps vertically only, aligning the target's top with the list's top padding.
            return new int[] {0, layoutManager.getDecoratedTop(targetView) - layoutManager.getPaddingTop()};
        }

        @Override
        public View findSnapView(RecyclerView.LayoutManager layoutManager) {
            // Snapping is only considered after the finger is up and both lists have stopped. The
            // pending flag is consumed once, so each vertical gesture snaps at most once.
            if (touchInProgress || !isIdle()) return null;
            if (!userSnapPending) return null;
            userSnapPending = false;
            if (!hasAttachedHistoryPager()) return null;
            final View firstView = layoutManager.findViewByPosition(0);
            final View lastView = layoutManager.findViewByPosition(layoutManager.getItemCount() - 1);
            if (firstView == null) return lastView;
            if (lastView == null) return firstView;
            // Only the first and last items are snap targets, and the closer one wins. If neither
            // is laid out, null is returned.
            if (Math.abs(calculateDistanceToFinalSnap(layoutManager, firstView)[1]) < Math.abs(calculateDistanceToFinalSnap(layoutManager, lastView)[1])) return firstView;
            return lastView;
        }

        @Override
        public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
            // Only fast vertical flings, at 600dp/s or more, jump straight to an end. Slower ones
            // fall back to the idle snap.
            if (recyclerView == null || !verticalGesture || Math.abs(velocityY) < dp(600) || !hasAttachedHistoryPager()) {
                return RecyclerView.NO_POSITION;
            }
            final int direction = velocityY > 0 ? 1 : -1;
            final UniversalRecyclerView historyPager = getCurrentHistoryList();
            // An upward fling is ignored while the history list can still scroll up, so that list
            // reaches its own top before the header reopens.
            if (!recyclerView.canScrollVertically(direction)
                || (direction < 0 && historyPager != null && historyPager.canScrollVertically(-1))) {
                return RecyclerView.NO_POSITION;
            }
            return direction > 0 ? layoutManager.getItemCount() - 1 : 0;
        }

        private void snapIfIdle() {
            // State may have changed between posting and running, so idleness is checked again.
            if (!isIdle()) return;
            final View snapView = findSnapView(recyclerView.layoutManager);
            if (snapView != null) {
                final int distance = calculateDistanceToFinalSnap(recyclerView.layoutManager, snapView)[1];
                if (distance != 0) {
                    recyclerView.smoothScrollBy(0, distance);
                }
            }
        }
    }
}
