/*
 * The Builder creates the dialog up front and writes its settings straight into private fields.
 * onCreate then turns those fields into one vertical layout, in this order: top animation band,
 * title, message, scrolling item list, custom view, and a row of buttons. The three button slots
 * are indexed by -which - 1, so positive is 0, negative 1 and neutral 2. Any item or button tap
 * calls its listener, if one is set, and then dismisses the dialog.
 */
package org.telegram.ui.ActionBar;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.LayoutHelper;

// A dialog with a title, a message or a custom view, a list of items, and up to three buttons.
public class AlertDialog extends Dialog {

    /**
     * These are the same values as Android's DialogInterface constants; -which - 1 maps them to
     * slots 0, 1 and 2.
     */
    public static final int BUTTON_POSITIVE = -1;
    public static final int BUTTON_NEGATIVE = -2;
    public static final int BUTTON_NEUTRAL = -3;

    public interface OnButtonClickListener {
        void onClick(AlertDialog dialog, int which);
    }

    private final Theme.ResourcesProvider resourcesProvider;
    private CharSequence title;
    private CharSequence message;
    private View customView;
    private CharSequence[] items;
    private OnButtonClickListener onItemClickListener;
    /**
     * The three arrays share that indexing. buttons is filled only in onCreate.
     */
    private final CharSequence[] buttonTexts = new CharSequence[3];
    private final OnButtonClickListener[] buttonListeners = new OnButtonClickListener[3];
    private final TextView[] buttons = new TextView[3];

    public AlertDialog(Context context, int progressStyle) {
        this(context, progressStyle, null);
    }

    public AlertDialog(Context context, int progressStyle, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
    }

