package org.telegram.utils.twidget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.json.JSONArray;

// Paints a widget's display list onto a canvas scaled to CSS px. Each op is an array:
// ["rect", x, y, w, h, color, radius], ["text", font, x, baseline, color, text],
// ["image", handle, x, y, w, h], ["canvas", handle, x, y, w, h] (a canvas element's pixels),
// Colours are ARGB.
public final class WidgetSandboxPainter {

    public interface Resources {
        // A font scaled by the display density, so text is drawn at device pixels.
        Paint deviceFont(int id);

        Bitmap image(int handle);

        Bitmap canvas(int handle);
    }

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF rect = new RectF();

    public void paint(Canvas canvas, JSONArray commands, Resources resources, float density) {
        for (int i = 0; i < commands.length(); i++) {
            JSONArray op = commands.optJSONArray(i);
            if (op == null) continue;
            switch (op.optString(0)) {
                case "rect": {
                    rect.set((float) op.optDouble(1), (float) op.optDouble(2), (float) (op.optDouble(1) + op.optDouble(3)), (float) (op.optDouble(2) + op.optDouble(4)));
                    fill.setColor((int) op.optLong(5));
                    float radius = (float) op.optDouble(6, 0);
                    if (radius > 0) canvas.drawRoundRect(rect, radius, radius, fill);
                    else canvas.drawRect(rect, fill);
                    break;
                }
                case "text": {
                    Paint font = resources.deviceFont(op.optInt(1));
                    if (font == null) break;
                    Paint paint = new Paint(font);
                    paint.setColor((int) op.optLong(4));
                    canvas.save();
                    canvas.translate((float) op.optDouble(2), (float) op.optDouble(3));
                    canvas.scale(1f / density, 1f / density);
                    canvas.drawText(op.optString(5), 0, 0, paint);
                    canvas.restore();
                    break;
                }
                case "image":
                case "canvas": {
                    Bitmap bitmap = "image".equals(op.optString(0)) ? resources.image(op.optInt(1)) : resources.canvas(op.optInt(1));
                    if (bitmap == null) break;
                    rect.set((float) op.optDouble(2), (float) op.optDouble(3), (float) (op.optDouble(2) + op.optDouble(4)), (float) (op.optDouble(3) + op.optDouble(5)));
                    canvas.drawBitmap(bitmap, null, rect, bitmapPaint);
                    break;
                }
            }
        }
    }

    // The first count numbers of source into out; missing ones read as 0.
    public static void floats(JSONArray source, float[] out, int count) {
        for (int i = 0; i < count; i++) {
            out[i] = source == null ? 0 : (float) source.optDouble(i, 0);
        }
    }
}
