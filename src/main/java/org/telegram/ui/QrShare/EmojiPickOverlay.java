package org.telegram.ui.QrShare;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

/**
 * Lies over the emoji panel: the island at its bottom shows the picked emoji (a tap removes one),
 * and the grid's rows are cut where the island stands.
 */
public class EmojiPickOverlay extends View {

    public interface Host {
        List<String> pickedKeys();
        Drawable emojiFor(String key);
        void removePickAt(int index);
        int islandTint();
        boolean drawBlur(Canvas canvas, float peekTy, float coverAlpha);
        void qrViewLocation(int[] loc);
    }

    private final Host host;
    private final Paint islandPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF island = new RectF();
    private final RimPainter rim = new RimPainter();
    private QrEmojiPanel panel;
    private View grid;
    private float glassRight = Float.NaN, topClip;

    public EmojiPickOverlay(Context context, Host host) {
        super(context);
        this.host = host;
    }

    public void attach(QrEmojiPanel panel) {
        this.panel = panel;
    }

    public void attachGrid(QrEmojiPanel.Grid grid) {
        this.grid = grid;
    }

    public void setGlassRight(float right) {
        glassRight = right;
    }

    public void setTopClip(float y) {
        topClip = y;
    }

    // The island: a pill centred at the bottom, one 40dp slot per pick.
    private boolean layoutIsland() {
        int n = host.pickedKeys().size();
        if (n == 0 || getWidth() == 0) return false;
        float w = n * dp(40) + dp(16), right = Float.isNaN(glassRight) ? getWidth() : Math.min(getWidth(), glassRight);
        float cx = right / 2f, bottom = getHeight() - dp(10);
        island.set(cx - w / 2f, bottom - dp(52), cx + w / 2f, bottom);
        return true;
    }

    // Rows end above the island while there are picks.
    public float gridCutY(float glassBottom) {
        return layoutIsland() ? Math.min(glassBottom, island.top - dp(8)) : glassBottom;
    }

    // The island's rect in this view and [corner radius, alpha], for the grid to cut out.
    public boolean islandCut(RectF out, float[] radiusAlpha) {
        if (!layoutIsland()) return false;
        out.set(island);
        radiusAlpha[0] = island.height() / 2f;
        radiusAlpha[1] = 1f;
        return true;
    }

    // Under the grid's rows: nothing but the panel's own glass, which the panel draws.
    public void drawUnder(Canvas canvas, QrEmojiPanel.Grid grid) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!layoutIsland()) return;
        islandPaint.setColor(0x59000000);
        canvas.drawRoundRect(island, island.height() / 2f, island.height() / 2f, islandPaint);
        islandPaint.setColor(host.islandTint());
        canvas.drawRoundRect(island, island.height() / 2f, island.height() / 2f, islandPaint);
        rim.draw(canvas, island, island.height() / 2f, 0, 1f);
        List<String> keys = host.pickedKeys();
        for (int i = 0; i < keys.size(); i++) {
            float cx = island.left + dp(8) + dp(40) * i + dp(20), cy = island.centerY();
            Drawable d = host.emojiFor(keys.get(i));
            d.setBounds((int) (cx - dp(15)), (int) (cy - dp(15)), (int) (cx + dp(15)), (int) (cy + dp(15)));
            QrEmojiPanel.drawEmoji(canvas, d);
        }
    }

    // Only the island takes touches; elsewhere they reach the panel below.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!layoutIsland() || !island.contains(event.getX(), event.getY())) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            int index = (int) ((event.getX() - island.left - dp(8)) / dp(40));
            host.removePickAt(Math.max(0, Math.min(host.pickedKeys().size() - 1, index)));
        }
        return true;
    }
}
