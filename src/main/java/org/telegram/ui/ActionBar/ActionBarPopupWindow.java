/*
 * A focusable popup window and the layout it shows. The layout wraps a vertical list in a scroll
 * view and redirects its single-argument addView and its LinearLayout.LayoutParams addView into
 * that list. It paints its own rounded background in onDraw instead of using the view background,
 * tinted through setBackgroundColor. updateRadialSelectors matches each option's pressed shape to
 * its place in the list.
 */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.PopupSwipeBackLayout;

// A popup window of menu options.
public class ActionBarPopupWindow extends PopupWindow {

    public ActionBarPopupWindow(View content, int width, int height) {
        super(content, width, height);
        // Being focusable lets the window take key events such as Back, and being touchable
        // outside lets a touch outside dismiss it.
        setFocusable(true);
        setOutsideTouchable(true);
    }

    /**
     * The options of a popup, one under another, over a rounded background of its own (the
     * background drawable, tinted by setBackgroundColor), scrolled when they don't fit.
     */
    public static class ActionBarPopupWindowLayout extends FrameLayout {

        private final ScrollView scrollView;
        private final LinearLayout linearLayout;
        private Drawable backgroundDrawable;
        private int backgroundColor;
        public boolean swipeBackGravityRight;
        private PopupSwipeBackLayout swipeBack;

        public ActionBarPopupWindowLayout(Context context, Theme.ResourcesProvider resourcesProvider) {
            super(context);
            // FrameLayout skips onDraw by default; without this line the background drawable would
            // never be painted.
            setWillNotDraw(false);
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(AndroidUtilities.dp(12));
            backgroundDrawable = background;
            // This calls the overridden setBackgroundColor, which tints backgroundDrawable. It
            // must run after that drawable is assigned, or only the colour field would be set.
            setBackgroundColor(Theme.getColor(Theme.key_actionBarDefaultSubmenuBackground, resourcesProvider));
            // 8dp of space above the first option and below the last.
            setPadding(0, AndroidUtilities.dp(8), 0, AndroidUtilities.dp(8));
            scrollView = new ScrollView(context);
            scrollView.setVerticalScrollBarEnabled(false);
            linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            scrollView.addView(linearLayout, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));
            // super.addView is needed because this class's own addView(View) sends children into
            // the list. Index -1 appends the scroll view to the frame.
            super.addView(scrollView, -1, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));
        }

        // Options are added to the list.
        @Override
        public void addView(View child) {
            // Only this overload and the LinearLayout.LayoutParams one go into the list; other
            // addView overloads still add to the frame itself.
            linearLayout.addView(child);
        }

        @Override
        public void setBackgroundDrawable(Drawable drawable) {
            // A replacement drawable is not tinted here, so call setBackgroundColor afterwards to
            // tint it.
            backgroundDrawable = drawable;
            invalidate();
        }

        public Drawable getBackgroundDrawable() {
            return backgroundDrawable;
        }

        @Override
        public void setBackgroundColor(int color) {
            backgroundColor = color;
            // A GradientDrawable is filled with the colour, and any other drawable is tinted. With
            // no drawable, only the field is stored.
            if (backgroundDrawable instanceof GradientDrawable) {
                ((GradientDrawable) backgroundDrawable).setColor(color);
            } else if (backgroundDrawable != null) {
                backgroundDrawable.setTint(color);
            }
            invalidate();
        }

        public int getBackgroundColor() {
            return backgroundColor;
        }

        public void addView(View child, LinearLayout.LayoutParams params) {
            linearLayout.addView(child, params);
        }

        public PopupSwipeBackLayout getSwipeBack() {
            return swipeBack;
        }

        // The size the popup is drawn at, as a part of its measured size.
        public float getBackScaleX() {
            return 1f;
        }

        public float getBackScaleY() {
            return 1f;
        }

        // The first and last options round their pressed state to the popup's corners.
        public void updateRadialSelectors() {
            int count = linearLayout.getChildCount();
            // With three children, index 0 is rounded at the top, index 2 at the bottom, and index
            // 1 not at all; a single child gets both. Gaps count as positions too, so a gap at the
            // end leaves the last option square.
            for (int i = 0; i < count; i++) {
                View child = linearLayout.getChildAt(i);
                if (child instanceof ActionBarMenuSubItem) {
                    ((ActionBarMenuSubItem) child).updateSelectorBackground(i == 0, i == count - 1);
                }
            }
        }

        public void scrollToTop() {
            scrollView.scrollTo(0, 0);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (backgroundDrawable != null) {
                // The bounds are reset on every draw, so the background follows any resize. onDraw
                // runs before the children draw, which keeps it behind them.
                backgroundDrawable.setBounds(0, 0, getWidth(), getHeight());
                backgroundDrawable.draw(canvas);
            }
        }
    }

    // The space between groups of options.
    public static class GapView extends FrameLayout {

        /**
         * Has no colour until setColor is called.
         */
        public GapView(Context context) {
            super(context);
        }

        public GapView(Context context, Theme.ResourcesProvider resourcesProvider) {
            super(context);
            // Uses the option text colour through multAlpha with .06f.
            setColor(Theme.multAlpha(Theme.getColor(Theme.key_actionBarDefaultSubmenuItem, resourcesProvider), .06f));
        }

        public void setColor(int color) {
            setBackgroundColor(color);
        }
    }
}
