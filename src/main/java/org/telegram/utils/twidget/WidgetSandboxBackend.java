/*
 * Holds the per-session fonts, decoded images and offscreen canvases that the painter and canvas
 * code look up by integer id, and records each frame into display-list nodes. The worker calls the
 * create, load and canvas methods to build resources, then optionally recordLayer for each layer
 * and selectableText, and finally record. Record paints the main command list and builds the layer
 * array from a composition object, consuming the layer commands buffered since the last frame.
 * Decoded images and canvases share one 32 MiB budget, checked before any allocation.
 */
package org.telegram.utils.twidget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Looper;
import android.os.Trace;
import android.util.Base64;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Fonts, images and canvases owned by a sandbox session, plus frame and layer recording. */
final class WidgetSandboxBackend implements WidgetSandboxPainter.Resources, WidgetCanvas.Resources {

    /**
     * Shared ceiling of 33,554,432 bytes for decoded images plus canvas allocations, enforced by
     * loadImage and checkCanvasSize.
     */
    private static final long MEMORY_BUDGET = 32L << 20;
    /**
     * A recorded layer node tagged with the content version it was painted for, so an unchanged
     * layer can reuse it on later frames.
     */
    public static final class LayerContent {
        public final WidgetFrameNode node;
        public final int version;

        public LayerContent(WidgetFrameNode node, int version) {
            this.node = node;
            this.version = version;
        }
    }

    private final WidgetSandboxSession owner;
    private final ConcurrentHashMap<Integer, Paint> fonts = new ConcurrentHashMap<>();
    // Copies of the fonts scaled by the display density.
    private final ConcurrentHashMap<Integer, Paint> deviceFonts = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, Bitmap> images = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, WidgetCanvas> canvases = new ConcurrentHashMap<>();
    /**
     * Layer commands keyed by the layer's index in the composition array, not its id; filled by
     * recordLayer and always cleared at the end of record.
     */
    private final HashMap<Integer, JSONArray> pendingLayers = new HashMap<>();
    /**
     * Replaced wholesale on each frame by the layers that frame kept, so cached content for a
     * layer missing from a frame is dropped.
     */
    private HashMap<Long, LayerContent> layerContents = new HashMap<>();
    private final WidgetSandboxPainter painter = new WidgetSandboxPainter();
    private final Rect bounds = new Rect();
    /**
     * Pre-incremented before use, so font ids start at 1.
     */
    private int nextFont;
    private long imageBytes;
    private long layerParseNanos;
    private WidgetText text;

    public WidgetSandboxBackend(WidgetSandboxSession owner) {
        this.owner = owner;
    }

    /**
     * Returns logical-unit metrics: id, ascent, descent, line height, x-height and the width of
     * "0". They are measured on a density-scaled copy and divided back, e.g. size 10 at density 2
     * measures a 20 px font and halves each value.
     */
    @SuppressWarnings("unused")
    public float[] createFont(byte[] family, float size, int weight, boolean italic,
                              byte[] features) {
        assertWorker();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        paint.setTextSize(size);
        paint.setTypeface(typeface(text(family), weight, italic));
        String featureSettings = text(features);
        String featureCss = featureSettings(featureSettings);
        if (featureCss != null) {
            paint.setFontFeatureSettings(featureCss);
        }
        float density = owner.density;
        Paint deviceFont = new Paint(paint);
        deviceFont.setTextSize(size * density);
        Paint.FontMetrics fm = deviceFont.getFontMetrics();
        int id = ++nextFont;
        fonts.put(id, paint);
        deviceFonts.put(id, deviceFont);
        // Reuses the shared bounds rect, which is safe only because assertWorker keeps this on the
        // worker thread.
        deviceFont.getTextBounds("x", 0, 1, bounds);
        return new float[]{
                id, -fm.ascent / density, fm.descent / density,
                (fm.descent - fm.ascent + fm.leading) / density,
                bounds.height() / density, deviceFont.measureText("0") / density,
        };
    }