    private int getThemedColor(int key) {
        return Theme.getColor(key, resourcesProvider);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The views are built here from the fields, so setter calls made after the dialog is first
        // shown don't change what it displays.
        super.onCreate(savedInstanceState);
        LinearLayout containerView = new LinearLayout(getContext());
        containerView.setOrientation(LinearLayout.VERTICAL);
        containerView.setBackgroundColor(getThemedColor(Theme.key_dialogBackground));
        containerView.setPadding(0, AndroidUtilities.dp(20), 0, AndroidUtilities.dp(8));
        // A topAnimationId of 0 means no top band.
        if (topAnimationId != 0) {
            // The top animation over its coloured band; the Lottie stand-in draws its placeholder.
            android.widget.ImageView top = new android.widget.ImageView(getContext());
            top.setImageDrawable(new org.telegram.ui.Components.RLottieDrawable());
            top.setScaleType(android.widget.ImageView.ScaleType.CENTER_INSIDE);
            top.setPadding(0, AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16));
            top.setBackgroundColor(topBackgroundColor);
            // Removes the 20dp top padding so the band reaches the dialog's top edge.
            containerView.setPadding(0, 0, 0, AndroidUtilities.dp(8));
            // The band is size + 32 tall, leaving room for its 16dp padding above and below; a
            // size of 100 gives 132.
            containerView.addView(top, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, topAnimationSize + 32, 0, 0, 0, 20));
        }

        if (title != null) {
            TextView titleTextView = new TextView(getContext());
            titleTextView.setText(title);
            titleTextView.setTextColor(getThemedColor(Theme.key_dialogTextBlack));
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            titleTextView.setTypeface(AndroidUtilities.bold());
            containerView.addView(titleTextView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 24, 0, 24, 12));
        }
        if (message != null) {
            TextView messageTextView = new TextView(getContext());
            messageTextView.setText(message);
            messageTextView.setTextColor(getThemedColor(Theme.key_dialogTextBlack));
            messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            containerView.addView(messageTextView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 24, 0, 24, 8));
        }
        if (items != null) {
            LinearLayout itemsLayout = new LinearLayout(getContext());
            itemsLayout.setOrientation(LinearLayout.VERTICAL);
            // which is a final copy of a so that each click lambda keeps its own position.
            for (int a = 0; a < items.length; a++) {
                final int which = a;
                TextView item = new TextView(getContext());
                item.setText(items[a]);
                item.setTextColor(getThemedColor(Theme.key_dialogTextBlack));
                item.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                item.setPadding(AndroidUtilities.dp(24), AndroidUtilities.dp(12), AndroidUtilities.dp(24), AndroidUtilities.dp(12));
                // The listener gets the item's position, so tapping the third item gives 2. The
                // dialog is dismissed even with no listener.
                item.setOnClickListener(v -> {
                    if (onItemClickListener != null) {
                        onItemClickListener.onClick(this, which);
                    }
                    dismiss();
                });
                itemsLayout.addView(item, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
            }
            // The list scrolls, so a long list doesn't push the buttons out of the window.
            ScrollView scrollView = new ScrollView(getContext());
            scrollView.addView(itemsLayout);
            containerView.addView(scrollView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        }
        if (customView != null) {
            // The custom view may still sit in an earlier parent, and Android throws when a view
            // with a parent is added again.
            if (customView.getParent() instanceof ViewGroup) {
                ((ViewGroup) customView.getParent()).removeView(customView);
            }
            containerView.addView(customView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        }

        LinearLayout buttonsLayout = new LinearLayout(getContext());
        buttonsLayout.setGravity(Gravity.RIGHT);
        // Neutral on the left, then negative and positive, as the platform orders them.
        int[] order = {BUTTON_NEUTRAL, BUTTON_NEGATIVE, BUTTON_POSITIVE};
        for (int which : order) {
            // Neutral -3 maps to slot 2, negative -2 to 1, and positive -1 to 0. A slot with no
            // text gets no button, and getButton then returns null for it.
            int index = -which - 1;
            if (buttonTexts[index] == null) {
                continue;
            }
            TextView button = new TextView(getContext());
            button.setText(buttonTexts[index]);
            button.setTextColor(getThemedColor(Theme.key_dialogButton));
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            button.setTypeface(AndroidUtilities.bold());
            button.setGravity(Gravity.CENTER);
            button.setPadding(AndroidUtilities.dp(12), 0, AndroidUtilities.dp(12), 0);
            button.setOnClickListener(v -> {
                if (buttonListeners[index] != null) {
                    // The listener receives the constant (-1, -2 or -3), not the slot index.
                    buttonListeners[index].onClick(this, which);
                }
                dismiss();
            });
            buttons[index] = button;
            buttonsLayout.addView(button, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, 36, 0, 0, 8, 0));
        }
        // The row is added even when no button is set.
        containerView.addView(buttonsLayout, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 16, 8, 8, 0));

        setContentView(containerView);
        Window window = getWindow();
        // A transparent window background leaves only the container's dialog colour showing.
        window.setBackgroundDrawable(new ColorDrawable(0));
        // The width is the smaller of screen width and 340dp, minus 32dp. For example, a 1080px
        // screen at density 3 gives min(1080, 1020) - 96 = 924px.
        window.setLayout(Math.min(AndroidUtilities.displaySize.x, AndroidUtilities.dp(340)) - AndroidUtilities.dp(32), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public View getButton(int which) {
        // Returns null before onCreate or for a button that was never set. A which outside -1 to
        // -3 throws an ArrayIndexOutOfBoundsException.
        return buttons[-which - 1];
    }

    public static class Builder {

        /**
         * Every setter writes into this one dialog, so create returns the same instance each time.
         */
        private final AlertDialog alertDialog;

        public Builder(Context context) {
            this(context, null);
        }

        public Builder(Context context, Theme.ResourcesProvider resourcesProvider) {
            alertDialog = new AlertDialog(context, 0, resourcesProvider);
        }

        public Builder setTitle(CharSequence title) {
            alertDialog.title = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            alertDialog.message = message;
            return this;
        }

        public Builder setView(View view) {
            alertDialog.customView = view;
            return this;
        }

        public Builder setItems(CharSequence[] items, OnButtonClickListener onClickListener) {
            alertDialog.items = items;
            alertDialog.onItemClickListener = onClickListener;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, OnButtonClickListener listener) {
            return setButton(BUTTON_POSITIVE, text, listener);
        }

        public Builder setNegativeButton(CharSequence text, OnButtonClickListener listener) {
            return setButton(BUTTON_NEGATIVE, text, listener);
        }

        public Builder setNeutralButton(CharSequence text, OnButtonClickListener listener) {
            return setButton(BUTTON_NEUTRAL, text, listener);
        }

        private Builder setButton(int which, CharSequence text, OnButtonClickListener listener) {
            alertDialog.buttonTexts[-which - 1] = text;
            alertDialog.buttonListeners[-which - 1] = listener;
            return this;
        }

        public AlertDialog create() {
            return alertDialog;
        }

        /**
         * Showing the dialog runs onCreate the first time, which builds the views from whatever
         * was set so far.
         */
        public AlertDialog show() {
            alertDialog.show();
            return alertDialog;
        }

        /**
         * This also sets the band colour, so whichever of this and setTopBackgroundColorKey is
         * called last decides it.
         */
        public Builder setTopAnimation(int resId, int size, boolean autoRepeat, int backgroundColor) {
            alertDialog.topAnimationId = resId;
            alertDialog.topAnimationSize = size;
            alertDialog.topBackgroundColor = backgroundColor;
            return this;
        }

        public Builder setTopBackgroundColorKey(int key, Theme.ResourcesProvider resourcesProvider) {
            alertDialog.topBackgroundColor = Theme.getColor(key, resourcesProvider);
            return this;
        }
    }

    /**
     * All three default to 0, which leaves out the top band.
     */
    private int topAnimationId, topAnimationSize, topBackgroundColor;
}
