/*
 * Replays a flat int array of drawing commands onto an ARGB bitmap whose size is set by each call
 * to run, with floats carried as raw IEEE bit patterns. run moves the shared cursor at through
 * words, and each op reads its kind and clip paths, then readOp decodes the transform, alpha,
 * composite, shadow, paint, text, line and image fields into instance state. draw then picks a
 * solid-fill shortcut, a shadow pass, an alpha/composite layer or a plain draw, all ending in
 * content. The public entry points are synchronized, and version lets snapshot reuse one copy
 * until the next replay.
 */
package org.telegram.utils.twidget;

import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Build;

import java.nio.charset.StandardCharsets;

public final class WidgetCanvas {
  /**
   * Pre-API-29 composite table indexed by the composite code; entries 1 to 15 match Blend.MODES,
   * while index 0 and any code of 16 or more give null, which leaves default source-over.
   */
  public static final PorterDuff.Mode[] PORTER_DUFF_MODES = {
    null,
    PorterDuff.Mode.SRC_IN,
    PorterDuff.Mode.SRC_OUT,
    PorterDuff.Mode.SRC_ATOP,
    PorterDuff.Mode.DST_OVER,
    PorterDuff.Mode.DST_IN,
    PorterDuff.Mode.DST_OUT,
    PorterDuff.Mode.DST_ATOP,
    PorterDuff.Mode.ADD,
    PorterDuff.Mode.SRC,
    PorterDuff.Mode.XOR,
    PorterDuff.Mode.MULTIPLY,
    PorterDuff.Mode.SCREEN,
    PorterDuff.Mode.OVERLAY,
    PorterDuff.Mode.DARKEN,
    PorterDuff.Mode.LIGHTEN
  };

  /**
   * Shared by path, text-less and image drawing; content resets it at the start of each op.
   */
  public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  /**
   * Used only by the opaque solid-fill shortcut in draw.
   */
  public final Paint solid = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * Carries the op's alpha and composite mode into saveLayer; it is reset before each use.
   */
  public final Paint layerPaint = new Paint();
  /**
   * Gets a CLEAR xfermode in the constructor, so kind 3 erases the covered area to transparent.
   */
  public final Paint clear = new Paint();
  public final Path path = new Path();
  public final Path clipPath = new Path();
  /**
   * Affine transform built from the op's six floats; inverse holds its inverse for paths.
   */
  public final Matrix user = new Matrix();
  public final Matrix inverse = new Matrix();
  /**
   * Matrix.setValues buffer: readOp fills the six affine slots and content adds the perspective
   * row.
   */
  public final float[] values = new float[9];
  /**
   * Gradient geometry, six floats whose meaning depends on paintKind.
   */
  public final float[] args = new float[6];
  /**
   * Source x, y, width, height followed by destination x, y, width, height; a negative source
   * width means the whole image.
   */
  public final float[] imageRect = new float[8];
  public final RectF destination = new RectF();
  public final Rect source = new Rect();

  /**
   * Compared with canvasSource to spot an image op that draws this canvas onto itself.
   */
  public final int id;
  public Bitmap bitmap;
  public Canvas canvas;
  public Bitmap snapshot;
  /**
   * The -1 start never equals version, so the first snapshot always copies.
   */
  public int snapshotVersion = -1;
  public int version;

  /**
   * Set only during run; at is the index of the next unread word.
   */
  public int[] words;
  public int at;

  /**
   * 0 erases everything, 1 fills a path, 2 strokes a path, 3 clears a path, 4 draws text, 5 draws
   * an image, 6 writes raw pixels.
   */
  public int kind;
  public float alpha;
  public int composite;
  public int shadowColor;
  public float shadowX;
  public float shadowY;
  public float shadowBlur;
  /**
   * 0 is a solid color, 1 linear, 2 radial, any other value a sweep gradient.
   */
  public int paintKind;
  public int[] stopColors;
  public float[] stopOffsets;
  public int color;
  public int font;
  public String text;
  public float textX;
  public float textY;
  public float textScale;
  public float textDx;
  public boolean strokeText;
  public float lineWidth;
  public int lineCap;
  public int lineJoin;
  public float miterLimit;
  public float[] dashes;
  public float dashOffset;
  public int canvasSource;
  public int imageSource;
  public boolean smoothing;

