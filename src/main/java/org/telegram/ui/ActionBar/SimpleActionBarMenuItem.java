/*
 * Represents a menu button whose show/hide state is kept apart from its view visibility, so the
 * owning menu can fade it out before making it GONE. VISIBLE and GONE requests go through
 * setShown, which reports each change to the menu so it can relayout and animate. Search calls are
 * forwarded to the parent bar, which owns the search field.
 */
package org.telegram.ui.ActionBar;

import android.content.Context;

import org.telegram.ui.Components.EditTextBoldCursor;

public class SimpleActionBarMenuItem extends ActionBarMenuItem {

  private final SimpleActionBarMenu parentMenu;
  /**
   * isSlotVisible reads this flag, not the view's visibility.
   */
  private boolean shown = true;
  private boolean isSearchField;
  /**
   * Remembers the enabled state at the moment of hiding, so that showing the item again restores
   * it.
   */
  private boolean enabledBeforeHide = true;
  private ActionBarMenuItemSearchListener searchListener;

  public SimpleActionBarMenuItem (Context context, SimpleActionBarMenu parentMenu, int backgroundColor, int itemsColor, boolean text, Theme.ResourcesProvider resourcesProvider) {
    super(context, null, backgroundColor, itemsColor, text, resourcesProvider);
    this.parentMenu = parentMenu;
    setDelegate(parentMenu::onItemClick);
  }

  public SimpleActionBarMenu getParentMenu () {
    return parentMenu;
  }

  /**
   * Hiding disables the item. Showing makes the item VISIBLE at once. Hiding sets GONE immediately
   * only when the change is not animated or either view has not been laid out; otherwise the item
   * stays visible until the menu finishes the fade.
   */
  public void setShown (boolean shown, boolean animated) {
    if (this.shown != shown) {
      this.shown = shown;
      if (shown) {
        setEnabled(enabledBeforeHide);
      } else {
        enabledBeforeHide = isEnabled();
        setEnabled(false);
      }
      if (shown) {
        super.setVisibility(VISIBLE);
      } else if (!animated || !isLaidOut() || !parentMenu.isLaidOut()) {
        super.setVisibility(GONE);
      }
      parentMenu.onItemShownChanged(animated);
    } else if (!shown && !animated && getVisibility() != GONE) {
      super.setVisibility(GONE);
      parentMenu.onItemShownChanged(false);
    } else if (shown && getVisibility() != VISIBLE) {
      super.setVisibility(VISIBLE);
    }
  }

  public boolean isItemShown () {
    return shown;
  }

  @Override
  public void setVisibility (int visibility) {
    // INVISIBLE, and any call made while parentMenu is null, bypass the show/hide logic.
    if (parentMenu != null && visibility != INVISIBLE) {
      setShown(visibility == VISIBLE, parentMenu.canAnimateItems());
    } else {
      super.setVisibility(visibility);
    }
  }

  public void onHideFinished () {
    // If the item was shown again before the fade ended, it stays visible.
    if (!shown) {
      super.setVisibility(GONE);
    }
  }

  @Override
  public SimpleActionBarMenuOverlay getSubMenuOverlay () {
    return parentMenu.parentBar.getMenuOverlay();
  }

  @Override
  public MenuOverlayHost getSubMenuOverlayHost () {
    return parentMenu.parentBar;
  }

  @Override
  public boolean canOpenSubMenuOverlay () {
    // In action mode, the overlay opens only while the action mode is shown.
    return !parentMenu.isActionMode || parentMenu.parentBar.isActionModeShowed();
  }

  // Search field

  @Override
  public ActionBarMenuItem setIsSearchField (boolean value) {
    return setIsSearchField(value, false);
  }

  @Override
  public ActionBarMenuItem setIsSearchField (boolean value, boolean isActionModeSearch) {
    // isActionModeSearch is ignored. Setting true registers this item as the bar's search item,
    // and false clears it.
    isSearchField = value;
    parentMenu.parentBar.setSearchItem(value ? this : null);
    return this;
  }

  @Override
  public boolean isSearchField () {
    return isSearchField;
  }

  @Override
  public ActionBarMenuItem setActionBarMenuItemSearchListener (ActionBarMenuItemSearchListener listener) {
    this.searchListener = listener;
    return this;
  }

  public ActionBarMenuItemSearchListener getSearchListener () {
    return searchListener;
  }

  @Override
  public void setSearchFieldHint (CharSequence hint) {
    parentMenu.parentBar.setSearchFieldHint(hint);
    setContentDescription(hint);
  }

  @Override
  public void setSearchFieldText (CharSequence text, boolean animated) {
    parentMenu.parentBar.setSearchFieldText(text);
  }

  @Override
  public EditTextBoldCursor getSearchField () {
    return parentMenu.parentBar.getSearchField();
  }

  @Override
  public void openSearch (boolean withKeyboard) {
    parentMenu.parentBar.openSearchField(withKeyboard, true);
  }

  @Override
  public boolean toggleSearch (boolean closeKeyboardOnHide) {
    SimpleActionBar actionBar = parentMenu.parentBar;
    if (actionBar.isSearchFieldVisible()) {
      actionBar.closeSearchField(closeKeyboardOnHide);
      return false;
    } else {
      return actionBar.openSearchField(closeKeyboardOnHide, true);
    }
  }

  @Override
  public boolean isSearchFieldVisible () {
    return parentMenu.parentBar.isSearchFieldVisible();
  }

  @Override
  public boolean isSearchFieldVisible2 () {
    // Gives the same result as isSearchFieldVisible.
    return parentMenu.parentBar.isSearchFieldVisible();
  }

  @Override
  public void setSearchFieldCaption (CharSequence text) {
    parentMenu.parentBar.setSearchFieldCaption(text);
  }

  @Override
  public void clearSearchText () {
    parentMenu.parentBar.setSearchFieldText("");
  }

  @Override
  public void onSearchPressed () {
    // Passes the bar's search field to the listener. Nothing happens if no listener is set.
    if (searchListener != null) {
      searchListener.onSearchPressed(getSearchField());
    }
  }
}
