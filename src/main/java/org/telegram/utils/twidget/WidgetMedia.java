/*
 * Keeps a process-wide registry of widget messages, keyed by "tg-widget:" urls, and runs the HTML
 * sandbox behind each one. richMessage turns a message into a single embed block and creates its
 * Entry, which starts loading saved local storage and cached heights from MessagesStorage. find
 * then builds the sandbox lazily from the compressed payload. Blocks attach, detach and report
 * show and hide, and these drive activation, trimming of hidden sandboxes, background measuring of
 * at most three hidden sandboxes, and public-data polling. Sandbox callbacks come back through
 * events: storage commits are written to the database after a one-second debounce, resizes feed
 * the height cache, and requests go to the server with a 30 second timeout.
 */
package org.telegram.utils.twidget;

import android.content.Context;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.browser.Browser;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_iv;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.RichWidgetBlock;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.Wallet.GramWalletWidget;

/**
 * Has only static members, so every Entry, cache, queue and poll is shared by the whole process.
 */
public abstract class WidgetMedia {

    public static boolean isWidget(TLRPC.MessageMedia media) {
        return media instanceof TLRPC.TL_messageMediaWidget;
    }

    /**
     * find, widgetWidthPx, contentHeightPx, anchorBottom, heightSource and isPreview check this
     * prefix before looking a url up in entries.
     */
    public static boolean isWidgetUrl(String url) {
        return url != null && url.startsWith("tg-widget:");
    }

    /**
     * One Entry exists per url. The final fields are fixed from the media at construction, and the
     * rest track sandbox, display and crash state. Preview entries always have isCopy, canQuery
     * and backgroundQuery false and chatType null.
     */
    public static final class Entry {
        public final String url;
        public final int account;
        public final long dialogId;
        public final int messageId;
        public final long botId;
        public final int width, height;
        /**
         * entry() swaps this on the UI thread when a different media object arrives for the same
         * url; applyData writes data changes back into it.
         */
        public TLRPC.TL_messageMediaWidget media;
        public final boolean preview;
        public final boolean isCopy;
        public final boolean backgroundQuery;
        public final boolean canQuery;
        public final String chatType;
        public final byte[] payload;
        public final long widgetId;
        public int shown; // number of places currently showing this widget
        /**
         * Time in milliseconds of the last show or hide; trim ranks hidden entries by it, newest
         * first.
         */
        public long lastShown;
        /**
         * Both data fields hold null rather than an empty string because they pass through text(),
         * so applyData's equality check treats the two alike.
         */
        public String chatData;
        public String publicData;
        /**
         * Starting hash for a new Poll; onDataEdited, onPublicData and entry() update it.
         */
        public long publicDataHash;
        /**
         * Created lazily by find while holding the entry's lock.
         */
        public WidgetSandboxMessage message;
        /**
         * Set by onStateLoaded after the database read, or at once for previews; nextToMeasure
         * skips entries without it, and onShown defers start until it is set.
         */
        public boolean stateLoaded;
        /**
         * Set by onShown when the sandbox is shown before its state has loaded; onStateLoaded
         * clears it and starts the sandbox if it is still shown.
         */
        public boolean activateOnLoad;
        // the newest attached block, and the block registered for this url
        public RichWidgetBlock owner;
        /**
         * Set through register and read through registered; it is separate from the owner picked
         * among attached blocks.
         */
        public RichWidgetBlock block;
        /**
         * All blocks currently attached to this url; the one with the highest serial is the owner.
         */
        public final ArrayList<RichWidgetBlock> attached = new ArrayList<>();
        /**
         * dead, crashes and crashedSession are set by onDiagnostics; start restarts a dead sandbox
         * only while crashes is below two.
         */
        public boolean dead;
        public int crashes;
        public int crashedSession;
        /**
         * Cache of the inflated payload, filled by find only when inflation succeeds.
         */
        public String html;
        /**
         * Width and outbound flag from the latest measure call; measureNext applies them to the
         * hidden sandbox.
         */
        public int measureWidthPx;
        public boolean measureOut;
        /**
         * A single Runnable instance, so onMeasured can cancel the same object that measureNext
         * posts as the 4 second timeout.
         */
        public final Runnable measured = () -> onMeasured(this);

        public Entry(String url, int account, long dialogId, int messageId, long botId, TLRPC.TL_messageMediaWidget media, boolean preview) {
            this.url = url;
            this.account = account;
            this.dialogId = dialogId;
            this.messageId = messageId;
            this.botId = botId;
            // Negative sizes become 0, and 0 means no declared size: widgetWidthPx then uses the
            // fallback and contentHeightPx falls through to the frame or the cache.
            this.width = Math.max(0, media.width);
            this.height = Math.max(0, media.height);
            this.payload = media.payload;
            this.preview = preview;
            // The flags apply only to real messages; both query flags also need a positive message
            // id, which poll also requires before it sends a request.
            this.isCopy = !preview && media.is_copy;
            this.canQuery = !preview && media.can_query && messageId > 0;
            this.backgroundQuery = !preview && media.background_query && messageId > 0;
            this.widgetId = media.widget_id;
            // Looked up only for real, non-copied messages; it is null for previews, for copies,
            // or when the chat is not cached.
            this.chatType = preview || isCopy ? null : chatTypeOf(account, dialogId);
            this.media = media;
            this.chatData = text(media.chat_data);
            this.publicData = text(media.public_data);
            this.publicDataHash = media.public_data_hash;
        }

        /**
         * This key indexes heights, storages and pendingWrites. Because it contains the message
         * id, onMessageSent moves data from the old key to the new one.
         */
        public String storageKey() {
            return WidgetMedia.storageKey(account, dialogId, messageId);
        }
    }

    /**
     * Maps urls from richMessage and previewUrl to their entries; entry() and previewUrl use
     * putIfAbsent, so one url never maps to two entries.
     */
    public static final ConcurrentHashMap<String, Entry> entries = new ConcurrentHashMap<>();
    // cached heights per storage key
    public static final ConcurrentHashMap<String, Heights> heights = new ConcurrentHashMap<>();

    /**
     * Holds up to four (css width, css height, anchor) triples, most recent first. The methods are
     * synchronized because loadState fills the list from the storage queue while the UI thread
     * reads and writes it.
     */
    public static final class Heights {
        public final ArrayList<int[]> byWidth = new ArrayList<>(); // css width, css height, anchor

        /**
         * Returns the triple whose width is closest to the given width, or null when empty. The
         * strict comparison keeps the earlier, more recent triple on ties: with widths 300 then
         * 340 and a request for 320, both are 20 away, so 300 wins.
         */
        public synchronized int[] nearest(int width) {
            int[] best = null;
            for (int[] height : byWidth) {
                if (best == null || Math.abs(height[0] - width) < Math.abs(best[0] - width)) {
                    best = height;
                }
            }
            return best;
        }

        /**
         * Like nearest, but returns only the height, and 0 when the list is empty; with (300,120)
         * and (400,90), near(380) gives 90.
         */
        public synchronized int near(int width) {
            int result = 0, best = Integer.MAX_VALUE;
            for (int[] height : byWidth) {
                int distance = Math.abs(height[0] - width);
                if (distance < best) {
                    best = distance;
                    result = height[1];
                }
            }
            return result;
        }

