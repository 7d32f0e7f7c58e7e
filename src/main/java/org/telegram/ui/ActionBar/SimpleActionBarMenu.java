/*
 * Shows a horizontal, right-aligned row of action-bar buttons that slide and fade in and out. Each
 * child view gets a Slot when it is added. On every layout, the slots that are visible at that
 * moment go to a ListAnimator. Each animator frame repositions the children through translationX
 * and sets their alpha and scale. A hidden item stays in the row while it fades and is set GONE
 * once its slot no longer takes part. The parent bar is invalidated after every change, and
 * getPillWidth reports the animated width of the row.
 */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;

import me.vkryl.android.animator.ListAnimator;
import me.vkryl.core.lambda.Destroyable;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.RLottieDrawable;

public class SimpleActionBarMenu extends LinearLayout {

  /**
   * Holds one Slot per child view. It is filled in onViewAdded and emptied in onViewRemoved.
   */
  private final HashMap<View, Slot> slots = new HashMap<>();
  /**
   * Reused buffer of the slots that were visible at the last layout, in child order, which is
   * handed to the animator.
   */
  private final ArrayList<Slot> visibleSlots = new ArrayList<>();
  /**
   * Each animation frame calls onSlotsChanged so that translations, alpha and scale follow the
   * animated rects.
   */
  private final ListAnimator<Slot> listAnimator = new ListAnimator<>(animator -> onSlotsChanged(), CubicBezierInterpolator.EASE_OUT_QUINT, 380L);
  /**
   * Starts as true so the first layout places items without animating. onItemShownChanged sets it
   * again for instant changes, and each layout clears it.
   */
  private boolean skipNextAnimation = true;

  final SimpleActionBar parentBar;
  final boolean isActionMode;

  public SimpleActionBarMenu (Context context, SimpleActionBar parentBar, boolean isActionMode) {
    super(context);
    this.parentBar = parentBar;
    this.isActionMode = isActionMode;
    setOrientation(HORIZONTAL);
    setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
  }

  public SimpleActionBarMenuItem addItem (int id, int resourceId) {
    return addItemAt(-1, id, resourceId, null, null, AndroidUtilities.dp(48), null);
  }

  /**
   * The resourcesProvider argument is ignored, and the parent bar's provider is used instead.
   */
  public SimpleActionBarMenuItem addItem (int id, int resourceId, Theme.ResourcesProvider resourcesProvider) {
    return addItem(id, resourceId);
  }

  public SimpleActionBarMenuItem addItem (int id, Drawable drawable) {
    return addItemAt(-1, id, 0, null, drawable, AndroidUtilities.dp(48), null);
  }

  /**
   * A width of 0 lets the text button wrap its content.
   */
  public SimpleActionBarMenuItem addItem (int id, CharSequence title) {
    return addItemAt(-1, id, 0, title, null, 0, null);
  }

  public SimpleActionBarMenuItem addItemWithWidth (int id, int resourceId, int width) {
    return addItemAt(-1, id, resourceId, null, null, width, null);
  }

  public SimpleActionBarMenuItem addItemWithWidth (int id, int resourceId, int width, CharSequence title) {
    return addItemAt(-1, id, resourceId, null, null, width, title);
  }

  public SimpleActionBarMenuItem addItemWithWidth (int id, Drawable drawable, int width, CharSequence title) {
    return addItemAt(-1, id, 0, null, drawable, width, title);
  }

