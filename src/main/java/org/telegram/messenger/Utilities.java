/*
 * Shared helpers: the app's random source and two background queues, clamps, small callback
 * interfaces for passing code around, hashing and hex conversion, and an in-place bitmap blur that
 * runs horizontal then vertical box passes through a scratch array.
 */
package org.telegram.messenger;

import java.security.SecureRandom;

public class Utilities {

    public static SecureRandom random = new SecureRandom();
    public static volatile DispatchQueue stageQueue = new DispatchQueue("stageQueue");
    public static volatile DispatchQueue globalQueue = new DispatchQueue("globalQueue");

    /**
     * Arguments run value, max, min, and min wins over max: clamp(5, 3, 0) gives 3 and clamp(-2,
     * 3, 0) gives 0; with max below min the result is always min.
     */
    public static int clamp(int value, int maxValue, int minValue) {
        return Math.max(Math.min(value, maxValue), minValue);
    }

    public static float clamp(float value, float maxValue, float minValue) {
        return Math.max(Math.min(value, maxValue), minValue);
    }

    public static double clamp(double value, double maxValue, double minValue) {
        return Math.max(Math.min(value, maxValue), minValue);
    }

    public static float clamp01(float value) {
        return clamp(value, 1f, 0f);
    }

    public interface Callback<T> {
        void run(T arg);
    }

    public interface Callback2<T, T2> {
        void run(T arg, T2 arg2);
    }

    public interface CallbackReturn<Arg, ReturnType> {
        ReturnType run(Arg arg);
    }

    public interface Callback5<T, T2, T3, T4, T5> {
        void run(T arg, T2 arg2, T3 arg3, T4 arg4, T5 arg5);
    }

    public interface Callback5Return<T, T2, T3, T4, T5, ReturnType> {
        ReturnType run(T arg, T2 arg2, T3 arg3, T4 arg4, T5 arg5);
    }

    // The lowercase hex MD5 of the string's UTF-8 bytes; null on failure.
    public static String MD5(String md5) {
        if (md5 == null) {
            return null;
        }
        try {
            byte[] array = java.security.MessageDigest.getInstance("MD5").digest(md5.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : array) {
                // Masking to 0..255 and padding to two digits gives exactly 32 characters for the
                // 16-byte digest.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            FileLog.e(e);
        }
        return null;
    }

    public interface Callback0Return<ReturnType> {
        ReturnType run();
    }

    public interface Callback3<T, T2, T3> {
        void run(T arg, T2 arg2, T3 arg3);
    }

    // Blurs the bitmap in place: box blurs of the radius, run three times each way, which come
    // close to a Gaussian.
    public static void stackBlurBitmap(android.graphics.Bitmap bitmap, int radius) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        if (radius < 1 || w < 1 || h < 1) {
            return;
        }
        // Two arrays are needed because each output pixel averages its neighbours from the input;
        // writing into the same array would feed already averaged values into the next pixels.
        int[] pixels = new int[w * h], tmp = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 3; pass++) {
            // The first call walks rows (lines of w pixels, 1 apart, w between rows), the second
            // walks columns (lines of h pixels, w apart, 1 between columns), so each pass ends
            // back in pixels.
            boxBlur(pixels, tmp, w, h, radius, 1, w);
            boxBlur(tmp, pixels, h, w, radius, w, 1);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    // One pass along lines of n pixels (step apart), lines lineStep apart.
    private static void boxBlur(int[] from, int[] to, int n, int lines, int r, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < n; i++) {
                int a = 0, rr = 0, g = 0, b = 0, count = 0;
                // The window is clipped at the edges and count shrinks with it: with r = 2, pixel
                // 0 averages pixels 0 to 2, so count is 3.
                for (int k = Math.max(0, i - r); k <= Math.min(n - 1, i + r); k++) {
                    int c = from[base + k * step];
                    // The unsigned shift keeps alpha in 0..255 even when its top bit makes the int
                    // negative.
                    a += c >>> 24;
                    rr += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    count++;
                }
                to[base + i * step] = (a / count) << 24 | (rr / count) << 16 | (g / count) << 8 | b / count;
            }
        }
    }

    // The distance between two points.
    public static float dist(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x2 - x1, y2 - y1);
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // Uppercase, two digits per byte.
        for (byte b : bytes) sb.append(String.format("%02X", b));
        return sb.toString();
    }

    public static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // An odd-length string drops its last character; a non-hex pair throws
            // NumberFormatException.
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