        /**
         * Looks only at the most recent triple; the length check guards arrays that came from
         * load.
         */
        public synchronized boolean anchorBottom() {
            return !byWidth.isEmpty() && byWidth.get(0).length > 2 && byWidth.get(0)[2] != 0;
        }

        /**
         * Moves or inserts the triple at the front and keeps at most four. It returns false only
         * when the same triple is already first, so callers skip the database write. With
         * [(320,100,0),(360,90,0)], put(360,90,false) finds a match at index 1, removes it,
         * reinserts it at the front and returns true.
         */
        public synchronized boolean put(int width, int height, boolean anchor) {
            for (int i = 0; i < byWidth.size(); ++i) {
                if (byWidth.get(i)[0] == width) {
                    if (byWidth.get(i)[1] == height && byWidth.get(i)[2] == (anchor ? 1 : 0) && i == 0) return false;
                    byWidth.remove(i);
                    break;
                }
            }
            byWidth.add(0, new int[]{width, height, anchor ? 1 : 0});
            while (byWidth.size() > 4) byWidth.remove(byWidth.size() - 1);
            return true;
        }

        /**
         * Ignored when the list already has values, so heights put by a live resize before the
         * database read finishes win; at most four loaded arrays are added, by reference.
         */
        public synchronized void load(ArrayList<int[]> loaded) {
            if (!byWidth.isEmpty()) return;
            for (int i = 0; i < loaded.size() && i < 4; ++i) {
                byWidth.add(loaded.get(i));
            }
        }
    }

    /**
     * putIfAbsent makes concurrent callers for one key end up with the same instance.
     */
    public static Heights heightsOf(String key) {
        Heights result = heights.get(key);
        if (result == null) {
            Heights created = new Heights();
            Heights placed = heights.putIfAbsent(key, created);
            return placed == null ? created : placed;
        }
        return result;
    }
    /**
     * Each value maps scope names, such as "local", to that scope's full JSON object, as committed
     * by the sandbox.
     */
    public static final HashMap<String, JSONObject> storages = new HashMap<>(); // storage scopes per storage key
    /**
     * Storage keys whose local scope changed but is not written yet; the Entry supplies the
     * account, dialog and message id for the write.
     */
    public static final HashMap<String, Entry> pendingWrites = new HashMap<>();
    /**
     * One shared instance, so each storage commit can cancel the pending flush and post it again,
     * which debounces writes.
     */
    public static final Runnable writePending = WidgetMedia::flushStorage;
    /**
     * toMeasure is the queue of hidden sandboxes waiting for a height; measuring holds at most
     * three in progress.
     */
    public static final ArrayList<Entry> toMeasure = new ArrayList<>();
    public static final ArrayList<Entry> measuring = new ArrayList<>();
    /**
     * Pending callbacks from whenShownHeightsKnown, each removed when it runs.
     */
    public static final ArrayList<Runnable> heightWaiters = new ArrayList<>();
    public static boolean appPaused;
    /**
     * Indexed by account number, so the account must be below 10. A slot becomes true the first
     * time the server rejects the current query constructor, and nothing here sets it back to
     * false.
     */
    public static final boolean[] legacyQuery = new boolean[10];

    /**
     * Account 0, dialog -100 and message 5 give "0/-100/5".
     */
    public static String storageKey(int account, long dialogId, int messageId) {
        return account + "/" + dialogId + "/" + messageId;
    }

    // moves cached heights and storage of a sent message from its previous id to the final one
    public static void onMessageSent(int account, long dialogId, int randomId, int messageId) {
        if (randomId == messageId) return;
        // Writes pending local storage under the old id first, so moveWidgetState then moves the
        // up-to-date rows.
        flushStorage();
        String fromKey = storageKey(account, dialogId, randomId);
        String toKey = storageKey(account, dialogId, messageId);
        Heights moved = heights.remove(fromKey);
        // putIfAbsent keeps any heights already stored under the final id.
        if (moved != null) heights.putIfAbsent(toKey, moved);
        JSONObject storage = storages.remove(fromKey);
        if (storage != null && !storages.containsKey(toKey)) storages.put(toKey, storage);
        MessagesStorage.getInstance(account).moveWidgetState(dialogId, randomId, messageId);
        // Entry.messageId is final, so live entries still carry the old id. A sandbox with a
        // reported frame height and no declared height also stores its current height under the
        // new key.
        for (Entry entry : entries.values()) {
            if (entry.account == account && entry.dialogId == dialogId && entry.messageId == randomId) {
                if (entry.message != null && entry.height == 0) {
                    int width = css(entry.message.frameWidthPx());
                    int height = clamp(css(entry.message.heightPx()));
                    boolean anchor = entry.message.anchorBottom();
                    // heightPx is checked unclamped because clamp would turn 0 into 50.
                    if (width > 0 && entry.message.heightPx() > 0 && heightsOf(toKey).put(width, height, anchor)) {
                        MessagesStorage.getInstance(account).putWidgetHeight(dialogId, messageId, width, height, anchor ? 1 : 0, 4);
                    }
                }
            }
        }
    }

    /**
     * Tries via_bot_id first, then the user a message was forwarded from, or 0 if it was forwarded
     * from a non-user. Otherwise it uses the sender when the id is positive; a chat sender gives
     * 0.
     */
    public static long botOf(MessageObject messageObject) {
        if (messageObject.messageOwner.via_bot_id != 0) {
            return messageObject.messageOwner.via_bot_id;
        }
        if (messageObject.messageOwner.fwd_from != null) {
            return messageObject.messageOwner.fwd_from.from_id instanceof TLRPC.TL_peerUser ? ((TLRPC.TL_peerUser) messageObject.messageOwner.fwd_from.from_id).user_id : 0;
        }
        long fromId = messageObject.getFromChatId();
        return fromId > 0 ? fromId : 0;
    }

    public static TL_iv.RichMessage richMessage(MessageObject messageObject, TLRPC.TL_messageMediaWidget media) {
        // The payload hash is part of the url, so a changed payload gives a new url and a new
        // Entry. Account 0, dialog 12345, message 77 and payload hash h give
        // "tg-widget:0/12345/77/h".
        String url = "tg-widget:" + messageObject.currentAccount + "/" + messageObject.getDialogId() + "/" + messageObject.messageOwner.id + "/" + Arrays.hashCode(media.payload);
        entry(messageObject, url, media);
        return layout(messageObject, url);
    }

    public static Entry entry(MessageObject messageObject, String url, TLRPC.TL_messageMediaWidget media) {
        Entry entry = entries.get(url);
        if (entry == null) {
            Entry created = new Entry(url, messageObject.currentAccount, messageObject.getDialogId(), messageObject.messageOwner.id, botOf(messageObject), media, false);
            // Of two racing callers, only the one whose instance lands in the map runs loadState,
            // so state is read once per url.
            entry = entries.putIfAbsent(url, created);
            if (entry == null) {
                entry = created;
                loadState(entry);
            }
        } else if (entry.media != media) {
            Entry existing = entry;
            AndroidUtilities.runOnUIThread(() -> {
                existing.media = media;
                // Set before applyData because applyData copies entry.publicDataHash into media.
                existing.publicDataHash = media.public_data_hash;
                applyData(existing, text(media.chat_data), text(media.public_data));
            });
        }
        return entry;
    }

