package org.telegram.messenger;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

public class ImageLoader {

    // The image at path (or uri), sampled down by powers of two to fit maxWidth x maxHeight (with
    // useMaxScale, to fit the larger ratio); null when it can't be read.
    public static Bitmap loadBitmap(String path, Uri uri, float maxWidth, float maxHeight, boolean useMaxScale) {
        if (path == null && uri != null && "file".equals(uri.getScheme())) path = uri.getPath();
        if (path == null) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) return null;
        float scaleW = options.outWidth / maxWidth, scaleH = options.outHeight / maxHeight;
        float scale = useMaxScale ? Math.max(scaleW, scaleH) : Math.min(scaleW, scaleH);
        int sample = 1;
        while (sample * 2 <= scale) sample *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return decode(path, options);
    }

    // Decodes through a stream of our own (which closes as any stream does).
    public static Bitmap decode(String path, BitmapFactory.Options options) {
        try (java.io.InputStream in = new java.io.FileInputStream(path)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (java.io.IOException e) {
            return null;
        }
    }
}
