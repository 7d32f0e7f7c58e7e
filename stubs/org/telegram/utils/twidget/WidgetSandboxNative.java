/*
 * Stand-in for the widget engine (WidgetSandboxNative), a native HTML and JavaScript renderer that
 * can't be had here. It runs no scripts and knows no CSS. It keeps one session per handle, reads
 * the widget's HTML for its blocks (headings, paragraphs, buttons, links, data: images), lays them
 * out in a column at the session's width with the theme's colours, and answers the session's calls
 * as the engine does: a tick calls the backend's signals (dirty, frame wanted, diagnostics, tick
 * finished) and, when it paints, records a display list of those blocks for WidgetSandboxPainter;
 * a tap on a button or link becomes its action signal; storage changes are committed.
 * In place of scripts, attributes give elements their behaviour:
 *   data-copy="text"    a tap copies the text
 *   data-link="url"     a tap opens the link (so does an <a href>)
 *   data-store="key"    a tap counts up localStorage[key] and commits the local storage
 *   data-query="data"   a tap asks the widget's bot; its answer shows as the value "answer"
 *   data-wallet="call"  a tap hands the call (JSON: a signData or sendTransaction request) to the
 *                       wallet; the bot's answer to the outcome shows as the value "answer"
 *   data-value="name"   a span showing localStorage[name], else the widget's data ("chatData",
 *                       "publicData"; a dotted name reads into their JSON), "answer" or a value a
 *                       canvas read; its own text until the value is known
 *   data-intl="request" a span showing the backend's Intl formatting of the request (JSON: kind
 *                       "date", "number", "relative"… with value, unit and opts, as
 *                       WidgetSandboxIntl takes it) in the session's locale unless it names one;
 *                       its own text if the request fails
 *   <canvas width height data-draw="calls">  a canvas (300×150 CSS px unless given), drawn once
 *                       at the density's scale from its calls, a JSON list of 2D context calls:
 *                       ["fillStyle"|"strokeStyle", "#rrggbb"], ["lineWidth", w],
 *                       ["font", "[bold|600] 11px family"], ["textAlign", "start"|"center"|"end"],
 *                       ["fillRect"|"strokeRect"|"clearRect", x, y, w, h], ["beginPath"],
 *                       ["moveTo"|"lineTo", x, y], ["rect", x, y, w, h], ["closePath"], ["fill"],
 *                       ["stroke"], ["fillText", text, x, y], ["drawImage", "#id", x, y, w, h]
 *                       (an earlier canvas or img by its id); they become WidgetCanvas's opcodes
 *                       and run through the backend's canvasRun
 *   data-read="name"    on a canvas: a tap reads back the pixel under it (canvasRead) and sets the
 *                       value name to its colour, "#rrggbb", or "transparent"
 * When the session goes, its canvases are released and its fonts deleted.
 */