    /**
     * Converts a comma list into font-feature CSS: "liga=0,kern=1" gives "liga" 0, "kern" 1 with
     * the tags quoted. Entries are skipped when '=' is not at index 4, the tag holds a quote or
     * non-printable ASCII, or the value is not 1 to 5 digits.
     */
    public static String featureSettings(String features) {
        if (features.isEmpty()) return null;
        StringBuilder css = new StringBuilder();
        for (String feature : features.split(",")) {
            if (feature.indexOf('=') != 4) continue;
            String tag = feature.substring(0, 4);
            String value = feature.substring(5);
            if (!tag.matches("[\\x20-\\x7e]{4}") || tag.indexOf('"') >= 0 ||
                    !value.matches("\\d{1,5}")) {
                continue;
            }
            // Only validated tags are emitted, each as a quoted tag followed by its value.
            // An empty result becomes null.
            if (css.length() > 0) css.append(", ");
            css.append('"').append(tag).append("\" ").append(value);
        }
        return css.length() == 0 ? null : css.toString();
    }

    @SuppressWarnings("unused")
    public void deleteFont(int id) {
        fonts.remove(id);
        deviceFonts.remove(id);
    }

    /**
     * An unknown or deleted id yields width 0 rather than an error.
     */
    @SuppressWarnings("unused")
    public float textWidth(int id, byte[] value) {
        Paint paint = deviceFonts.get(id);
        return paint == null ? 0 : paint.measureText(text(value)) / owner.density;
    }

