/*
 * Resolves an artwork URL for a music message through three tiers: an in-memory LRU keyed by the
 * query key, then URL and miss files under the app cache directory, then an online lookup via
 * OnlineLyrics. fetch builds the query and records the caller in pending. It runs load on the
 * background queue, then posts finish to the UI thread, which fills memory and calls every waiting
 * callback. pending is a plain HashMap written by both fetch and finish, so fetch should be called
 * on the UI thread as well.
 */
package app.velmevel.player;

import android.text.TextUtils;
import android.util.LruCache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.DispatchQueue;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.Utilities;

/**
 * Resolves artwork URLs for music messages through {@link OnlineLyrics}.
 *
 * <p>Found URLs are cached in memory and on disk; misses are remembered on disk for a while
 * so the same track is not repeatedly re-queried.
 */
public abstract class PlayerArtwork {
    /**
     * An empty string records a lookup that found nothing, so fetch skips the key while cached
     * still returns null.
     */
    public static final LruCache<String, String> memory = new LruCache<>(128);
    /**
     * A key is present only while its load is in flight; later fetches for that key join its list
     * instead of starting another load.
     */
    public static final HashMap<String, ArrayList<Callback>> pending = new HashMap<>();
    public static final DispatchQueue queue = new DispatchQueue("playerArtwork");
    /**
     * 72 hours in milliseconds; a miss file younger than this suppresses the online lookup.
     */
    private static final long miss = 1000L * 60L * 60L * 72L;

    public interface Callback {
        void onResult(String artworkUrl);
    }

    @Nullable
    public static OnlineLyrics.Query query(@Nullable MessageObject messageObject) {
        // Voice notes and round videos have no track metadata, so they never get artwork.
        if (messageObject == null || messageObject.isVoice() || messageObject.isRoundVideo()) {
            return null;
        }
        var query = new OnlineLyrics.Query(
                messageObject.getMusicAuthor(false),
                messageObject.getMusicTitle(false),
                null,
                (int) Math.round(messageObject.getDuration())
        );
        return query.valid() ? query : null;
    }

    @Nullable
    public static String cached(@Nullable MessageObject messageObject) {
        var query = query(messageObject);
        var value = query == null ? null : memory.get(query.key());
        return TextUtils.isEmpty(value) ? null : value;
    }

    /**
     * Returns without calling the callback when there is no valid query or the key is already in
     * memory, including a remembered miss.
     */
    public static void fetch(@Nullable MessageObject messageObject, @NonNull Callback callback) {
        var query = query(messageObject);
        if (query == null) {
            return;
        }
        var key = query.key();
        if (memory.get(key) != null) {
            return;
        }
        var callbacks = pending.get(key);
        if (callbacks != null) {
            callbacks.add(callback);
            return;
        }
        callbacks = new ArrayList<>();
        callbacks.add(callback);
        pending.put(key, callbacks);
        queue.postRunnable(() -> {
            String result = null;
            boolean cache = false;
            try {
                result = load(query, key);
                cache = true;
            } catch (Throwable error) {
                FileLog.e(error);
            }
            final String artworkUrl = result;
            final boolean shouldCache = cache;
            AndroidUtilities.runOnUIThread(() -> finish(key, artworkUrl, shouldCache));
        });
    }

    public static void finish(String key, String value, boolean cache) {
        if (cache) {
            // A miss is stored as an empty string because LruCache rejects null values.
            memory.put(key, value != null ? value : "");
        }
        var waiting = pending.remove(key);
        // Callbacks run only for a found URL; on a miss or an error the waiters are dropped
        // without a call.
        if (waiting != null && value != null) {
            for (int i = 0, n = waiting.size(); i < n; i++) {
                waiting.get(i).onResult(value);
            }
        }
    }

    @Nullable
    public static File directory() {
        var folder = new File(ApplicationLoader.applicationContext.getCacheDir(), "player_artwork");
        // Returns null if the folder cannot be created, and load then works without any disk
        // cache.
        return folder.exists() || folder.mkdirs() ? folder : null;
    }

    @Nullable
    public static String load(OnlineLyrics.Query query, String key) throws IOException, JSONException {
        var folder = directory();
        // Hashing turns an arbitrary key into a fixed, filename-safe name shared by the .url and
        // .none files.
        var hash = Utilities.MD5(key);
        var urlFile = folder == null ? null : new File(folder, hash + ".url");
        var missFile = folder == null ? null : new File(folder, hash + ".none");
        // An empty or non-https URL file is ignored, and the code falls through to the miss check
        // and the network.
        if (urlFile != null && urlFile.length() > 0) {
            var cached = read(urlFile);
            if (cached != null) {
                return cached;
            }
        }
        if (missFile != null && missFile.exists() && System.currentTimeMillis() - missFile.lastModified() < miss) {
            return null;
        }

        var artworkUrl = OnlineLyrics.findArtwork(query);
        if (artworkUrl != null && urlFile != null) {
            try (var output = new FileOutputStream(urlFile)) {
                output.write(artworkUrl.getBytes(StandardCharsets.UTF_8));
            }
        } else if (artworkUrl == null && missFile != null) {
            // The zero-length file's modification time starts the 72-hour miss window.
            new FileOutputStream(missFile).close();
        }
        return artworkUrl;
    }

    @Nullable
    public static String read(File file) throws IOException {
        // Reads at most 2048 bytes; for a 5000-byte file only the first 2048 are decoded.
        var data = new byte[(int) Math.min(file.length(), 2048L)];
        int length = 0;
        try (var input = new FileInputStream(file)) {
            while (length < data.length) {
                int read = input.read(data, length, data.length - length);
                if (read <= 0) {
                    break;
                }
                length += read;
            }
        }
        var value = new String(data, 0, length, StandardCharsets.UTF_8).trim();
        return value.startsWith("https://") ? value : null;
    }
}