    /**
     * Builds a block with only the url and empty html and captions; the url is how the widget is
     * found again through find and the registry.
     */
    public static TL_iv.RichMessage layout(MessageObject messageObject, String url) {
        TL_iv.pageBlockEmbed block = new TL_iv.pageBlockEmbed();
        block.url = url;
        block.html = "";
        block.caption = new TL_iv.PageCaption();
        block.caption.text = new TL_iv.textEmpty();
        block.caption.credit = new TL_iv.textEmpty();
        TL_iv.RichMessage richMessage = new TL_iv.RichMessage();
        richMessage.blocks.add(block);
        return richMessage;
    }

    public static WidgetSandboxMessage find(String url) {
        Entry entry = isWidgetUrl(url) ? entries.get(url) : null;
        // Returns null whenever config disables sandboxes, even if a sandbox already exists.
        if (entry == null || WidgetSandboxSession.disabledByConfig()) return null;
        // The lock keeps concurrent callers from creating two sandboxes for one entry.
        synchronized (entry) {
            if (entry.message == null) {
                // If inflation fails, nothing is cached and null is returned, so the next call
                // tries to inflate again.
                String html = entry.html != null ? entry.html : (entry.html = inflate(entry.payload));
                if (html == null) return null;
                entry.message = new WidgetSandboxMessage(ApplicationLoader.applicationContext, entry.messageId, entry.url, "", entry.html, false, 1);
                JSONObject storage = storages.get(entry.storageKey());
                // Passes the storage known so far, which is null before the state loads;
                // onStateLoaded pushes it again afterwards.
                entry.message.setSdk(locale(), storage == null ? null : storage.toString());
                entry.message.setContext(contextOf(entry));
                entry.message.setData(dataOf(entry.chatData, entry.publicData));
                entry.message.setEvents(events);
            }
            return entry.message;
        }
    }

    // the declared widget width, at least 200dp, limited by the available width
    public static int widgetWidthPx(String url, int fallbackPx) {
        Entry entry = isWidgetUrl(url) ? entries.get(url) : null;
        // With a declared width of 150, density 2 and a fallback of 1000 px, this gives min(1000,
        // dp(200)) = 400 px; with no declared width it gives the fallback.
        return entry != null && entry.width != 0 ? Math.min(fallbackPx, AndroidUtilities.dp(Math.max(200, entry.width))) : fallbackPx;
    }

    /**
     * Picks the height in order: a declared height, then the live frame height if the frame was
     * laid out at this width, then the cached height of the nearest width, then a 160 dp
     * placeholder. Unknown urls give 0.
     */
    public static int contentHeightPx(String url, WidgetSandboxMessage message, int widthPx) {
        Entry entry = isWidgetUrl(url) ? entries.get(url) : null;
        if (entry == null) return 0;
        // A declared height is in css units and is clamped to 50..600 before it is turned into
        // pixels.
        if (entry.height > 0) return AndroidUtilities.dp(clamp(entry.height));
        // A frame width within 1 px of the requested width counts as a match; its pixel height is
        // clamped to 50..600 dp.
        if (message != null && Math.abs(message.frameWidthPx() - widthPx) <= 1 && message.heightPx() > 0) {
            return Math.min(AndroidUtilities.dp(600), Math.max(AndroidUtilities.dp(50), message.heightPx()));
        }
        Heights heights = WidgetMedia.heights.get(entry.storageKey());
        int cached = heights == null ? 0 : heights.near(css(widthPx));
        return AndroidUtilities.dp(clamp(cached > 0 ? cached : 160));
    }

    /**
     * The live frame's anchor wins once it has a height; otherwise the most recent cached triple
     * decides.
     */
    public static boolean anchorBottom(String url, WidgetSandboxMessage message) {
        if (message != null && message.heightPx() > 0) return message.anchorBottom();
        Entry entry = isWidgetUrl(url) ? entries.get(url) : null;
        Heights heights = entry == null ? null : WidgetMedia.heights.get(entry.storageKey());
        return heights != null && heights.anchorBottom();
    }

    /**
     * Follows the same branches as contentHeightPx but returns a label. measureNext and
     * shownHeightsKnown treat "placeholder" and "cache of width …" as a height still unknown.
     */
    public static String heightSource(String url, WidgetSandboxMessage message, int widthPx) {
        Entry entry = isWidgetUrl(url) ? entries.get(url) : null;
        if (entry == null) return "none";
        if (entry.height > 0) return "anchor " + entry.height;
        if (message != null && Math.abs(message.frameWidthPx() - widthPx) <= 1 && message.heightPx() > 0) return "frame";
        Heights heights = WidgetMedia.heights.get(entry.storageKey());
        int[] cached = heights == null ? null : heights.nearest(css(widthPx));
        if (cached == null || cached[1] <= 0) return "placeholder";
        // If the nearest cached width is 320 and the request is also 320 css, the label is
        // "cache"; for a request of 360 it is "cache of width 320".
        return cached[0] == css(widthPx) ? "cache" : "cache of width " + cached[0];
    }

    /**
     * Turns pixels into css units, rounded; at density 2.75, 880 px gives 320.
     */
    public static int css(int px) {
        return Math.round(px / AndroidUtilities.density);
    }

    /**
     * Keeps css heights within 50..600, so 30 becomes 50 and 900 becomes 600.
     */
    public static int clamp(int height) {
        return Math.max(50, Math.min(600, height));
    }

    /**
     * Runs on the UI thread. A sandbox already being measured only gets its new width. Otherwise
     * the entry moves to the end of the queue with the new width and outbound flag, and measuring
     * starts if there is a free slot.
     */
    public static void measure(String url, int widthPx, boolean outbound) {
        AndroidUtilities.runOnUIThread(() -> {
            Entry entry = entries.get(url);
            if (entry == null || entry.message == null) return;
            if (measuring.contains(entry)) {
                entry.measureWidthPx = widthPx;
                entry.message.setWidthPx(widthPx);
                return;
            }
            entry.measureWidthPx = widthPx;
            entry.measureOut = outbound;
            // Removing first keeps the entry in the queue once, at the end; nextToMeasure scans
            // from the end, so on equal distance the entry added last wins.
            toMeasure.remove(entry);
            toMeasure.add(entry);
            measureNext();
        });
    }

    // at most three hidden sandboxes are measured at once
    public static void measureNext() {
        // Nothing starts while the app is paused; onAppPaused(false) calls this again.
        while (measuring.size() < 3 && !appPaused) {
            Entry next = nextToMeasure();
            if (next == null) break;
            toMeasure.remove(next);
            WidgetSandboxMessage message = next.message;
            // Entries that are dead, shown, have no sandbox, or already have a declared, frame or
            // exact cached height leave the queue without being measured.
            if (message == null || next.dead || next.shown > 0 || !heightSource(next.url, message, next.measureWidthPx).equals("placeholder") && !heightSource(next.url, message, next.measureWidthPx).startsWith("cache of width")) {
                continue;
            }
            message.setWidthPx(next.measureWidthPx);
            // A hidden sandbox has no theme from a block, so a default one is built with the
            // stored outbound flag.
            if (!message.hasTheme()) {
                message.setTheme(WidgetSandboxTheme.build(null, next.measureOut));
            }
            // An already active sandbox leaves the queue and does not take a measuring slot.
            if (message.isActive()) continue;
            measuring.add(next);
            start(next);
            // If the frame never loads, the 4 second timeout calls onMeasured; onLoadedFrame calls
            // it earlier and cancels the timeout.
            AndroidUtilities.runOnUIThread(next.measured, 4000); // give the frame a chance to load
        }
    }

