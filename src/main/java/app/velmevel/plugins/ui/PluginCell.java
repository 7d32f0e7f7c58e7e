/*
 * A list row for one plugin, with a vertical pair of text views that takes the spare width and, on
 * the right, a switch showing whether the plugin is enabled. The nested Factory lets the universal
 * list create these rows and bind the Plugin carried in an item's object field. The row draws a
 * bottom divider when the list asks for one. Taps are handled by the list, which can use
 * isOnSwitch to tell a tap on the switch side from one on the text.
 */
package app.velmevel.plugins.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.velmevel.plugins.Plugin;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.ui.Components.Switch;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalRecyclerView;

// A plugin's row: its name, version and description, and the switch that turns it on.
public class PluginCell extends LinearLayout {

    private final TextView nameView;
    private final TextView infoView;
    private final Switch checkBox;
    private boolean needDivider;

    public PluginCell(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(AndroidUtilities.dp(21), AndroidUtilities.dp(10), AndroidUtilities.dp(22), AndroidUtilities.dp(10));
        // As a ViewGroup, a LinearLayout skips onDraw by default; this turns it back on so the
        // divider is drawn.
        setWillNotDraw(false);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        nameView = new TextView(context);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        nameView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        texts.addView(nameView);
        infoView = new TextView(context);
        infoView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        infoView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider));
        infoView.setMaxLines(2);
        infoView.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(infoView);
        // A width of 0 with weight 1 lets the texts take all the space the switch leaves.
        addView(texts, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f));

        checkBox = new Switch(context, resourcesProvider);
        addView(checkBox, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, 12, 0, 0, 0));
    }

    public void set(Plugin plugin, boolean divider) {
        nameView.setText(plugin.getName());
        String version = plugin.version != null ? LocaleController.formatString(R.string.PluginVersion, plugin.version) : null;
        // The line shows "version · description" when both exist, otherwise whichever one is
        // present, and it is empty with neither.
        infoView.setText(version != null && plugin.description != null ? version + " · " + plugin.description : version != null ? version : plugin.description);
        checkBox.setChecked(plugin.isEnabled(), false);
        // The switch's content description includes the plugin's name, so accessibility services
        // can tell the rows apart.
        checkBox.setContentDescription(LocaleController.formatString(R.string.PluginSwitch, plugin.getName()));
        needDivider = divider;
        invalidate();
    }

    // Whether a tap at x (from the row's left) is on the switch's side of the row.
    public boolean isOnSwitch(float x) {
        // The 12 dp margin left of the switch counts as part of it, widening the touch target.
        // E.g. at density 3, a switch whose left edge is at 300 px takes taps from x = 264.
        return x >= checkBox.getLeft() - AndroidUtilities.dp(12);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (needDivider) {
            // The divider starts at the 21 dp text inset and runs to the right edge on the row's
            // last pixel line.
            canvas.drawLine(AndroidUtilities.dp(21), getHeight() - 1, getWidth(), getHeight() - 1, Theme.dividerPaint);
        }
    }

    public static class Factory extends UItem.UItemFactory<PluginCell> {

        static { setup(new Factory()); }

        @Override
        public PluginCell createView(Context context, RecyclerListView listView, int currentAccount, int classGuid, Theme.ResourcesProvider resourcesProvider) {
            return new PluginCell(context, resourcesProvider);
        }

        @Override
        public void bindView(View view, UItem item, boolean divider, UniversalAdapter adapter, UniversalRecyclerView listView) {
            ((PluginCell) view).set((Plugin) item.object, divider);
        }

        public static UItem of(Plugin plugin) {
            UItem item = UItem.ofFactory(Factory.class);
            item.object = plugin;
            return item;
        }
    }
}
