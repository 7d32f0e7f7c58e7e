/*
 * Keeps one instance per account that caches sticker sets fetched from the server and holds the
 * account's installed custom emoji packs. getStickerSet answers from the cache or sends a request,
 * and every set that arrives goes through putSet, which both caches it by lowercased short name
 * and hands its documents to AnimatedEmojiDrawable. For the emoji-pack type, getStickerSets first
 * asks for the list of emoji sets, then loadPacks fetches each full set in turn. emojiPacks is
 * replaced and stickersDidLoad posted only after that chain ends. loadHints builds hints from
 * MessagesController's user dialogs.
 */
package org.telegram.messenger;

import java.util.ArrayList;
import java.util.HashMap;

import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Components.AnimatedEmojiDrawable;

// Sticker sets of the account: sets by name or id, and the installed custom emoji packs.
public class MediaDataController {

    public static final int TYPE_EMOJIPACKS = 5;

    /**
     * Indexed by account number, so num must be below UserConfig.MAX_ACCOUNT_COUNT or the array
     * access throws.
     */
    private static final MediaDataController[] Instance = new MediaDataController[UserConfig.MAX_ACCOUNT_COUNT];

    public final int currentAccount;
    /**
     * Keys are lowercased short names, so lookups ignore case; a set asked for by id is never
     * found here and is always requested again.
     */
    private final HashMap<String, TLRPC.TL_messages_stickerSet> setsByName = new HashMap<>();
    private final ArrayList<TLRPC.TL_messages_stickerSet> emojiPacks = new ArrayList<>();
    private boolean emojiPacksLoaded, loadingEmojiPacks;

    public static MediaDataController getInstance(int num) {
        // Locking on the class keeps two threads from creating two instances for the same account.
        synchronized (MediaDataController.class) {
            if (Instance[num] == null) {
                Instance[num] = new MediaDataController(num);
            }
            return Instance[num];
        }
    }

    public MediaDataController(int instance) {
        currentAccount = instance;
    }

    // The set when known (else null), asked from the server unless cacheOnly; onResponse gets the
    // server's answer, null when there is no such set.
    public TLRPC.TL_messages_stickerSet getStickerSet(TLRPC.InputStickerSet inputStickerSet, Integer hash, boolean cacheOnly, boolean reload, Utilities.Callback<TLRPC.TL_messages_stickerSet> onResponse) {
        String name = inputStickerSet instanceof TLRPC.TL_inputStickerSetShortName ? ((TLRPC.TL_inputStickerSetShortName) inputStickerSet).short_name : null;
        TLRPC.TL_messages_stickerSet cached = name != null ? setsByName.get(name.toLowerCase()) : null;
        // cacheOnly returns whatever is cached, null included, without a request; a cached set
        // without reload also skips the request, e.g. a known name with reload false returns at
        // once.
        if (cacheOnly || cached != null && !reload) {
            return cached;
        }
        TLRPC.TL_messages_getStickerSet req = new TLRPC.TL_messages_getStickerSet();
        req.stickerset = inputStickerSet;
        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, error) -> {
            if (res != null) {
                putSet(res);
            }
            if (onResponse != null) {
                onResponse.run(res);
            }
        });
        // The caller gets the cached set, possibly stale or null, right away; the server's answer
        // arrives later through onResponse.
        return cached;
    }

    private void putSet(TLRPC.TL_messages_stickerSet set) {
        setsByName.put(set.set.short_name.toLowerCase(), set);
        AnimatedEmojiDrawable.putDocuments(currentAccount, set.documents);
    }

    // The installed sets of the type (the emoji packs); loaded on the first call, then
    // stickersDidLoad(type) tells they have come.
    public ArrayList<TLRPC.TL_messages_stickerSet> getStickerSets(int type) {
        // The two flags let only one list request go out; a failed answer clears loadingEmojiPacks
        // so a later call tries again.
        if (type == TYPE_EMOJIPACKS && !emojiPacksLoaded && !loadingEmojiPacks) {
            loadingEmojiPacks = true;
            ConnectionsManager.getInstance(currentAccount).sendRequestTyped(new TLRPC.TL_messages_getEmojiStickers(), AndroidUtilities::runOnUIThread, (res, error) -> {
                if (res == null) {
                    loadingEmojiPacks = false;
                    return;
                }
                loadPacks(res.sets, 0, new ArrayList<>());
            });
        }
        // The live list is returned, so a caller holding it sees it refilled after
        // stickersDidLoad; any other type gets a new empty list each call.
        return type == TYPE_EMOJIPACKS ? emojiPacks : new ArrayList<>();
    }

    /**
     * Each set is requested only after the previous answer has come, so the packs keep the
     * server's order; a set whose request fails is skipped and the chain moves on.
     */
    private void loadPacks(ArrayList<TLRPC.StickerSet> sets, int index, ArrayList<TLRPC.TL_messages_stickerSet> out) {
        if (index >= sets.size()) {
            // Swapping the list in only at the end means readers never see a half-loaded set of
            // packs.
            emojiPacks.clear();
            emojiPacks.addAll(out);
            emojiPacksLoaded = true;
            loadingEmojiPacks = false;
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.stickersDidLoad, TYPE_EMOJIPACKS, true);
            return;
        }
        TLRPC.TL_inputStickerSetID input = new TLRPC.TL_inputStickerSetID();
        input.id = sets.get(index).id;
        TLRPC.TL_messages_getStickerSet req = new TLRPC.TL_messages_getStickerSet();
        req.stickerset = input;
        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, error) -> {
            if (res != null) {
                putSet(res);
                out.add(res);
            }
            loadPacks(sets, index + 1, out);
        });
    }

    // The people the account talks to most: its user dialogs, most recent first.
    public final java.util.ArrayList<TLRPC.TL_topPeer> hints = new java.util.ArrayList<>();

    public void loadHints(boolean cache) {
        hints.clear();
        // Rebuilt from dialogsUsersOnly, so hints reflect the last loadDialogs answer; each dialog
        // id there is positive and is used directly as a user id.
        for (TLRPC.Dialog dialog : MessagesController.getInstance(currentAccount).dialogsUsersOnly) {
            TLRPC.TL_topPeer peer = new TLRPC.TL_topPeer();
            peer.peer = new TLRPC.TL_peerUser();
            peer.peer.user_id = dialog.id;
            hints.add(peer);
        }
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.reloadHints);
    }
}
