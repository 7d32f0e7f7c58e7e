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
        return viewType == UniversalAdapter.VIEW_TYPE_SHADOW;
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
    }
}
