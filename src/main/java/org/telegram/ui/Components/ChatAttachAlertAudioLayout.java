/*
 * Builds an empty-state view for lists, with a bold title over a smaller grey subtitle, and a
 * factory that lets a UniversalAdapter list show it as an item. Factory.as packs the two texts
 * into a UItem's text and subtext. createView builds a bare EmptyView from the theme alone.
 * bindView then copies those two item fields into the title and subtitle views. The Factory
 * instance is passed to setup in the class's static initializer.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;

// The attach menu's audio page; here only its empty view, which other lists use as their
// "nothing found" row.
public class ChatAttachAlertAudioLayout {

    // A centred title and a grey explanation under it.
    public static class EmptyView extends LinearLayout {

        /**
         * Public so the factory's bindView can set the texts directly, without a setter.
         */
        public final TextView titleView;
        public final TextView subtitleView;

        public EmptyView(Context context, Theme.ResourcesProvider resourcesProvider) {
            super(context);
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER);
            // The 48dp above and below keep the texts well away from the neighbouring rows; the
            // 24dp sides bound how wide a centred line can grow.
            setPadding(AndroidUtilities.dp(24), AndroidUtilities.dp(48), AndroidUtilities.dp(24), AndroidUtilities.dp(48));
            titleView = new TextView(context);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
            titleView.setTypeface(AndroidUtilities.bold());
            titleView.setGravity(Gravity.CENTER);
            titleView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
            addView(titleView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));
            subtitleView = new TextView(context);
            subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            subtitleView.setGravity(Gravity.CENTER);
            subtitleView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider));
            // This 8dp top margin is the only gap between the title and the subtitle.
            addView(subtitleView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, 0, 8, 0, 0));
        }

        public static class Factory extends UItem.UItemFactory<EmptyView> {
            static {
                // Runs once, when Factory is first initialised. Calling the static method as() is
                // enough to trigger it, so no item is built before the factory has been handed to
                // setup.
                setup(new Factory());
            }

            @Override
            public EmptyView createView(Context context, RecyclerListView listView, int currentAccount, int classGuid, Theme.ResourcesProvider resourcesProvider) {
                // Colours are read from resourcesProvider here, at creation only, so binding a new
                // item changes the texts but never the colours.
                return new EmptyView(context, resourcesProvider);
            }

            /**
             * Only the two texts are rebound, so whatever else an item carries has no effect on
             * this view.
             */
            @Override
            public void bindView(View view, UItem item, boolean divider, UniversalAdapter adapter, UniversalRecyclerView listView) {
                ((EmptyView) view).titleView.setText(item.text);
                ((EmptyView) view).subtitleView.setText(item.subtext);
            }

            public static UItem as(CharSequence title, CharSequence subtitle) {
                UItem item = UItem.ofFactory(Factory.class);
                item.text = title;
                item.subtext = subtitle;
                item.transparent = true;
                return item;
            }
        }
    }
}