package org.telegram.utils.twidget;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class WidgetSandboxNative {

    private static final ConcurrentHashMap<Long, Engine> engines = new ConcurrentHashMap<>();
    private static final AtomicLong handles = new AtomicLong();

    static long create(byte[] baseUrl, byte[] html, byte[] theme, float width, float density, int cpuMultiplier, byte[] locale, byte[] storage, byte[] sdk, byte[] stoppedText, boolean visible, WidgetSandboxBackend backend) {
        Engine engine = new Engine(backend, width, density, visible);
        engine.locale = text(locale);
        engine.setTheme(text(theme));
        JSONObject sdkJson = json(text(sdk));
        engine.data = sdkJson.optJSONObject("data") != null ? sdkJson.optJSONObject("data") : new JSONObject();
        JSONObject safeArea = sdkJson.optJSONObject("contentSafeArea");
        engine.safeBottom = safeArea == null ? 0 : (float) safeArea.optDouble("bottom", 0);
        JSONObject local = json(text(storage)).optJSONObject("local");
        engine.local = local != null ? local : new JSONObject();
        engine.parse(text(html));
        long handle = handles.incrementAndGet();
        engines.put(handle, engine);
        engine.signal(2, "");
        if (engine.watchesPublicData) engine.signal(14, "1");
        return handle;
    }

    static void tick(long handle, float clockMs, boolean paint, boolean animating, boolean dirty) {
        run(handle, engine -> {
            if (dirty) engine.stale = true;
            if (paint) engine.frame();
            else if (engine.stale && engine.visible) engine.signal(1, "");
            engine.signal(6, "");
        });
    }

    static void repaint(long handle) {
        run(handle, Engine::frame);
    }

    static void width(long handle, float width) {
        run(handle, engine -> {
            engine.width = width;
            engine.changed();
        });
    }

    static void theme(long handle, byte[] theme) {
        run(handle, engine -> {
            engine.setTheme(text(theme));
            engine.changed();
        });
    }

    static void safeArea(long handle, byte[] json) {
        run(handle, engine -> {
            engine.safeBottom = (float) json(text(json)).optDouble("bottom", 0);
            engine.changed();
        });
    }

    static void data(long handle, byte[] json) {
        run(handle, engine -> {
            engine.data = json(text(json));
            engine.changed();
        });
    }

    static void visible(long handle, boolean visible) {
        run(handle, engine -> {
            engine.visible = visible;
            if (visible && engine.stale) engine.signal(1, "");
        });
    }

    static void answerRequest(long handle, long id, int status, byte[] data) {
        run(handle, engine -> {
            engine.answer = status == 0 ? (data == null ? "" : text(data))
                    : status == 1 ? "Timed out" : status == 2 ? "Too many requests" : "Failed";
            engine.changed();
        });
    }

    // action: 0 down, 1 move, 2 up, 3 cancel; only the primary pointer presses.
    static void touch(long handle, int action, float x, float y, int pointerId, boolean primary, boolean mouse, int modifiers, int button) {
        if (!primary) return;
        run(handle, engine -> {
            if (action == 0) {
                engine.pressed = engine.hit(x, y);
                // The widget claims no drags or holds of its own.
                engine.signal(3, "{\"x\":false,\"y\":false,\"hold\":false}");
            } else if (action == 2) {
                Block block = engine.pressed;
                engine.pressed = null;
                if (block != null && engine.hit(x, y) == block) engine.act(block, x, y);
            } else if (action == 3) {
                engine.pressed = null;
            }
        });
    }

    // type: 0 move, 1 exit.
    static void hover(long handle, int type, float x, float y, int modifiers) {
        run(handle, engine -> {
            String cursor = type == 0 && engine.hit(x, y) != null ? "pointer" : "auto";
            if (!cursor.equals(engine.cursor)) {
                engine.cursor = cursor;
                engine.signal(11, cursor);
            }
        });
    }

    static void destroy(long handle) {
        Engine engine = engines.remove(handle);
        if (engine == null) return;
        engine.worker.execute(engine::release);
        engine.worker.shutdown();
    }

    private interface Work {
        void run(Engine engine) throws Exception;
    }

    // Work runs on the session's own thread, in order, as the engine's worker does.
    private static void run(long handle, Work work) {
        Engine engine = engines.get(handle);
        if (engine == null) return;
        try {
            engine.worker.execute(() -> {
                try {
                    work.run(engine);
                } catch (Exception e) {
                    engine.signal(4, new JSONObject(java.util.Map.of("dead", String.valueOf(e))).toString());
                }
            });
        } catch (java.util.concurrent.RejectedExecutionException ignored) {
        }
    }

    private static String text(byte[] bytes) {
        return bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
    }

    private static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static final class Block {
        String tag;
        final ArrayList<Object> runs = new ArrayList<>(); // text, or a String[]{name, fallback}
        String copy, link, store, query, wallet;
        String draw, read; // a canvas's drawing calls and the value its taps read into
        boolean drawn;
        int image; // an image's or a canvas's handle
        float imageWidth, imageHeight;
        // laid out, in CSS px
        float x, y, w, h;
        final ArrayList<Object[]> lines = new ArrayList<>(); // {text, x, top}
        float[] font;

        boolean acts() {
            return copy != null || link != null || store != null || query != null || wallet != null || read != null;
        }
    }

    // WidgetCanvas's opcode stream: words, floats as their bits.
    private static final class Ops {
        int[] words = new int[64];
        int size;

        Ops add(int word) {
            if (size == words.length) words = Arrays.copyOf(words, size * 2);
            words[size++] = word;
            return this;
        }

        Ops f(float value) {
            return add(Float.floatToIntBits(value));
        }
    }

    private static final class Engine {
        private static final Pattern TAG = Pattern.compile("<!--.*?-->|<![^>]*>|<(/?)([a-zA-Z][a-zA-Z0-9]*)([^>]*)>", Pattern.DOTALL);
        private static final Pattern ATTRIBUTE = Pattern.compile("([a-zA-Z][\\w-]*)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");
        private static final float PADDING = 12, GAP = 8;

        final WidgetSandboxBackend backend;
        final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "WidgetSandboxWorker");
            thread.setDaemon(true);
            return thread;
        });
        final float density;
        final ArrayList<Block> blocks = new ArrayList<>();
        final HashMap<String, float[]> fonts = new HashMap<>();
        final HashMap<String, Block> ids = new HashMap<>();
        final JSONObject page = new JSONObject(); // values the page set: canvas reads
        String locale;
        int canvases;
        float width;
        float safeBottom;
        boolean visible;
        boolean stale = true;
        boolean watchesPublicData;
        JSONObject local;
        JSONObject data;
        String answer;
        String cursor = "auto";
        Block pressed;
        float fontSize = 16;
        int background = 0xffffffff, textColor = 0xff000000, linkColor = 0xff2678b6, buttonColor = 0xff50a8eb, buttonText = 0xffffffff;

        Engine(WidgetSandboxBackend backend, float width, float density, boolean visible) {
            this.backend = backend;
            this.width = width;
            this.density = density;
            this.visible = visible;
        }

        void signal(int code, String value) {
            backend.signal(code, value.getBytes(StandardCharsets.UTF_8));
        }

        void changed() {
            stale = true;
            signal(2, "");
        }

        void setTheme(String theme) {
            JSONObject json = json(theme);
            JSONObject params = json.optJSONObject("params");
            boolean dark = "dark".equals(json.optString("colorScheme"));
            background = color(params, "bg_color", dark ? 0xff212121 : 0xffffffff);
            textColor = color(params, "text_color", dark ? 0xffffffff : 0xff000000);
            linkColor = color(params, "link_color", 0xff2678b6);
            buttonColor = color(params, "button_color", 0xff50a8eb);
            buttonText = color(params, "button_text_color", 0xffffffff);
            JSONObject text = json.optJSONObject("text");
            fontSize = text != null ? (float) text.optDouble("fontSize", 16) : 16;
        }

        static int color(JSONObject params, String key, int fallback) {
            return color(params == null ? "" : params.optString(key), fallback);
        }

        static int color(String value, int fallback) {
            return value.matches("#[0-9a-fA-F]{6}") ? 0xff000000 | Integer.parseInt(value.substring(1), 16) : fallback;
        }

        // The blocks of the page's body, in document order.
        void parse(String html) {
            Matcher matcher = TAG.matcher(html);
            Block block = null;
            String[] value = null;
            int skip = 0;
            int at = 0;
            while (true) {
                boolean found = matcher.find();
                String between = html.substring(at, found ? matcher.start() : html.length());
                if (skip == 0 && !between.isEmpty()) {
                    if (block == null && !between.trim().isEmpty()) blocks.add(block = newBlock("p", ""));
                    if (block != null) {
                        if (value != null) value[1] += entities(between);
                        else block.runs.add(entities(between));
                    }
                }
                if (!found) break;
                at = matcher.end();
                if (matcher.group(2) == null) continue;
                boolean close = !matcher.group(1).isEmpty();
                String tag = matcher.group(2).toLowerCase(Locale.ROOT);
                String attributes = matcher.group(3);
                if (tag.matches("head|script|style|title|template|canvas")) {
                    skip = Math.max(0, skip + (close ? -1 : 1));
                    // A canvas shows its drawing, never its fallback content.
                    if (tag.equals("canvas") && !close && skip == 1) {
                        Block canvas = newBlock("canvas", attributes);
                        canvas.image = ++canvases;
                        canvas.imageWidth = Float.parseFloat(attribute(attributes, "width", "300"));
                        canvas.imageHeight = Float.parseFloat(attribute(attributes, "height", "150"));
                        canvas.draw = attribute(attributes, "data-draw", "[]");
                        canvas.read = attribute(attributes, "data-read");
                        blocks.add(canvas);
                        block = null;
                    }
                } else if (skip > 0) {
                    continue;
                } else if (tag.equals("span") && !close && attribute(attributes, "data-value") != null && block != null) {
                    value = new String[]{attribute(attributes, "data-value"), ""};
                    block.runs.add(value);
                } else if (tag.equals("span") && !close && attribute(attributes, "data-intl") != null && block != null) {
                    String formatted = intl(attribute(attributes, "data-intl"));
                    // Once formatted, the span's own text goes to a value that is never shown.
                    value = formatted.isEmpty() ? null : new String[]{"", ""};
                    if (value != null) block.runs.add(formatted);
                } else if (tag.equals("span") && close) {
                    value = null;
                } else if (tag.equals("br") && block != null) {
                    block.runs.add("\n");
                } else if (tag.equals("img") && !close) {
                    Block image = newBlock("img", attributes);
                    float[] size = backend.loadImage(image.image = blocks.size() + 1, attribute(attributes, "src", "").getBytes(StandardCharsets.UTF_8));
                    if (size != null) {
                        image.imageWidth = Float.parseFloat(attribute(attributes, "width", String.valueOf(size[0])));
                        image.imageHeight = Float.parseFloat(attribute(attributes, "height", String.valueOf(size[1] * image.imageWidth / size[0])));
                        blocks.add(image);
                    }
                    block = null;
                } else if (tag.matches("h[1-6]|p|div|li|button|a|section|header|footer|main|body|ul|ol")) {
                    block = close ? null : newBlock(tag, attributes);
                    value = null;
                    if (block != null) blocks.add(block);
                }
            }
            blocks.removeIf(b -> !b.tag.matches("img|canvas") && content(b).trim().isEmpty());
            for (Block b : blocks) {
                for (Object run : b.runs) {
                    if (run instanceof String[] && ((String[]) run)[0].startsWith("publicData")) watchesPublicData = true;
                }
            }
        }

        Block newBlock(String tag, String attributes) {
            Block block = new Block();
            block.tag = tag;
            block.copy = attribute(attributes, "data-copy");
            block.link = attribute(attributes, "data-link", tag.equals("a") ? attribute(attributes, "href") : null);
            block.store = attribute(attributes, "data-store");
            block.query = attribute(attributes, "data-query");
            block.wallet = attribute(attributes, "data-wallet");
            if (attribute(attributes, "id") != null) ids.put(attribute(attributes, "id"), block);
            return block;
        }

        static String attribute(String attributes, String name) {
            return attribute(attributes, name, null);
        }

        static String attribute(String attributes, String name, String fallback) {
            Matcher matcher = ATTRIBUTE.matcher(attributes);
            while (matcher.find()) {
                if (matcher.group(1).equalsIgnoreCase(name)) return entities(matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
            }
            return fallback;
        }

        static String entities(String text) {
            Matcher matcher = Pattern.compile("&(#\\d+|[a-z]+);").matcher(text);
            StringBuilder out = new StringBuilder();
            while (matcher.find()) {
                String name = matcher.group(1);
                String replacement = name.startsWith("#") ? new String(Character.toChars(Integer.parseInt(name.substring(1))))
                        : name.equals("amp") ? "&" : name.equals("lt") ? "<" : name.equals("gt") ? ">" : name.equals("quot") ? "\"" : name.equals("nbsp") ? "\u00a0" : matcher.group();
                matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
            }
            matcher.appendTail(out);
            return out.toString();
        }

        // The block's text with its values filled in, white space collapsed.
        String content(Block block) {
            StringBuilder text = new StringBuilder();
            for (Object run : block.runs) {
                text.append(run instanceof String ? (String) run : value(((String[]) run)[0], ((String[]) run)[1]));
            }
            return text.toString().replaceAll("[ \\t\\r\\f]*\\n[ \\t\\r\\f]*", "\n").replaceAll("[ \\t\\r\\f]+", " ").trim();
        }

        String value(String name, String fallback) {
            String[] path = name.split("\\.");
            Object value = page.has(path[0]) ? page.opt(path[0]) : local.has(path[0]) ? local.opt(path[0]) : "answer".equals(path[0]) ? answer : data.opt(path[0]);
            for (int i = 1; i < path.length && value != null; i++) {
                JSONObject object = value instanceof JSONObject ? (JSONObject) value : value instanceof String ? json((String) value) : null;
                value = object == null ? null : object.opt(path[i]);
            }
            return value == null || value == JSONObject.NULL ? fallback : String.valueOf(value);
        }

        float[] font(String family, float size, int weight) {
            return fonts.computeIfAbsent(family + "/" + size + "/" + weight, key -> backend.createFont(family.getBytes(StandardCharsets.UTF_8), size, weight, false, new byte[0]));
        }

        // A CSS font shorthand as a canvas's font takes it: an optional weight, a size in px, a family.
        float[] font(String css, float[] fallback) {
            Matcher matcher = Pattern.compile("(?:(bold|\\d{3})\\s+)?(\\d+(?:\\.\\d+)?)px\\s+(.+)").matcher(css.trim());
            if (!matcher.matches()) return fallback;
            String weight = matcher.group(1);
            return font(matcher.group(3), Float.parseFloat(matcher.group(2)), weight == null ? 400 : weight.equals("bold") ? 700 : Integer.parseInt(weight));
        }

        // A span's Intl request formatted by the backend, in the session's locale unless it names one.
        String intl(String request) {
            try {
                JSONObject json = new JSONObject(request);
                if (!json.has("locale")) json.put("locale", locale);
                return text(backend.formatIntl(json.toString().getBytes(StandardCharsets.UTF_8)));
            } catch (Exception e) {
                return "";
            }
        }

        float measure(float[] font, String text) {
            return backend.textWidth((int) font[0], text.getBytes(StandardCharsets.UTF_8));
        }

        // Lays the blocks out in a column; returns the page's height.
        float layout() {
            float column = Math.max(40, (width > 0 ? width : 320) - PADDING * 2);
            float y = PADDING;
            for (Block block : blocks) {
                block.x = PADDING;
                block.y = y;
                block.w = column;
                block.lines.clear();
                if (block.tag.matches("img|canvas")) {
                    block.w = Math.min(column, block.imageWidth);
                    block.h = block.imageHeight * block.w / Math.max(1, block.imageWidth);
                } else {
                    boolean button = block.tag.equals("button");
                    char level = block.tag.length() == 2 && block.tag.charAt(0) == 'h' ? block.tag.charAt(1) : 0;
                    block.font = font("system-ui", level == '1' ? fontSize + 6 : level == '2' ? fontSize + 3 : level != 0 ? fontSize + 1 : fontSize, level != 0 ? 700 : button ? 600 : 400);
                    float inner = button ? column - 32 : column;
                    ArrayList<String> lines = wrap(content(block), block.font, inner);
                    float lineHeight = block.font[3];
                    float textHeight = lines.size() * lineHeight;
                    block.h = button ? Math.max(40, textHeight + 20) : textHeight;
                    float top = block.y + (block.h - textHeight) / 2;
                    for (String line : lines) {
                        float left = button ? block.x + (column - measure(block.font, line)) / 2 : block.x;
                        block.lines.add(new Object[]{line, left, top});
                        top += lineHeight;
                    }
                }
                y += block.h + GAP;
            }
            return (blocks.isEmpty() ? y : y - GAP) + Math.max(PADDING, safeBottom);
        }

        ArrayList<String> wrap(String text, float[] font, float width) {
            ArrayList<String> lines = new ArrayList<>();
            for (String paragraph : text.split("\n")) {
                StringBuilder line = new StringBuilder();
                for (String word : paragraph.split(" ")) {
                    String next = line.length() == 0 ? word : line + " " + word;
                    if (line.length() > 0 && measure(font, next) > width) {
                        lines.add(line.toString());
                        line.setLength(0);
                        line.append(word);
                    } else {
                        line.setLength(0);
                        line.append(next);
                    }
                }
                lines.add(line.toString());
            }
            return lines;
        }

        Block hit(float x, float y) {
            for (Block block : blocks) {
                if (block.acts() && x >= block.x && x < block.x + block.w && y >= block.y && y < block.y + block.h) return block;
            }
            return null;
        }

        void act(Block block, float x, float y) throws Exception {
            if (block.copy != null) signal(13, block.copy);
            if (block.link != null) {
                boolean internal = block.link.startsWith("tg:") || block.link.startsWith("https://t.me/");
                signal(5, new JSONObject().put("kind", internal ? "openTelegramLink" : "openLink").put("url", block.link).toString());
            }
            if (block.store != null) {
                local.put(block.store, local.optLong(block.store) + 1);
                signal(8, new JSONObject().put("area", "local").put("values", new JSONObject(local.toString())).toString());
                changed();
            }
            if (block.query != null) {
                signal(12, new JSONObject().put("id", ++requests).put("data", block.query).put("wallet", false).toString());
            }
            if (block.wallet != null) {
                signal(19, new JSONObject().put("id", ++requests).put("call", new JSONObject(block.wallet)).toString());
            }
            if (block.read != null) {
                float scale = block.imageWidth * density / block.w;
                byte[] pixel = backend.canvasRead(block.image, (int) ((x - block.x) * scale), (int) ((y - block.y) * scale), 1, 1);
                page.put(block.read, pixel[3] == 0 ? "transparent" : String.format(Locale.ROOT, "#%02x%02x%02x", pixel[0] & 0xff, pixel[1] & 0xff, pixel[2] & 0xff));
                changed();
            }
        }

        // Runs a canvas's calls as WidgetCanvas's opcodes through the backend, on a backing store
        // of the density's scale, as a page sizes one for sharp pixels. Paths are kept in device
        // pixels; each op carries the transform (the density's scale), full alpha, source-over
        // and no shadow.
        void draw(Block canvas) throws Exception {
            Ops ops = new Ops(), verbs = new Ops(), points = new Ops();
            int fill = 0xff000000, stroke = 0xff000000;
            float lineWidth = 1;
            float[] font = font("sans-serif", 10, 400);
            String align = "start";
            JSONArray calls = new JSONArray(canvas.draw);
            for (int i = 0; i < calls.length(); i++) {
                JSONArray call = calls.getJSONArray(i);
                String name = call.getString(0);
                float a = (float) call.optDouble(1, 0), b = (float) call.optDouble(2, 0), c = (float) call.optDouble(3, 0), d = (float) call.optDouble(4, 0);
                switch (name) {
                    case "fillStyle": fill = color(call.getString(1), fill); break;
                    case "strokeStyle": stroke = color(call.getString(1), stroke); break;
                    case "lineWidth": lineWidth = a; break;
                    case "font": font = font(call.getString(1), font); break;
                    case "textAlign": align = call.getString(1); break;
                    case "beginPath": verbs = new Ops(); points = new Ops(); break;
                    case "moveTo": case "lineTo": verbs.add(name.equals("moveTo") ? 0 : 1); points.f(a * density).f(b * density); break;
                    case "closePath": verbs.add(4); break;
                    case "rect": rect(verbs, points, a, b, c, d); break;
                    case "fill": shape(ops, 1, verbs, points, fill, lineWidth); break;
                    case "stroke": shape(ops, 2, verbs, points, stroke, lineWidth); break;
                    case "fillRect": case "strokeRect": case "clearRect": {
                        Ops rectVerbs = new Ops(), rectPoints = new Ops();
                        rect(rectVerbs, rectPoints, a, b, c, d);
                        int kind = name.equals("fillRect") ? 1 : name.equals("strokeRect") ? 2 : 3;
                        shape(ops, kind, rectVerbs, rectPoints, kind == 1 ? fill : stroke, lineWidth);
                        break;
                    }
                    case "fillText": {
                        String text = call.getString(1);
                        float width = measure(font, text);
                        float x = b - (align.equals("center") ? width / 2 : align.matches("end|right") ? width : 0);
                        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
                        state(ops.add(4).add(0).add(0)).add(0).add(fill).add((int) font[0]).add(bytes.length);
                        for (int j = 0; j < bytes.length; j += 4) {
                            int word = 0;
                            for (int k = 0; k < 4 && j + k < bytes.length; k++) word |= (bytes[j + k] & 0xff) << (k * 8);
                            ops.add(word);
                        }
                        ops.f(x).f(c).f(1).f(0).add(0);
                        break;
                    }
                    case "drawImage": {
                        Block source = ids.get(call.getString(1).substring(1));
                        if (source == null || !source.tag.matches("img|canvas")) break;
                        boolean isCanvas = source.tag.equals("canvas");
                        state(ops.add(5).add(0).add(0)).add(isCanvas ? source.image : 0).add(isCanvas ? 0 : source.image)
                                .f(0).f(0).f(-1).f(-1).f(b).f(c).f(d).f((float) call.optDouble(5, 0)).add(1);
                        break;
                    }
                }
            }
            canvas.drawn = true;
            backend.canvasRun(canvas.image, Math.round(canvas.imageWidth * density), Math.round(canvas.imageHeight * density), Arrays.copyOf(ops.words, ops.size));
        }

        void rect(Ops verbs, Ops points, float x, float y, float w, float h) {
            verbs.add(0).add(1).add(1).add(1).add(4);
            points.f(x * density).f(y * density).f((x + w) * density).f(y * density).f((x + w) * density).f((y + h) * density).f(x * density).f((y + h) * density);
        }

        // A path op: 1 fill, 2 stroke, 3 clear.
        void shape(Ops ops, int kind, Ops verbs, Ops points, int color, float lineWidth) {
            ops.add(kind).add(0).add(verbs.size).add(points.size);
            for (int i = 0; i < verbs.size; i++) ops.add(verbs.words[i]);
            for (int i = 0; i < points.size; i++) ops.add(points.words[i]);
            if (kind == 3) return;
            state(ops.add(0)).add(0).add(color);
            if (kind == 2) ops.f(lineWidth).add(0).add(0).f(10).add(0).f(0);
        }

        Ops state(Ops ops) {
            return ops.f(density).f(0).f(0).f(density).f(0).f(0).f(1).add(0).add(0);
        }

        // The page's canvases and fonts go with the session.
        void release() {
            for (Block block : blocks) {
                if (block.tag.equals("canvas")) backend.canvasRelease(block.image);
            }
            for (float[] font : fonts.values()) backend.deleteFont((int) font[0]);
        }

        long requests;

        // Lays out, reports the page and records its display list and text.
        void frame() throws Exception {
            long start = System.nanoTime();
            float height = layout();
            stale = false;
            JSONArray list = new JSONArray();
            JSONArray rows = new JSONArray();
            list.put(new JSONArray().put("rect").put(0).put(0).put(width).put(height).put(background).put(0));
            for (int i = 0; i < blocks.size(); i++) {
                Block block = blocks.get(i);
                if (block.tag.matches("img|canvas")) {
                    if (block.tag.equals("canvas") && !block.drawn) draw(block);
                    list.put(new JSONArray().put(block.tag.equals("img") ? "image" : "canvas").put(block.image).put(block.x).put(block.y).put(block.w).put(block.h));
                    continue;
                }
                boolean button = block.tag.equals("button");
                if (button) list.put(new JSONArray().put("rect").put(block.x).put(block.y).put(block.w).put(block.h).put(buttonColor).put(8));
                int color = button ? buttonText : block.link != null ? linkColor : textColor;
                for (Object[] line : block.lines) {
                    float left = (float) line[1], top = (float) line[2];
                    list.put(new JSONArray().put("text").put((int) block.font[0]).put(left).put(top + block.font[1]).put(color).put(line[0]));
                    rows.put(new JSONArray().put(i).put(left).put(top).put(measure(block.font, (String) line[0])).put(block.font[3]).put(0).put((int) block.font[0]).put(0).put(0).put(line[0]));
                }
            }
            signal(4, new JSONObject().put("loaded", true).put("rendered", true).put("height", height).put("resizeAnchor", "top").toString());
            backend.selectableText(rows.toString().getBytes(StandardCharsets.UTF_8));
            backend.record(list.toString().getBytes(StandardCharsets.UTF_8), "{\"l\":[]}".getBytes(StandardCharsets.UTF_8),
                    System.nanoTime() / 1e9, Math.round(width * density), Math.round(height * density), density,
                    (System.nanoTime() - start) / 1e6f, 1, 1);
        }
    }
}
