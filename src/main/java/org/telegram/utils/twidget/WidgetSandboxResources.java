package org.telegram.utils.twidget;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// The widget engine's base directory, and the one thread that runs its blocking work (creating
// and destroying sessions).
public final class WidgetSandboxResources {

    public static final ExecutorService IO = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "WidgetSandboxIO");
        thread.setDaemon(true);
        return thread;
    });

    // The directory the engine resolves a widget's relative URLs against.
    public static File prepare(Context context) throws IOException {
        File dir = new File(context.getFilesDir(), "widget-sandbox");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Can't create " + dir);
        }
        return dir;
    }
}
