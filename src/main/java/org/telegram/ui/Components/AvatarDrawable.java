/*
 * Draws a circle that fills the smaller side of its bounds, then either the peer's first letter
 * or, when an avatar type is set, a white square. setInfo reads the id and name from a user or
 * chat, picks the colour from the id and resets the type to 0, so setInfo and setAvatarType
 * override each other in call order. textPaint draws both the letter and the square.
 */
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

// A peer's placeholder avatar: a circle in a colour of the peer's id with its initial.
public class AvatarDrawable extends Drawable {

    /**
     * Indexed by the absolute id modulo 7; for example, id 10 gives index 3.
     */
    private static final int[] COLORS = {0xffe56555, 0xfff28c48, 0xff8e85ee, 0xff76c84d, 0xff5fbed5, 0xff549cdd, 0xfff2749a};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String initial = "";

    public AvatarDrawable() {
        textPaint.setColor(0xffffffff);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
    }

    public void setInfo(int currentAccount, TLObject object) {
        // Any other object, or null, keeps id 0 and no name: the first colour and no letter.
        long id = 0;
        String name = null;
        if (object instanceof TLRPC.User) {
            id = ((TLRPC.User) object).id;
            name = UserObject.getUserName((TLRPC.User) object);
        } else if (object instanceof TLRPC.Chat) {
            id = ((TLRPC.Chat) object).id;
            name = ((TLRPC.Chat) object).title;
        }
        avatarType = 0;
        paint.setColor(COLORS[(int) (Math.abs(id) % COLORS.length)]);
        // Only the first char is kept, upper-cased; an empty or missing name draws no letter.
        initial = name != null && !name.isEmpty() ? name.substring(0, 1).toUpperCase() : "";
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, paint);
        if (avatarType != 0) {
            // The type's sign: a white square scaled by scaleSize.
            float half = radius * scaleSize * 0.7f;
            canvas.drawRect(bounds.exactCenterX() - half, bounds.exactCenterY() - half, bounds.exactCenterX() + half, bounds.exactCenterY() + half, textPaint);
            return;
        }
        // The text size is 0.9 of the radius; adding a third of it to the centre y brings the
        // baseline low enough for the letter to look centred.
        textPaint.setTextSize(radius * 0.9f);
        canvas.drawText(initial, bounds.exactCenterX(), bounds.exactCenterY() + textPaint.getTextSize() / 3f, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    // Avatars that stand for no peer: Saved Messages, and (by their numbers) the anonymous
    // author (21) and My Notes (22).
    public static final int AVATAR_TYPE_SAVED = 1;
    private int avatarType;
    private float scaleSize = 1f;

    public void setAvatarType(int type) {
        avatarType = type;
        // Type 1 and type 22 get their own colours; every other type is grey.
        paint.setColor(type == AVATAR_TYPE_SAVED ? 0xff4fa3e3 : type == 22 ? 0xff6cc3a8 : 0xff9aa5ae);
        invalidateSelf();
    }

    // The size of the type's sign as a part of the avatar's radius.
    public void setScaleSize(float value) {
        // Takes effect at the next draw, since no redraw is requested.
        scaleSize = value;
    }

    public void setInfo(TLObject object) {
        setInfo(org.telegram.messenger.UserConfig.selectedAccount, object);
    }
}
