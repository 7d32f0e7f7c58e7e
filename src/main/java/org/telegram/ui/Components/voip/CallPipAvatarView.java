/*
 * Keeps the peer in an AvatarDrawable along with a speaking flag and an amplitude, and invalidates
 * only when one of them changes. onDraw sizes the avatar to 45% of the view's smaller side,
 * centres it, and draws the ring first so the avatar covers its middle.
 */
package org.telegram.ui.Components.voip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.telegram.tgnet.TLObject;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AvatarDrawable;

// A call peer's avatar in the middle of a picture-in-picture tile, with a ring that grows with
// the voice level while the peer speaks.
public class CallPipAvatarView extends View {

    private final AvatarDrawable avatarDrawable = new AvatarDrawable();
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean speaking;
    private float amplitude;

    public CallPipAvatarView(Context context) {
        super(context);
        ringPaint.setColor(Theme.getColor(Theme.key_voipgroup_speakingText));
        // setAlpha after setColor replaces the theme colour's alpha with 0x66, about 40% opacity.
        ringPaint.setAlpha(0x66);
    }

    public void setPeer(int currentAccount, TLObject peer) {
        avatarDrawable.setInfo(currentAccount, peer);
        invalidate();
    }

    public void setSpeaking(boolean speaking, float amplitude) {
        // An exact float comparison: any new amplitude value, however small the change, triggers a
        // redraw.
        if (this.speaking != speaking || this.amplitude != amplitude) {
            this.speaking = speaking;
            this.amplitude = amplitude;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight()) * 0.45f;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        if (speaking) {
            // The ring radius grows from 1.1 to 1.4 times the avatar radius as amplitude reaches
            // 1, and it is capped there. A 200-pixel view gives size 90 and radius 45, so
            // amplitude 0.5 draws a ring of 45 × 1.25 = 56.25.
            canvas.drawCircle(cx, cy, size / 2f * (1.1f + 0.3f * Math.min(1f, amplitude)), ringPaint);
        }
        // Bounds are recomputed at each draw, so the avatar follows size changes; the int casts
        // truncate the edges.
        avatarDrawable.setBounds((int) (cx - size / 2), (int) (cy - size / 2), (int) (cx + size / 2), (int) (cy + size / 2));
        avatarDrawable.draw(canvas);
    }
}
