/*
 * Keeps the cursor's height, width and colour as fields. Each setter stores its value and builds
 * one solid GradientDrawable that becomes the cursor. Handle colours are applied by tinting the
 * current handle drawables with SRC_IN. Both need API 29; on older systems the cursor setters only
 * store their values and setHandlesColor does nothing.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.widget.EditText;

import org.telegram.messenger.AndroidUtilities;

// A text field whose cursor has the given height, width and colour, and whose selection handles
// take the given colour.
public class EditTextBoldCursor extends EditText {

    /**
     * Height in pixels. setCursorSize takes pixels while setCursorWidth takes dp.
     */
    private int cursorSize = AndroidUtilities.dp(20);
    private float cursorWidth = 2f;
    private int cursorColor = 0xff000000;

    public EditTextBoldCursor(Context context) {
        super(context);
    }

    public void setCursorSize(int size) {
        cursorSize = size;
        updateCursor();
    }

    public void setCursorWidth(float width) {
        cursorWidth = width;
        updateCursor();
    }

    public void setCursorColor(int color) {
        cursorColor = color;
        updateCursor();
    }

    private void updateCursor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            GradientDrawable cursor = new GradientDrawable();
            cursor.setColor(cursorColor);
            // The width is converted from dp and kept at least 1px, so a width of 0 still shows a
            // cursor; 2dp at density 3 gives 6px.
            cursor.setSize(Math.max(1, AndroidUtilities.dp(cursorWidth)), cursorSize);
            // A new drawable each time, so height, width and colour always take effect together.
            setTextCursorDrawable(cursor);
        }
    }

    public void setHandlesColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
            // Null handles are skipped, and the same filter object is shared by all three.
            for (Drawable handle : new Drawable[]{getTextSelectHandle(), getTextSelectHandleLeft(), getTextSelectHandleRight()}) {
                if (handle != null) {
                    handle.setColorFilter(filter);
                }
            }
        }
    }

    // The text is drawn inside the padding either way.
    public void setClipToPadding(boolean clip) {
    }
}
