package org.telegram.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.PictureInPictureParams;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.text.Layout;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import app.velmevel.pillstack.ExchangeRates;
import app.velmevel.player.OnlineLyrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.MessagesController;
import org.telegram.server.LyricsServer;
import org.telegram.messenger.RichMessageLayout;
import org.telegram.server.RatesServer;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.Cells.ChatMessageCell;
import org.telegram.ui.Cells.TextSelectionHelper;
import org.telegram.utils.pip.PipCoordinator;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The program's start: runs LaunchActivity as Android would (the launcher intent, or a VIEW intent
 * when -Dlink is given), plays the steps of -Dsteps (separated by ';': tap:TEXT, hold:TEXT:MS,
 * type:TEXT, back, wait:MS, swipe:up, swipe:down, crash — an uncaught exception — restart, which
 * closes the app and starts it again; home leaves the app; drag:DX,DY, pinch:FACTOR and tapat:X,Y
 * (dp, X < 0 from the right) act on the floating window, tapat on the screen when there is none, and
 * drag:TEXT:DY drags the handle of the list row showing TEXT by DY dp when there is none; slide:TEXT:FRACTION drags the slider described by TEXT to that
 * fraction of its width) and after each writes target/screens/NN-step.png and prints the
 * visible texts. The microphone speaks the Microphone's line.
 * Run by: mvn test -Dtest=Start -Dsteps="tap:Settings;back"
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        intent.setClassName(ApplicationLoader.applicationContext, LaunchActivity.class.getName());
        // -Dlocale=de-DE: the device's language and region, as its settings set them.
        String locale = System.getProperty("locale", "");
        if (!locale.isEmpty()) RuntimeEnvironment.setQualifiers("+b+" + locale.replace('-', '+'));
        RatesServer rates = RatesServer.start();
        MessagesController.getGlobalMainSettings().edit().putString(ExchangeRates.URL_KEY, rates.url()).commit();
        LyricsServer lyrics = LyricsServer.start();
        MessagesController.getGlobalMainSettings().edit().putString(OnlineLyrics.URL_KEY, lyrics.url()).commit();
        // A device that has picture-in-picture.
        shadowOf(ApplicationLoader.applicationContext.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        Microphone.install();
        grantCamera(System.getProperty("camera", ""));
        // Frames come as the clock moves, 16 ms apart, so that an animation that asks for frames
        // for as long as it shows (the wallet's sticker hint) does not hold the clock still.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        org.robolectric.shadows.ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        controller = Robolectric.buildActivity(LaunchActivity.class, intent).setup();
        Activity activity = controller.get();
        settle(500);
        show(activity, 0, "start");
        String[] steps = System.getProperty("steps", "").split(";");
        int n = 1;
        for (String step : steps) {
            step = step.trim();
            if (step.isEmpty()) continue;
            if (step.equals("restart")) {
                controller.pause().stop().destroy();
                controller = Robolectric.buildActivity(LaunchActivity.class, intent).setup();
                activity = controller.get();
            } else {
                play(activity, step);
            }
            settle(500);
            show(activity, n++, step);
        }
        rates.stop();
        lyrics.stop();
    }

    public static ActivityController<LaunchActivity> controller;

    public static void settle(long ms) {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        shadowOf(Looper.getMainLooper()).idle();
        // Background threads (the recorder's) answer in real time: give them a moment.
        for (int i = 0; i < 10; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
            // with frames on the clock (the start), what they answer is laid out in the next frame
            if (org.robolectric.shadows.ShadowChoreographer.isPaused()) shadowOf(Looper.getMainLooper()).idleFor(org.robolectric.shadows.ShadowChoreographer.getFrameDelay());
            else shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static View top(Activity activity) {
        // A popup window (options, a picker) is over everything else.
        View popup = popupWindow();
        if (popup != null) return popup;
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.getWindow().getDecorView().getVisibility() == View.VISIBLE ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    public static void play(Activity activity, String step) {
        View root = top(activity);
        if (step.startsWith("tap:")) {
            View view = find(root, step.substring(4));
            float[] inWidget = view == null ? findInWidget(root, step.substring(4)) : null;
            if (view == null && inWidget == null) throw new AssertionError("no view shows " + step.substring(4));
            int[] at = new int[2];
            if (view != null) view.getLocationInWindow(at);
            float x = view != null ? at[0] + view.getWidth() / 2f : inWidget[0], y = view != null ? at[1] + view.getHeight() / 2f : inWidget[1];
            long now = SystemClock.uptimeMillis();
            root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        } else if (step.startsWith("hold:")) {
            // hold:TEXT:MS presses the view that shows TEXT for MS milliseconds
            int colon = step.lastIndexOf(':');
            View view = find(root, step.substring(5, colon));
            if (view == null) throw new AssertionError("no view shows " + step.substring(5, colon));
            int[] at = new int[2];
            view.getLocationInWindow(at);
            float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
            long down = SystemClock.uptimeMillis();
            root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
            Microphone.instance.awaitRecording();
            Microphone.instance.speak(Long.parseLong(step.substring(colon + 1)));
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        } else if (step.startsWith("type:")) {
            View focused = root.findFocus();
            if (!(focused instanceof EditText)) throw new AssertionError("no focused field");
            EditText field = (EditText) focused;
            field.getText().insert(Math.max(0, field.getSelectionEnd()), step.substring(5));
        } else if (step.equals("back")) {
            root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else if (step.equals("crash")) {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("crash step"));
        } else if (step.equals("home")) {
            home(controller);
        } else if (step.startsWith("drag:") && step.indexOf(':', 5) > 0 && floatingWindows().isEmpty()) {
            int colon = step.lastIndexOf(':');
            dragRow(root, step.substring(5, colon), Float.parseFloat(step.substring(colon + 1)));
        } else if (step.startsWith("drag:")) {
            String[] d = step.substring(5).split(",");
            drag(floatingWindow(), Float.parseFloat(d[0]), Float.parseFloat(d[1]));
        } else if (step.startsWith("pinch:")) {
            pinch(floatingWindow(), Float.parseFloat(step.substring(6)));
        } else if (step.startsWith("tapat:")) {
            String[] d = step.substring(6).split(",");
            tapAt(floatingWindows().isEmpty() ? root : floatingWindow(), Float.parseFloat(d[0]), Float.parseFloat(d[1]));
        } else if (step.startsWith("wait:")) {
            // Real time passes with the clock, a slice at a time, for work off the main thread (a fetch,
            // the camera) to finish and for what it hands back to run on the clock.
            long ms = Long.parseLong(step.substring(5));
            for (long left = ms; left > 0; left -= 50) {
                java.util.concurrent.locks.LockSupport.parkNanos(Math.min(left, 50) * 1_000_000L);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(left, 50)));
            }
            settle(0);
        } else if (step.startsWith("slide:")) {
            int colon = step.lastIndexOf(':');
            slide(root, step.substring(6, colon), Float.parseFloat(step.substring(colon + 1)));
        } else if (step.equals("swipe:up") || step.equals("swipe:down")) {
            swipe(root, step.equals("swipe:up"));
        } else {
            throw new AssertionError("unknown step " + step);
        }
    }

    // Drags a finger over the middle of the window, up to scroll a list on or down to scroll back,
    // and lets the lists come to rest (a fling, a snap) before the next step.
    public static void swipe(View root, boolean up) {
        float x = root.getWidth() / 2f, from = root.getHeight() * (up ? 0.75f : 0.25f), to = root.getHeight() * (up ? 0.25f : 0.75f);
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, from, 0));
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 30, MotionEvent.ACTION_MOVE, x, from + (to - from) * i / 10, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 330, MotionEvent.ACTION_UP, x, to, 0));
        for (int i = 0; i < 600 && moving(root); i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    private static boolean moving(View root) {
        for (View view : shown(root)) {
            if (view instanceof androidx.recyclerview.widget.RecyclerView && ((androidx.recyclerview.widget.RecyclerView) view).getScrollState() != androidx.recyclerview.widget.RecyclerView.SCROLL_STATE_IDLE) return true;
        }
        return false;
    }

    // The shown view whose text (or description) is the given text; a partial match if none is whole.
    public static View find(View root, String text) {
        View partial = null;
        for (View view : shown(root)) {
            CharSequence shown = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
            // An empty field shows its hint.
            if (view instanceof TextView && shown.length() == 0) shown = ((TextView) view).getHint();
            if (shown == null) shown = drawnText(view);
            if (shown == null) continue;
            if (shown.toString().equals(text)) return view;
            if (partial == null && shown.toString().contains(text)) partial = view;
        }
        return partial;
    }

    public static ArrayList<View> shown(View root) {
        ArrayList<View> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, ArrayList<View> out) {
        if (!view.isShown()) return;
        out.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    public static void show(Activity activity, int n, String step) throws Exception {
        View root = top(activity);
        System.out.println("== " + n + " " + step);
        for (View view : shown(root)) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            } else if (drawnText(view) != null) {
                System.out.println("  " + drawnText(view));
            }
        }
        for (String text : widgetTexts(root)) {
            System.out.println("  [widget] " + text);
        }
        if (activity.isInPictureInPictureMode()) {
            System.out.println("  [picture-in-picture]");
        }
        for (View window : floatingWindows()) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            System.out.println("  [floating window at " + params.x + "," + params.y + ", " + window.getWidth() + "x" + window.getHeight() + "]");
        }
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (root != decor) {
            int[] at = new int[2];
            root.getLocationOnScreen(at);
            canvas.drawColor(0x66000000);
            canvas.translate(at[0], at[1]);
            root.draw(canvas);
        }
        for (View window : floatingWindows()) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            canvas.save();
            canvas.translate(params.x, params.y);
            window.draw(canvas);
            canvas.restore();
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        String name = String.format("%02d-%s.png", n, step.replaceAll("[^A-Za-z0-9]+", "_"));
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    // The user leaves the app. Android puts the activity in picture-in-picture when it asked for
    // that (its picture-in-picture content is the candidate), else stops it.
    public static void home(ActivityController<? extends Activity> controller) {
        Activity activity = controller.get();
        controller.userLeaving();
        boolean pip = PipCoordinator.getInstance().systemHost.candidate != null;
        if (pip) {
            activity.enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
        }
        controller.pause();
        if (pip) {
            activity.onPictureInPictureModeChanged(true, activity.getResources().getConfiguration());
        } else {
            controller.stop();
        }
    }

    // The windows that the app added besides its activity and dialogs (the floating window).
    @SuppressWarnings("unchecked")
    public static List<View> floatingWindows() {
        ArrayList<View> out = new ArrayList<>();
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            java.lang.reflect.Field field = global.getDeclaredField("mViews");
            field.setAccessible(true);
            for (View view : new ArrayList<>((List<View>) field.get(instance))) {
                if (!view.getClass().getName().endsWith("DecorView") && view.isAttachedToWindow()) {
                    out.add(view);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return out;
    }

    // The last popup window shown, or null.
    public static View popupWindow() {
        View popup = null;
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            java.lang.reflect.Field field = global.getDeclaredField("mViews");
            field.setAccessible(true);
            for (View view : new ArrayList<>((List<View>) field.get(instance))) {
                if (view.getClass().getName().endsWith("PopupDecorView") && view.isAttachedToWindow() && view.isShown()) {
                    popup = view;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return popup;
    }

    public static View floatingWindow() {
        List<View> windows = floatingWindows();
        if (windows.isEmpty()) throw new AssertionError("no floating window");
        return windows.get(windows.size() - 1);
    }

    // A touch at screen points, given to the window where it is now.
    private static MotionEvent touch(View window, long downTime, long time, int action, float[][] points) {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        MotionEvent event = MotionEvent.obtain(downTime, time, action, points.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        event.offsetLocation(-params.x, -params.y);
        return event;
    }

    private static void send(View window, MotionEvent event) {
        window.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    private static float[] center(View window) {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        return new float[]{params.x + window.getWidth() / 2f, params.y + window.getHeight() / 2f};
    }

    // Drags the window from its centre by dx, dy (px) in steps, and lets go.
    public static void drag(View window, float dx, float dy) {
        float[] c = center(window);
        long down = SystemClock.uptimeMillis();
        send(window, touch(window, down, down, MotionEvent.ACTION_DOWN, new float[][]{c}));
        for (int i = 1; i <= 10; i++) {
            send(window, touch(window, down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, new float[][]{{c[0] + dx * i / 10, c[1] + dy * i / 10}}));
        }
        send(window, touch(window, down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, new float[][]{{c[0] + dx, c[1] + dy}}));
    }

    // Two fingers about the window's centre move apart (or together) until their distance is
    // factor times the first.
    public static void pinch(View window, float factor) {
        float[] c = center(window);
        // The fingers start far enough apart for the platform to take it as a pinch.
        float half = Math.max(window.getWidth() / 4f, ViewConfiguration.get(window.getContext()).getScaledMinimumScalingSpan() * 0.55f), spread = half;
        long down = SystemClock.uptimeMillis();
        send(window, touch(window, down, down, MotionEvent.ACTION_DOWN, new float[][]{{c[0] - half, c[1]}}));
        send(window, touch(window, down, SystemClock.uptimeMillis(), MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[][]{{c[0] - half, c[1]}, {c[0] + half, c[1]}}));
        for (int i = 1; i <= 10; i++) {
            spread = half * (1 + (factor - 1) * i / 10f);
            send(window, touch(window, down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, new float[][]{{c[0] - spread, c[1]}, {c[0] + spread, c[1]}}));
        }
        send(window, touch(window, down, SystemClock.uptimeMillis(), MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[][]{{c[0] - spread, c[1]}, {c[0] + spread, c[1]}}));
        send(window, touch(window, down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, new float[][]{{c[0] - spread, c[1]}}));
    }

    // A tap at x, y dp from the window's top left corner; a negative x counts from its right edge.
    public static void tapAt(View window, float xDp, float yDp) {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        float density = window.getResources().getDisplayMetrics().density;
        float x = params.x + (xDp < 0 ? window.getWidth() + xDp * density : xDp * density), y = params.y + yDp * density;
        long down = SystemClock.uptimeMillis();
        send(window, touch(window, down, down, MotionEvent.ACTION_DOWN, new float[][]{{x, y}}));
        send(window, touch(window, down, down + 50, MotionEvent.ACTION_UP, new float[][]{{x, y}}));
    }

    // Drags a finger along the slider (a view that is not a text, described by text) from its
    // start to the given fraction of its width, and lets go.
    public static void slide(View root, String text, float fraction) {
        View bar = null;
        for (View view : shown(root)) {
            if (!(view instanceof TextView) && view.getContentDescription() != null && text.contentEquals(view.getContentDescription())) bar = view;
        }
        if (bar == null) throw new AssertionError("no slider " + text);
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        float y = at[1] + bar.getHeight() / 2f, from = at[0] + 1, to = at[0] + bar.getWidth() * fraction;
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 30, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 330, MotionEvent.ACTION_UP, to, y, 0));
    }

    // Drags the list row that shows the text by its handle (at the row's end) dy dp down (up when
    // negative), a frame between moves, and lets go.
    public static void dragRow(View root, String text, float dyDp) {
        View row = find(root, text);
        while (row != null && !(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            row = row.getParent() instanceof View ? (View) row.getParent() : null;
        }
        if (row == null) throw new AssertionError("no list row shows " + text);
        int[] at = new int[2];
        row.getLocationInWindow(at);
        float density = row.getResources().getDisplayMetrics().density;
        float x = at[0] + row.getWidth() - 24 * density, y = at[1] + row.getHeight() / 2f, dy = dyDp * density;
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    // The texts the live widgets of the shown message cells offer to selection, one per paragraph.
    public static List<String> widgetTexts(View root) {
        ArrayList<String> out = new ArrayList<>();
        for (View cell : shown(root)) {
            for (TextSelectionHelper.TextLayoutBlock block : widgetBlocks(cell)) {
                out.add(block.getLayout().getText().toString().trim());
            }
        }
        return out;
    }

    private static List<TextSelectionHelper.TextLayoutBlock> widgetBlocks(View view) {
        ArrayList<TextSelectionHelper.TextLayoutBlock> out = new ArrayList<>();
        if (view instanceof ChatMessageCell && ((ChatMessageCell) view).getRichLayout() != null) {
            for (RichMessageLayout.RichBlock block : ((ChatMessageCell) view).getRichLayout().blocks) {
                if (block.getText() != null) out.addAll(Arrays.asList(block.getText()));
            }
        }
        return out;
    }

    // The middle of the given text in a live widget, in window coordinates, or null.
    public static float[] findInWidget(View root, String text) {
        for (View cell : shown(root)) {
            for (TextSelectionHelper.TextLayoutBlock block : widgetBlocks(cell)) {
                Layout layout = block.getLayout();
                int start = layout.getText().toString().indexOf(text);
                if (start < 0) continue;
                int line = layout.getLineForOffset(start);
                int[] at = new int[2];
                cell.getLocationInWindow(at);
                float x = (layout.getPrimaryHorizontal(start) + layout.getLineRight(line)) / 2;
                return new float[]{at[0] + block.getX() + x, at[1] + block.getY() + (layout.getLineTop(line) + layout.getLineTop(line + 1)) / 2f};
            }
        }
        return null;
    }

    // The texts a list row draws itself (not through text views), joined by " · "; null for other
    // views and for a row that draws none.
    public static String drawnText(View view) {
        if (view instanceof TextView || !(view.getParent() instanceof androidx.recyclerview.widget.RecyclerView) || view.getContentDescription() != null) return null;
        StringBuilder out = new StringBuilder();
        // As large as the view: a layout draws only the lines within the clip.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)) {
            private float lastY = Float.NaN;

            private void add(CharSequence text, float y) {
                if (text.length() == 0) return;
                float[] point = {0, y};
                getMatrix().mapPoints(point);
                if (out.length() > 0 && point[1] != lastY) out.append(" · ");
                lastY = point[1];
                out.append(text);
            }

            @Override public void drawText(char[] text, int index, int count, float x, float y, android.graphics.Paint paint) { add(new String(text, index, count), y); }
            @Override public void drawText(String text, float x, float y, android.graphics.Paint paint) { add(text, y); }
            @Override public void drawText(String text, int start, int end, float x, float y, android.graphics.Paint paint) { add(text.substring(start, end), y); }
            @Override public void drawText(CharSequence text, int start, int end, float x, float y, android.graphics.Paint paint) { add(text.subSequence(start, end), y); }
            @Override public void drawTextRun(char[] text, int index, int count, int contextIndex, int contextCount, float x, float y, boolean isRtl, android.graphics.Paint paint) { add(new String(text, index, count), y); }
            @Override public void drawTextRun(CharSequence text, int start, int end, int contextStart, int contextEnd, float x, float y, boolean isRtl, android.graphics.Paint paint) { add(text.subSequence(start, end), y); }
        };
        try {
            java.lang.reflect.Method onDraw = View.class.getDeclaredMethod("onDraw", Canvas.class);
            onDraw.setAccessible(true);
            onDraw.invoke(view, canvas);
        } catch (ReflectiveOperationException e) {
            return null;
        }
        return out.length() > 0 ? out.toString() : null;
    }

    // A device with a camera (that sees the picture in the given file, if any) and photos that the
    // user lets the app use.
    public static void grantCamera(String image) {
        shadowOf(ApplicationLoader.applicationContext.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf((android.app.Application) ApplicationLoader.applicationContext).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_MEDIA_VIDEO);
        if (!image.isEmpty()) {
            MessagesController.getGlobalMainSettings().edit().putString(org.telegram.device.CameraDevice.IMAGE_KEY, new File(image).getAbsolutePath()).commit();
        }
    }
}
