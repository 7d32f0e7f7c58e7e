/*
 * Draws one stroked vector path as a Drawable. stroke() parses the SVG path data once into source,
 * and each draw() scales that path from its 24-unit grid into the current bounds and strokes it
 * with round caps and joins. Colour, alpha and colour filter all live on the one paint, and each
 * setter redraws.
 */
package app.velmevel.player;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.PathParser;

// A line icon drawn from an SVG path on a 24-unit grid, stroked in one colour.
public class PlayerIcon extends Drawable {

    public static final String EYE = "M2 12C5 6 19 6 22 12C19 18 5 18 2 12ZM12 9A3 3 0 1 1 12 15A3 3 0 1 1 12 9Z";
    /**
     * The extra move-and-line adds one diagonal stroke corner to corner across the grid, on top of
     * the EYE shape.
     */
    public static final String EYE_OFF = EYE + "M4 4L20 20";

    private final Path source;
    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int size;

    private PlayerIcon(Path source, int size) {
        this.source = source;
        this.size = size;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    public static PlayerIcon stroke(String svgPath, int size) {
        // The intrinsic size is the given dp value converted to pixels once, here.
        return new PlayerIcon(PathParser.createPathFromPathData(svgPath), dp(size));
    }

    /**
     * Paint.setColor sets all four channels, so a colour given here replaces any alpha set earlier
     * through setAlpha.
     */
    public void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        // The smaller side sets the scale, so the square grid always fits. E.g. 48×40 px bounds
        // give 40/24 ≈ 1.67, and the translation puts grid point (12, 12) on the bounds' centre,
        // leaving 4 px free on each side horizontally.
        float scale = Math.min(getBounds().width(), getBounds().height()) / 24f;
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(getBounds().centerX() - 12 * scale, getBounds().centerY() - 12 * scale);
        source.transform(matrix, path);
        // The stroke scales with the grid and stays 2 units wide, about 3.3 px in the example
        // above.
        paint.setStrokeWidth(2 * scale);
        canvas.drawPath(path, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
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
