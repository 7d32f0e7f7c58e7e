/*
 * Gathers static helpers for screen measures, main-thread posting, text styling, system bars,
 * picture-in-picture, the keyboard and sharing. density and displaySize are shared state set by
 * checkDisplaySize; dp and dpf2 scale by density, which stays 1 until checkDisplaySize has run
 * with a context. Work for the main thread goes through ApplicationLoader.applicationHandler and
 * is dropped while that handler is null. Version checks guard APIs newer than the device, so those
 * helpers do nothing on older systems.
 */
package org.telegram.messenger;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import java.util.ArrayList;

public class AndroidUtilities {

    /**
     * Pixels per dp; stays 1 until checkDisplaySize reads the display's value.
     */
    public static float density = 1;
    public static Point displaySize = new Point();

    /**
     * Rounds up, so a small size never vanishes: with density 2.625, dp(1) is ceil(2.625) = 3 and
     * dp(0.1) is 1. Zero returns 0 directly.
     */
    public static int dp(float value) {
        if (value == 0) {
            return 0;
        }
        return (int) Math.ceil(density * value);
    }

    /**
     * Must run before dp and displaySize mean anything; it overwrites both from the context's
     * display metrics.
     */
    public static void checkDisplaySize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        density = metrics.density;
        displaySize.set(metrics.widthPixels, metrics.heightPixels);
    }

    public static void runOnUIThread(Runnable runnable) {
        runOnUIThread(runnable, 0);
    }

    public static void runOnUIThread(Runnable runnable, long delay) {
        // Before the handler exists, the runnable is dropped, not queued for later.
        if (ApplicationLoader.applicationHandler == null) {
            return;
        }
        // A delay of 0 still posts the runnable to the next turn of the main loop; it never runs
        // inline, even when called from the main thread.
        if (delay == 0) {
            ApplicationLoader.applicationHandler.post(runnable);
        } else {
            ApplicationLoader.applicationHandler.postDelayed(runnable, delay);
        }
    }

    /**
     * removeCallbacks drops every pending post of this same runnable object, so callers must keep
     * the instance they posted.
     */
    public static void cancelRunOnUIThread(Runnable runnable) {
        if (ApplicationLoader.applicationHandler != null) {
            ApplicationLoader.applicationHandler.removeCallbacks(runnable);
        }
    }

    public static Typeface bold() {
        return Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
    }

    public static Typeface mono() {
        return Typeface.MONOSPACE;
    }

    /**
     * Returns false, with the error logged, when the clipboard can't be reached.
     */
    public static boolean addToClipboard(CharSequence str) {
        try {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) ApplicationLoader.applicationContext.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(android.content.ClipData.newPlainText("label", str));
            return true;
        } catch (Exception e) {
            FileLog.e(e);
        }
        return false;
    }

    // The height of a status bar drawn over the app's window; the window here lies below it.
    public static int statusBarHeight;

    // Refreshes the display size after a configuration change (rotation, resize).
    public static void checkDisplaySize(Context context, Configuration newConfiguration) {
        checkDisplaySize(context);
    }

    public static void removeFromParent(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public static Activity findActivity(Context context) {
        // Unwraps wrapper contexts, such as a themed wrapper around an activity, until an Activity
        // appears; a context that is not a ContextWrapper ends the loop with null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static boolean isInPictureInPictureMode(Activity activity) {
        // Picture-in-picture exists from API 24 (N), so older devices always report false.
        return activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInPictureInPictureMode();
    }

    public static void setPictureInPictureParams(Activity activity, PictureInPictureParams params) {
        // PictureInPictureParams exists from API 26 (O); before that the call is skipped.
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        try {
            activity.setPictureInPictureParams(params);
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    // Params that ask for nothing: no auto-enter, no actions.
    public static void resetPictureInPictureParams(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
            // setAutoEnterEnabled exists only from API 31 (S).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                builder.setAutoEnterEnabled(false);
            }
            builder.setActions(new ArrayList<>());
            setPictureInPictureParams(activity, builder.build());
        }
    }

    // A window that shows video asks for the display's highest refresh rate.
    public static void setPreferredMaxRefreshRate(WindowManager windowManager, View view, WindowManager.LayoutParams params) {
        if (windowManager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        float maxRate = 0;
        // Takes the highest supported rate: among 60, 90 and 120 the result is 120.
        for (float rate : windowManager.getDefaultDisplay().getSupportedRefreshRates()) {
            maxRate = Math.max(maxRate, rate);
        }
        params.preferredRefreshRate = maxRate;
    }

    // m:ss
    public static String formatDuration(long ms) {
        // Minutes are not wrapped at an hour: 3,725,000 ms gives 62 minutes and 5 seconds,
        // "62:05".
        return String.format(java.util.Locale.US, "%d:%02d", ms / 60000, ms / 1000 % 60);
    }

    /**
     * A shared scratch rect; its content lasts only until the next user sets it.
     */
    public static final android.graphics.RectF rectTmp = new android.graphics.RectF();
    // The display's refresh rate, frames per second.
    public static float screenRefreshRate = 60;

    // Whether a copy to the clipboard is confirmed by the app's own bulletin; this client always
    // confirms it.
    public static boolean shouldShowClipboardToast() {
        return true;
    }

    public static int navigationBarHeight;

    /**
     * f = 0 gives a and f = 1 gives b; f outside 0 to 1 goes past the ends, so lerp(10, 20, 0.25f)
     * = 12.5.
     */
    public static float lerp(float a, float b, float f) {
        return a + (b - a) * f;
    }

    /**
     * Like dp, but unrounded: with density 2.625, dpf2(1) is 2.625.
     */
    public static float dpf2(float value) {
        return value == 0 ? 0 : density * value;
    }

    public static void setViewLayoutMargins(View view, int left, int top, int right, int bottom) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Only layout params that carry margins are changed; a view with other params is left as
        // it is.
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).setMargins(left, top, right, bottom);
            view.setLayoutParams(params);
        }
    }

    public static void showKeyboard(View view) {
        if (view == null) {
            return;
        }
        // SHOW_IMPLICIT asks for the keyboard as a soft request, which the system may decline.
        android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding goes through the view's window token, so the view must be attached for this to
        // act.
        if (imm != null && imm.isActive()) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    // Each child view of the group.
    public static void forEachViews(ViewGroup group, androidx.core.util.Consumer<View> consumer) {
        // Visits direct children only, not their descendants.
        for (int i = 0; i < group.getChildCount(); i++) {
            consumer.accept(group.getChildAt(i));
        }
    }

    // The system bars' and display cutout's insets.
    public static androidx.core.graphics.Insets getDefaultWindowInsets(androidx.core.view.WindowInsetsCompat insets, boolean ignoringVisibility) {
        // System bars and display cutout are combined into one inset; ignoringVisibility reports
        // bar sizes even while the bars are hidden.
        int types = androidx.core.view.WindowInsetsCompat.Type.systemBars() | androidx.core.view.WindowInsetsCompat.Type.displayCutout();
        return ignoringVisibility ? insets.getInsetsIgnoringVisibility(types) : insets.getInsets(types);
    }

    // The text with each case-insensitive occurrence of the query in the accent colour, or null
    // when the query doesn't occur.
    public static CharSequence highlightText(CharSequence text, String query, org.telegram.ui.ActionBar.Theme.ResourcesProvider resourcesProvider) {
        // An empty query returns null, the same as no match.
        if (text == null || query == null || query.isEmpty()) {
            return null;
        }
        // Matching runs on a lowercase copy so case is ignored, while the spans are placed on the
        // original text.
        String lower = text.toString().toLowerCase();
        query = query.toLowerCase();
        android.text.SpannableStringBuilder builder = null;
        // Each search resumes after the previous match, so matches don't overlap: "aaa" with query
        // "aa" marks only the first two letters.
        for (int at = lower.indexOf(query); at >= 0; at = lower.indexOf(query, at + query.length())) {
            // The builder is made only at the first match, which is why no match returns null.
            if (builder == null) {
                builder = new android.text.SpannableStringBuilder(text);
            }
            builder.setSpan(new android.text.style.ForegroundColorSpan(org.telegram.ui.ActionBar.Theme.getColor(org.telegram.ui.ActionBar.Theme.key_windowBackgroundWhiteValueText, resourcesProvider)), at, at + query.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    public static void lerp(android.graphics.RectF a, android.graphics.RectF b, float f, android.graphics.RectF to) {
        to.set(lerp(a.left, b.left, f), lerp(a.top, b.top, f), lerp(a.right, b.right, f), lerp(a.bottom, b.bottom, f));
    }

    // Shakes the view sideways, as a field that refuses what was asked of it.
    public static void shakeViewSpring(View view) {
        // Swings 6 dp to each side, then 3 dp, and back to 0 over 300 ms.
        android.animation.ObjectAnimator animator = android.animation.ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0, dp(6), -dp(6), dp(3), -dp(3), 0);
        animator.setDuration(300);
        animator.start();
    }

    private static final java.util.HashMap<String, Typeface> typefaceCache = new java.util.HashMap<>();

    // A font of the app's assets, such as "fonts/rmono.ttf", loaded once.
    public static Typeface getTypeface(String assetPath) {
        // The lock covers both lookup and load, so a font is created once even when threads ask at
        // the same time.
        synchronized (typefaceCache) {
            Typeface typeface = typefaceCache.get(assetPath);
            if (typeface == null) {
                try {
                    typeface = Typeface.createFromAsset(ApplicationLoader.applicationContext.getAssets(), assetPath);
                } catch (Exception e) {
                    FileLog.e(e);
                    // A failed load is not cached, so the next call tries again; this caller gets
                    // the default face.
                    return Typeface.DEFAULT;
                }
                typefaceCache.put(assetPath, typeface);
            }
            return typeface;
        }
    }

    // Where v lies between a and b: 0 at a, 1 at b.
    public static float ilerp(float v, float a, float b) {
        // ilerp(15, 10, 20) is 0.5; values outside a to b give results outside 0 to 1.
        return (v - a) / (b - a);
    }

    public static int lerp(int a, int b, float f) {
        // The cast truncates toward zero: lerp(0, 5, 0.5f) is 2.5, returned as 2.
        return (int) (a + (b - a) * f);
    }

    public static int lerpColor(int a, int b, float f) {
        // f is clamped to 0 to 1, so out-of-range values give a or b exactly.
        return androidx.core.graphics.ColorUtils.blendARGB(a, b, Math.max(0, Math.min(1, f)));
    }

    // The text with its **bold** parts in bold, the markers removed.
    public static android.text.SpannableStringBuilder replaceTags(CharSequence text) {
        android.text.SpannableStringBuilder out = new android.text.SpannableStringBuilder(text);
        int start;
        // Each pass takes the first pair of markers: "a **b** c" has start 2 and end 5, becoming
        // "a b c" with b bold. A lone ** without a partner stops the loop and stays in the text.
        while ((start = out.toString().indexOf("**")) >= 0) {
            int end = out.toString().indexOf("**", start + 2);
            if (end < 0) break;
            // The closing marker is removed first, so start is still valid; removing the opening
            // one then shifts the end left by 2, hence end - 2.
            out.delete(end, end + 2);
            out.delete(start, start + 2);
            out.setSpan(new android.text.style.StyleSpan(Typeface.BOLD), start, end - 2, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return out;
    }
    // The app's cache folder.
    public static java.io.File getCacheDir() {
        java.io.File dir = ApplicationLoader.applicationContext.getCacheDir();
        // Recreates the folder if it has been cleared.
        dir.mkdirs();
        return dir;
    }

    // The bitmap written into the cache as name, shared through the app's file provider; null on failure.
    public static android.net.Uri getBitmapShareUri(android.graphics.Bitmap bitmap, String name, android.graphics.Bitmap.CompressFormat format) {
        java.io.File file = new java.io.File(getCacheDir(), name);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            // Quality 87 applies to lossy formats; PNG ignores it.
            if (!bitmap.compress(format, 87, out)) {
                return null;
            }
            // The authority is the package name plus ".provider", which has to match the provider
            // declared in the app's manifest.
            return androidx.core.content.FileProvider.getUriForFile(ApplicationLoader.applicationContext, ApplicationLoader.applicationContext.getPackageName() + ".provider", file);
        } catch (Exception e) {
            FileLog.e(e);
            return null;
        }
    }

    // A tablet: the smallest screen side is 600dp or more.
    public static boolean isTablet() {
        return ApplicationLoader.applicationContext.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static void setLightNavigationBar(Activity activity, boolean enable) {
        // The light navigation bar flag exists from API 26.
        if (activity != null && Build.VERSION.SDK_INT >= 26) {
            View decor = activity.getWindow().getDecorView();
            int flags = decor.getSystemUiVisibility();
            // Sets or clears this one flag; the other visibility flags are kept.
            decor.setSystemUiVisibility(enable ? flags | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
    }

    public static void setLightStatusBar(android.view.Window window, boolean enable) {
        if (window != null) {
            View decor = window.getDecorView();
            int flags = decor.getSystemUiVisibility();
            decor.setSystemUiVisibility(enable ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    public static Point getRealScreenSize() {
        DisplayMetrics metrics = ApplicationLoader.applicationContext.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    // The text with its **bold** parts set in bold.
    public static CharSequence replaceTags(String str) {
        android.text.SpannableStringBuilder out = new android.text.SpannableStringBuilder();
        // The limit -1 keeps empty pieces, so the odd-indexed pieces are always the ones after an
        // opening marker: "a**b**c" splits into a, b and c, and b is bold.
        String[] parts = str.split("\\*\\*", -1);
        for (int i = 0; i < parts.length; i++) {
            int start = out.length();
            out.append(parts[i]);
            if (i % 2 == 1) {
                out.setSpan(new android.text.style.StyleSpan(Typeface.BOLD), start, out.length(), 0);
            }
        }
        return out;
    }

    public static void adjustSaturationColorMatrix(android.graphics.ColorMatrix colorMatrix, float saturation) {
        android.graphics.ColorMatrix m = new android.graphics.ColorMatrix();
        // Saturation 0 turns the colours grey and 1 leaves them; postConcat applies this after
        // whatever the matrix already does.
        m.setSaturation(saturation);
        colorMatrix.postConcat(m);
    }

    public static void multiplyBrightnessColorMatrix(android.graphics.ColorMatrix colorMatrix, float v) {
        android.graphics.ColorMatrix m = new android.graphics.ColorMatrix();
        // Scales red, green and blue by v and leaves alpha as it is.
        m.setScale(v, v, v, 1f);
        colorMatrix.postConcat(m);
    }

    // A dialog's navigation bar colour.
    public static void setNavigationBarColor(android.app.Dialog dialog, int color, boolean animated) {
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setNavigationBarColor(color);
        }
    }

    public static void setLightNavigationBar(android.app.Dialog dialog, boolean enable) {
        if (dialog != null && dialog.getWindow() != null && Build.VERSION.SDK_INT >= 26) {
            View decor = dialog.getWindow().getDecorView();
            int flags = decor.getSystemUiVisibility();
            decor.setSystemUiVisibility(enable ? flags | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
    }

    // The text between the first pair of ** becomes a link that runs onClick; the marks go.
    public static android.text.SpannableStringBuilder replaceSingleTag(String str, Runnable onClick) {
        // The closing marker is searched only after the opening one; both are needed, or the
        // string comes back unstyled.
        int start = str.indexOf("**"), end = start < 0 ? -1 : str.indexOf("**", start + 2);
        if (start < 0 || end < 0) return new android.text.SpannableStringBuilder(str);
        // Both markers are cut; the link's end is end - 2 because the opening marker before it was
        // removed.
        android.text.SpannableStringBuilder text = new android.text.SpannableStringBuilder(str.substring(0, start) + str.substring(start + 2, end) + str.substring(end + 2));
        text.setSpan(new android.text.style.ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (onClick != null) onClick.run();
            }
        }, start, end - 2, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    // "first last" with the words that start with the query in the blue of links.
    public static CharSequence generateSearchName(String name, String name2, String q) {
        if (name == null && name2 == null) return "";
        // The second name is joined with a space only when it is non-empty.
        String full = name == null ? name2 : name2 == null || name2.isEmpty() ? name : name + " " + name2;
        android.text.SpannableStringBuilder builder = new android.text.SpannableStringBuilder(full);
        String lower = full.toLowerCase(), query = q == null ? "" : q.trim().toLowerCase();
        if (query.isEmpty()) return builder;
        // Steps one character at a time so overlapping matches are found, but only those at a word
        // start, at index 0 or after a space, are coloured.
        for (int index = lower.indexOf(query); index >= 0; index = lower.indexOf(query, index + 1)) {
            if (index == 0 || lower.charAt(index - 1) == ' ') {
                builder.setSpan(new android.text.style.ForegroundColorSpan(org.telegram.ui.ActionBar.Theme.getColor(org.telegram.ui.ActionBar.Theme.key_windowBackgroundWhiteBlueText)), index, index + query.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return builder;
    }

    // The window draws under the system bars; the content takes the insets itself.
    public static void enableEdgeToEdge(android.view.Window window) {
        if (window != null) androidx.core.view.WindowCompat.setDecorFitsSystemWindows(window, false);
    }

    public static void setLightNavigationBar(View view, boolean enable) {
        if (view != null && Build.VERSION.SDK_INT >= 26) {
            int flags = view.getSystemUiVisibility();
            view.setSystemUiVisibility(enable ? flags | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
    }

    // Whether a window can be shown over the context's activity now (it is not finishing).
    public static boolean isSafeToShow(android.content.Context context) {
        android.app.Activity activity = findActivity(context);
        // When no activity can be found, the context counts as able to show a window.
        return activity == null || !activity.isFinishing() && !activity.isDestroyed();
    }

    // How bright a colour looks, 0 to 1 (the ITU-R BT.601 weights).
    public static float computePerceivedBrightness(int color) {
        // The weights add to 1, so white gives 1.0, black 0 and pure green 0.587.
        return (android.graphics.Color.red(color) * 0.299f + android.graphics.Color.green(color) * 0.587f + android.graphics.Color.blue(color) * 0.114f) / 255f;
    }
}
