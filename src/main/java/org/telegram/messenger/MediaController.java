package org.telegram.messenger;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class MediaController {

    // Copies the file into the gallery (the shared pictures folder) as name, off the main thread;
    // onSaved gets the saved file's uri on the main thread, null on failure.
    public static void saveFile(String fullPath, Context context, int type, String name, String mime, Utilities.Callback<Uri> onSaved, boolean showProgress) {
        if (fullPath == null) return;
        Utilities.globalQueue.postRunnable(() -> {
            File dir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES);
            File out = new File(dir, name != null ? name : new File(fullPath).getName());
            Uri uri = null;
            dir.mkdirs();
            try (InputStream in = new FileInputStream(fullPath); OutputStream os = new FileOutputStream(out)) {
                kotlin.io.ByteStreamsKt.copyTo(in, os, 8192);
                uri = Uri.fromFile(out);
                MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{out.getAbsolutePath()}, new String[]{mime}, null);
            } catch (Exception e) {
                FileLog.e(e);
            }
            Uri saved = uri;
            if (onSaved != null) AndroidUtilities.runOnUIThread(() -> onSaved.run(saved));
        });
    }
}
