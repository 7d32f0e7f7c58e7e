package org.telegram.ui.Components;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

// A text style run: bold, italic, monospace or spoiler. A spoiler's text is hidden until its
// view reveals it (see SpoilersTextView).
public class TextStyleSpan extends MetricAffectingSpan {

    public static final int FLAG_STYLE_SPOILER = 256;

    public static class TextStyleRun {
        public int flags;
    }

    private final TextStyleRun style;
    private boolean revealed;

    public TextStyleSpan(TextStyleRun run) {
        style = run;
    }

    public boolean isSpoiler() {
        return (style.flags & FLAG_STYLE_SPOILER) != 0;
    }

    public void setRevealed(boolean revealed) {
        this.revealed = revealed;
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        if (isSpoiler() && !revealed) {
            // A hidden spoiler is a solid bar in the text colour.
            paint.bgColor = paint.getColor();
        }
    }
}
