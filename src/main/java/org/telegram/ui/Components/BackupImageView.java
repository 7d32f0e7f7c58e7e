package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.ImageReceiver;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

// A view that shows one picture over its bounds through an ImageReceiver (a peer's photo, or its
// placeholder drawable), or an animated emoji.
public class BackupImageView extends android.view.View {

    protected final ImageReceiver imageReceiver = new ImageReceiver();
    private AnimatedEmojiDrawable animatedEmojiDrawable;

    public BackupImageView(Context context) {
        super(context);
    }

    public void setRoundRadius(int radius) {
        imageReceiver.setRoundRadius(radius);
        invalidate();
    }

    public void setImageDrawable(Drawable drawable) {
        imageReceiver.setImage(null, null, drawable, null, null, 0);
        invalidate();
    }

    public void setImageResource(int resId) {
        setImageDrawable(ContextCompat.getDrawable(getContext(), resId).mutate());
    }

    // The peer's photo, with the avatar drawable standing for it until (or unless) it loads.
    public void setForUserOrChat(TLObject object, AvatarDrawable avatarDrawable) {
        ImageLocation location = object instanceof TLRPC.Chat ? ImageLocation.getForChat((TLRPC.Chat) object, ImageLocation.TYPE_SMALL) : null;
        imageReceiver.setImage(location, "50_50", avatarDrawable, null, object, 0);
        invalidate();
    }

    public void setAnimatedEmojiDrawable(AnimatedEmojiDrawable drawable) {
        animatedEmojiDrawable = drawable;
        invalidate();
    }

    public void clearImage() {
        imageReceiver.setImage(null, null, null, null, null, 0);
        invalidate();
    }

    public void setColorFilter(ColorFilter colorFilter) {
        imageReceiver.setColorFilter(colorFilter);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (animatedEmojiDrawable != null) {
            animatedEmojiDrawable.setBounds(0, 0, getWidth(), getHeight());
            animatedEmojiDrawable.draw(canvas);
            return;
        }
        imageReceiver.setImageCoords(0, 0, getWidth(), getHeight());
        imageReceiver.draw(canvas);
    }

    // The colour filter of the animated emoji shown now.
    public void setEmojiColorFilter(ColorFilter colorFilter) {
        if (animatedEmojiDrawable != null) {
            animatedEmojiDrawable.setColorFilter(colorFilter);
        }
        invalidate();
    }

    // The image at the location, with the thumb standing for it until (or unless) it loads.
    public void setImage(ImageLocation location, String filter, Drawable thumb, Object parentObject) {
        imageReceiver.setImage(location, filter, thumb, null, parentObject, 0);
        invalidate();
    }
}
