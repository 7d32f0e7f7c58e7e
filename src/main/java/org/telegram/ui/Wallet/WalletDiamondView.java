package org.telegram.ui.Wallet;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;

// The wallet's diamond, sizeDp square, in the sheets; it turns as the sheet's pages are swiped.
public class WalletDiamondView extends View {

    private final WalletDiamondSprite sprite;
    private final int sizeDp;
    private float swipeProgress;

    public WalletDiamondView(Context context, int sizeDp) {
        this(context, sizeDp, false);
    }

    // transitionFromLeft: the view comes in with a page from the left, turned that way.
    public WalletDiamondView(Context context, int sizeDp, boolean transitionFromLeft) {
        super(context);
        this.sizeDp = sizeDp;
        sprite = new WalletDiamondSprite(AndroidUtilities.dp(sizeDp), AndroidUtilities.dp(sizeDp));
        sprite.setTint(0.25f, 0.6f, 1f);
        swipeProgress = transitionFromLeft ? -1f : 0f;
    }

    // progress: the page's swipe offset, -1 to 1; touching: a finger moves the page.
    public void setSwipeProgress(float progress, boolean touching) {
        swipeProgress = progress;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = AndroidUtilities.dp(sizeDp);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int size = Math.min(getWidth(), getHeight());
        int left = (getWidth() - size) / 2, top = (getHeight() - size) / 2;
        canvas.save();
        // the diamond narrows as it turns with the page
        canvas.scale(1f - Math.min(1f, Math.abs(swipeProgress)) * 0.6f, 1f, getWidth() / 2f, getHeight() / 2f);
        sprite.setBounds(left, top, left + size, top + size);
        sprite.draw(canvas);
        canvas.restore();
    }
}
