/*
 * Builds a vertical table whose rows are horizontal LinearLayouts: a 100dp title column, then a
 * value that fills the remaining width. Every addRow variant ends in addRow(title, View), which
 * appends the row as the last child. The variants that take a button then find that last child and
 * append a bold blue button to it, so the button must be added straight after its row. valueText
 * gives every text in the table the same size, theme colour and end ellipsis.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;

// A table of titled rows: the title on the left, the value (text, a link, a user or any view) on
// the right.
public class TableView extends LinearLayout {

    /**
     * Theme source for every colour that valueText looks up.
     */
    private final Theme.ResourcesProvider resourcesProvider;

    public TableView(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        setOrientation(VERTICAL);
    }

    /**
     * Removes every row, so the table can be filled again from empty.
     */
    public void clear() {
        removeAllViews();
    }

    public void addRow(CharSequence title, CharSequence value) {
        addRow(title, valueText(value, Theme.key_windowBackgroundWhiteBlackText));
    }

    // help: a small "?" after the value that runs onHelp.
    public void addRow(CharSequence title, CharSequence value, CharSequence help, Runnable onHelp) {
        // The value and the help text share one inner line, which becomes the row's value view, so
        // the "?" follows the value text directly rather than sitting at the row's end.
        LinearLayout line = new LinearLayout(getContext());
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.addView(valueText(value, Theme.key_windowBackgroundWhiteBlackText));
        TextView helpView = valueText(help, Theme.key_windowBackgroundWhiteBlueText);
        helpView.setPadding(AndroidUtilities.dp(8), 0, AndroidUtilities.dp(8), 0);
        // Only a tap on the help text runs onHelp. The rest of the row does not.
        helpView.setOnClickListener(v -> onHelp.run());
        line.addView(helpView);
        addRow(title, line);
    }

    public void addRow(CharSequence title, View value) {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        // 14dp of padding at the sides and 10dp above and below each row.
        row.setPadding(AndroidUtilities.dp(14), AndroidUtilities.dp(10), AndroidUtilities.dp(14), AndroidUtilities.dp(10));
        TextView titleView = valueText(title, Theme.key_windowBackgroundWhiteGrayText2);
        // The fixed 100dp title width, with a 12dp gap after it, lines up the values of all rows
        // in one column.
        row.addView(titleView, LayoutHelper.createLinear(100, LayoutHelper.WRAP_CONTENT, 0, 0, 12, 0));
        // Zero width with weight 1 gives the value all the width left after the title.
        row.addView(value, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f));
        addView(row, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
    }

    public void addRowLink(CharSequence title, CharSequence value, Runnable onClick) {
        TextView link = valueText(value, Theme.key_windowBackgroundWhiteBlueText);
        link.setOnClickListener(v -> onClick.run());
        addRow(title, link);
    }

    public void addRowMonospaced(CharSequence title, CharSequence value) {
        TextView text = valueText(value, Theme.key_windowBackgroundWhiteBlackText);
        // A monospaced font from the app's assets. The text is multi-line, so long values wrap,
        // and LinkMovementMethod makes links inside the text tappable.
        text.setTypeface(AndroidUtilities.getTypeface("fonts/rmono.ttf"));
        text.setSingleLine(false);
        text.setMovementMethod(LinkMovementMethod.getInstance());
        addRow(title, text);
    }

    // The user (dialogId above 0) or the chat (below 0) by name; a tap runs onClick.
    public void addRowUser(CharSequence title, int currentAccount, long dialogId, Runnable onClick) {
        String name;
        // A chat's dialog id is its id negated, so -dialogId is looked up. When a lookup returns
        // null, the name falls back to an empty string.
        if (dialogId > 0) {
            TLRPC.User user = MessagesController.getInstance(currentAccount).getUser(dialogId);
            name = user == null ? "" : UserObject.getUserName(user);
        } else {
            TLRPC.Chat chat = MessagesController.getInstance(currentAccount).getChat(-dialogId);
            name = chat == null ? "" : chat.title;
        }
        // The name is shown as a blue link, and a tap on it runs onClick.
        addRowLink(title, name, onClick);
    }

    /**
     * Shared look for every text in the table: 14dp, a theme colour chosen by key, and truncation
     * with an ellipsis at the end.
     */
    private TextView valueText(CharSequence text, int colorKey) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        view.setTextColor(Theme.getColor(colorKey, resourcesProvider));
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }

    // A row with a small button (such as Send) at its end; no button without text or action.
    public void addRowUser(CharSequence title, int currentAccount, long dialogId, Runnable onClick, CharSequence button, Runnable onButton) {
        addRowUser(title, currentAccount, dialogId, onClick);
        // Runs only after the row is appended, because addRowButton attaches to the last child.
        addRowButton(button, onButton);
    }

    public void addRowLink(CharSequence title, CharSequence value, Runnable onClick, CharSequence button, Runnable onButton) {
        addRowLink(title, value, onClick);
        addRowButton(button, onButton);
    }

    public void addRowMonospaced(CharSequence title, CharSequence value, int textSizeDp, Runnable onClick, CharSequence button, Runnable onButton) {
        addRowMonospaced(title, value);
        // The last child is the row that addRowMonospaced just appended. Its child 1 is the value
        // text, since child 0 is the title.
        View row = getChildAt(getChildCount() - 1);
        if (row instanceof LinearLayout && ((LinearLayout) row).getChildAt(1) instanceof TextView) {
            TextView text = (TextView) ((LinearLayout) row).getChildAt(1);
            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeDp);
            // A null onClick leaves the text without a tap action of its own.
            if (onClick != null) text.setOnClickListener(v -> onClick.run());
        }
        addRowButton(button, onButton);
    }

    private void addRowButton(CharSequence button, Runnable onButton) {
        // No button is added when either the text or the action is null.
        if (button == null || onButton == null) return;
        View row = getChildAt(getChildCount() - 1);
        // If the last child is not a row layout, nothing is added.
        if (!(row instanceof LinearLayout)) return;
        TextView view = valueText(button, Theme.key_windowBackgroundWhiteBlueText);
        view.setTypeface(AndroidUtilities.bold());
        // 8dp only on the leading side separates the button from the value.
        view.setPadding(AndroidUtilities.dp(8), 0, 0, 0);
        view.setOnClickListener(v -> onButton.run());
        ((LinearLayout) row).addView(view, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));
    }
}
