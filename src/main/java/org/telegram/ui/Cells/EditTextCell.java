/*
 * A single text field in a frame, set up entirely in the constructor. Callers read and write its
 * contents through setText and getText or through the public editText. hideKeyboardOnEnter is
 * optional and has to be called after construction for Done to close the keyboard.
 */
package org.telegram.ui.Cells;

import android.content.Context;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.LayoutHelper;

// A row that is a text field with a hint, holding at most maxLength characters (none if 0).
public class EditTextCell extends FrameLayout {

    public final EditTextBoldCursor editText;

    public EditTextCell(Context context, String hint, boolean multiline, boolean alert, int maxLength, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        editText = new EditTextBoldCursor(context);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        editText.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        editText.setHintTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteHintText, resourcesProvider));
        editText.setBackground(null);
        editText.setHint(hint);
        // multiline false gives a single-line field; true lets the text wrap onto more lines.
        editText.setSingleLine(!multiline);
        editText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        editText.setPadding(AndroidUtilities.dp(21), AndroidUtilities.dp(15), AndroidUtilities.dp(21), AndroidUtilities.dp(15));
        // Only a positive maxLength installs a length filter; a negative value, like 0, leaves the
        // length unlimited.
        if (maxLength > 0) {
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }
        addView(editText, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP));
    }

    // The Done key closes the keyboard instead of starting a new line.
    public void hideKeyboardOnEnter() {
        // This replaces any editor-action listener set earlier on editText. Other actions return
        // false, so the field's default handling still runs for them.
        editText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                AndroidUtilities.hideKeyboard(editText);
                return true;
            }
            return false;
        });
    }

    public void setText(CharSequence text) {
        editText.setText(text);
    }

    public CharSequence getText() {
        return editText.getText();
    }
}
