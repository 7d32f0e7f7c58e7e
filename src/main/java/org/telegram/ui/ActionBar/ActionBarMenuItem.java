package org.telegram.ui.ActionBar;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RLottieImageView;

/**
 * An action bar button: an icon or a text. Given options (sub items), a tap opens them as a popup
 * menu: in the host's menu overlay where there is one, else in a popup window under the button.
 * A search item's field, in a bar that has one, is kept by that bar.
 */
public class ActionBarMenuItem extends FrameLayout {

    public interface ActionBarMenuItemDelegate {
        void onItemClick(int id);
    }

    public static class ActionBarMenuItemSearchListener {
        public void onSearchExpand() {
        }

        public boolean canCollapseSearch() {
            return true;
        }

        public void onSearchCollapse() {
        }

        public void onTextChanged(EditText editText) {
        }

        public void onSearchPressed(EditText editText) {
        }

        public void onCaptionCleared() {
        }

        public boolean forceShowClear() {
            return false;
        }

        public boolean canToggleSearch() {
            return true;
        }

        public void onPreToggleSearch() {
        }

        public boolean canClearCaption() {
            return true;
        }

        public boolean showClearForCaption() {
            return true;
        }
    }

    protected final ActionBarMenu parentMenu;
    protected final Theme.ResourcesProvider resourcesProvider;
    public RLottieImageView iconView;
    public TextView textView;
    private ActionBarMenuItemDelegate delegate;
    private ActionBarPopupWindow.ActionBarPopupWindowLayout popupLayout;
    private ActionBarPopupWindow popupWindow;
    private boolean isSearchField;
    private ActionBarMenuItemSearchListener listener;

    public ActionBarMenuItem(Context context, ActionBarMenu menu, int backgroundColor, int iconColor, boolean text, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.parentMenu = menu;
        this.resourcesProvider = resourcesProvider;
        if (backgroundColor != 0) {
            setBackground(Theme.createSelectorDrawable(backgroundColor, text ? 5 : 1));
        }
        if (text) {
            textView = new TextView(context);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            textView.setTypeface(AndroidUtilities.bold());
            textView.setGravity(Gravity.CENTER);
            textView.setPadding(AndroidUtilities.dp(4), 0, AndroidUtilities.dp(4), 0);
            textView.setTextColor(iconColor);
            addView(textView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.MATCH_PARENT));
        } else {
            iconView = new RLottieImageView(context);
            iconView.setScaleType(ImageView.ScaleType.CENTER);
            addView(iconView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
            setIconColor(iconColor);
        }
    }

    public void setDelegate(ActionBarMenuItemDelegate delegate) {
        this.delegate = delegate;
    }

    // The view the item shows: its icon, or its text.
    public View getIconView() {
        return iconView != null ? iconView : textView;
    }

    public void setIconColor(int color) {
        if (iconView != null) {
            iconView.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        }
    }

    public ActionBarMenuSubItem addSubItem(int id, int icon, CharSequence text) {
        if (popupLayout == null) {
            popupLayout = new ActionBarPopupWindow.ActionBarPopupWindowLayout(getContext(), resourcesProvider);
        }
        ActionBarMenuSubItem cell = new ActionBarMenuSubItem(getContext(), 0, false, false, resourcesProvider);
        cell.setTextAndIcon(text, icon);
        cell.setOnClickListener(v -> {
            closeSubMenu();
            if (delegate != null) {
                delegate.onItemClick(id);
            }
        });
        popupLayout.addView(cell);
        return cell;
    }

    public boolean hasSubMenu() {
        return popupLayout != null;
    }

    // The overlay to open the options in; none by default.
    public SimpleActionBarMenuOverlay getSubMenuOverlay() {
        return null;
    }

    public MenuOverlayHost getSubMenuOverlayHost() {
        return null;
    }

    public boolean canOpenSubMenuOverlay() {
        return true;
    }

    public void toggleSubMenu() {
        if (popupLayout == null) {
            return;
        }
        SimpleActionBarMenuOverlay overlay = getSubMenuOverlay();
        MenuOverlayHost host = getSubMenuOverlayHost();
        if (overlay != null && host != null) {
            if (overlay.isShown(this)) {
                overlay.close(true);
            } else if (canOpenSubMenuOverlay()) {
                overlay.open(host, this, popupLayout);
            }
            return;
        }
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            return;
        }
        if (popupLayout.getParent() instanceof ViewGroup) {
            ((ViewGroup) popupLayout.getParent()).removeView(popupLayout);
        }
        popupWindow = new ActionBarPopupWindow(popupLayout, LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT);
        popupWindow.showAsDropDown(this);
    }

    public void closeSubMenu() {
        SimpleActionBarMenuOverlay overlay = getSubMenuOverlay();
        if (overlay != null && overlay.isShown(this)) {
            overlay.close(true);
        }
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    // The overlay closed the options it had opened from this item.
    public void onOverlayMenuClosed() {
        setPressed(false);
    }

    // Search: the field itself belongs to the bar that shows this item.

    public ActionBarMenuItem setIsSearchField(boolean value) {
        return setIsSearchField(value, false);
    }

    public ActionBarMenuItem setIsSearchField(boolean value, boolean isActionModeSearch) {
        isSearchField = value;
        return this;
    }

    public boolean isSearchField() {
        return isSearchField;
    }

    public ActionBarMenuItem setActionBarMenuItemSearchListener(ActionBarMenuItemSearchListener listener) {
        this.listener = listener;
        return this;
    }

    public void setSearchFieldHint(CharSequence hint) {
        setContentDescription(hint);
    }

    public void setSearchFieldText(CharSequence text, boolean animated) {
    }

    public EditTextBoldCursor getSearchField() {
        return null;
    }

    public void openSearch(boolean withKeyboard) {
    }

    public boolean toggleSearch(boolean closeKeyboardOnHide) {
        return false;
    }

    public boolean isSearchFieldVisible() {
        return false;
    }

    public boolean isSearchFieldVisible2() {
        return false;
    }

    public void setSearchFieldCaption(CharSequence text) {
    }

    public void clearSearchText() {
    }

    public void onSearchPressed() {
        if (listener != null) {
            listener.onSearchPressed(getSearchField());
        }
    }
}
