/*
 * Draws a fixed-height top bar with a title, an optional back button at the left, an optional menu
 * at the right and an inline search field that takes the title's and the menu's place while it is
 * open. Clicks from the back button (as id -1) and from menu items (through onItemClick) all reach
 * the one ActionBarMenuOnItemClick listener. searchItem is both the open search item and the flag
 * for an open search, so openSearchField and closeSearchField must keep it in step with the views
 * they show and hide. When setupGlass has run, blurred glass is drawn behind the back button and
 * the title before the children draw.
 */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.LayoutHelper;

public class ActionBar extends FrameLayout {

    private final TextView titleTextView;
    private android.widget.ImageView backButton;
    private ActionBarMenuOnItemClick actionBarMenuOnItemClick;

    public static class ActionBarMenuOnItemClick {
        public void onItemClick(int id) {
        }

        // False keeps the bar's menus from opening.
        public boolean canOpenMenu() {
            return true;
        }
    }

    public ActionBar(Context context) {
        super(context);
        setBackgroundColor(Theme.getColor(Theme.key_actionBarDefault));
        titleTextView = new TextView(context);
        titleTextView.setTextColor(Theme.getColor(Theme.key_actionBarDefaultTitle));
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        titleTextView.setSingleLine(true);
        // The title starts 18dp from the left edge. setBackButtonImage moves it to 64dp to clear
        // the 56dp button, and setCenterTitleAndGlass sets the margin to 0.
        addView(titleTextView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT, 18, 0, 0, 0));
    }

    /**
     * 56dp in pixels for the screen's density, e.g. 168 px at density 3.
     */
    public static int getCurrentActionBarHeight() {
        return AndroidUtilities.dp(56);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is forced EXACTLY, whatever the parent offers, and extraHeight is added. For
        // example, at density 3 with extraHeight 30 the bar is 168 + 30 = 198 px tall. The width
        // spec passes through unchanged.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(getCurrentActionBarHeight() + extraHeight, MeasureSpec.EXACTLY));
    }

    public void setTitle(CharSequence value) {
        titleTextView.setText(value);
    }

    public TextView getTitleTextView() {
        return titleTextView;
    }

    // The back button shows the image, described as "Back"; a tap reports item -1.
    public void setBackButtonImage(int resource) {
        // The button is built and added only once, and later calls only swap its image.
        if (backButton == null) {
            backButton = new android.widget.ImageView(getContext());
            backButton.setContentDescription(LocaleController.getString(R.string.Back));
            backButton.setScaleType(android.widget.ImageView.ScaleType.CENTER);
            backButton.setOnClickListener(v -> {
                if (actionBarMenuOnItemClick != null) {
                    actionBarMenuOnItemClick.onItemClick(-1);
                }
            });
            // The button is 56dp wide and full height at the left. The title then moves to 64dp,
            // 8dp past the button's edge.
            addView(backButton, LayoutHelper.createFrame(56, LayoutHelper.MATCH_PARENT, Gravity.LEFT));
            ((LayoutParams) titleTextView.getLayoutParams()).leftMargin = AndroidUtilities.dp(64);
        }
        backButton.setImageResource(resource);
        // Tints a newly set image with a colour given earlier. A colour of 0 counts as never set,
        // so it is not applied here.
        if (itemsColor != 0) setItemsColor(itemsColor, false);
    }

    // The colour of the back button, the title and the menu's icons, for a bar of a light colour.
    int itemsColor;

    /**
     * Stores the colour for later back buttons and tints the title, the back button and each
     * ActionBarMenuItem now in the menu. Items added to the menu after this call are not tinted by
     * it.
     */
    public void setItemsColor(int color, boolean isActionMode) {
        itemsColor = color;
        titleTextView.setTextColor(color);
        if (backButton != null) {
            backButton.setColorFilter(color);
        }
        // The menu null check sits in the loop condition, so with no menu the loop does not run.
        for (int i = 0; menu != null && i < menu.getChildCount(); i++) {
            if (menu.getChildAt(i) instanceof ActionBarMenuItem) ((ActionBarMenuItem) menu.getChildAt(i)).setIconColor(color);
        }
    }

    public void setActionBarMenuOnItemClick(ActionBarMenuOnItemClick listener) {
        actionBarMenuOnItemClick = listener;
    }

    private boolean allowOverlayTitle;

    public void setAllowOverlayTitle(boolean value) {
        allowOverlayTitle = value;
    }

    // The bar lifts over the list once the list is scrolled away from its top.
    public void setAdaptiveBackground(android.view.View listView) {
        // Only a RecyclerView gets the listener, and any other view leaves the elevation
        // unchanged. canScrollVertically(-1) is true while content lies above the viewport, which
        // gives 2dp; at the top it gives 0. Each call adds another listener.
        if (listView instanceof androidx.recyclerview.widget.RecyclerView) {
            ((androidx.recyclerview.widget.RecyclerView) listView).addOnScrollListener(new androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(androidx.recyclerview.widget.RecyclerView recyclerView, int dx, int dy) {
                    setElevation(recyclerView.canScrollVertically(-1) ? AndroidUtilities.dp(2) : 0);
                }
            });
        }
    }

    // False: the fragment places the bar itself instead of the navigation layout's container.
    public boolean addToContainer = true;
    public boolean doNotDrawCenterGlass;
    /**
     * Pixels added below the standard height in onMeasure.
     */
    private int extraHeight;
    private org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable glassBack, glassCenter;

    public void setAddToContainer(boolean value) {
        addToContainer = value;
    }

    public void setExtraHeight(int value) {
        extraHeight = value;
        // Forces a new measure pass so that onMeasure applies the new height.
        requestLayout();
    }

    public void setCenterTitleAndGlass(boolean value) {
        LayoutParams params = (LayoutParams) titleTextView.getLayoutParams();
        // Centring zeroes the left margin. Going back to left gravity leaves the margin as it is,
        // so a back button's 64dp is not restored here.
        params.gravity = (value ? Gravity.CENTER_HORIZONTAL : Gravity.LEFT) | Gravity.CENTER_VERTICAL;
        if (value) {
            params.leftMargin = 0;
        }
        titleTextView.setLayoutParams(params);
    }

    // Glass drawn under the back button and, unless doNotDrawCenterGlass, under the title.
    public void setupGlass(org.telegram.ui.Components.blur3.BlurredBackgroundDrawableViewFactory factory, org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProvider colorProvider) {
        // There are two drawables from the same factory with the same 23dp radius and 6dp padding,
        // so that each can hold its own bounds in dispatchDraw.
        glassBack = factory.create(this).setColorProvider(colorProvider).setRadius(AndroidUtilities.dp(23)).setPadding(AndroidUtilities.dp(6));
        glassCenter = factory.create(this).setColorProvider(colorProvider).setRadius(AndroidUtilities.dp(23)).setPadding(AndroidUtilities.dp(6));
        // Drops the plain colour so that only the glass shows, and clears the will-not-draw flag
        // so this FrameLayout takes part in drawing.
        setBackground(null);
        setWillNotDraw(false);
    }

    @Override
    protected void dispatchDraw(android.graphics.Canvas canvas) {
        // Bounds are recomputed every frame from the children's current positions, so the glass
        // follows any layout change.
        int pad = AndroidUtilities.dp(6);
        if (glassBack != null && backButton != null) {
            // The glass is 6dp wider than the button on each side and 6dp shorter at top and
            // bottom. At density 3 (pad 18), a button at 0..168 × 0..168 gives glass at -18..186 ×
            // 18..150.
            glassBack.setBounds(backButton.getLeft() - pad, backButton.getTop() + pad, backButton.getRight() + pad, backButton.getBottom() - pad);
            glassBack.draw(canvas);
        }
        // Skipped before the title has been laid out (width 0) and while the title is INVISIBLE,
        // as it is during search.
        if (glassCenter != null && !doNotDrawCenterGlass && titleTextView.getWidth() > 0 && titleTextView.getVisibility() == VISIBLE) {
            // The glass reaches 18dp past the title horizontally and 12dp (two pads) vertically.
            glassCenter.setBounds(titleTextView.getLeft() - AndroidUtilities.dp(18), titleTextView.getTop() - pad * 2, titleTextView.getRight() + AndroidUtilities.dp(18), titleTextView.getBottom() + pad * 2);
            glassCenter.draw(canvas);
        }
        // The glass is drawn before the children, so the title and the button appear on top of it.
        super.dispatchDraw(canvas);
    }

    private ActionBarMenu menu;
    private ActionBarMenuItem searchItem;
    private EditTextBoldCursor searchField;

    public ActionBarMenu createMenu() {
        // The menu is created once, right-aligned and full height, and later calls return the same
        // menu.
        if (menu == null) {
            menu = new ActionBarMenu(getContext(), this);
            addView(menu, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.MATCH_PARENT, Gravity.RIGHT));
        }
        return menu;
    }

    /**
     * Menu items report their clicks here, so they reach the same listener as the back button.
     */
    void onItemClick(int id) {
        if (actionBarMenuOnItemClick != null) {
            actionBarMenuOnItemClick.onItemClick(id);
        }
    }

    // The search item's field takes the title's place; its text goes to the item's listener.
    void openSearchField(ActionBarMenuItem item) {
        // The listener is taken from the item being opened, and it gets onSearchExpand below.
        ActionBarMenuItem.ActionBarMenuItemSearchListener listener = item.getSearchListener();
        // The field is created and wired once. It sits 96dp from the left and is reused for every
        // later search.
        if (searchField == null) {
            searchField = new EditTextBoldCursor(getContext());
            searchField.setSingleLine(true);
            searchField.setBackground(null);
            searchField.setTextColor(Theme.getColor(Theme.key_actionBarDefaultTitle));
            searchField.setHintTextColor(0x88ffffff);
            searchField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            addView(searchField, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.LEFT, 96, 0, 0, 0));
            searchField.addTextChangedListener(new android.text.TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(android.text.Editable s) {
                    // Looks up searchItem at the moment of the change, so text goes to whichever
                    // item is open now, and to none while searchItem is null.
                    if (searchItem != null && searchItem.getSearchListener() != null) {
                        searchItem.getSearchListener().onTextChanged(searchField);
                    }
                }
            });
        }
        // Clearing searchItem before emptying the field keeps that reset from reaching any
        // listener as a typed change. Only after that does the new item become current.
        searchItem = null;
        searchField.setText("");
        searchItem = item;
        searchField.setHint(item.getContentDescription());
        searchField.setVisibility(VISIBLE);
        titleTextView.setVisibility(INVISIBLE);
        // Assumes the menu exists, which holds when the item was added through createMenu.
        menu.setVisibility(GONE);
        searchField.requestFocus();
        if (listener != null) {
            listener.onSearchExpand();
        }
    }

    public boolean isSearchFieldVisible() {
        return searchItem != null;
    }

    public void closeSearchField() {
        // Returns early when nothing is open, so onSearchCollapse is never sent twice.
        if (searchItem == null) {
            return;
        }
        // The listener is read before searchItem is cleared, because clearing it loses the item.
        ActionBarMenuItem.ActionBarMenuItemSearchListener listener = searchItem.getSearchListener();
        searchItem = null;
        searchField.setVisibility(GONE);
        titleTextView.setVisibility(VISIBLE);
        menu.setVisibility(VISIBLE);
        AndroidUtilities.hideKeyboard(searchField);
        if (listener != null) {
            listener.onSearchCollapse();
        }
    }

    // The second title that a title change cross-fades to; this bar changes its one title in place.
    public android.widget.TextView getTitleTextView2() {
        return null;
    }

    // Whether the bar draws a shadow under itself.
    public void setCastShadows(boolean value) {
        // This uses 1dp against the 2dp of setAdaptiveBackground. If both are in use, the next
        // scroll overwrites this value.
        setElevation(value ? AndroidUtilities.dp(1) : 0);
    }
}
