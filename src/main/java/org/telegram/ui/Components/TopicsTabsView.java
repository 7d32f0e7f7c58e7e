/*
 * Supplies the tab view for topic tabs in a UniversalRecyclerView. The Factory registers
 * HorizontalTabView under its own view type. Its as* helpers build the UItems for the All tab, a
 * topic's tab and the add tab, and bindView passes each item to set. set picks the look from
 * item.id and item.object: id -2 shows only a tinted add icon, a topic with an emoji id shows that
 * animated emoji before its title, and any other item shows the title alone. item.checked chooses
 * the accent colour that marks the selected tab.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;

// Tabs of topics in a row.
public class TopicsTabsView {

    // One tab: "All", a topic (its icon and title), or the tab that adds one.
    public static class HorizontalTabView extends LinearLayout {

        /**
         * Account used to load a topic's animated emoji.
         */
        private final int currentAccount;
        private final Theme.ResourcesProvider resourcesProvider;
        private final BackupImageView iconView;
        private final TextView textView;

        public HorizontalTabView(Context context, int currentAccount, Theme.ResourcesProvider resourcesProvider) {
            super(context);
            this.currentAccount = currentAccount;
            this.resourcesProvider = resourcesProvider;
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setPadding(AndroidUtilities.dp(12), 0, AndroidUtilities.dp(12), 0);
            // An 18dp icon with a 6dp gap on its right before the title.
            iconView = new BackupImageView(context);
            addView(iconView, LayoutHelper.createLinear(18, 18, 0, 0, 6, 0));
            textView = new TextView(context);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            textView.setTypeface(AndroidUtilities.bold());
            textView.setSingleLine(true);
            addView(textView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));
        }

        public void set(UItem item) {
            // Only a forum topic carries an emoji icon. For other items, topic stays null.
            TLRPC.TL_forumTopic topic = item.object instanceof TLRPC.TL_forumTopic ? (TLRPC.TL_forumTopic) item.object : null;
            // A checked tab uses the accent colour and the others use grey. The colour is applied
            // to the text and to the add icon's tint.
            int color = Theme.getColor(item.checked ? Theme.key_featuredStickers_addButton : Theme.key_windowBackgroundWhiteGrayText, resourcesProvider);
            textView.setTextColor(color);
            if (item.id == -2) {
                // The add tab: an icon alone, described for those who can't see it.
                textView.setText(null);
                textView.setVisibility(GONE);
                setContentDescription(item.text);
                // Clears any emoji left from an earlier binding, since list views are reused
                // across items.
                iconView.setAnimatedEmojiDrawable(null);
                iconView.setImageResource(R.drawable.filled_topic_new_24);
                iconView.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
                iconView.setVisibility(VISIBLE);
                ((LayoutParams) iconView.getLayoutParams()).rightMargin = 0;
                return;
            }
            // Undoes what an earlier add-tab binding may have left on this reused view: hidden
            // text, a content description and a zero icon margin.
            textView.setVisibility(VISIBLE);
            textView.setText(item.text);
            setContentDescription(null);
            ((LayoutParams) iconView.getLayoutParams()).rightMargin = AndroidUtilities.dp(6);
            // An icon_emoji_id of 0 means the topic has no emoji, and the tab then shows its text
            // only.
            if (topic != null && topic.icon_emoji_id != 0) {
                iconView.setVisibility(VISIBLE);
                // Removes the add icon's tint, so the emoji keeps its own colours.
                iconView.setColorFilter(null);
                iconView.setAnimatedEmojiDrawable(AnimatedEmojiDrawable.make(currentAccount, 3, topic.icon_emoji_id));
            } else {
                iconView.setAnimatedEmojiDrawable(null);
                iconView.setVisibility(GONE);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // As wide as the tab's content, whatever width the list offers, and as tall as the list.
            super.onMeasure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY));
        }

        public static class Factory extends UItem.UItemFactory<HorizontalTabView> {

            static { setup(new Factory()); }

            @Override
            public HorizontalTabView createView(Context context, RecyclerListView listView, int currentAccount, int classGuid, Theme.ResourcesProvider resourcesProvider) {
                return new HorizontalTabView(context, currentAccount, resourcesProvider);
            }

            @Override
            public void bindView(View view, UItem item, boolean divider, UniversalAdapter adapter, UniversalRecyclerView listView) {
                ((HorizontalTabView) view).set(item);
            }

            // The "All" tab, id 0.
            public static UItem asAll(boolean edit, boolean animated) {
                // ofFactory gives the item this factory's view type.
                UItem item = UItem.ofFactory(Factory.class);
                item.id = 0;
                item.text = LocaleController.getString(R.string.AllTopicsShort);
                return item;
            }

            // The topic's tab, its id the topic's id.
            public static UItem asTab(int currentAccount, TLRPC.TL_forumTopic topic, boolean edit) {
                UItem item = UItem.ofFactory(Factory.class);
                // The topic id is also the row id, so the default equals matches a topic's tab
                // across updates.
                item.id = topic.id;
                item.text = topic.title;
                // object holds the topic, so set can find its emoji id.
                item.object = topic;
                return item;
            }

            // The tab that adds a topic, id -2.
            public static UItem asAdd() {
                UItem item = UItem.ofFactory(Factory.class);
                // -2 is the id that set checks to draw the add icon.
                item.id = -2;
                item.text = LocaleController.getString(R.string.TabsAdd);
                return item;
            }
        }
    }
}
