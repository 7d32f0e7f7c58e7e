/*
 * One row of a popup menu, with an icon on the left and single-line text after it, always measured
 * 48dp tall. A subtext line and a check mark are created on their first use. Colours come from the
 * theme through resourcesProvider; updateColors reapplies them and rebuilds the selector. The top
 * and bottom flags are kept so that any rebuilt selector keeps the corner shape that
 * updateRadialSelectors last gave it.
 */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.LayoutHelper;

// One option of a popup menu: an icon and its text.
public class ActionBarMenuSubItem extends FrameLayout implements Theme.Colorable {

    private final Theme.ResourcesProvider resourcesProvider;
    private final ImageView imageView;
    private final TextView textView;
    /**
     * These are remembered so that updateColors and setSelectorColor rebuild the selector with the
     * same shape.
     */
    private boolean top, bottom;

    public ActionBarMenuSubItem(Context context, int needCheck, boolean top, boolean bottom, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        this.top = top;
        this.bottom = bottom;
        // Uses 18dp of padding on each side and is never narrower than 196dp.
        setPadding(AndroidUtilities.dp(18), 0, AndroidUtilities.dp(18), 0);
        setMinimumWidth(AndroidUtilities.dp(196));

        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        // The icon sits in a 40dp-tall box, centred vertically at the left.
        addView(imageView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, 40, Gravity.CENTER_VERTICAL | Gravity.LEFT));

        textView = new TextView(context);
        // Long text stays on one line and is cut with an ellipsis at the end.
        textView.setLines(1);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setGravity(Gravity.LEFT);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        addView(textView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT));
        // Runs last because it colours both views and sets the background.
        updateColors();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is forced to exactly 48dp whatever the parent offers, while the width follows
        // the parent's spec.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(48), MeasureSpec.EXACTLY));
    }

    public void setTextAndIcon(CharSequence text, int icon) {
        textView.setText(text);
        // An icon of 0 means no icon.
        if (icon != 0) {
            imageView.setImageResource(icon);
            imageView.setVisibility(VISIBLE);
            // The 43dp left padding starts the text past the icon.
            textView.setPadding(AndroidUtilities.dp(43), 0, 0, 0);
        } else {
            // The icon is hidden and the padding dropped, so the text starts at the left edge.
            imageView.setVisibility(INVISIBLE);
            textView.setPadding(0, 0, 0, 0);
        }
    }

    @Override
    public void updateColors() {
        textView.setTextColor(Theme.getColor(Theme.key_actionBarDefaultSubmenuItem, resourcesProvider));
        imageView.setColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_actionBarDefaultSubmenuItemIcon, resourcesProvider), PorterDuff.Mode.SRC_IN));
        updateSelectorBackground(top, bottom);
    }

    // The pressed state, rounded at the top or bottom where this is the popup's first or last option.
    public void updateSelectorBackground(boolean top, boolean bottom) {
        this.top = top;
        this.bottom = bottom;
        // The pressed colour is the option's text colour put through multAlpha with .12f. The
        // shape is 5 for the first or last option and 2 for the others.
        setBackground(Theme.createSelectorDrawable(Theme.multAlpha(Theme.getColor(Theme.key_actionBarDefaultSubmenuItem, resourcesProvider), .12f), top || bottom ? 5 : 2));
    }

    /**
     * These colours hold only until the next updateColors, which restores the theme colours.
     */
    public void setColors(int textColor, int iconColor) {
        textView.setTextColor(textColor);
        imageView.setColorFilter(new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_IN));
    }

    public void setSelectorColor(int selectorColor) {
        // Keeps the current top/bottom shape and changes only the colour.
        setBackground(Theme.createSelectorDrawable(selectorColor, top || bottom ? 5 : 2));
    }

    // The second line under the text, made on first use.
    public TextView subtextView;
    private ImageView checkView;

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public void setSubtext(CharSequence text) {
        // The first call pins the subtext to the bottom with a 6dp margin and moves the main text
        // to the top with a 6dp margin, so both lines fit inside the fixed 48dp row.
        if (subtextView == null) {
            subtextView = new TextView(getContext());
            subtextView.setLines(1);
            subtextView.setSingleLine(true);
            subtextView.setEllipsize(TextUtils.TruncateAt.END);
            subtextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            subtextView.setTextColor(Theme.getColor(Theme.key_actionBarDefaultSubmenuItemIcon, resourcesProvider));
            addView(subtextView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT, 0, 0, 0, 6));
            ((LayoutParams) textView.getLayoutParams()).gravity = Gravity.TOP | Gravity.LEFT;
            ((LayoutParams) textView.getLayoutParams()).topMargin = AndroidUtilities.dp(6);
        }
        // The left padding is copied from the main text at each call, so the subtext lines up with
        // the text only if this is called after setTextAndIcon.
        subtextView.setPadding(textView.getPaddingLeft(), 0, subtextView.getPaddingRight(), 0);
        subtextView.setText(text);
    }

    // A check mark at the end, for the option that is chosen.
    public void setChecked(boolean checked) {
        if (checkView == null) {
            // The check is created on first use as a 26dp-wide view at the right edge. Later calls
            // only show it or hide it with GONE.
            checkView = new ImageView(getContext());
            checkView.setScaleType(ImageView.ScaleType.CENTER);
            checkView.setImageResource(org.telegram.messenger.R.drawable.msg_text_check);
            checkView.setColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_actionBarDefaultSubmenuItemIcon, resourcesProvider), PorterDuff.Mode.SRC_IN));
            addView(checkView, LayoutHelper.createFrame(26, LayoutHelper.MATCH_PARENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT));
        }
        checkView.setVisibility(checked ? VISIBLE : GONE);
        // The selected state follows the check, so state-list drawables on this row react to it.
        setSelected(checked);
    }
}
