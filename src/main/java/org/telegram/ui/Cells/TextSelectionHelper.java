package org.telegram.ui.Cells;

import android.text.Layout;

// Text a cell offers to selection.
public class TextSelectionHelper {

    // A laid out piece of text: its layout, where it sits in the cell, and its row among the cell's
    // blocks.
    public interface TextLayoutBlock {
        Layout getLayout();

        int getX();

        int getY();

        int getRow();
    }
}