    /**
     * Accepts only data URLs of at most 2,097,152 characters and rejects SVG headers. A failed
     * decode or an over-limit image returns null. Success gives width and height and replaces any
     * image under the same handle.
     */
    @SuppressWarnings("unused")
    public float[] loadImage(int handle, byte[] bytes) {
        String source = text(bytes);
        int comma = source.indexOf(',');
        if (!source.startsWith("data:") || comma < 0 || source.length() > 2_097_152) return null;
        String header = source.substring(5, comma);
        if (header.contains("svg")) {
            return null;
        }
        byte[] data;
        try {
            String payload = source.substring(comma + 1);
            // In the percent-encoded form '+' is escaped first so URLDecoder keeps it as a literal
            // plus instead of turning it into a space.
            data = header.contains(";base64")
                    ? Base64.decode(payload, Base64.DEFAULT)
                    : URLDecoder.decode(payload.replace("+", "%2B"), "ISO-8859-1")
                    .getBytes(StandardCharsets.ISO_8859_1);
        } catch (Exception e) {
            return null;
        }
        // A bounds-only decode checks size before any pixels are allocated: at most 4,194,304
        // pixels, and an estimated 4 bytes per pixel must fit the remaining budget.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (options.outWidth <= 0 || options.outHeight <= 0 ||
                (long) options.outWidth * options.outHeight > 1 << 22 ||
                imageBytes + canvasBytes() + (long) options.outWidth * options.outHeight * 4
                        > MEMORY_BUDGET) {
            return null;
        }
        options.inJustDecodeBounds = false;
        // WidgetPng.decodeBroken is tried first; BitmapFactory is only the fallback when it
        // returns null.
        Bitmap bitmap = WidgetPng.decodeBroken(data);
        if (bitmap == null) bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null) return null;
        Bitmap old = images.put(handle, bitmap);
        // The real allocation size is counted, not the 4-byte estimate, and the replaced bitmap's
        // size is subtracted.
        imageBytes += bitmap.getAllocationByteCount();
        if (old != null) imageBytes -= old.getAllocationByteCount();
        return new float[]{bitmap.getWidth(), bitmap.getHeight()};
    }

    /**
     * A zero or negative size releases the canvas. Otherwise the budget check runs before a canvas
     * is created lazily for the handle.
     */
    @SuppressWarnings("unused")
    public void canvasRun(int handle, int width, int height, int[] opcodes) {
        assertWorker();
        if (width <= 0 || height <= 0) {
            canvasRelease(handle);
            return;
        }
        checkCanvasSize(handle, width, height);
        WidgetCanvas canvas = canvases.get(handle);
        if (canvas == null) {
            canvas = new WidgetCanvas(handle);
            canvases.put(handle, canvas);
        }
        canvas.run(width, height, opcodes, this);
    }

    @SuppressWarnings("unused")
    public byte[] canvasRead(int handle, int x, int y, int width, int height) {
        assertWorker();
        // Capping at 4,194,304 pixels keeps the returned buffer at most 16 MiB. A handle with no
        // canvas gets an all-zero buffer of the requested size.
        if (width <= 0 || height <= 0 || (long) width * height > 1 << 22)
            return null;
        WidgetCanvas canvas = canvases.get(handle);
        return canvas == null
                ? new byte[width * height * 4] : canvas.read(x, y, width, height);
    }

    @SuppressWarnings("unused")
    public void canvasRelease(int handle) {
        assertWorker();
        WidgetCanvas canvas = canvases.remove(handle);
        if (canvas != null) canvas.release();
    }

    /**
     * The new canvas is charged 8 bytes per pixel, and the handle's current allocation is excluded
     * since it will be replaced. A 2048x2048 canvas costs exactly 33,554,432 bytes, so it passes
     * only when no images or other canvases exist.
     */
    private void checkCanvasSize(int handle, int width, int height) {
        long nextPixels = (long) width * height;
        if (nextPixels > 1 << 22) {
            throw new IllegalStateException("Canvas dimensions");
        }
        long total = nextPixels * 8 + imageBytes;
        for (Map.Entry<Integer, WidgetCanvas> entry : canvases.entrySet()) {
            if (entry.getKey() != handle) total += entry.getValue().allocationBytes();
        }
        if (total > MEMORY_BUDGET) {
            throw new IllegalStateException("Canvas memory budget");
        }
    }

    private long canvasBytes() {
        long total = 0;
        for (WidgetCanvas canvas : canvases.values()) total += canvas.allocationBytes();
        return total;
    }

    @Override
    public Paint font(int id) {
        return fonts.get(id);
    }

    @Override
    public Paint deviceFont(int id) {
        return deviceFonts.get(id);
    }

    @Override
    public Bitmap image(int handle) {
        return images.get(handle);
    }

    /**
     * Returns the canvas's snapshot(), where canvasBitmap below returns its bitmap().
     */
    @Override
    public Bitmap canvas(int handle) {
        WidgetCanvas canvas = canvases.get(handle);
        return canvas == null ? null : canvas.snapshot();
    }

    @Override
    public Bitmap canvasBitmap(int handle) {
        WidgetCanvas canvas = canvases.get(handle);
        return canvas == null ? null : canvas.bitmap();
    }

    @SuppressWarnings("unused")
    public byte[] formatIntl(byte[] request) {
        return WidgetSandboxIntl.format(text(request)).getBytes(StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unused")
    public void signal(int type, byte[] payload) {
        owner.onWorkerSignal(type, text(payload));
    }

    /**
     * The parse result is kept until the next call and handed to each recorded frame. A parse
     * failure clears it to null instead of throwing.
     */
    @SuppressWarnings("unused")
    public void selectableText(byte[] bytes) {
        assertWorker();
        try {
            text = WidgetText.parse(text(bytes), deviceFonts::get, owner.density);
        } catch (Exception ignored) {
            text = null;
        }
    }

    /**
     * The source argument is ignored. Parse time is accumulated so record can add it to the
     * frame's preparation time.
     */
    @SuppressWarnings("unused")
    public void recordLayer(int layer, int source, byte[] bytes) throws JSONException {
        assertWorker();
        long start = System.nanoTime();
        pendingLayers.put(layer, new JSONArray(text(bytes)));
        layerParseNanos += System.nanoTime() - start;
    }

    @SuppressWarnings("unused")
    public void record(byte[] list, byte[] layout, double seconds, int width, int height,
                       float density, float previewScale, int cpuNanos, int metricsJson)
            throws JSONException {
        // The raw inputs are stored on the session before parsing, so they are kept even when the
        // frame fails.
        assertWorker();
        owner.lastList = list;
        owner.lastComposition = layout;
        Trace.beginSection("WidgetSandbox:Record");
        long frameOrigin = System.nanoTime();
        // Moves the caller's time onto the nanoTime clock: seconds 12.5 at a nanoTime of 10 s
        // gives 2.5.
        double timelineSeconds = seconds - frameOrigin / 1e9;
        WidgetFrameNode content = WidgetFrameNode.create("widget-sandbox-content",
                0, 0, width, height);
        try {
            JSONArray commands = new JSONArray(text(list));
            JSONObject composition = new JSONObject(text(layout));
            long recordStart = System.nanoTime();
            Canvas canvas = content.beginRecording();
            try {
                // Commands are in logical units, so the recording is scaled to device pixels.
                canvas.scale(density, density);
                painter.paint(canvas, commands, this, density);
            } finally {
                content.endRecording();
            }
            WidgetSandboxSession.Layer[] layers = layers(composition, density);
            // Reports preparation time, including buffered layer parsing, and paint time, both in
            // milliseconds.
            owner.onRecorded((recordStart - frameOrigin + layerParseNanos) / 1e6f,
                    (System.nanoTime() - recordStart) / 1e6f);
            owner.onWorkerFrame(content, layers, timelineSeconds, width, height,
                    previewScale, (System.nanoTime() - frameOrigin) / 1e6f,
                    cpuNanos, metricsJson, commands.length(), text);
        } catch (Exception e) {
            // A failed frame discards its node and rethrows. The finally block still clears
            // buffered layers so they never leak into the next frame.
            content.discard();
            throw e;
        } finally {
            pendingLayers.clear();
            layerParseNanos = 0;
            Trace.endSection();
        }
    }

    /**
     * Builds the frame's layers from composition "l". Each entry needs a "b" rect and either fresh
     * commands at its index or cached content with a matching "cv" version; otherwise it is
     * skipped and the array is trimmed.
     */
    private WidgetSandboxSession.Layer[] layers(JSONObject composition, float density) {
        JSONArray layerJson = composition.optJSONArray("l");
        int count = layerJson == null ? 0 : layerJson.length();
        HashMap<Long, LayerContent> nextContents = new HashMap<>();
        WidgetSandboxSession.Layer[] baseLayers = new WidgetSandboxSession.Layer[count];
        int used = 0;
        for (int index = 0; index < count; index++) {
            JSONObject item = layerJson.optJSONObject(index);
            if (item == null) continue;
            long id = item.optLong("id");
            int version = (int) item.optLong("cv");
            JSONArray rectJson = item.optJSONArray("b");
            if (rectJson == null) continue;
            // Floor the start and ceil the end so partial pixels are covered: x 1.3 and width 2 at
            // density 2 give left 2 and right 7.
            int left = (int) Math.floor(rectJson.optDouble(0) * density);
            int localTop = (int) Math.floor(rectJson.optDouble(1) * density);
            int localRight = (int) Math.ceil((rectJson.optDouble(0) + rectJson.optDouble(2)) * density);
            int localBottom = (int) Math.ceil((rectJson.optDouble(1) + rectJson.optDouble(3)) * density);
            LayerContent content = layerContents.get(id);
            JSONArray commands = pendingLayers.get(index);
            if (commands != null) {
                WidgetFrameNode node = WidgetFrameNode.create("widget-sandbox-layer",
                        left, localTop, localRight, localBottom);
                Canvas recording = node.beginRecording();
                try {
                    // Shifting by the node's top-left lets the commands keep composition
                    // coordinates while drawing at the node's origin.
                    recording.translate(-left, -localTop);
                    recording.scale(density, density);
                    painter.paint(recording, commands, this, density);
                } finally {
                    node.endRecording();
                }
                content = new LayerContent(node, version);
            } else if (content == null || content.version != version) {
                // No new commands and no cached content of the same version: skip the layer.
                continue;
            }
            nextContents.put(id, content);
            float[] clip = null;
            float[] clipMatrix = null;
            // A clip matrix "q" is read only when a clip rect "l" is present.
            JSONArray source = item.optJSONArray("l");
            if (source != null) {
                clip = new float[4];
                WidgetSandboxPainter.floats(source, clip, 4);
                JSONArray matrix = item.optJSONArray("q");
                if (matrix != null) {
                    clipMatrix = new float[8];
                    WidgetSandboxPainter.floats(matrix, clipMatrix, 8);
                }
            }
            JSONArray transforms = item.optJSONArray("k");
            // Transform values are used in whole groups of eight, so 19 values are truncated to
            // 16.
            long transformDoubles = transforms == null ? 0 : transforms.length() / 8 * 8;
            float[] values = new float[(int) transformDoubles];
            WidgetSandboxPainter.floats(transforms, values, values.length);
            baseLayers[used++] = new WidgetSandboxSession.Layer(content.node, clip, clipMatrix,
                    item.optDouble("ts"), item.optDouble("td"),
                    item.optInt("tr") != 0, values);
        }
        layerContents = nextContents;
        if (used == count) return baseLayers;
        WidgetSandboxSession.Layer[] result = new WidgetSandboxSession.Layer[used];
        System.arraycopy(baseLayers, 0, result, 0, used);
        return result;
    }

    /**
     * Throws when called on the main looper, the UI thread.
     */
    private static void assertWorker() {
        if (Looper.myLooper() == Looper.getMainLooper())
            throw new IllegalStateException("Native layout and recording must run off UI");
    }

    private static String text(byte[] value) {
        return new String(value, StandardCharsets.UTF_8);
    }

    /**
     * Walks the comma-separated families and takes the first one it can map; common generic and
     * platform names map to the built-in serif, monospace or sans faces. Other names are created
     * directly and skipped when they resolve to Typeface.DEFAULT. If nothing matches, sans serif
     * is used.
     */
    private static Typeface typeface(String family, int weight, boolean italic) {
        Typeface base = Typeface.SANS_SERIF;
        for (String token : family.split(",")) {
            String name = token.trim().replace("\"", "").replace("'", "")
                    .toLowerCase(Locale.ROOT);
            if (name.isEmpty()) continue;
            switch (name) {
                case "serif":
                case "times":
                case "times new roman":
                case "georgia":
                case "ui-serif":
                    base = Typeface.SERIF;
                    break;
                case "monospace":
                case "ui-monospace":
                case "menlo":
                case "consolas":
                case "sf mono":
                case "courier new":
                    base = Typeface.MONOSPACE;
                    break;
                case "sans-serif":
                case "system-ui":
                case "-apple-system":
                case "blinkmacsystemfont":
                case "segoe ui":
                case "roboto":
                case "helvetica neue":
                case "arial":
                case "helvetica":
                case "inter":
                case "ui-sans-serif":
                    base = Typeface.SANS_SERIF;
                    break;
                default:
                    base = Typeface.create(name, Typeface.NORMAL);
                    if (base == Typeface.DEFAULT) continue;
            }
            // Leaves the loop after the first mapped family; the default case uses continue to try
            // the next token instead.
            break;
        }
        // From API 28 the weight is clamped to 1–1000 and applied exactly. Older versions only
        // have bold for weights of 600 or more.
        if (Build.VERSION.SDK_INT >= 28) {
            return Typeface.create(base, Math.max(1, Math.min(1000, weight)), italic);
        }
        int style = (weight >= 600 ? Typeface.BOLD : Typeface.NORMAL) |
                (italic ? Typeface.ITALIC : Typeface.NORMAL);
        return Typeface.create(base, style);
    }
}