    /**
     * Scans only entries whose state has loaded. The score is the id distance to the nearest shown
     * message of the same chat; entries with no shown neighbour get Long.MAX_VALUE - 1, so they
     * can still be chosen. With message 100 shown and queued 95 and 130, 95 wins with distance 5.
     */
    public static Entry nextToMeasure() {
        Entry result = null;
        long bestDistance = Long.MAX_VALUE;
        for (int i = toMeasure.size() - 1; i >= 0; --i) {
            Entry entry = toMeasure.get(i);
            if (!entry.stateLoaded) continue;
            // prefer the entry closest to a shown message of the same chat
            long distance = Long.MAX_VALUE - 1;
            for (Entry other : entries.values()) {
                if (other.shown != 0 && other.account == entry.account && other.dialogId == entry.dialogId) {
                    distance = Math.min(distance, Math.abs((long) other.messageId - entry.messageId));
                }
            }
            if (distance < bestDistance) {
                bestDistance = distance;
                result = entry;
            }
        }
        return result;
    }

    // runs done once every shown sandbox has a known height, or after the timeout
    public static void whenShownHeightsKnown(Runnable done, long timeoutMs) {
        // When heights are already known, done runs at once, on the caller's thread.
        if (shownHeightsKnown()) {
            done.run();
            return;
        }
        Runnable waiter = new Runnable() {
            @Override
            public void run() {
                // remove returns false once the waiter has already run, so done runs once whether
                // the timeout or checkShownHeights triggers it first.
                if (!heightWaiters.remove(this)) return;
                // Cancels the pending timeout when checkShownHeights triggers the waiter earlier.
                AndroidUtilities.cancelRunOnUIThread(this);
                done.run();
            }
        };
        heightWaiters.add(waiter);
        AndroidUtilities.runOnUIThread(waiter, timeoutMs);
    }