  /**
   * A position of -1 appends the button. Text buttons get 6dp margins. Icon buttons get -5dp
   * margins, so a 48dp icon counts as 48 - 5 - 5 = 38dp in getSlotWidth.
   */
  public SimpleActionBarMenuItem addItemAt (int position, int id, int icon, CharSequence text, Drawable drawable, int width, CharSequence contentDescription) {
    SimpleActionBarMenuItem button = new SimpleActionBarMenuItem(getContext(), this, parentBar.getItemsBackgroundColor(isActionMode), parentBar.getItemsColor(isActionMode), text != null, parentBar.resourcesProvider);
    // The Integer tag is what getItem looks up with findViewWithTag. With duplicate ids, the first
    // view found is returned.
    button.setTag(id);
    int w;
    LinearLayout.LayoutParams params;
    if (text != null) {
      button.textView.setText(text);
      w = width == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : width;
      params = new LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.MATCH_PARENT);
      params.leftMargin = params.rightMargin = AndroidUtilities.dp(6);
    } else {
      // A Lottie drawable takes precedence over a plain drawable, which takes precedence over an
      // icon resource.
      if (drawable instanceof RLottieDrawable) {
        button.iconView.setAnimation((RLottieDrawable) drawable);
      } else if (drawable != null) {
        button.iconView.setImageDrawable(drawable);
      } else if (icon != 0) {
        button.iconView.setImageResource(icon);
      }
      params = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
      params.leftMargin = params.rightMargin = -AndroidUtilities.dp(5);
    }
    addView(button, position, params);
    // A submenu opens only when the bar allows it, and a search item opens the bar's search field.
    // Any other button forwards its id.
    button.setOnClickListener(v -> {
      if (button.hasSubMenu()) {
        if (parentBar.canOpenMenu()) {
          button.toggleSubMenu();
        }
      } else if (button.isSearchField()) {
        parentBar.openSearchField(true, true);
      } else {
        onItemClick(id);
      }
    });
    if (contentDescription != null) {
      button.setContentDescription(contentDescription);
    }
    return button;
  }

  public SimpleActionBarMenuItem getItem (int id) {
    View view = findViewWithTag(id);
    if (view instanceof SimpleActionBarMenuItem) {
      return (SimpleActionBarMenuItem) view;
    }
    return null;
  }

  /**
   * Removing the views also drops their slots through onViewRemoved.
   */
  public void clearItems () {
    removeAllViews();
  }

  public void onItemClick (int id) {
    parentBar.onItemClick(id);
  }

  public void hideAllPopupMenus () {
    int count = getChildCount();
    for (int a = 0; a < count; a++) {
      View view = getChildAt(a);
      if (view instanceof ActionBarMenuItem) {
        ((ActionBarMenuItem) view).closeSubMenu();
      }
    }
  }

  /**
   * Toggles only the first visible child that has a submenu, then stops.
   */
  public void onMenuButtonPressed () {
    for (int i = 0, count = getChildCount(); i < count; i++) {
      View view = getChildAt(i);
      if (view instanceof ActionBarMenuItem && view.getVisibility() == VISIBLE) {
        ActionBarMenuItem item = (ActionBarMenuItem) view;
        if (item.hasSubMenu()) {
          item.toggleSubMenu();
          break;
        }
      }
    }
  }

  public void updateItemsColors () {
    int color = parentBar.getItemsColor(isActionMode);
    int background = parentBar.getItemsBackgroundColor(isActionMode);
    int count = getChildCount();
    for (int a = 0; a < count; a++) {
      View child = getChildAt(a);
      if (child instanceof ActionBarMenuItem) {
        ActionBarMenuItem item = ((ActionBarMenuItem) child);
        item.setIconColor(color);
        if (item.textView != null) {
          item.textView.setTextColor(color);
        }
        // Text items pass a different selector argument than icon items.
        item.setBackground(Theme.createSelectorDrawable(background, item.textView != null ? 5 : 1));
      }
    }
  }

  /**
   * Adds 8dp of padding scaled by the animator's total visibility, so the padding fades together
   * with the items.
   */
  public float getPillWidth () {
    ListAnimator.Metadata metadata = listAnimator.getMetadata();
    return metadata.getTotalWidth() + AndroidUtilities.dp(8) * metadata.getTotalVisibility();
  }

  /**
   * Returns the width the row will settle at, computed from the children that are visible right
   * now. The 8dp padding is added only when at least one child counts, so an empty row returns 0.
   * For example, two 48dp icons give 38 + 38 + 8 = 84dp.
   */
  public float getTargetPillWidth () {
    final int count = getChildCount();
    float width = 0f;
    for (int i = 0; i < count; i++) {
      View child = getChildAt(i);
      if (isSlotVisible(child)) {
        width += getSlotWidth(child);
      }
    }
    if (width > 0) {
      width += AndroidUtilities.dp(8);
    }
    return width;
  }

  public boolean canAnimateItems () {
    // In action mode, animation also needs the action mode to be shown with a factor above 0.
    return isLaidOut() && parentBar.isAnimationsAllowed() && (
      !isActionMode || parentBar.isActionModeShowed() && parentBar.getActionModeFactor() > 0f
    );
  }

  /**
   * Menu items are hidden through onHideFinished, which sets GONE only if the item is still marked
   * as not shown. Other views are set GONE directly.
   */
  private static void hideSlotView (View view) {
    if (view instanceof SimpleActionBarMenuItem) {
      ((SimpleActionBarMenuItem) view).onHideFinished();
    } else {
      view.setVisibility(GONE);
    }
  }

  public void onItemShownChanged (boolean animated) {
    // Any change that is not animated makes the next layout snap to place without animating.
    if (!animated || !parentBar.isAnimationsAllowed()) {
      skipNextAnimation = true;
    }
    requestLayout();
  }

  private static boolean isSlotVisible (View view) {
    // An item that is marked not shown but is still VISIBLE while it fades counts as not visible
    // here.
    return view.getVisibility() != GONE && (!(view instanceof SimpleActionBarMenuItem) || ((SimpleActionBarMenuItem) view).isItemShown());
  }

  private static int getSlotWidth (View view) {
    LayoutParams params = (LayoutParams) view.getLayoutParams();
    // Before the first measure, the declared layout width is used. Margins are added, and they can
    // be negative.
    int baseWidth = (view.getMeasuredWidth() <= 0 && params.width > 0) ? params.width : view.getMeasuredWidth();
    return baseWidth + params.leftMargin + params.rightMargin;
  }

  @Override
  public void onViewAdded (View child) {
    super.onViewAdded(child);
    slots.put(child, new Slot(child));
  }

  @Override
  public void onViewRemoved (View child) {
    super.onViewRemoved(child);
    slots.remove(child);
  }

  @Override
  public void onLayout (boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);

    visibleSlots.clear();

    for (int i = 0, count = getChildCount(); i < count; i++) {
      View view = getChildAt(i);
      Slot slot = slots.get(view);
      if (slot != null && isSlotVisible(view)) {
        visibleSlots.add(slot);
      }
    }

    // Animates only when the change was not marked instant and the view was already laid out;
    // otherwise the animator jumps straight to the new list.
    listAnimator.reset(visibleSlots, !skipNextAnimation && isLaidOut());
    skipNextAnimation = false;

    // Must run before the loop below so that inAnimator tells whether a hidden slot is still
    // fading out.
    applySlots();

    for (int i = 0, count = getChildCount(); i < count; i++) {
      View view = getChildAt(i);
      Slot slot = slots.get(view);
      // Hides only the children that are hidden, not yet GONE, and no longer animated. Slots that
      // are still fading keep their view.
      if (slot != null && !slot.inAnimator && view.getVisibility() != GONE && !isSlotVisible(view)) {
        hideSlotView(view);
      }
    }

    parentBar.invalidate();
  }

  private void onSlotsChanged () {
    applySlots();
    parentBar.invalidate();
  }

  private void applySlots () {
    // Every flag is cleared first, so that only the entries currently in the animator end up
    // marked true.
    for (Slot slot : slots.values()) {
      slot.inAnimator = false;
    }

    // Entries are laid out from the right edge. The translation equals the target left edge minus
    // getLeft. For example, with end = 300, totalWidth = 76, rect.left = 38 and a left margin of
    // -5, the target is 300 - 76 + 38 - 5 = 257.
    float end = getWidth() - getPaddingRight();
    float totalWidth = listAnimator.getMetadata().getTotalWidth();
    // Items shrink while the pill is narrower than 46dp; for example, a 23dp pill gives a scale of
    // 0.5.
    float pillScale = Math.min(1f, getPillWidth() / AndroidUtilities.dp(46));
    for (ListAnimator.Entry<Slot> entry : listAnimator) {
      Slot slot = entry.item;
      View child = slot.view;
      LayoutParams params = (LayoutParams) child.getLayoutParams();
      RectF rectF = entry.getRectF();
      slot.inAnimator = true;
      child.setTranslationX(end - Math.max(totalWidth, rectF.right) + rectF.left + params.leftMargin - child.getLeft());
      slot.setVisibilityFactor(entry.getVisibility(), pillScale);
    }
  }

  /**
   * Wraps a child view for the animator. Equality and hash depend only on view identity, so the
   * same slot matches across resets.
   */
  public static class Slot implements ListAnimator.Measurable, Destroyable {
    final View view;
    boolean inAnimator;
    private float visibilityFactor = 1f;
    private float pillScale = 1f;
    private float baseAlpha = 1f;

    public Slot (View view) {
      this.view = view;
    }

    public void setVisibilityFactor (float visibilityFactor, float pillScale) {
      if (this.visibilityFactor != visibilityFactor || this.pillScale != pillScale) {
        // The view's own alpha is captured only when the slot leaves full visibility, so that an
        // externally set alpha is kept.
        if (this.visibilityFactor == 1f) {
          this.baseAlpha = view.getAlpha();
        }
        this.visibilityFactor = visibilityFactor;
        this.pillScale = pillScale;

        view.setAlpha(baseAlpha * visibilityFactor);

        // For example, a visibility of 0.5 gives lerp(0.6, 1, 0.5) = 0.8, and the smaller of this
        // value and pillScale wins.
        float scale = Math.min(AndroidUtilities.lerp(.6f, 1f, visibilityFactor), pillScale);
        view.setScaleX(scale);
        view.setScaleY(scale);
      }
    }

    @Override
    public void performDestroy () {
      // If the item is still hidden, it is set GONE, and its alpha and scale are reset to full so
      // that a later show starts from a normal state.
      if (!isSlotVisible(view)) {
        hideSlotView(view);
        setVisibilityFactor(1f, 1f);
      }
    }

    @Override
    public int getWidth () {
      return getSlotWidth(view);
    }

    @Override
    public int getHeight () {
      return view.getMeasuredHeight();
    }

    @Override
    public int hashCode () {
      return view.hashCode();
    }

    @Override
    public boolean equals (@Nullable Object obj) {
      return obj instanceof Slot && ((Slot) obj).view == this.view;
    }
  }
}
