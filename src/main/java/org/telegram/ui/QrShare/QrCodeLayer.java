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
}
