package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

// A custom emoji of the account, by its document id. This client loads no emoji art: it draws a
// plain placeholder, a rounded square in a colour of the document id.
public class AnimatedEmojiDrawable extends Drawable {

    private static final int[] COLORS = {0xfff2b441, 0xffe06c9f, 0xff6fb3e0, 0xff8cc152, 0xffa77ee0};
    private static final HashMap<String, AnimatedEmojiDrawable> made = new HashMap<>();

    public final int currentAccount;
    public final int cacheType;
    public final long documentId;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public AnimatedEmojiDrawable(int cacheType, int currentAccount, long documentId) {
        this.cacheType = cacheType;
        this.currentAccount = currentAccount;
        this.documentId = documentId;
        paint.setColor(COLORS[(int) (Math.abs(documentId) % COLORS.length)]);
    }

    // One shared drawable per account, cache type and document.
    public static AnimatedEmojiDrawable make(int account, int cacheType, long documentId) {
        return made.computeIfAbsent(account + "_" + cacheType + "_" + documentId, k -> new AnimatedEmojiDrawable(cacheType, account, documentId));
    }

    @Override
    public void draw(Canvas canvas) {
        rect.set(getBounds());
        rect.inset(rect.width() * 0.1f, rect.height() * 0.1f);
        canvas.drawRoundRect(rect, rect.width() / 4, rect.height() / 4, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