  public WidgetCanvas(int id) {
    this.id = id;
    clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
  }

  /**
   * Counts eight bytes per pixel. Casting height to long before multiplying keeps large sizes from
   * overflowing int, e.g. 1000 x 1000 gives 8,000,000.
   */
  public long allocationBytes() {
    return bitmap == null ? 0L : bitmap.getWidth() * (long) bitmap.getHeight() * 8L;
  }

  /**
   * Returns the drawing bitmap itself, which later runs keep changing; snapshot gives a frozen
   * copy.
   */
  public Bitmap bitmap() {
    return bitmap;
  }

  /**
   * Returns an immutable copy, recopied only after run has bumped version; it returns null before
   * the first run or after release.
   */
  public Bitmap snapshot() {
    synchronized (this) {
      if (bitmap == null) {
        return null;
      }
      if (snapshotVersion != version || snapshot == null) {
        snapshot = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        snapshotVersion = version;
      }
      return snapshot;
    }
  }

  /**
   * The bitmap is recreated only when the size changes, so otherwise earlier content persists
   * unless a kind 0 op erases it. Each op reads at least its kind word, so the loop always
   * advances and ends once every word is consumed.
   */
  public synchronized void run(int width, int height, int[] ops, Resources resources) {
    if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
      if (bitmap != null) bitmap.recycle();
      bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      canvas = new Canvas(bitmap);
    }
    words = ops;
    at = 0;

    while (at < ops.length) op(resources);

