package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;

// A pill button under a profile's name (a song, a balance): a translucent round rect sized to
// its content, which subclasses measure in getContentWidth and draw in drawContent from its left
// edge inside the padding.
public abstract class ProfileMusicView extends View {

    protected final Theme.ResourcesProvider resourcesProvider;
    protected int textColor = 0xFFFFFFFF;
    // Whether the profile has a colour of its own (the pill's icons then take their colour form).
    protected boolean hasProfileColor;
    private boolean onProfilePhoto;
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF button = new RectF();

    public ProfileMusicView(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        backgroundPaint.setColor(Theme.multAlpha(0xFFFFFFFF, 0.2f));
    }

    public abstract float getContentWidth(float width);

    public abstract void drawContent(Canvas canvas, float alpha);

    public boolean isOnProfilePhoto() {
        return onProfilePhoto;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), AndroidUtilities.dp(26));
    }

    private void buttonBounds(RectF out) {
        float w = Math.min(getWidth(), getContentWidth(getWidth()) + AndroidUtilities.dp(22));
        out.set((getWidth() - w) / 2f, 0, (getWidth() + w) / 2f, getHeight());
    }

    // The pill's bounds in screen coordinates.
    public void getButtonBoundsOnScreen(RectF out) {
        int[] at = new int[2];
        getLocationOnScreen(at);
        buttonBounds(out);
        out.offset(at[0], at[1]);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        buttonBounds(button);
        canvas.drawRoundRect(button, button.height() / 2f, button.height() / 2f, backgroundPaint);
        canvas.save();
        canvas.translate(button.left + AndroidUtilities.dp(11), 0);
        drawContent(canvas, 1f);
        canvas.restore();
    }
}
