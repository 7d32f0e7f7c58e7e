package org.telegram.ui.Components;

import android.content.Context;
import android.view.View;

import org.telegram.ui.ActionBar.Theme;

import java.util.HashMap;

// One row of a UniversalRecyclerView: its view type, id and what the row shows.
public class UItem {

    public int viewType;
    public int id;
    public CharSequence text;
    public CharSequence textValue;
    public boolean checked;
    public View view;
    public Object object;
    public Object object2;

    public UItem(int viewType) {
        this.viewType = viewType;
    }

    public static UItem asHeader(CharSequence text) {
        UItem item = new UItem(UniversalAdapter.VIEW_TYPE_HEADER);
        item.text = text;
        return item;
    }

    // A gap between sections, with an explanation when text is given.
    public static UItem asShadow(CharSequence text) {
        UItem item = new UItem(UniversalAdapter.VIEW_TYPE_SHADOW);
        item.text = text;
        return item;
    }

    public static UItem asCheck(int id, CharSequence text) {
        UItem item = new UItem(UniversalAdapter.VIEW_TYPE_CHECK);
        item.id = id;
        item.text = text;
        return item;
    }

    // A switch row that colours itself by its state, for a screen's master switch.
    public static UItem asRippleCheck(int id, CharSequence text) {
        UItem item = new UItem(UniversalAdapter.VIEW_TYPE_RIPPLE_CHECK);
        item.id = id;
        item.text = text;
        return item;
    }

    public static UItem asRadio(int id, CharSequence text) {
        UItem item = new UItem(UniversalAdapter.VIEW_TYPE_RADIO);
        item.id = id;
        item.text = text;
        return item;
    }

    // A tappable row with a value on its trailing side.
    public static UItem asButton(int id, CharSequence text, CharSequence value) {
        UItem item = new UItem(UniversalAdapter.VIEW_TYPE_TEXT);
        item.id = id;
        item.text = text;
        item.textValue = value;
        return item;
    }

    public static UItem ofFactory(Class<? extends UItemFactory> factoryClass) {
        return new UItem(UItemFactory.get(factoryClass).viewType);
    }

    public UItem setChecked(boolean checked) {
        this.checked = checked;
        return this;
    }

    public boolean isShadow() {
        if (viewType == UniversalAdapter.VIEW_TYPE_SHADOW || viewType == UniversalAdapter.VIEW_TYPE_CUSTOM_SHADOW) {
            return true;
        }
        UItemFactory<?> factory = UItemFactory.findFactory(viewType);
        return factory != null && factory.isShadow();
    }

    public static UItem asButton(int id, CharSequence text) {
        return asButton(id, text, null);
    }

    // A row that is the given view.
    public static UItem asCustom(View view) {
        UItem item = new UItem(UniversalAdapter.VIEW_TYPE_CUSTOM);
        item.view = view;
        return item;
    }

    // A row kind defined outside the adapter: each factory registers itself with setup and gets
    // its own view type.
    public abstract static class UItemFactory<V extends View> {

        private static final HashMap<Class<?>, UItemFactory<?>> factories = new HashMap<>();
        private static final HashMap<Integer, UItemFactory<?>> byViewType = new HashMap<>();
        private static int lastViewType = UniversalAdapter.VIEW_TYPE_FACTORY_FIRST;

        public final int viewType = lastViewType++;

        public static void setup(UItemFactory<?> factory) {
            factories.put(factory.getClass(), factory);
            byViewType.put(factory.viewType, factory);
        }

        static UItemFactory<?> get(Class<?> factoryClass) {
            if (!factories.containsKey(factoryClass)) {
                try {
                    // Runs the factory's static setup.
                    Class.forName(factoryClass.getName(), true, factoryClass.getClassLoader());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            return factories.get(factoryClass);
        }

        static UItemFactory<?> findFactory(int viewType) {
            return byViewType.get(viewType);
        }

        public abstract V createView(Context context, RecyclerListView listView, int currentAccount, int classGuid, Theme.ResourcesProvider resourcesProvider);

        public void bindView(View view, UItem item, boolean divider, UniversalAdapter adapter, UniversalRecyclerView listView) {
        }

        // Whether two items are the same row, and whether its contents are unchanged.
        public boolean equals(UItem a, UItem b) {
            return a.id == b.id;
        }

        public boolean contentsEquals(UItem a, UItem b) {
            return false;
        }

        // A row of this kind stands between sections, as a gap does.
        public boolean isShadow() {
            return false;
        }

        public boolean isClickable() {
            return true;
        }
    }

    // What a tap on a part of the row (not the row itself) does.
    public View.OnClickListener clickCallback;

    // A row with a user's or a chat's name and a check box.
    public static UItem asUserCheckbox(int id, org.telegram.tgnet.TLObject object) {
        UItem item = new UItem(UniversalAdapter.VIEW_TYPE_USER_CHECKBOX);
        item.id = id;
        item.object = object;
        return item;
    }


    public int iconResId;
    public CharSequence subtext;
    // How many columns of a grid list the row takes; 0 takes the whole row.
    public int spanCount;
    // Less than the list's height a fullscreen row takes, in pixels.
    public int minusHeight;
    // A row that paints no background of its own.
    public boolean transparent;

    public UItem setSpanCount(int spanCount) {
        this.spanCount = spanCount;
        return this;
    }

    // A row that is the given view, standing between sections as a gap does.
    public static UItem asCustomShadow(View view) {
        return asCustomShadow(view, false);
    }

    public static UItem asCustomShadow(View view, boolean transparent) {
        UItem item = new UItem(UniversalAdapter.VIEW_TYPE_CUSTOM_SHADOW);
        item.view = view;
        item.transparent = transparent;
        return item;
    }

    // A placeholder row of a list still loading; type is the FlickerLoadingView's view type.
    public static UItem asFlicker(int id, int type) {
        UItem item = new UItem(UniversalAdapter.VIEW_TYPE_FLICKER);
        item.id = id;
        item.iconResId = type;
        return item;
    }

    // The view as a row as tall as the list, less minusHeight.
    public static UItem asFullscreenCustom(View view, int minusHeight, boolean transparent) {
        UItem item = new UItem(UniversalAdapter.VIEW_TYPE_FULLSCREEN_CUSTOM);
        item.view = view;
        item.minusHeight = minusHeight;
        item.transparent = transparent;
        return item;
    }

    // A grey heading between sections.
    public static UItem asGraySection(CharSequence text) {
        UItem item = new UItem(UniversalAdapter.VIEW_TYPE_GRAY_SECTION);
        item.text = text;
        return item;
    }

    // Runs after the row's own binding, to change how this row shows.
    public org.telegram.messenger.Utilities.Callback<View> bind;

    // An empty gap of height pixels.
    public static UItem asSpace(int height) {
        View space = new View(org.telegram.messenger.ApplicationLoader.applicationContext);
        space.setLayoutParams(new android.widget.FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.MATCH_PARENT, height));
        return asCustomShadow(space, true);
    }

    // A row that is the given view, heightDp tall.
    public static UItem asCustom(View view, int heightDp) {
        view.setLayoutParams(new android.widget.FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.MATCH_PARENT, org.telegram.messenger.AndroidUtilities.dp(heightDp)));
        return asCustom(view);
    }

    // A user's row: avatar, name and status (ProfileSearchCell).
    public static UItem asProfileCell(org.telegram.tgnet.TLObject object) {
        UItem item = ofFactory(org.telegram.ui.Cells.ProfileSearchCell.Factory.class);
        item.object = object;
        return item;
    }
}