    // Dropping words releases the command array, and bumping version invalidates the cached
    // snapshot.
    words = null;
    version++;
  }

  /**
   * Returns width*4 bytes per row of RGBA for the requested rectangle; parts outside the bitmap
   * stay zero. Example: x = -2, width 4 on a 3-wide bitmap clips to columns 0..1, which land at
   * output columns 2..3.
   */
  public synchronized byte[] read(int x, int y, int width, int height) {
    var pixels = new byte[Math.max(width, 0) * Math.max(height, 0) * 4];
    if (bitmap == null) return pixels;

    var left = Math.max(0, x);
    var top = Math.max(0, y);
    var right = Math.min(bitmap.getWidth(), x + width);
    var bottom = Math.min(bitmap.getHeight(), y + height);
    if (right <= left || bottom <= top) return pixels;

    var row = new int[(right - left) * (bottom - top)];
    bitmap.getPixels(row, 0, right - left, left, top, right - left, bottom - top);
    for (var py = top; py < bottom; py++)
      for (var px = left; px < right; px++) {
        var color = row[(py - top) * (right - left) + px - left];
        // Offsets are taken from the requested origin, not the clipped one, so clipped pixels keep
        // their place in the output.
        var o = ((py - y) * width + (px - x)) * 4;
        pixels[o] = (byte) Color.red(color);
        pixels[o + 1] = (byte) Color.green(color);
        pixels[o + 2] = (byte) Color.blue(color);
        pixels[o + 3] = (byte) Color.alpha(color);
      }
    return pixels;
  }

  /**
   * After release, snapshot returns null and read returns zeroed bytes until run builds a new
   * bitmap.
   */
  public synchronized void release() {
    if (bitmap != null) bitmap.recycle();
    bitmap = null;
    canvas = null;
    snapshot = null;
  }

  public final float nextFloat() {
    return Float.intBitsToFloat(words[at++]);
  }

  // Layout: verb count, point word count, verbs, then the float coordinates they consume.
  public final void nextPath(Path target, boolean winding) {
    // Verbs 0 to 4 are move, line, quad, cubic and close, taking 2, 2, 4, 6 and 0 floats; unknown
    // verbs take none. at advances by verbCount + pointCount whatever was read, so pointCount must
    // match the verbs, e.g. verbs [0, 1, 4] with 4 point words skip 2 + 3 + 4 = 9 words.
    target.rewind();
    var verbCount = words[at++];
    var pointCount = words[at++];
    var verbAt = at;
    var pointAt = verbAt + verbCount;
    var done = verbAt + verbCount;
    for (; verbAt < done; verbAt++)
      switch (words[verbAt]) {
        case 0 -> {
          target.moveTo(
              Float.intBitsToFloat(words[pointAt]), Float.intBitsToFloat(words[pointAt + 1]));
          pointAt += 2;
        }
        case 1 -> {
          target.lineTo(
              Float.intBitsToFloat(words[pointAt]), Float.intBitsToFloat(words[pointAt + 1]));
          pointAt += 2;
        }
        case 2 -> {
          target.quadTo(
              Float.intBitsToFloat(words[pointAt]),
              Float.intBitsToFloat(words[pointAt + 1]),
              Float.intBitsToFloat(words[pointAt + 2]),
              Float.intBitsToFloat(words[pointAt + 3]));
          pointAt += 4;
        }
        case 3 -> {
          target.cubicTo(
              Float.intBitsToFloat(words[pointAt]),
              Float.intBitsToFloat(words[pointAt + 1]),
              Float.intBitsToFloat(words[pointAt + 2]),
              Float.intBitsToFloat(words[pointAt + 3]),
              Float.intBitsToFloat(words[pointAt + 4]),
              Float.intBitsToFloat(words[pointAt + 5]));
          pointAt += 6;
        }
        case 4 -> target.close();
      }
    at += verbCount + pointCount;
    if (winding) target.setFillType(Path.FillType.WINDING);
  }

  /**
   * Rule 0 gives nonzero winding and any other value even-odd.
   */
  public static void fillRule(Path target, int rule) {
    target.setFillType(rule == 0 ? Path.FillType.WINDING : Path.FillType.EVEN_ODD);
  }

  // Bytes are packed little-endian, four per word.
  public final byte[] nextBytes() {
    // Example: length 5 fills two words, and byte 4 is the low byte of the second word.
    var length = words[at++];
    var bytes = new byte[length];
    for (var i = 0; i < length; i++)
      bytes[i] = (byte) (words[at + (i >> 2)] >>> ((i & 3) * 8));
    at += (length + 3) >> 2;
    return bytes;
  }

  /**
   * Kinds 0 and 6 carry no clip list and return before it is read. The remaining kinds intersect
   * every clip path inside one save/restore, so clips never leak into the next op.
   */
  public final void op(Resources resources) {
    kind = words[at++];
    if (kind == 0) {
      bitmap.eraseColor(Color.TRANSPARENT);
      return;
    }
    if (kind == 6) {
      putImage();
      return;
    }

    var clipCount = words[at++];
    if (clipCount > 0)
      canvas.save();
    for (var i = 0; i < clipCount; i++) {
      nextPath(clipPath, false);
      fillRule(clipPath, words[at++]);
      canvas.clipPath(clipPath);
    }

    // The path must be read before readOp, whose first word is that path's fill rule.
    if (kind == 1 || kind == 2 || kind == 3) nextPath(path, kind == 3);
    // Kind 3 skips readOp, so its command holds no transform, alpha or style words.
    if (kind == 3) canvas.drawPath(path, clear);
    else {
      readOp();
      draw(resources);
    }

    if (clipCount > 0)
      canvas.restore();
  }

  public final void readOp() {
    // The fill-rule slot is present for every kind that reaches here but is applied only to path
    // kinds.
    if (kind == 1 || kind == 2) fillRule(path, words[at]);
    at++;
    values[Matrix.MSCALE_X] = nextFloat();
    values[Matrix.MSKEW_Y] = nextFloat();
    values[Matrix.MSKEW_X] = nextFloat();
    values[Matrix.MSCALE_Y] = nextFloat();
    values[Matrix.MTRANS_X] = nextFloat();
    values[Matrix.MTRANS_Y] = nextFloat();
    // Alpha is clamped to 0..1, e.g. 1.7 becomes 1.
    alpha = Math.max(0.0F, Math.min(1.0F, nextFloat()));
    composite = words[at++];
    var hasShadow = words[at++];
    // Zeroing shadowColor is what turns the shadow off; the other shadow fields keep stale values
    // that draw then ignores.
    shadowColor = 0;
    if (hasShadow != 0) {
      shadowColor = words[at++];
      shadowX = nextFloat();
      shadowY = nextFloat();
      shadowBlur = nextFloat();
    }
    // Paint data exists only for fills, strokes and text, and color starts transparent so a
    // gradient with no stops draws nothing.
    if (kind == 1 || kind == 2 || kind == 4) {
      paintKind = words[at++];
      stopColors = null;
      stopOffsets = null;
      color = Color.TRANSPARENT;
      if (paintKind == 0) color = words[at++];
      else {
        for (var i = 0; i < 6; i++) args[i] = nextFloat();
        readStops();
      }
    }
    // Reset before readText because readLine below depends on the value it reads.
    strokeText = false;
    if (kind == 4) readText();
    if (kind == 2 || strokeText) readLine();
    if (kind == 5) {
      canvasSource = words[at++];
      imageSource = words[at++];
      for (var i = 0; i < 8; i++) imageRect[i] = nextFloat();
      smoothing = words[at++] != 0;
    }
  }

  public final void readStops() {
    // With zero stops, stopColors stays null and applyStyle uses the transparent color. Offsets
    // are clamped to 0..1 but not sorted.
    int stops = words[at++];
    if (stops == 0) return;

    var colors = new int[Math.max(2, stops)];
    var offsets = new float[stops == 1 ? 2 : stops];
    for (var i = 0; i < stops; i++) {
      var offset = nextFloat();
      colors[i] = words[at++];
      offsets[i] = Math.max(0.0F, Math.min(1.0F, offset));
    }
    // A single stop becomes a solid two-stop gradient.
    if (stops == 1) {
      colors[1] = colors[0];
      offsets[0] = 0.0F;
      offsets[1] = 1.0F;
    }
    stopColors = colors;
    stopOffsets = offsets;
  }

  public final void readLine() {
    // Layout: width, cap, join, miter limit, dash count, dash values, dash offset.
    lineWidth = nextFloat();
    lineCap = words[at++];
    lineJoin = words[at++];
    miterLimit = nextFloat();
    var dashCount = words[at++];
    dashes = null;
    if (dashCount > 0) {
      dashes = new float[dashCount];
      for (var i = 0; i < dashCount; i++) dashes[i] = nextFloat();
    }
    dashOffset = nextFloat();
  }

  public final void readText() {
    // Layout: font id, UTF-8 byte string, x, y, horizontal scale, x offset along the baseline,
    // stroke flag.
    font = words[at++];
    text = new String(nextBytes(), StandardCharsets.UTF_8);
    textX = nextFloat();
    textY = nextFloat();
    textScale = nextFloat();
    textDx = nextFloat();
    strokeText = words[at++] != 0;
  }

  /**
   * Path coordinates are already in canvas pixels (content undoes and reapplies the matrix), so
   * the opaque solid-fill shortcut can draw without the transform. Alpha goes through saveLayer so
   * overlapping parts composite once; alpha 0.5 becomes round(127.5) = 128.
   */
  public final void draw(Resources resources) {
    if (kind == 1
        && paintKind == 0
        && alpha == 1.0F
        && composite == 0
        && shadowColor == 0) {
      solid.setColor(color);
      canvas.drawPath(path, solid);
      return;
    }
    // The shadow pass applies alpha and composite on its own, so it returns before the layer
    // branch.
    if (shadowColor != 0) {
      shadow(resources);
      return;
    }
    if (alpha < 1.0F || composite != 0) {
      layerPaint.reset();
      layerPaint.setAlpha(Math.round(alpha * 255.0F));
      composite(layerPaint, composite);
      canvas.saveLayer(null, layerPaint);
      content(canvas, resources);
      canvas.restore();
      return;
    }
    content(canvas, resources);
  }

  /**
   * Renders the shape into a full-size stencil, extracts its blurred alpha, then draws the shadow
   * tinted with shadowColor and offset by shadowX/shadowY, with the shape above it in one layer.
   * Example: blur 10 gives radius 5 and a mask radius of 4.5 / 0.57735 ≈ 7.79; a blur of 1 or less
   * adds no blur.
   */
  public final void shadow(Resources resources) {
    var stencil = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
        Bitmap.Config.ARGB_8888);
    content(new Canvas(stencil), resources);
    var blur = new Paint(Paint.ANTI_ALIAS_FLAG);
    var radius = shadowBlur / 2.0F;
    if (radius > 0.5F)
      blur.setMaskFilter(new BlurMaskFilter((radius - 0.5F) / 0.57735F, BlurMaskFilter.Blur.NORMAL));
    var offset = new int[2];
    // extractAlpha reports in offset where the possibly enlarged mask sits relative to the
    // stencil.
    var mask = stencil.extractAlpha(blur, offset);

    layerPaint.reset();
    layerPaint.setAlpha(Math.round(alpha * 255.0F));
    composite(layerPaint, composite);
    canvas.saveLayer(null, layerPaint);
    var stamp = new Paint(Paint.ANTI_ALIAS_FLAG);
    stamp.setColor(shadowColor);
    canvas.drawBitmap(mask, offset[0] + shadowX, offset[1] + shadowY, stamp);
    canvas.drawBitmap(stencil, 0.0F, 0.0F, null);
    canvas.restore();

    mask.recycle();
    stencil.recycle();
  }

  /**
   * Paths are mapped through the inverse and then drawn under the concatenated matrix, so geometry
   * lands where it started while gradients, stroke width and dashes follow user space. A
   * non-invertible matrix, such as a zero scale, draws no path. Missing fonts or images draw
   * nothing.
   */
  public final void content(Canvas target, Resources resources) {
    values[Matrix.MPERSP_0] = 0.0F;
    values[Matrix.MPERSP_1] = 0.0F;
    values[Matrix.MPERSP_2] = 1.0F;
    user.setValues(values);
    paint.reset();
    paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    target.save();
    if (kind == 1 || kind == 2) {
      if (user.invert(inverse)) {
        path.transform(inverse);
        target.concat(user);
        applyStyle(paint);
        if (kind == 2) {
          paint.setStyle(Paint.Style.STROKE);
          lineStyle(paint);
        }
        target.drawPath(path, paint);
      }
    } else if (kind == 4) {
      var base = resources.font(font);
      if (base != null) {
        // Copying the font paint keeps the Resources paint untouched; its shader is cleared so
        // applyStyle starts clean.
        var draw = new Paint(base);
        target.concat(user);
        target.translate(textX, textY);
        target.scale(textScale, 1.0F);
        draw.setShader(null);
        applyStyle(draw);
        if (strokeText) {
          draw.setStyle(Paint.Style.STROKE);
          lineStyle(draw);
        }
        target.drawText(text, textDx, 0.0F, draw);
      }
    } else if (kind == 5) {
      Bitmap image;
      var own = false;
      if (canvasSource != 0) {
        image = canvasSource == id ? bitmap : resources.canvasBitmap(canvasSource);
        own = canvasSource == id;
      } else image = resources.image(imageSource);
      if (image != null) {
        // Drawing this canvas onto itself needs a detached copy.
        var detached = own ? image.copy(Bitmap.Config.ARGB_8888, false) : null;
        if (detached != null) image = detached;
        target.concat(user);
        paint.setFilterBitmap(smoothing);
        destination.set(
            imageRect[4], imageRect[5], imageRect[4] + imageRect[6], imageRect[5] + imageRect[7]);
        if (imageRect[2] < 0.0F)
          target.drawBitmap(image, null, destination, paint);
        else {
          // Source bounds are truncated to whole pixels, e.g. x 1.9 with width 2.5 becomes 1..4.
          source.set((int) imageRect[0], (int) imageRect[1], (int) (imageRect[0] + imageRect[2]),
              (int) (imageRect[1] + imageRect[3]));
          target.drawBitmap(image, source, destination, paint);
        }
        if (detached != null) detached.recycle();
      }
    }
    target.restore();
  }

  /**
   * Cap 1 is round and 2 square, join 1 round and 2 bevel, anything else butt or miter. Negative
   * dashes clamp to 0; if all dashes total zero the line stays solid. Example: [5] becomes [5, 5]
   * and [3, 1, 2] becomes [3, 1, 2, 3, 1, 2].
   */
  public final void lineStyle(Paint target) {
    target.setStrokeWidth(lineWidth);
    target.setStrokeCap(lineCap == 1 ? Paint.Cap.ROUND : lineCap == 2 ? Paint.Cap.SQUARE : Paint.Cap.BUTT);
    target.setStrokeJoin(lineJoin == 1 ? Paint.Join.ROUND : lineJoin == 2 ? Paint.Join.BEVEL : Paint.Join.MITER);
    target.setStrokeMiter(miterLimit);
    target.setPathEffect(null);
    if (dashes == null) return;

    // An odd dash list is repeated once to get on/off pairs.
    var length = dashes.length % 2 == 1 ? dashes.length * 2 : dashes.length;
    var pattern = new float[length];
    var total = 0.0F;
    for (var i = 0; i < length; i++) total += pattern[i] = Math.max(0.0F, dashes[i % dashes.length]);
    if (total > 0.0F) target.setPathEffect(new DashPathEffect(pattern, dashOffset));
  }

  /**
   * Opaque black keeps the shader's colors unchanged. Linear uses args 0..3 as two endpoints;
   * radial centers on args 3, 4 with outer radius args 5; sweep rotates by args 0 radians around
   * args 1, 2.
   */
  public final void applyStyle(Paint target) {
    if (paintKind == 0 || stopColors == null) {
      target.setShader(null);
      target.setColor(color);
      return;
    }

    var offsets = stopOffsets;
    target.setColor(Color.BLACK);
    if (paintKind == 1)
      target.setShader(
          new LinearGradient(
              args[0], args[1], args[2], args[3], stopColors, offsets, Shader.TileMode.CLAMP));
    else if (paintKind == 2) {
      var inner = args[2];
      // The 0.01 floor keeps the radius positive, which RadialGradient requires.
      var outer = Math.max(args[5], 0.01F);
      // Map stops into the ring between the inner and outer radius.
      if (inner > 0.0F && inner < outer) {
        var next = new float[offsets.length];
        for (var i = 0; i < offsets.length; i++) {
          // Example: inner 25 and outer 100 give start 0.25, so an offset of 0.5 maps to 0.625.
          var start = inner / outer;
          next[i] = start + offsets[i] * (1.0F - start);
        }
        offsets = next;
      }
      target.setShader(
          new RadialGradient(
              args[3], args[4], outer, stopColors, offsets, Shader.TileMode.CLAMP));
    } else {
      var shader =
          new SweepGradient(args[1], args[2], stopColors, offsets);
      var rotation = new Matrix();
      rotation.setRotate((float) Math.toDegrees(args[0]), args[1], args[2]);
      shader.setLocalMatrix(rotation);
      target.setShader(shader);
    }
  }

  public final void putImage() {
    // Layout: x, y as floats truncated to int, width, height, byte length, then one packed RGBA
    // word per pixel.
    var x = (int) nextFloat();
    var y = (int) nextFloat();
    var width = words[at++];
    var height = words[at++];
    var length = words[at++];
    var pixelAt = at;
    // The payload is skipped before validation, so a rejected image still leaves the cursor on the
    // next op.
    at += (length + 3) >> 2;
    if (width <= 0 || height <= 0 || length != width * height * 4) return;

    var left = Math.max(0, x);
    var top = Math.max(0, y);
    var right = Math.min(bitmap.getWidth(), x + width);
    var bottom = Math.min(bitmap.getHeight(), y + height);
    if (right <= left || bottom <= top) return;

    var row = new int[(right - left) * (bottom - top)];
    for (var py = top; py < bottom; py++)
      for (var px = left; px < right; px++) {
        // Packed RGBA bytes to ARGB: swap the red and blue channels.
        var color = words[pixelAt + (py - y) * width + (px - x)];
        var red = color & 0xFF;
        var blue = color >>> 16 & 0xFF;
        row[(py - top) * (right - left) + px - left] =
            color & 0xFF00FF00 | red << 16 | blue;
      }
    // setPixels replaces pixels outright, with no blending and no clip or transform.
    bitmap.setPixels(row, 0, right - left, left, top, right - left, bottom - top);
  }

  /**
   * From API 29 all 26 blend codes work; older devices get only codes 1 to 15. Code 0 or an
   * out-of-range code clears the mode.
   */
  public static void composite(Paint target, int index) {
    if (Build.VERSION.SDK_INT >= 29) {
      Blend.apply(target, index);
      return;
    }
    PorterDuff.Mode mode = index > 0 && index < PORTER_DUFF_MODES.length ? PORTER_DUFF_MODES[index] : null;
    target.setXfermode(mode == null ? null : new PorterDuffXfermode(mode));
  }

  /**
   * Reached only behind the SDK 29 check, the level that introduced BlendMode and
   * Paint.setBlendMode.
   */
  public abstract static class Blend {
    public static final BlendMode[] MODES = {
      BlendMode.SRC_OVER,
      BlendMode.SRC_IN,
      BlendMode.SRC_OUT,
      BlendMode.SRC_ATOP,
      BlendMode.DST_OVER,
      BlendMode.DST_IN,
      BlendMode.DST_OUT,
      BlendMode.DST_ATOP,
      BlendMode.PLUS,
      BlendMode.SRC,
      BlendMode.XOR,
      BlendMode.MULTIPLY,
      BlendMode.SCREEN,
      BlendMode.OVERLAY,
      BlendMode.DARKEN,
      BlendMode.LIGHTEN,
      BlendMode.COLOR_DODGE,
      BlendMode.COLOR_BURN,
      BlendMode.HARD_LIGHT,
      BlendMode.SOFT_LIGHT,
      BlendMode.DIFFERENCE,
      BlendMode.EXCLUSION,
      BlendMode.HUE,
      BlendMode.SATURATION,
      BlendMode.COLOR,
      BlendMode.LUMINOSITY
    };

    /**
     * Code 0 gives null rather than MODES[0], which clears any earlier blend mode.
     */
    public static void apply(Paint target, int mode) {
      var blend = mode > 0 && mode < MODES.length ? MODES[mode] : null;
      target.setBlendMode(blend);
    }
  }

  /**
   * Id-based lookups used during content; a null result makes that op draw nothing.
   */
  public interface Resources {

    Bitmap image(int id);

    Bitmap canvasBitmap(int id);

    Paint font(int id);
  }
}