    public static boolean shownHeightsKnown() {
        for (Entry entry : entries.values()) {
            WidgetSandboxMessage message = entry.message;
            RichWidgetBlock owner = entry.owner;
            // Skips hidden entries, entries without a sandbox or owner, dead ones, and those whose
            // frame has loaded; only the rest can block.
            if (entry.shown == 0 || message == null || owner == null || entry.dead || message.hasLoadedFrame()) continue;
            // Height is unknown when, at the owner's width, the source is the placeholder or the
            // cache of another width.
            if (heightSource(entry.url, message, owner.widthPx()).equals("placeholder") || heightSource(entry.url, message, owner.widthPx()).startsWith("cache of width")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies the list because each waiter removes itself; waiters are posted, not run inline.
     */
    public static void checkShownHeights() {
        if (heightWaiters.isEmpty() || !shownHeightsKnown()) return;
        ArrayList<Runnable> waiters = new ArrayList<>(heightWaiters);
        for (Runnable waiter : waiters) {
            AndroidUtilities.runOnUIThread(waiter);
        }
    }

    public static void onMeasured(Entry entry) {
        // Cancels the 4 second timeout first, even when the entry was not being measured.
        AndroidUtilities.cancelRunOnUIThread(entry.measured);
        // Returns early for entries not being measured, such as a shown sandbox whose frame
        // loaded.
        if (!measuring.remove(entry)) return;
        // A finished sandbox is now hidden and idle, so trim may unload it before the freed slot
        // is refilled.
        trim();
        measureNext();
    }

    public static void onKillSwitch() {
        AndroidUtilities.runOnUIThread(() -> {
            // Checks config again on the UI thread and does nothing if sandboxes are still
            // enabled.
            if (!WidgetSandboxSession.disabledByConfig()) return;
            toMeasure.clear();
            for (Entry entry : entries.values()) {
                if (entry.message != null && entry.message.hasSession()) {
                    entry.message.unload();
                }
            }
        });
    }

    public static void onStateCleared(int account) {
        AndroidUtilities.runOnUIThread(() -> {
            // The trailing slash keeps account 1 from matching keys of account 11, such as
            // "11/5/7".
            String prefix = account + "/";
            removeAccount(heights.keySet(), prefix);
            removeAccount(storages.keySet(), prefix);
            removeAccount(pendingWrites.keySet(), prefix);
        });
    }

    public static void onHeightsCleared(int account) {
        AndroidUtilities.runOnUIThread(() -> {
            removeAccount(heights.keySet(), account + "/");
            for (Entry entry : entries.values()) {
                // Sandboxes still attached to a block keep what they have learned; only detached
                // ones are told to forget.
                if (entry.account == account && entry.attached.isEmpty() && entry.message != null) {
                    entry.message.forget();
                }
            }
        });
    }

    public static RichWidgetBlock registered(String url) {
        Entry entry = entries.get(url);
        return entry == null ? null : entry.block;
    }

    public static void register(String url, RichWidgetBlock block) {
        Entry entry = entries.get(url);
        if (entry != null) entry.block = block;
    }

    /**
     * Unknown urls return true. A block is added once, and only the newest by serial becomes
     * owner, demoting the previous owner; any older block gets false.
     */
    public static boolean attach(String url, RichWidgetBlock block) {
        Entry entry = entries.get(url);
        if (entry == null) return true;
        if (!entry.attached.contains(block)) entry.attached.add(block);
        if (newest(entry.attached) != block) return false;
        RichWidgetBlock previous = entry.owner;
        entry.owner = block;
        if (previous != null && previous != block) previous.demote();
        return true;
    }

    public static void detach(String url, RichWidgetBlock block) {
        Entry entry = entries.get(url);
        if (entry == null) return;
        entry.attached.remove(block);
        // Only the loss of the owner changes ownership: the newest remaining block is promoted, or
        // owner becomes null when none is left.
        if (entry.owner == block) {
            entry.owner = newest(entry.attached);
            if (entry.owner != null) entry.owner.promote();
        }
    }

    /**
     * Returns the block with the highest serial, keeping the first one on ties, or null for an
     * empty list.
     */
    public static RichWidgetBlock newest(ArrayList<RichWidgetBlock> blocks) {
        RichWidgetBlock result = null;
        for (RichWidgetBlock block : blocks) {
            if (result == null || block.serial > result.serial) result = block;
        }
        return result;
    }

    public static void onShown(WidgetSandboxMessage message) {
        Entry entry = entryOf(message);
        if (entry == null) return;
        // Counts each place that shows the sandbox; onHidden decrements it.
        entry.shown++;
        entry.lastShown = System.currentTimeMillis();
        // A sandbox shown while the app is paused starts paused.
        message.setPaused(appPaused);
        if (entry.stateLoaded) {
            start(entry);
        } else {
            entry.activateOnLoad = true;
        }
        trim();
        updatePolls();
    }

    /**
     * A dead sandbox is unloaded and started fresh while crashes is below two. After the first
     * crash (crashes 1) it restarts; after the second (crashes 2) start returns and it stays dead.
     */
    public static void start(Entry entry) {
        WidgetSandboxMessage message = entry.message;
        if (entry.dead) {
            if (entry.crashes >= 2) return;
            entry.dead = false;
            message.unload();
        }
        message.activate();
    }

    public static void onHidden(WidgetSandboxMessage message) {
        Entry entry = entryOf(message);
        if (entry == null) return;
        // Floored at zero so an extra hide cannot make the count negative.
        entry.shown = Math.max(0, entry.shown - 1);
        entry.lastShown = System.currentTimeMillis();
        trim();
        // Writes pending local storage at once instead of waiting for the debounce.
        flushStorage();
        updatePolls();
    }

    public static void onAppPaused(boolean paused) {
        // Repeated calls with the same value do nothing.
        if (appPaused == paused) return;
        appPaused = paused;
        for (Entry entry : entries.values()) {
            if (entry.message != null) entry.message.setPaused(paused);
        }
        if (paused) {
            flushStorage();
        } else {
            measureNext();
        }
        // While paused, updatePolls treats no entry as active, so every poll is cancelled;
        // resuming starts them again.
        updatePolls();
    }

    // of the hidden sandboxes, the four most recently shown stay loaded and twelve keep snapshots
    public static void trim() {
        // Only hidden sandboxes that are not being measured are candidates.
        ArrayList<Entry> live = new ArrayList<>();
        for (Entry entry : entries.values()) {
            if (entry.message != null && entry.shown == 0 && !measuring.contains(entry)) {
                live.add(entry);
            }
        }
        // Sorted by lastShown, newest first. Of 15 candidates, indexes 0-3 stay loaded, 4-11 are
        // unloaded but keep snapshots, and 12-14 are unloaded and lose their snapshots.
        Collections.sort(live, (a, b) -> Long.compare(b.lastShown, a.lastShown));
        for (int i = 0; i < live.size(); ++i) {
            WidgetSandboxMessage message = live.get(i).message;
            if (i >= 4) message.unload();
            if (i >= 12) message.dropSnapshot();
        }
    }

    public static String chatTypeOf(int account, long dialogId) {
        // Non-user dialog ids are negated chat ids; a chat missing from the cache gives null.
        if (DialogObject.isUserDialog(dialogId)) return "private";
        TLRPC.Chat chat = MessagesController.getInstance(account).getChat(-dialogId);
        if (chat == null) return null;
        if (!ChatObject.isChannel(chat)) return "group";
        return chat.megagroup ? "supergroup" : "channel";
    }

    public static String locale() {
        try {
            // Gives a BCP 47 tag, such as "en-US", or null if the locale lookup throws.
            return LocaleController.getInstance().getCurrentLocale().toLanguageTag();
        } catch (Exception e) {
            return null;
        }
    }

    public static String text(String value) {
        return value == null || value.isEmpty() ? null : value;
    }

    /**
     * Missing values become explicit JSON nulls: dataOf(null, "x") gives
     * {"chatData":null,"publicData":"x"}. Any JSON failure gives "{}".
     */
    public static String dataOf(String chatData, String publicData) {
        try {
            JSONObject object = new JSONObject();
            object.put("chatData", chatData == null ? JSONObject.NULL : chatData);
            object.put("publicData", publicData == null ? JSONObject.NULL : publicData);
            return object.toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    /**
     * Builds the context JSON given to the sandbox. Viewer details are added only when the entry
     * can query, and chatType only when it is known.
     */
    public static String contextOf(Entry entry) {
        try {
            JSONObject object = new JSONObject();
            object.put("isCopy", entry.isCopy);
            object.put("canQuery", entry.canQuery);
            object.put("backgroundQuery", entry.backgroundQuery);
            object.put("preview", entry.preview);
            object.put("wallet", walletAvailable(entry));
            if (entry.chatType != null) object.put("chatType", entry.chatType);
            TLRPC.User viewer = entry.canQuery ? UserConfig.getInstance(entry.account).getCurrentUser() : null;
            if (viewer != null) {
                JSONObject user = new JSONObject();
                user.put("id", viewer.id);
                if (!TextUtils.isEmpty(viewer.first_name)) user.put("firstName", viewer.first_name);
                if (!TextUtils.isEmpty(viewer.last_name)) user.put("lastName", viewer.last_name);
                String username = UserObject.getPublicUsername(viewer);
                if (!TextUtils.isEmpty(username)) user.put("username", username);
                user.put("isPremium", viewer.premium);
                object.put("viewer", user);
            }
            return object.toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    public static void applyData(Entry entry, String chatData, String publicData) {
        // Does nothing when both values are unchanged; otherwise it writes them through to the
        // media, with the hash callers set beforehand, and pushes them to the sandbox.
        if (TextUtils.equals(entry.chatData, chatData) && TextUtils.equals(entry.publicData, publicData)) return;
        entry.chatData = chatData;
        entry.publicData = publicData;
        if (entry.media != null) {
            entry.media.chat_data = chatData;
            entry.media.public_data = publicData;
            entry.media.public_data_hash = entry.publicDataHash;
        }
        if (entry.message != null) {
            entry.message.setData(dataOf(chatData, publicData));
        }
    }

    public static void onDataEdited(int account, long dialogId, int messageId, String publicData, long publicDataHash, String chatData) {
        for (Entry entry : entries.values()) {
            // Preview entries are never edited; every entry for this message is updated, even
            // under different urls.
            if (entry.preview || entry.account != account || entry.dialogId != dialogId || entry.messageId != messageId) continue;
            // A null argument means the field was not edited; an empty string clears it, since
            // text() turns it into null.
            if (publicData != null) {
                entry.publicDataHash = publicDataHash;
                if (entry.media != null) entry.media.public_data_hash = publicDataHash;
            }
            applyData(entry, chatData != null ? text(chatData) : entry.chatData, publicData != null ? text(publicData) : entry.publicData);
        }
    }

    /**
     * Reads the saved state on the storage queue: index 0 is the local storage string and index 1
     * the list of height triples. Heights are loaded there, and the rest is finished on the UI
     * thread.
     */
    public static void loadState(Entry entry) {
        MessagesStorage storage = MessagesStorage.getInstance(entry.account);
        storage.getStorageQueue().postRunnable(() -> {
            Object[] state = storage.getWidgetState(entry.dialogId, entry.messageId);
            @SuppressWarnings("unchecked") ArrayList<int[]> loaded = (ArrayList<int[]>) state[1];
            if (!loaded.isEmpty()) {
                Heights heights = heightsOf(entry.storageKey());
                heights.load(loaded);
            }
            AndroidUtilities.runOnUIThread(() -> onStateLoaded(entry, (String) state[0]));
        });
    }

    public static void onStateLoaded(Entry entry, String localStorage) {
        entry.stateLoaded = true;
        String key = entry.storageKey();
        // Existing storage is kept, so a commit made before the read finished is not overwritten
        // by older data.
        if (localStorage != null && !storages.containsKey(key)) {
            try {
                JSONObject storage = new JSONObject();
                storage.put("local", new JSONObject(localStorage));
                storages.put(key, storage);
            } catch (Exception e) {
                FileLog.e(e);
            }
        }
        if (entry.message != null) {
            JSONObject storage = storages.get(key);
            // Gives the sandbox the storage that has just become available.
            entry.message.setSdk(locale(), storage == null ? null : storage.toString());
        }
        // The block is told to lay out again when the sandbox has no frame height yet, since
        // cached heights may now apply.
        if (entry.block != null && (entry.message == null || entry.message.heightPx() <= 0)) {
            entry.block.onResizedAway("cached heights read");
        }
        if (entry.activateOnLoad) {
            entry.activateOnLoad = false;
            // Starts only if the entry is still shown and has a sandbox.
            if (entry.shown > 0 && entry.message != null) {
                start(entry);
            }
        }
        // The entry is now eligible for measuring.
        measureNext();
    }

    public static void removeAccount(Set<String> keys, String prefix) {
        for (Iterator<String> iterator = keys.iterator(); iterator.hasNext(); ) {
            // Removing through the key set's iterator removes the mapping from the map behind it.
            if (iterator.next().startsWith(prefix)) iterator.remove();
        }
    }

    public static final WidgetSandboxMessage.Events events = new WidgetSandboxMessage.Events() {
        @Override
        public void onStorageCommit(WidgetSandboxMessage message, String scope, JSONObject full) {
            Entry entry = entryOf(message);
            if (entry == null) return;
            String key = entry.storageKey();
            JSONObject object = storages.get(key);
            if (object == null) object = new JSONObject();
            try {
                object.put(scope, full);
            } catch (Exception ignored) {}
            storages.put(key, object);
            // every sandbox with the same storage key gets the updated storage
            for (Entry other : entries.values()) {
                if (other.message != null && key.equals(other.storageKey())) {
                    other.message.setSdk(locale(), object.toString());
                }
            }
            if ("local".equals(scope)) {
                // Each commit cancels and re-posts the flush, so a burst of commits gives one
                // write.
                pendingWrites.put(key, entry);
                AndroidUtilities.cancelRunOnUIThread(writePending);
                AndroidUtilities.runOnUIThread(writePending, 1000);
            }
        }

        @Override
        public void onResized(WidgetSandboxMessage message) {
            Entry entry = entryOf(message);
            if (entry == null || message.heightPx() <= 0) return;
            int width = css(message.frameWidthPx());
            int height = clamp(css(message.heightPx()));
            boolean anchor = message.anchorBottom();
            // a height declared by the widget is not cached
            boolean changed = width > 0 && entry.height == 0 && !entry.preview && heightsOf(entry.storageKey()).put(width, height, anchor);
            if (changed) {
                MessagesStorage.getInstance(entry.account).putWidgetHeight(entry.dialogId, entry.messageId, width, height, anchor ? 1 : 0, 4);
            }
            if (entry.block != null) {
                entry.block.onResizedAway("frame off screen");
            }
        }

        @Override
        public void onLoadedFrame(WidgetSandboxMessage message) {
            checkShownHeights();
            Entry entry = entryOf(message);
            if (entry != null) onMeasured(entry);
        }

        @Override
        public void onRequest(WidgetSandboxMessage message, long id, String method, boolean wallet) {
            request(entryOf(message), message, id, method, wallet);
        }

        @Override
        public void onWallet(WidgetSandboxMessage message, long id, JSONObject sdk) {
            wallet(entryOf(message), message, id, sdk);
        }

        @Override
        public void onWatchPublicData(WidgetSandboxMessage message) {
            updatePolls();
        }

        @Override
        public void onDiagnostics(WidgetSandboxMessage message, JSONObject object) {
            // Only reports with a non-empty "dead" reason count as a crash.
            String dead = object.optString("dead");
            if (TextUtils.isEmpty(dead)) return;
            Entry entry = entryOf(message);
            // each session counts as crashed at most once
            if (entry == null || entry.crashedSession == message.sessions()) return;
            entry.crashedSession = message.sessions();
            entry.dead = true;
            entry.crashes++;
            FileLog.d("widget " + message.file + " stopped (" + entry.crashes + "): " + dead);
            // A dead sandbox frees its measuring slot, and shownHeightsKnown now skips it.
            onMeasured(entry);
            checkShownHeights();
        }

        @Override
        public void onCopyText(WidgetSandboxMessage message, String text) {
            copyText(text);
        }

        @Override
        public void onAction(WidgetSandboxMessage message, JSONObject action) {
            Entry entry = entryOf(message);
            String actionName = action.optString("kind");
            if ("openLink".equals(actionName) || "openTelegramLink".equals(actionName)) {
                openLink(action.optString("url"), "openTelegramLink".equals(actionName));
            } else if ("haptic".equals(actionName) && entry != null && entry.shown > 0 && entry.owner != null) {
                View view = entry.owner.hostView();
                if (view != null) {
                    String feedback = action.optString("haptic");
                    view.performHapticFeedback("selection".equals(feedback) ? HapticFeedbackConstants.CLOCK_TICK : "notification".equals(feedback) ? HapticFeedbackConstants.CONFIRM : HapticFeedbackConstants.KEYBOARD_TAP);
                }
            }
        }

        @Override
        public void onFailure(WidgetSandboxMessage message, String reason) {
            FileLog.e("widget " + message.file + ": " + reason);
        }
    };

    /**
     * The sandbox's file field is used as its url key in entries.
     */
    public static Entry entryOf(WidgetSandboxMessage message) {
        return message == null ? null : entries.get(message.file);
    }

    // writes the pending local storages to the database
    public static void flushStorage() {
        // Cancels the debounced flush, since the write happens now.
        AndroidUtilities.cancelRunOnUIThread(writePending);
        if (pendingWrites.isEmpty()) return;
        for (Entry entry : pendingWrites.values()) {
            JSONObject storage = storages.get(entry.storageKey());
            JSONObject local = storage == null ? null : storage.optJSONObject("local");
            // An empty or missing local scope is stored as an empty string.
            MessagesStorage.getInstance(entry.account).putWidgetStorage(entry.dialogId, entry.messageId, local == null || local.length() == 0 ? "" : local.toString());
        }
        pendingWrites.clear();
    }

    /**
     * One poll per account and widget id; periodS starts at 30 seconds and each response may
     * change it. run is a single instance so it can be cancelled.
     */
    public static final class Poll {
        public final int account;
        public final long widgetId;
        public long hash;
        public int periodS = 30;
        public int requestId;
        public final Runnable run = () -> poll(this);

        public Poll(int account, long widgetId) {
            this.account = account;
            this.widgetId = widgetId;
        }
    }

    /**
     * Keyed "account/widgetId", the same key poll checks to see whether it is still current.
     */
    public static final HashMap<String, Poll> polls = new HashMap<>();

    /**
     * Collects one key per widget that is shown, not a preview, watched by its sandbox and has a
     * widget id; none count while the app is paused. Polls for other keys are cancelled and
     * dropped, and new keys get a poll whose first run waits one period. Existing polls keep their
     * timers.
     */
    public static void updatePolls() {
        HashMap<String, Entry> active = new HashMap<>();
        for (Entry entry : entries.values()) {
            if (entry.widgetId == 0 || entry.preview || entry.shown == 0 || appPaused || entry.message == null || !entry.message.watchesPublicData()) continue;
            active.put(entry.account + "/" + entry.widgetId, entry);
        }
        for (Iterator<HashMap.Entry<String, Poll>> iterator = polls.entrySet().iterator(); iterator.hasNext(); ) {
            HashMap.Entry<String, Poll> item = iterator.next();
            if (!active.containsKey(item.getKey())) {
                Poll poll = item.getValue();
                AndroidUtilities.cancelRunOnUIThread(poll.run);
                if (poll.requestId != 0) {
                    ConnectionsManager.getInstance(poll.account).cancelRequest(poll.requestId, true);
                }
                iterator.remove();
            }
        }
        for (HashMap.Entry<String, Entry> item : active.entrySet()) {
            if (polls.containsKey(item.getKey())) continue;
            Entry entry = item.getValue();
            Poll poll = new Poll(entry.account, entry.widgetId);
            poll.hash = entry.publicDataHash;
            polls.put(item.getKey(), poll);
            AndroidUtilities.runOnUIThread(poll.run, poll.periodS * 1000L);
        }
    }

    public static void poll(Poll poll) {
        Entry target = null;
        for (Entry entry : entries.values()) {
            // Uses the first shown, non-preview entry with a positive message id that belongs to
            // this widget.
            if (entry.account == poll.account && entry.widgetId == poll.widgetId && !entry.preview && entry.shown > 0 && entry.messageId > 0) {
                target = entry;
                break;
            }
        }
        if (target == null) {
            // With no such entry, updatePolls cancels and drops this poll.
            updatePolls();
            return;
        }
        TLRPC.TL_messages_getWidgetPublicData req = new TLRPC.TL_messages_getWidgetPublicData();
        req.peer = MessagesController.getInstance(target.account).getInputPeer(target.dialogId);
        req.msg_id = target.messageId;
        req.hash = poll.hash;
        poll.requestId = ConnectionsManager.getInstance(poll.account).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (response, error) -> {
            poll.requestId = 0;
            // A reply for a poll that was removed or replaced is ignored and not rescheduled.
            if (polls.get(poll.account + "/" + poll.widgetId) != poll) return;
            if (response != null) {
                // The server period is kept within 5..3600 seconds, so 2 becomes 5 and 7200
                // becomes 3600; a missing period means 30.
                poll.periodS = response.period > 0 ? Math.max(5, Math.min(3600, response.period)) : 30;
                if (response instanceof TLRPC.TL_messages_widgetPublicData) {
                    poll.hash = ((TLRPC.TL_messages_widgetPublicData) response).hash;
                    onPublicData(poll.account, poll.widgetId, ((TLRPC.TL_messages_widgetPublicData) response).data, poll.hash);
                }
            }
            // Errors and replies that are not TL_messages_widgetPublicData still reschedule, with
            // the current period.
            AndroidUtilities.runOnUIThread(poll.run, poll.periodS * 1000L);
        });
    }

    public static void onPublicData(int account, long widgetId, String data, long hash) {
        String publicData = text(data);
        for (Entry entry : entries.values()) {
            // Updates every non-preview entry of this widget that has a different value or hash,
            // and saves the new data for each message; null data is saved as an empty string.
            if (entry.account != account || entry.widgetId != widgetId || entry.preview) continue;
            if (TextUtils.equals(entry.publicData, publicData) && entry.publicDataHash == hash) continue;
            entry.publicDataHash = hash;
            applyData(entry, entry.chatData, publicData);
            if (entry.media != null) entry.media.public_data_hash = hash;
            MessagesStorage.getInstance(account).updateMessageWidgetData(entry.dialogId, entry.messageId, data == null ? "" : data, hash, null);
        }
    }

    // an entry for an inline result preview, its state is not loaded from the database
    public static String previewUrl(int account, TLRPC.BotInlineResult result) {
        // The result's send_message must be a TL_botInlineMessageWidget, or the cast throws.
        TLRPC.TL_botInlineMessageWidget send = (TLRPC.TL_botInlineMessageWidget) result.send_message;
        // The url includes the query id, result id and payload hash, so each distinct result gets
        // its own entry.
        String url = "tg-widget:preview/" + account + "/" + result.query_id + "/" + result.id + "/" + Arrays.hashCode(send.payload);
        if (!entries.containsKey(url)) {
            TLRPC.TL_messageMediaWidget media = new TLRPC.TL_messageMediaWidget();
            media.width = send.width;
            media.height = send.height;
            media.payload = send.payload;
            media.public_data = send.public_data;
            media.public_data_hash = send.public_data_hash;
            media.chat_data = send.chat_data;
            media.widget_id = send.widget_id;
            // Dialog and message ids are 0, so the entry cannot query, and stateLoaded is set
            // because nothing is read from the database.
            Entry entry = new Entry(url, account, 0, 0, 0, media, true);
            entry.stateLoaded = true;
            entries.putIfAbsent(url, entry);
        }
        return url;
    }

    public static boolean isPreview(String url) {
        Entry entry = isWidgetUrl(url) ? entries.get(url) : null;
        return entry != null && entry.preview;
    }

    public static void request(Entry entry, WidgetSandboxMessage message, long id, String method, boolean wallet) {
        // Entries that cannot query, or wallet requests without a wallet, are answered with code
        // 3, the same code query uses for timeouts and generic errors.
        if (entry == null || !entry.canQuery || wallet && !walletAvailable(entry)) {
            message.answerRequest(id, 3, null);
            return;
        }
        TLRPC.TL_widgetQueryTypeData queryType = new TLRPC.TL_widgetQueryTypeData();
        queryType.with_wallet = wallet;
        // The method string, encoded as UTF-8, is sent as the query data.
        query(entry, message, id, queryType, method.getBytes(StandardCharsets.UTF_8));
    }

    public static boolean walletAvailable(Entry entry) {
        return entry.canQuery && !entry.preview && MessagesController.getInstance(entry.account).config.walletAvailable.get();
    }

    /**
     * Sends code 5 when the entry has no wallet access or its bot is not a known bot user, and
     * code 3 when there is no screen to show the wallet on. Otherwise the wallet sheet opens, and
     * its outcome is sent as a query or answered with codes 4, 5 or 3.
     */
    public static void wallet(Entry entry, WidgetSandboxMessage message, long id, JSONObject sdk) {
        TLRPC.User chat = entry == null || entry.botId == 0 ? null : MessagesController.getInstance(entry.account).getUser(entry.botId);
        BaseFragment fragment = LaunchActivity.getSafeLastFragment();
        if (entry == null || !walletAvailable(entry) || chat == null || !chat.bot) {
            message.answerRequest(id, 5, null);
            return;
        }
        if (fragment == null || fragment.getContext() == null) {
            message.answerRequest(id, 3, null);
            return;
        }
        // The sdk "data" string becomes the query payload; when it is missing, the payload is
        // empty.
        byte[] data = sdk.optString("data").getBytes(StandardCharsets.UTF_8);
        GramWalletWidget.open(fragment.getContext(), entry.account, chat, sdk, fragment.getResourceProvider(), new GramWalletWidget.Delegate() {
            @Override
            public void sendOutcome(TLRPC.WidgetQueryType queryType) {
                query(entry, message, id, queryType, data);
            }

            @Override
            public void rejected() {
                message.answerRequest(id, 4, null);
            }

            @Override
            public void badRequest() {
                message.answerRequest(id, 5, null);
            }

            @Override
            public void failed() {
                message.answerRequest(id, 3, null);
            }
        });
    }

    /**
     * The timeout and the response both run on the UI thread and share done, so the first of them
     * answers and the other does nothing. An empty result is passed on as null.
     * WIDGET_RESPONSE_TIMEOUT maps to 1, FLOOD_WAIT errors to 2 and anything else to 3.
     */
    public static void query(Entry entry, WidgetSandboxMessage message, long id, TLRPC.WidgetQueryType queryType, byte[] data) {
        final boolean[] done = new boolean[1];
        ConnectionsManager connectionsManager = ConnectionsManager.getInstance(entry.account);
        // An array so sendQuery can fill in the id, and replace it on a retry, after the timeout
        // lambda was created.
        final int[] requestId = new int[1];
        Runnable timeout = () -> {
            if (done[0]) return;
            done[0] = true;
            connectionsManager.cancelRequest(requestId[0], true);
            message.answerRequest(id, 3, null);
        };

        sendQuery(entry, queryType, data, requestId, (response, error) -> {
            if (done[0]) return;
            done[0] = true;
            AndroidUtilities.cancelRunOnUIThread(timeout);
            if (response != null) {
                message.answerRequest(id, 0, text(response.result));
            } else {
                String code = error == null ? "" : error.text;
                message.answerRequest(id, "WIDGET_RESPONSE_TIMEOUT".equals(code) ? 1 : code != null && code.startsWith("FLOOD_WAIT") ? 2 : 3, null);
            }
        });
        // After 30 seconds without an answer, the request is cancelled and code 3 is sent.
        AndroidUtilities.runOnUIThread(timeout, 30000);
    }

    // once the server rejects the current request, the account falls back to the legacy one,
    // which only carries plain data queries
    public static void sendQuery(Entry entry, TLRPC.WidgetQueryType queryType, byte[] data, int[] requestId, Utilities.Callback2<TLRPC.TL_messages_botWidgetQueryAnswer, TLRPC.TL_error> done) {
        // Only a data query without a wallet counts as data-only; wallet queries and other query
        // types are refused on legacy accounts.
        boolean dataOnly = queryType instanceof TLRPC.TL_widgetQueryTypeData && !((TLRPC.TL_widgetQueryTypeData) queryType).with_wallet;
        boolean legacy = legacyQuery[entry.account];
        if (legacy && !dataOnly) {
            TLRPC.TL_error error = new TLRPC.TL_error();
            error.code = 400;
            error.text = "WIDGET_QUERY_TYPE_UNSUPPORTED";
            // The error is posted rather than returned, so callers always get the result
            // asynchronously on the UI thread.
            AndroidUtilities.runOnUIThread(() -> done.run(null, error));
            return;
        }
        TLRPC.TL_messages_getBotWidgetQueryAnswer req = legacy ? new TLRPC.TL_messages_getBotWidgetQueryAnswer_layer233() : new TLRPC.TL_messages_getBotWidgetQueryAnswer();
        req.peer = MessagesController.getInstance(entry.account).getInputPeer(entry.dialogId);
        req.msg_id = entry.messageId;
        req.query_type = queryType;
        req.data = data;
        requestId[0] = ConnectionsManager.getInstance(entry.account).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (response, error) -> {
            // The first such rejection switches the account to the legacy request and resends with
            // the same id holder and callback; a query that is not data-only then gets the error
            // above.
            if (!legacy && error != null && error.text != null && (error.text.startsWith("INPUT_METHOD_INVALID") || error.text.startsWith("INPUT_CONSTRUCTOR_INVALID"))) {
                legacyQuery[entry.account] = true;
                sendQuery(entry, queryType, data, requestId, done);
                return;
            }
            done.run(response, error);
        });
    }

    public static void copyText(String text) {
        if (TextUtils.isEmpty(text)) return;
        AndroidUtilities.addToClipboard(text);
        // The confirmation bulletin shows only when the system does not already show its own
        // clipboard toast and a fragment is available.
        BaseFragment fragment = AndroidUtilities.shouldShowClipboardToast() ? LaunchActivity.getSafeLastFragment() : null;
        if (fragment == null) return;
        // The shown text is cut to 80 characters plus an ellipsis, so 100 characters show as the
        // first 80 followed by "…".
        String label = text.length() > 80 ? text.substring(0, 80) + "\u2026" : text;
        BulletinFactory.of(fragment).createSimpleBulletin(R.raw.copy, LocaleController.formatString(R.string.WidgetTextCopied, label)).show();
    }

    /**
     * Allows only one link confirmation at a time; dismissing the dialog, or failing to show it,
     * clears the flag.
     */
    public static boolean linkDialogShown;

    public static void openLink(String url, boolean telegramLink) {
        if (TextUtils.isEmpty(url) || linkDialogShown) return;
        BaseFragment fragment = LaunchActivity.getSafeLastFragment();
        if (fragment == null || fragment.getParentActivity() == null) return;
        Context context = fragment.getParentActivity();
        // Only links from openTelegramLink that are internal or start with "tg:" open without
        // confirmation; any other url shows a dialog first.
        if (telegramLink && (Browser.isInternalUrl(url, null) || url.startsWith("tg:"))) {
            Browser.openUrl(context, url);
            return;
        }
        linkDialogShown = true;
        AlertDialog dialog = new AlertDialog.Builder(context, fragment.getResourceProvider())
            .setTitle(LocaleController.getString(R.string.WidgetOpenLinkTitle))
            .setMessage(LocaleController.formatString(R.string.WidgetOpenLinkText, url))
            .setPositiveButton(LocaleController.getString(R.string.Open), (dlg, which) -> Browser.openUrl(context, url, true, false))
            .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
            .create();
        dialog.setOnDismissListener(d -> linkDialogShown = false);
        if (fragment.showDialog(dialog) == null) {
            linkDialogShown = false;
        }
    }

    // the payload is gzip or zlib compressed HTML
    public static String inflate(byte[] payload) {
        try {
            if (payload == null) return null;
            // Payloads starting with the gzip magic bytes 0x1f 0x8b are read as gzip, and anything
            // else as a zlib stream.
            boolean isGzip = payload.length >= 2 && (payload[0] & 0xff) == 0x1f && (payload[1] & 0xff) == 0x8b;
            // The output buffer starts at four times the payload size and grows as needed.
            try (InputStream stream = isGzip ? new GZIPInputStream(new ByteArrayInputStream(payload)) : new InflaterInputStream(new ByteArrayInputStream(payload)); ByteArrayOutputStream output = new ByteArrayOutputStream(payload.length * 4)) {
                byte[] buffer = new byte[8192];
                for (int read; (read = stream.read(buffer)) != -1; ) {
                    output.write(buffer, 0, read);
                }
                if (BuildVars.LOGS_ENABLED) {
                    FileLog.d("widget payload: " + (isGzip ? "gzip" : "zlib") + ", " + payload.length + " -> " + output.size() + " bytes");
                }
                return new String(output.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            FileLog.e(e);
            // Any failure, including a corrupt stream, gives null, and find then returns no
            // sandbox.
            return null;
        }
    }

}
