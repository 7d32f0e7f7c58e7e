package org.telegram.ui.QrShare;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

import java.util.HashMap;

import org.telegram.messenger.FileLog;
import org.telegram.messenger.SharedConfig;

// The QR code of a text, encoded by zxing, drawn as rounded modules with solid finder eyes. The
// intro grows the modules outward from the centre.
public final class QrCodeLayer {

    private String text;
    private ByteMatrix matrix;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    // Whether the QR's intro animation plays: only with animations on.
    public static boolean introPlays() {
        return SharedConfig.animationsEnabled();
    }

    // Encodes the text; null or empty clears the code.
    public void setText(String value) {
        if (value == null ? text == null : value.equals(text)) return;
        text = value;
        matrix = null;
        if (value == null || value.isEmpty()) return;
        try {
            HashMap<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            QRCode code = Encoder.encode(value, ErrorCorrectionLevel.M, hints);
            matrix = code.getMatrix();
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    public String getText() {
        return text;
    }

    // The module count of a side, 0 without a code.
    public int size() {
        return matrix != null ? matrix.getWidth() : 0;
    }

    public boolean get(int x, int y) {
        return matrix != null && matrix.get(x, y) == 1;
    }

    private boolean inEye(int x, int y, int n) {
        return (x < 7 || x >= n - 7) && y < 7 || x < 7 && y >= n - 7;
    }

    // Draws the code into the square bounds in the colour; intro 0..1 grows modules from the centre.
    public void draw(Canvas canvas, RectF bounds, int color, float intro) {
        int n = size();
        if (n == 0) return;
        paint.setColor(color);
        float cell = bounds.width() / n;
        float c = (n - 1) / 2f, maxDist = (float) Math.hypot(c, c);
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) {
                if (!get(x, y) || inEye(x, y, n)) continue;
                float appear = Math.max(0f, Math.min(1f, intro * 2f - (float) Math.hypot(x - c, y - c) / maxDist));
                if (appear <= 0f) continue;
                float s = cell * 0.9f * appear, cx = bounds.left + (x + 0.5f) * cell, cy = bounds.top + (y + 0.5f) * cell;
                rect.set(cx - s / 2f, cy - s / 2f, cx + s / 2f, cy + s / 2f);
                canvas.drawRoundRect(rect, s / 3f, s / 3f, paint);
            }
        }
        paint.setAlpha((int) (Color.alpha(color) * Math.min(1f, intro * 2f)));
        drawEye(canvas, bounds.left, bounds.top, cell);
        drawEye(canvas, bounds.left + (n - 7) * cell, bounds.top, cell);
        drawEye(canvas, bounds.left, bounds.top + (n - 7) * cell, cell);
    }

    private void drawEye(Canvas canvas, float left, float top, float cell) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(cell);
        rect.set(left + cell / 2f, top + cell / 2f, left + cell * 6.5f, top + cell * 6.5f);
        canvas.drawRoundRect(rect, cell * 2f, cell * 2f, paint);
        paint.setStyle(Paint.Style.FILL);
        rect.set(left + cell * 2f, top + cell * 2f, left + cell * 5f, top + cell * 5f);
        canvas.drawRoundRect(rect, cell, cell, paint);
    }

    // An encoded code: its text and modules, with a clear centre for a logo when one is given.
    public static final class Code {
        public final String text;
        final ByteMatrix matrix;
        // The logo's side as a share of the code's side, 0 without a logo.
        final float logoShare;

        Code(String text, ByteMatrix matrix, float logoShare) {
            this.text = text;
            this.matrix = matrix;
            this.logoShare = logoShare;
        }
    }

    // Encodes text at the error correction level; a logo clears a centre square of modules (level H
    // keeps the code readable without them). size and margin are kept for the callers' layout.
    public static Code build(String text, int size, ErrorCorrectionLevel level, int margin, android.graphics.drawable.Drawable logo) {
        try {
            HashMap<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            QRCode code = Encoder.encode(text, level, hints);
            return new Code(text, code.getMatrix(), logo != null ? 0.25f : 0f);
        } catch (Exception e) {
            FileLog.e(e);
            return new Code(text, null, 0f);
        }
    }

    public static float logoShare(Code code) {
        return code == null || code.matrix == null ? 0f : code.logoShare;
    }

    private int color = 0xff000000;
    private float buildOverride = 1f;
    private long assembledAt;
    private float logo;

    public void setColor(int color) {
        this.color = color;
    }

    // Takes the code; its modules grow in over the intro.
    public void assemble(Code code) {
        text = code.text;
        matrix = code.matrix;
        logo = code.logoShare;
        assembledAt = android.os.SystemClock.elapsedRealtime();
    }

    // The intro's progress to start from (0 plays it whole, 1 shows the code at once).
    public void setBuildOverride(float progress) {
        buildOverride = progress;
    }

    private float intro() {
        if (!introPlays()) return 1f;
        return Math.min(1f, buildOverride + (android.os.SystemClock.elapsedRealtime() - assembledAt) / 600f);
    }

    public boolean isAnimating() {
        return matrix != null && intro() < 1f;
    }

    // Draws the code in a square of side size at x, y, leaving the logo's centre clear.
    public void draw(Canvas canvas, float x, float y, float size) {
        RectF bounds = new RectF(x, y, x + size, y + size);
        draw(canvas, bounds, color, intro());
        if (logo > 0) {
            Paint clear = new Paint();
            clear.setColor(0xffffffff);
            float half = size * logo / 2f;
            canvas.drawRect(bounds.centerX() - half, bounds.centerY() - half, bounds.centerX() + half, bounds.centerY() + half, clear);
        }
    }
}
