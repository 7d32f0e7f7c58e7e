/*
 * Builds a topic icon as a LayerDrawable. The coloured bubble sits underneath and the first letter
 * of the title is drawn white and bold on top, with both layers filling the same bounds. Both
 * layers size themselves from those bounds when they draw.
 */
package org.telegram.ui.Components.Forum;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import org.telegram.tgnet.TLRPC;

public class ForumUtilities {

    // A topic's icon: the bubble in its colour with the first letter of its title.
    public static Drawable createTopicDrawable(TLRPC.TL_forumTopic topic, boolean isDialog) {
        // A null or blank title gives an empty letter, so only the bubble shows.
        String title = topic.title != null ? topic.title.trim() : "";
        // offsetByCodePoints takes a whole code point, so a title starting with a character
        // outside the BMP keeps both of its UTF-16 halves.
        String letter = title.isEmpty() ? "" : title.substring(0, title.offsetByCodePoints(0, 1)).toUpperCase();
        return new LayerDrawable(new Drawable[]{new ForumBubbleDrawable(topic.icon_color), new LetterDrawable(letter)});
    }

    private static class LetterDrawable extends Drawable {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String letter;

        LetterDrawable(String letter) {
            this.letter = letter;
            paint.setColor(0xffffffff);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setFakeBoldText(true);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            // Text size follows the bounds, at 45% of the height.
            paint.setTextSize(b.height() * 0.45f);
            // Subtracting half of descent + ascent centres the glyph box vertically on the point;
            // the extra 4% of the height lifts it towards the bubble's raised circle.
            canvas.drawText(letter, b.exactCenterX(), b.exactCenterY() - b.height() * 0.04f - (paint.descent() + paint.ascent()) / 2, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(android.graphics.ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return android.graphics.PixelFormat.TRANSLUCENT;
        }
    }
}
