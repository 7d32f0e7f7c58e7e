/*
 * Builds a StaticLayout through StaticLayout.Builder from a constructor-style argument list,
 * capped at maxLines lines and ellipsized to ellipsisWidth.
 */
package org.telegram.ui.Components;

import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

// StaticLayouts that end in an ellipsis after at most maxLines lines.
public class StaticLayoutEx {

    public static StaticLayout createStaticLayout(CharSequence source, TextPaint paint, int outerWidth, Layout.Alignment align, float spacingMult, float spacingAdd, boolean includePad, TextUtils.TruncateAt ellipsize, int ellipsisWidth, int maxLines) {
        // The whole source, from 0 to its length, is laid out. Builder.setLineSpacing takes the
        // added spacing first and the multiplier second, the reverse of this method's parameter
        // order.
        return StaticLayout.Builder.obtain(source, 0, source.length(), paint, outerWidth)
                .setAlignment(align)
                .setLineSpacing(spacingAdd, spacingMult)
                .setIncludePad(includePad)
                .setEllipsize(ellipsize)
                .setEllipsizedWidth(ellipsisWidth)
                .setMaxLines(maxLines)
                .build();
    }
}
