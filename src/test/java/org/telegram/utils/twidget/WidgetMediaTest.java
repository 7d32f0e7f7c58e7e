/*
 * Tests WidgetMedia through a chat with the weather bot, using LaunchActivity and the local
 * Server. It covers drawing with theme colours, a copy button and its counter, bot queries with
 * timeout and flood limit, the kill switch, reading back a canvas after a tap, locale formatting,
 * payload inflation, data-URL images and the per-width height cache. WidgetMedia keeps its widgets
 * in static maps, so freshProcess resets the server and clears them before each test.
 * forgetWidgets alone stands in for a process restart when a test checks what comes back from
 * MessagesStorage. Storage writes go through the storage queue, which drainStorage waits on before
 * a restart or a read. UI checks find widget text with Start helpers and wait through waitFor,
 * which also advances the main looper.
 */
package org.telegram.utils.twidget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.AppGlobalConfig;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.MessagesStorage;
import org.telegram.server.Server;
import org.telegram.start.Start;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Cells.ChatMessageCell;
import org.telegram.ui.Components.RichWidgetBlock;
import org.telegram.ui.LaunchActivity;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class WidgetMediaTest {

    /**
     * The weather bot's user id; it is the key for silencing the bot and for its stored widget
     * storage and heights.
     */
    private static final long WEATHER_BOT = 1004;

    @Before
    public void freshProcess() {
        Server.reset();
        // A server reset alone would leave widget entries, heights and pending writes from an
        // earlier test in memory.
        forgetWidgets();
    }

    // What a new process starts without: the widgets known in memory.
    private static void forgetWidgets() {
        WidgetMedia.entries.clear();
        WidgetMedia.storages.clear();
        WidgetMedia.heights.clear();
        WidgetMedia.pendingWrites.clear();
        WidgetMedia.polls.clear();
    }

    /**
     * Runs up to 400 rounds of a 5 ms sleep plus 16 ms of looper time, so about 2 s of wall time
     * and 6.4 s of looper time. This lets both background threads and posted frames make progress.
     */
    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertTrue(what, done.getAsBoolean());
    }

    /**
     * Posts a marker to the storage queue and waits for it to run; by then the work posted ahead
     * of it has run, so earlier writes are in the database.
     */
    private static void drainStorage() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        MessagesStorage.getInstance(0).getStorageQueue().postRunnable(latch::countDown);
        latch.await();
    }

    /**
     * Returns only after the widget's first frame shows its forecast text, so callers can read its
     * paragraphs at once.
     */
    private static ActivityController<LaunchActivity> openWeatherBot() throws InterruptedException {
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Start.play(controller.get(), "tap:Weather Bot");
        View root = controller.get().getWindow().getDecorView();
        waitFor("the widget's frame", () -> Start.widgetTexts(root).contains("Lisbon tomorrow"));
        return controller;
    }

    // A tap as a person makes it: not within the 100 ms in which a press counts as the same one.
    private static void tap(LaunchActivity activity, String text) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Start.play(activity, "tap:" + text);
    }

    /**
     * Depth-first search for the first ChatMessageCell under view, returning null if there is
     * none.
     */
    private static ChatMessageCell cell(View view) {
        if (view instanceof ChatMessageCell) return (ChatMessageCell) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ChatMessageCell cell = cell(((ViewGroup) view).getChildAt(i));
            if (cell != null) return cell;
        }
        return null;
    }

    /**
     * Returns the first widget text that begins with start, or null if no paragraph does.
     */
    private static String paragraph(View root, String start) {
        for (String text : Start.widgetTexts(root)) {
            if (text.startsWith(start)) return text;
        }
        return null;
    }

    @Test
    public void widgetMessageIsDrawnFromTheEngineCopiesOnItsButtonAndKeepsItsStorageOverARestart() throws Exception {
        ActivityController<LaunchActivity> controller = openWeatherBot();
        View root = controller.get().getWindow().getDecorView();
        ChatMessageCell cell = cell(root);
        // The cell's first rich block is the widget, and its frame must already have been recorded
        // before the cell is drawn.
        RichWidgetBlock block = (RichWidgetBlock) cell.getRichLayout().blocks.get(0);
        assertTrue(block.message.frame().recorded());
        assertEquals("Copied 0 times", paragraph(root, "Copied"));
        // The button's colour, from the theme, beside its label where the frame was drawn.
        float[] label = Start.findInWidget(root, "Copy forecast");
        int[] at = new int[2];
        cell.getLocationInWindow(at);
        Bitmap bitmap = Bitmap.createBitmap(cell.getWidth(), cell.getHeight(), Bitmap.Config.ARGB_8888);
        cell.draw(new Canvas(bitmap));
        // The pixel is 8 dp into the block from its left, on the label's row, converted from
        // window to cell coordinates with the cell's location.
        assertEquals(0xff50a8eb, bitmap.getPixel(block.layoutX + AndroidUtilities.dp(8), (int) label[1] - at[1]));

        tap(controller.get(), "Copy forecast");
        // One tap must show a bulletin with the copied text, put that text on the clipboard and
        // raise the counter to 1.
        waitFor("the copy's bulletin", () -> Start.find(root, "Copied: Lisbon tomorrow: sunny, 21°C") != null);
        ClipboardManager clipboard = (ClipboardManager) ApplicationLoader.applicationContext.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Lisbon tomorrow: sunny, 21°C", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        waitFor("the counted copy", () -> "Copied 1 times".equals(paragraph(root, "Copied")));

        // Leaving the app writes the storage; a new process reads it back from the database.
        controller.pause().stop().destroy();
        // The writes made on leaving must reach the database before the in-memory widgets are
        // forgotten; otherwise the reopened chat could not read the counter back.
        drainStorage();
        forgetWidgets();
        ActivityController<LaunchActivity> again = openWeatherBot();
        View root2 = again.get().getWindow().getDecorView();
        waitFor("the restored storage", () -> "Copied 1 times".equals(paragraph(root2, "Copied")));
    }

    @Test
    public void botQueryIsAnsweredTimesOutAndIsFlooded() throws Exception {
        ActivityController<LaunchActivity> controller = openWeatherBot();
        View root = controller.get().getWindow().getDecorView();
        tap(controller.get(), "going out");
        waitFor("the bot's answer", () -> paragraph(root, "Going out").endsWith("bot: 1"));

        // A silenced bot never answers, so the next query must end in a timeout instead of an
        // answer.
        Server.getInstance().silentBots.add(WEATHER_BOT);
        tap(controller.get(), "going out");
        waitFor("the timeout", () -> paragraph(root, "Going out").endsWith("bot: Timed out"));

        // Two queries have already been sent, so the loop brings the count to WIDGET_QUERY_LIMIT
        // and the tap after it goes one past. With a limit of 5, for example, taps 3 to 5 come
        // from the loop and the sixth is refused.
        for (int i = 2; i < Server.WIDGET_QUERY_LIMIT; i++) {
            tap(controller.get(), "going out");
            shadowOf(Looper.getMainLooper()).idle();
        }
        tap(controller.get(), "going out");
        waitFor("the flood wait", () -> paragraph(root, "Going out").endsWith("bot: Too many requests"));
    }

    @Test
    public void killSwitchStopsWidgetsWhichStartAgainWithTheirSavedStorage() throws Exception {
        int messageId = 0;
        // Keeps the id of the last stored message with widget media, so its storage can be seeded
        // before the app opens the chat.
        for (Server.Stored stored : Server.getInstance().messages) {
            if (stored.media instanceof TLRPC.TL_messageMediaWidget) messageId = stored.id;
        }
        MessagesStorage.getInstance(0).putWidgetStorage(WEATHER_BOT, messageId, "{\"copies\":3}");
        drainStorage();
        // With widgets disabled, the entry still loads its saved state, but it gets no message and
        // no widget text is drawn.
        AppGlobalConfig.getInstance(0).widgetsDisabled.set(true);
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Start.play(activity, "tap:Weather Bot");
        View root = activity.getWindow().getDecorView();
        waitFor("the widget's saved state", () -> !WidgetMedia.entries.isEmpty() && WidgetMedia.entries.values().iterator().next().stateLoaded);
        assertTrue(Start.widgetTexts(root).isEmpty());
        assertNull(WidgetMedia.entries.values().iterator().next().message);

        AppGlobalConfig.getInstance(0).widgetsDisabled.set(false);
        // Going back and reopening the chat builds the widget again now that it is enabled, and
        // the seeded storage shows 3 copies.
        Start.play(activity, "back");
        Start.play(activity, "tap:Weather Bot");
        waitFor("the widget with its storage", () -> "Copied 3 times".equals(paragraph(root, "Copied")));

        AppGlobalConfig.getInstance(0).widgetsDisabled.set(true);
        // Applying the kill switch to a live widget keeps its message but ends the message's
        // session.
        WidgetMedia.onKillSwitch();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(WidgetMedia.entries.values().iterator().next().message.hasSession());
    }

    @Test
    public void chartIsDrawnOnTheWidgetsCanvasReadBackOnATapAndReleasedWithTheSession() throws Exception {
        ActivityController<LaunchActivity> controller = openWeatherBot();
        View root = controller.get().getWindow().getDecorView();
        ChatMessageCell cell = cell(root);
        Bitmap bitmap = Bitmap.createBitmap(cell.getWidth(), cell.getHeight(), Bitmap.Config.ARGB_8888);
        cell.draw(new Canvas(bitmap));
        // The warmest day's bar, in the colour the seeded calls give it.
        int[] bar = null;
        // Scans row by row for the first pixel of exactly that colour, which gives the bar's
        // top-left corner in cell coordinates.
        for (int y = 0; y < bitmap.getHeight() && bar == null; y++) {
            for (int x = 0; x < bitmap.getWidth() && bar == null; x++) {
                if (bitmap.getPixel(x, y) == 0xfff5a623) bar = new int[]{x, y};
            }
        }
        assertNotNull(bar);
        assertEquals("Bar colour: tap a bar", paragraph(root, "Bar colour"));

        int[] at = new int[2];
        cell.getLocationInWindow(at);
        float density = root.getResources().getDisplayMetrics().density;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // tapat takes dp. The point is the bar's corner plus the cell's window offset, moved 4 px
        // right and 8 px down into the bar, then divided by density.
        Start.play(controller.get(), "tapat:" + (at[0] + bar[0] + 4) / density + "," + (at[1] + bar[1] + 8) / density);
        waitFor("the read colour", () -> "Bar colour: #f5a623".equals(paragraph(root, "Bar colour")));

        // Canvas 1 is held by the session's backend until the kill switch releases it with the
        // session.
        WidgetSandboxBackend backend = ((RichWidgetBlock) cell.getRichLayout().blocks.get(0)).message.session.backend;
        assertNotNull(backend.canvas(1));
        AppGlobalConfig.getInstance(0).widgetsDisabled.set(true);
        WidgetMedia.onKillSwitch();
        waitFor("the released canvas", () -> backend.canvas(1) == null);
    }

    @Test
    public void datesNumbersAndRelativeTimesAreFormattedInTheDevicesLocale() throws Exception {
        View root = openWeatherBot().get().getWindow().getDecorView();
        // The default locale gives the full weekday and month, and a comma as the thousands
        // separator.
        assertEquals("Wednesday, December 17", paragraph(root, "Wednesday"));
        assertEquals("Updated 12 minutes ago · 1,016.5 hPa", paragraph(root, "Updated"));

        // Switching to German and forgetting the widgets rebuilds them, so the date, the number
        // and the relative time are formatted in that locale while the word "Updated" stays as
        // written.
        RuntimeEnvironment.setQualifiers("+b+de+DE");
        forgetWidgets();
        View german = openWeatherBot().get().getWindow().getDecorView();
        assertEquals("Mittwoch, 17. Dezember", paragraph(german, "Mittwoch"));
        assertEquals("Updated vor 12 Minuten · 1.016,5 hPa", paragraph(german, "Updated"));
    }

    /**
     * gzip true writes a GZIP stream and false a zlib stream. Closing the stream in
     * try-with-resources writes the trailer before the bytes are taken.
     */
    private static byte[] compress(String text, boolean gzip) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (OutputStream zip = gzip ? new GZIPOutputStream(out) : new DeflaterOutputStream(out)) {
            zip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    @Test
    public void payloadsInflateFromGzipAndZlib() throws Exception {
        String html = "<p>Café ☀</p>";
        assertEquals(html, WidgetMedia.inflate(compress(html, true)));
        assertEquals(html, WidgetMedia.inflate(compress(html, false)));
        // Input that is not compressed returns null, not the text.
        assertNull(WidgetMedia.inflate("<p>plain</p>".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void imagesDecodeFromBase64AndPercentEncodedDataUrls() {
        // A small 3×2 PNG whose decoded size is what loadImage is expected to return.
        Bitmap image = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] bytes = png.toByteArray();
        // Letters, digits and '+' stand for themselves; every other byte, 0x89 of the signature
        // among them, is percent-encoded.
        StringBuilder encoded = new StringBuilder("data:image/png,");
        for (byte b : bytes) {
            char c = (char) (b & 0xff);
            // Character.isLetterOrDigit is true for some bytes above 0x7F when they are read as
            // chars, so c < 0x80 keeps those bytes percent-encoded.
            if (Character.isLetterOrDigit(c) && c < 0x80 || c == '+') encoded.append(c);
            else encoded.append(String.format("%%%02X", b & 0xff));
        }
        // A standalone session provides a backend whose loadImage takes an image id and the URL's
        // bytes.
        WidgetSandboxBackend backend = new WidgetSandboxSession(ApplicationLoader.applicationContext, "", false, 1).backend;
        assertArrayEquals(new float[]{3, 2}, backend.loadImage(1, ("data:image/png;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)).getBytes(StandardCharsets.UTF_8)), 0);
        assertArrayEquals(new float[]{3, 2}, backend.loadImage(2, encoded.toString().getBytes(StandardCharsets.UTF_8)), 0);
        // An SVG data URL and a remote URL both give null; of these four inputs, only the two PNG
        // forms load.
        assertNull(backend.loadImage(3, "data:image/svg+xml,%3Csvg%2F%3E".getBytes(StandardCharsets.UTF_8)));
        assertNull(backend.loadImage(4, "https://example.com/a.png".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void heightsAreCachedByWidthStoredAndReadBack() throws Exception {
        WidgetMedia.Heights heights = new WidgetMedia.Heights();
        // put returns true when it changes the cache, so storing the same width and height a
        // second time returns false.
        assertTrue(heights.put(300, 180, false));
        assertFalse(heights.put(300, 180, false));
        assertTrue(heights.put(200, 240, true));
        assertTrue(heights.anchorBottom());
        // Near 230, width 200 is closer (30 away) than 300 (70 away), so 240 is returned; near
        // 280, width 300 wins and gives 180.
        assertEquals(240, heights.near(230));
        assertEquals(180, heights.near(280));
        // For a width past every stored one, nearest gives the widest entry, 300.
        assertEquals(300, heights.nearest(1000)[0]);
        // Widths 100 to 400 join or replace the entries for 200 and 300, leaving four widths.
        for (int width = 100; width < 500; width += 100) heights.put(width, width, false);
        assertEquals(4, heights.byWidth.size());

        TLRPC.TL_messageMediaWidget media = new TLRPC.TL_messageMediaWidget();
        WidgetMedia.Entry entry = new WidgetMedia.Entry("tg-widget:0/1004/7/1", 0, WEATHER_BOT, 7, WEATHER_BOT, media, false);
        WidgetMedia.entries.put(entry.url, entry);
        int width = AndroidUtilities.dp(300);
        // With nothing cached for the entry, its height comes from a placeholder, 160 dp at this
        // width.
        assertEquals("placeholder", WidgetMedia.heightSource(entry.url, null, width));
        assertEquals(AndroidUtilities.dp(160), WidgetMedia.contentHeightPx(entry.url, null, width));

        MessagesStorage storage = MessagesStorage.getInstance(0);
        // Writes heights for widths 200 to 320 in steps of 20, each width plus 1, and then width
        // 300 again with 700.
        for (int w = 200; w <= 320; w += 20) storage.putWidgetHeight(WEATHER_BOT, 7, w, w + 1, 0, 4);
        storage.putWidgetHeight(WEATHER_BOT, 7, 300, 700, 0, 4);
        drainStorage();
        WidgetMedia.loadState(entry);
        waitFor("the loaded state", () -> entry.stateLoaded);
        @SuppressWarnings("unchecked")
        ArrayList<int[]> stored = (ArrayList<int[]>) storage.getWidgetState(WEATHER_BOT, 7)[1];
        // Only four heights are kept, and the latest write, 300 → 700, comes first.
        assertEquals(4, stored.size());
        assertArrayEquals(new int[]{300, 700, 0}, stored.get(0));
        assertEquals("cache", WidgetMedia.heightSource(entry.url, null, width));
        // Heights are clamped to 50..600 CSS px.
        assertEquals(AndroidUtilities.dp(600), WidgetMedia.contentHeightPx(entry.url, null, width));
        // At 285 dp the nearest stored width is 280, so its height of 281, inside the clamp range,
        // is used as it is.
        assertEquals("cache of width 280", WidgetMedia.heightSource(entry.url, null, AndroidUtilities.dp(285)));
        assertEquals(AndroidUtilities.dp(281), WidgetMedia.contentHeightPx(entry.url, null, AndroidUtilities.dp(285)));
    }
}
