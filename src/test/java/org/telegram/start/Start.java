package org.telegram.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.ui.LaunchActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

/**
 * The program's start: runs LaunchActivity as Android would (the launcher intent, or a VIEW intent
 * when -Dlink is given), plays the steps of -Dsteps (separated by ';': tap:TEXT, hold:TEXT:MS,
 * type:TEXT, back, wait:MS) and after each writes target/screens/NN-step.png and prints the visible
 * texts. The microphone speaks the Microphone's line.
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
        Microphone.install();
        Activity activity = Robolectric.buildActivity(LaunchActivity.class, intent).setup().get();
        settle(500);
        show(activity, 0, "start");
        String[] steps = System.getProperty("steps", "").split(";");
        int n = 1;
        for (String step : steps) {
            step = step.trim();
            if (step.isEmpty()) continue;
            play(activity, step);
            settle(500);
            show(activity, n++, step);
        }
    }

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
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static View top(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    public static void play(Activity activity, String step) {
        View root = top(activity);
        if (step.startsWith("tap:")) {
            View view = find(root, step.substring(4));
            if (view == null) throw new AssertionError("no view shows " + step.substring(4));
            int[] at = new int[2];
            view.getLocationInWindow(at);
            float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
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
        } else if (step.startsWith("wait:")) {
            settle(Long.parseLong(step.substring(5)));
        } else {
            throw new AssertionError("unknown step " + step);
        }
    }

    // The shown view whose text (or description) is the given text; a partial match if none is whole.
    public static View find(View root, String text) {
        View partial = null;
        for (View view : shown(root)) {
            CharSequence shown = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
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
            }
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
        File dir = new File("target/screens");
        dir.mkdirs();
        String name = String.format("%02d-%s.png", n, step.replaceAll("[^A-Za-z0-9]+", "_"));
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
