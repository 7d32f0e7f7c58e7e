/*
 * Backs a RecyclerListView with a list of UItems that the fillItems callback writes on every
 * update. The adapter owns that list and clears it first. View types 0 to 11 map to fixed cells,
 * which onCreateViewHolder creates and onBindViewHolder fills. Types from 100 up belong to
 * registered UItemFactory instances, and both creation and binding are passed to them. Binding
 * also sets each row's divider from the next row, and the white background unless the row is a
 * shadow, transparent or a ripple switch. While fillItems runs, whiteSectionStart and
 * whiteSectionEnd record position ranges that whiteSectionOf looks up later.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.CheckBoxCell;
import org.telegram.ui.Cells.HeaderCell;
import org.telegram.ui.Cells.RadioCell;
import org.telegram.ui.Cells.TextCheckCell;
import org.telegram.ui.Cells.TextInfoPrivacyCell;
import org.telegram.ui.Cells.TextSettingsCell;

import java.util.ArrayList;

// The adapter of a UniversalRecyclerView: its rows are what fillItems lists, rebuilt on update.
public class UniversalAdapter extends RecyclerListView.SelectionAdapter {

    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_SHADOW = 1;
    public static final int VIEW_TYPE_CHECK = 2;
    public static final int VIEW_TYPE_RIPPLE_CHECK = 3;
    public static final int VIEW_TYPE_RADIO = 4;
    public static final int VIEW_TYPE_TEXT = 5;
    public static final int VIEW_TYPE_CUSTOM = 6;
    public static final int VIEW_TYPE_USER_CHECKBOX = 7;
    public static final int VIEW_TYPE_CUSTOM_SHADOW = 8;
    public static final int VIEW_TYPE_FLICKER = 9;
    public static final int VIEW_TYPE_FULLSCREEN_CUSTOM = 10;
    public static final int VIEW_TYPE_GRAY_SECTION = 11;
    /**
     * Factory view types are numbered from here, so they never clash with the built-in types
     * above.
     */
    public static final int VIEW_TYPE_FACTORY_FIRST = 100;

    private final RecyclerListView listView;
    private final Context context;
    private final int currentAccount;
    private final int classGuid;
    /**
     * Receives the cleared list and this adapter. It adds rows in display order and may open and
     * close white sections as it goes.
     */
    private final Utilities.Callback2<ArrayList<UItem>, UniversalAdapter> fillItems;
    private final Theme.ResourcesProvider resourcesProvider;
    /**
     * Rows in display order, rebuilt in full on each update.
     */
    private final ArrayList<UItem> items = new ArrayList<>();
    private boolean applyBackground = true;

    public UniversalAdapter(RecyclerListView listView, Context context, int currentAccount, int classGuid, Utilities.Callback2<ArrayList<UItem>, UniversalAdapter> fillItems, Theme.ResourcesProvider resourcesProvider) {
        this.listView = listView;
        this.context = context;
        this.currentAccount = currentAccount;
        this.classGuid = classGuid;
        this.fillItems = fillItems;
        this.resourcesProvider = resourcesProvider;
        // Rows are listed once at construction, so the adapter has items before the first layout.
        update(false);
    }

    // Whether rows paint their own white background; off where the list paints its sections.
    public void setApplyBackground(boolean applyBackground) {
        this.applyBackground = applyBackground;
        // A full rebind, so every visible row applies or drops its background again.
        notifyDataSetChanged();
    }

    // Lists the rows again and rebinds them in place.
    public void update(boolean animated) {
        items.clear();
        // Sections are recorded again with the rows, because their positions refer to this listing
        // only.
        whiteSections.clear();
        // Drops a section start left open from an earlier listing.
        sectionStart = -1;
        if (fillItems != null) {
            // With a null fillItems, the list stays empty.
            fillItems.run(items, this);
        }
        notifyDataSetChanged();
    }

    // Moves a row from one position to another (a drag), its view with it.
    public void moveItem(int from, int to) {
        // Removes the item, then inserts it at to. Moving 1 to 3 in [A,B,C,D,E] gives [A,C,D,B,E].
        items.add(to, items.remove(from));
        notifyItemMoved(from, to);
    }

    public UItem getItem(int position) {
        // Out-of-range positions give null. onBindViewHolder relies on this for the row after the
        // last one.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).viewType;
    }

    @Override
    public boolean isEnabled(RecyclerView.ViewHolder holder) {
        int viewType = holder.getItemViewType();
        // A factory type asks its factory. A type with no registered factory counts as clickable.
        if (viewType >= VIEW_TYPE_FACTORY_FIRST) {
            UItem.UItemFactory<?> factory = UItem.UItemFactory.findFactory(viewType);
            return factory == null || factory.isClickable();
        }
        // Of types 0 to 11, only the check, ripple check, radio, text and user-checkbox rows are
        // tappable.
        return viewType != VIEW_TYPE_HEADER && viewType != VIEW_TYPE_SHADOW && viewType != VIEW_TYPE_CUSTOM
                && viewType != VIEW_TYPE_CUSTOM_SHADOW && viewType != VIEW_TYPE_FLICKER && viewType != VIEW_TYPE_FULLSCREEN_CUSTOM && viewType != VIEW_TYPE_GRAY_SECTION;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case VIEW_TYPE_HEADER:
                view = new HeaderCell(context, resourcesProvider);
                break;
            case VIEW_TYPE_SHADOW:
                view = new TextInfoPrivacyCell(context, resourcesProvider);
                break;
            case VIEW_TYPE_CHECK:
            // Both switch types use TextCheckCell. The bind step tells them apart.
            case VIEW_TYPE_RIPPLE_CHECK:
                view = new TextCheckCell(context, resourcesProvider);
                break;
            case VIEW_TYPE_RADIO:
                view = new RadioCell(context, resourcesProvider);
                break;
            case VIEW_TYPE_TEXT:
                view = new TextSettingsCell(context, resourcesProvider);
                break;
            case VIEW_TYPE_CUSTOM:
            case VIEW_TYPE_CUSTOM_SHADOW:
                // Custom rows are empty frames. The item's own view is placed in them at bind
                // time.
                view = new FrameLayout(context);
                break;
            case VIEW_TYPE_USER_CHECKBOX:
                view = new CheckBoxCell(context, CheckBoxCell.TYPE_CHECK_BOX_USER, resourcesProvider);
                break;
            case VIEW_TYPE_FULLSCREEN_CUSTOM:
                view = new FrameLayout(context) {
                    @Override
                    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                        // Fills the list's inner height minus the tagged minusHeight, never below
                        // 0. A 1000px list with 20px of padding on each side and minusHeight 100
                        // gives 860px.
                        int height = listView.getMeasuredHeight() - listView.getPaddingTop() - listView.getPaddingBottom();
                        Object tag = getTag();
                        if (tag instanceof Integer) height -= (Integer) tag;
                        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Math.max(0, height), MeasureSpec.EXACTLY));
                    }
                };
                break;
            case VIEW_TYPE_FLICKER:
                FlickerLoadingView flicker = new FlickerLoadingView(context, resourcesProvider);
                flicker.setIsSingleCell(true);
                view = flicker;
                break;
            case VIEW_TYPE_GRAY_SECTION:
                android.widget.TextView section = new android.widget.TextView(context);
                section.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP, 14);
                section.setPadding(org.telegram.messenger.AndroidUtilities.dp(16), org.telegram.messenger.AndroidUtilities.dp(10), org.telegram.messenger.AndroidUtilities.dp(16), org.telegram.messenger.AndroidUtilities.dp(10));
                section.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider));
                view = section;
                break;
            default:
                UItem.UItemFactory<?> factory = UItem.UItemFactory.findFactory(viewType);
                if (factory == null) {
                    // A view type with no registered factory cannot be built, so creation fails
                    // here.
                    throw new IllegalStateException("no factory for view type " + viewType);
                }
                view = factory.createView(context, listView, currentAccount, classGuid, resourcesProvider);
                break;
        }
        // Every row spans the list's width and wraps its height. The fullscreen frame still forces
        // its own height in onMeasure.
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new RecyclerListView.Holder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        UItem item = items.get(position);
        // A row draws a divider when the next row belongs to the same section.
        UItem next = getItem(position + 1);
        // No divider after a shadow row, before a shadow or header row, or on the last row, whose
        // next item is null.
        boolean divider = next != null && !next.isShadow() && next.viewType != VIEW_TYPE_HEADER && !item.isShadow();
        View view = holder.itemView;
        switch (item.viewType) {
            case VIEW_TYPE_HEADER:
                ((HeaderCell) view).setText(item.text);
                break;
            case VIEW_TYPE_SHADOW:
                ((TextInfoPrivacyCell) view).setText(item.text);
                break;
            case VIEW_TYPE_CHECK:
            case VIEW_TYPE_RIPPLE_CHECK:
                ((TextCheckCell) view).setTextAndCheck(item.text, item.checked, divider, item.viewType == VIEW_TYPE_RIPPLE_CHECK);
                break;
            case VIEW_TYPE_RADIO:
                ((RadioCell) view).setTextAndCheck(item.text, item.checked, divider);
                break;
            case VIEW_TYPE_TEXT:
                ((TextSettingsCell) view).setTextAndValue(item.text, item.textValue, divider);
                break;
            case VIEW_TYPE_USER_CHECKBOX:
                ((CheckBoxCell) view).setUserOrChat((org.telegram.tgnet.TLObject) item.object, item.checked, divider);
                break;
            case VIEW_TYPE_FLICKER:
                ((FlickerLoadingView) view).setViewType(item.iconResId);
                break;
            case VIEW_TYPE_GRAY_SECTION:
                ((android.widget.TextView) view).setText(item.text);
                break;
            case VIEW_TYPE_FULLSCREEN_CUSTOM:
                // The tag carries minusHeight to the frame's onMeasure. There is no break, so the
                // case falls through to attach the view.
                view.setTag(item.minusHeight);
            case VIEW_TYPE_CUSTOM:
            case VIEW_TYPE_CUSTOM_SHADOW:
                // The row holds the item's own view, taken from the row that held it before.
                FrameLayout frame = (FrameLayout) view;
                // A view can have only one parent, so it is detached from its old one first. The
                // frame is emptied so it holds only this view. A view already in place is left
                // alone.
                if (item.view.getParent() != frame) {
                    if (item.view.getParent() instanceof ViewGroup) {
                        ((ViewGroup) item.view.getParent()).removeView(item.view);
                    }
                    frame.removeAllViews();
                    frame.addView(item.view);
                }
                break;
            default:
                UItem.UItemFactory<?> factory = UItem.UItemFactory.findFactory(item.viewType);
                // Unknown types bind nothing. The list is passed only when it is a
                // UniversalRecyclerView, and as null otherwise.
                if (factory != null) {
                    factory.bindView(view, item, divider, this, listView instanceof UniversalRecyclerView ? (UniversalRecyclerView) listView : null);
                }
                break;
        }
        // Rows get white unless backgrounds are off, or the row is a shadow, transparent or a
        // ripple switch, which paints itself. Shadow and ripple rows are never touched here. Every
        // other row has its background cleared.
        if (applyBackground && !item.isShadow() && !item.transparent && item.viewType != VIEW_TYPE_RIPPLE_CHECK) {
            view.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider));
        } else if (!item.isShadow() && item.viewType != VIEW_TYPE_RIPPLE_CHECK) {
            view.setBackground(null);
        }
    }

    // Rows listed between whiteSectionStart and whiteSectionEnd make one white section; positions
    // from the first to the last, both included.
    final ArrayList<int[]> whiteSections = new ArrayList<>();
    /**
     * -1 means no section is open.
     */
    private int sectionStart = -1;

    public void whiteSectionStart() {
        // The next row added becomes the section's first.
        sectionStart = items.size();
    }

    public void whiteSectionEnd() {
        // A section with no rows is dropped. A start at 3 with two rows added (size 5) records {3,
        // 4}.
        if (sectionStart >= 0 && items.size() > sectionStart) {
            whiteSections.add(new int[]{sectionStart, items.size() - 1});
        }
        sectionStart = -1;
    }

    // The white section holding the position, or null.
    public int[] whiteSectionOf(int position) {
        // A linear scan, so if sections overlap, the first one recorded wins.
        for (int[] section : whiteSections) {
            if (position >= section[0] && position <= section[1]) return section;
        }
        return null;
    }
}
