/*
 * Drives a QR share screen. The static resolveLink picks the URL, caption and flags from cached
 * user or chat data, then an instance built with that Link and a QrShareView is started with start
 * and ended with release. For the own account, a once-per-second tick renews a temporary
 * no-paid-messages token and re-requests an expired contact token, while updateFee and onFeeMode
 * switch between no extra link, a temporary token and a permanent token cached in preferences.
 * Server themes arrive through full-info notifications into onFullTheme and applyTheme. User edits
 * go through onThemeChanged and a 700 ms delayed saveTheme, with the static per-account
 * localThemes map masking stale server copies until a save settles. Network replies are delivered
 * through AndroidUtilities.runOnUIThread, where the mutable fields are read and written.
 */
package org.telegram.ui.QrShare;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.LongSparseArray;

import java.util.ArrayList;
import java.util.Arrays;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.ContactsController;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.SerializedData;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_stars;

// Backing logic of the QR share screen: link resolution, share theme sync,
// the no-paid-messages token and the contact token.

public final class QrShareServer implements NotificationCenter.NotificationCenterDelegate {

    // Theme changes made on this device, per account and peer. Used to ignore stale
    // server echoes until the change has been saved.
    public static final LongSparseArray<LocalTheme>[] localThemes = new LongSparseArray[10];

    /**
     * Fee modes: MODE_FREE shows no no-paid-messages link, MODE_FEE_TEMP uses a temporary token
     * that tick renews, and MODE_FEE uses a permanent token that is also cached in preferences.
     */
    private static final int MODE_FREE = 0;
    private static final int MODE_FEE_TEMP = 1;
    private static final int MODE_FEE = 2;

    /**
     * Keys in the account's main settings: whether MODE_FEE was last chosen, plus the last
     * permanent token and its URL, which getCachedPermanentToken reads back.
     */
    private static final String PREF_FEE_PERMANENT = "qrNoPaidPermanent";
    private static final String PREF_FEE_TOKEN = "qrNoPaidToken";
    private static final String PREF_FEE_URL = "qrNoPaidUrl";

    public final int account;
    public final QrShareView view;
    public final Link link;

    /**
     * Kept as one Runnable instance so tick and release can cancel exactly the posted callback
     * before reposting or stopping.
     */
    public final Runnable tick = this::tick;

    /**
     * Set the first time updateFee sees a positive fee, so the saved permanent mode is restored at
     * most once per instance.
     */
    public boolean freeModeRestored;
    public TLRPC.TL_exportedNoPaidMessagesToken token;
    /**
     * The elapsedRealtime of the last accepted token reply; isTemporaryCodeDue renews the token 30
     * seconds after it.
     */
    public long tokenTime;
    public boolean themeChangedByUser;
    public TLRPC.ShareTheme loadedTheme;
    public int themeRequestId;

    /**
     * Only stores its arguments; no request or observer starts until start is called.
     */
    public QrShareServer(int account, QrShareView view, Link link) {
        this.account = account;
        this.view = view;
        this.link = link;
    }

    // Picks the link, caption and role for the screen.
    public static Link resolveLink(int account, long selfPeerId, long peerId) {
        MessagesController mc = MessagesController.getInstance(account);
        String prefix = "https://" + mc.linkPrefix + "/";

        // A zero selfPeerId with a non-zero peerId means a chat. The Link stores the negated id,
        // so chat 123 becomes peerId -123, which is the sign that loadTheme, memoryFullTheme and
        // putFullTheme test.
        if (selfPeerId == 0 && peerId != 0) {
            TLRPC.Chat chat = mc.getChat(peerId);
            String username = ChatObject.getPublicUsername(chat);
            if (username != null) {
                return new Link(
                    prefix + username,
                    username, true, false, false, -peerId, ChatObject.canChangeChatInfo(chat)
                );
            }
            // A chat without a public username gets the bare prefix as URL. The caption is the
            // title, or an empty string when the chat is not cached.
            return new Link(
                prefix, chat != null ? chat.title : "", false, false, false, -peerId, false
            );
        }

        // Only the own account can fall through to the phone or contact-token links below, and
        // only its links have an editable theme.
        boolean self = selfPeerId == UserConfig.getInstance(account).getClientUserId();
        TLRPC.User user = mc.getUser(selfPeerId);
        String username = user != null ? UserObject.getPublicUsername(user) : null;

        if (username != null) {
            return new Link(
                prefix + username,
                username, true, false, self, selfPeerId, self
            );
        }
        // Another user without a username gets the bare prefix and the display name, with no
        // editable theme.
        if (!self) {
            return new Link(
                prefix, user != null ? UserObject.getUserName(user) : "", false, false, false, selfPeerId, false
            );
        }
        // The phone link needs the phone rules to allow it. A leading "+" is added when missing,
        // so a stored "12345" becomes "+12345", used both in the URL and as the caption.
        if (user != null && user.phone != null && isPhonePublic(account)) {
            String phone = user.phone.startsWith("+") ? user.phone : "+" + user.phone;
            return new Link(
                prefix + phone,
                phone, false, false, true, selfPeerId, true
            );
        }
        // No public identity: use a temporary contact token link.
        TLRPC.TL_exportedContactToken token = mc.getCachedContactToken();
        // When no contact token is cached, the URL is null. The view is filled later by
        // requestContactToken through setLinks.
        return new Link(
                token != null ? token.url : null,
                user != null ? UserObject.getUserName(user) : "", false, true, true, selfPeerId, true
        );
    }

    /**
     * The view flags are set first. For links other than the own account, only the fee is zeroed
     * and the theme loaded, so no privacy observer, token request or tick runs for them.
     */
    public void start() {
        view.setTimerOnly(link.contactToken);
        view.setTemporaryLink(link.contactToken);

        // Show a known theme right away, without animation.
        LocalTheme local = localThemes(account).get(link.peerId);
        // A local edit that has not settled takes precedence over the theme in cached full info.
        TLRPC.ShareTheme restored = local != null ? local.theme : memoryFullTheme();
        if (restored != null) {
            view.setInstantTheme(true);
            applyTheme(restored);
            view.setInstantTheme(false);
        }
        view.setThemeEditable(link.themeEditable);
        if (link.themeEditable) {
            view.setGiftsOwner(link.peerId);
        }
        if (!link.self) {
            view.setFeeStars(0);
            loadTheme();
            return;
        }
        NotificationCenter nc = NotificationCenter.getInstance(account);
        // Each privacy rule update re-runs updateFee, so a changed fee reaches the view.
        nc.addWeakObserver(this, NotificationCenter.privacyRulesUpdated);
        if (link.contactToken) {
            // A cached token is shown with its expiry right away. Otherwise a request starts, and
            // tick retries it every 5 seconds while no token has arrived.
            contactToken = MessagesController.getInstance(account).getCachedContactToken();
            if (contactToken == null) {
                requestContactToken();
            } else {
                view.setLinkExpires(contactToken.expires);
            }
        }
        updateFee();
        loadTheme();
        tick();
    }

    /**
     * Setting released makes pending callbacks and the tick chain return early. The delayed
     * saveTheme is cancelled and then called directly, so an edit from the last 700 ms is still
     * sent, and its reply still updates localThemes after release.
     */
    public void release() {
        released = true;
        NotificationCenter nc = NotificationCenter.getInstance(account);
        nc.removeObserver(this, NotificationCenter.privacyRulesUpdated);
        nc.removeObserver(this, NotificationCenter.userInfoDidLoad);
        nc.removeObserver(this, NotificationCenter.chatInfoDidLoad);
        AndroidUtilities.cancelRunOnUIThread(tick);
        AndroidUtilities.cancelRunOnUIThread(saveTheme);
        // Send a still pending theme change right away.
        saveTheme();
        // Only the token request is cancelled here; a theme request already sent keeps running so
        // its reply can settle the local record.
        if (tokenRequestId != 0) {
            ConnectionsManager.getInstance(account).cancelRequest(tokenRequestId, true);
            tokenRequestId = 0;
        }
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.privacyRulesUpdated) {
            updateFee();
        } else if (id == NotificationCenter.userInfoDidLoad) {
            // For userInfoDidLoad, args[0] holds the user id and args[1] the UserFull. Other
            // peers' updates are ignored.
            if ((Long) args[0] == link.peerId) {
                onFullTheme(((TLRPC.UserFull) args[1]).share_theme);
            }
        } else if (id == NotificationCenter.chatInfoDidLoad) {
            TLRPC.ChatFull full = (TLRPC.ChatFull) args[0];
            // The chat full id is positive while link.peerId is negative for chats, so the id is
            // negated before comparing.
            if (full != null && -full.id == link.peerId) {
                onFullTheme(full.share_theme);
            }
        }
    }

    public SharedPreferences getPrefs() {
        return MessagesController.getMainSettings(account);
    }

    public void updateFee() {
        long stars = getFeeStars();
        view.setFeeStars(stars);
        // Restoration only happens for links without a contact token that are still in MODE_FREE
        // with the permanent flag saved. The cached token is shown first, then a fresh permanent
        // token is requested without revoking.
        if (stars > 0 && !freeModeRestored) {
            freeModeRestored = true;
            // Restore the permanent free link mode chosen earlier.
            if (!link.contactToken && mode == MODE_FREE && getPrefs().getBoolean(PREF_FEE_PERMANENT, false)) {
                mode = MODE_FEE;
                view.restoreFreeMode(false);
                token = getCachedPermanentToken();
                if (token != null) {
                    view.setFreeLink(getFreeLink(token));
                }
                requestToken(false, false);
            }
        }
    }

    public long getFeeStars() {
        return getPaidMessagesStars();
    }

    /**
     * Returns 0 until the global privacy settings are loaded, after asking ContactsController to
     * load them.
     */
    public long getPaidMessagesStars() {
        TLRPC.GlobalPrivacySettings s = ContactsController.getInstance(account).getGlobalPrivacySettings();
        if (s == null) {
            ContactsController.getInstance(account).loadGlobalPrivacySetting();
            return 0;
        }
        return s.noncontact_peers_paid_stars;
    }

    /**
     * The current fee mode, one of the MODE_ constants; MODE_FREE until the user or updateFee
     * changes it.
     */
    public int mode = MODE_FREE;

    /**
     * The elapsedRealtime of the last contact-token request, reset to 0 when a token arrives; tick
     * waits at least 5 seconds between attempts.
     */
    public long contactTokenRequestTime;

    private void tick() {
        // Cancelling first keeps a single repeating chain even when tick is also called from
        // start.
        AndroidUtilities.cancelRunOnUIThread(tick);
        if (released) return;
        
        if (mode == MODE_FEE_TEMP && isTemporaryCodeDue()) {
            requestToken(false, true);
        }
        // A contact token expires when the wall clock in seconds reaches its expires value. A
        // request sent at time t that returns nothing leaves contactTokenRequestTime at t, so the
        // next attempt happens at t plus 5 seconds.
        if (link.contactToken && (contactToken == null || System.currentTimeMillis() / 1000 >= contactToken.expires) && SystemClock.elapsedRealtime() - contactTokenRequestTime >= 5_000) {
            requestContactToken();
        }
        AndroidUtilities.runOnUIThread(tick, 1000);
    }

    public void requestContactToken() {
        // Stamped before sending so tick does not send a second request while this one is
        // outstanding.
        contactTokenRequestTime = SystemClock.elapsedRealtime();
        MessagesController.getInstance(account).requestContactToken(token -> {
            if (released || token == null) return;
            contactToken = token;
            contactTokenRequestTime = 0;
            // The contact-token URL replaces the link's URL in the view, while the caption stays
            // the same.
            view.setLinks(contactToken.url, link.caption, false);
            view.setLinkExpires(contactToken.expires);
        });
    }

    /**
     * Id of the in-flight no-paid-messages token request, or 0. Replies carrying another id are
     * ignored.
     */
    public int tokenRequestId;

    // --

    public void onFeeMode(int newMode) {
        if (mode == newMode) return;
        // Contact-token links cannot hold a permanent token, so a request for MODE_FEE becomes
        // MODE_FEE_TEMP.
        mode = link.contactToken && newMode == MODE_FEE ? MODE_FEE_TEMP : newMode;
        // The permanent flag is saved as true only for MODE_FEE, which updateFee reads back in
        // later sessions.
        getPrefs().edit().putBoolean(PREF_FEE_PERMANENT, mode == MODE_FEE).apply();
        if (mode == MODE_FREE) {
            // Switching to MODE_FREE only cancels the request; the last token object stays in the
            // field.
            if (tokenRequestId != 0) {
                ConnectionsManager.getInstance(account).cancelRequest(tokenRequestId, true);
                tokenRequestId = 0;
            }
            return;
        }
        TLRPC.TL_exportedNoPaidMessagesToken cached;
        // A cached permanent token is shown at once. A fresh request is still sent to replace it.
        if (mode == MODE_FEE && (cached = getCachedPermanentToken()) != null) {
            token = cached;
            view.setFreeLink(getFreeLink(token));
        }
        requestToken(false, mode == MODE_FEE_TEMP);
    }

    public void onResetCode() {
        // Revokes the current token and asks for a new one of the same kind as the current mode.
        requestToken(true, mode == MODE_FEE_TEMP);
    }

    public boolean isTemporaryCodeDue() {
        // Never due while a request is in flight. Otherwise it is due with no token, 30 seconds
        // after the last reply, or within 5 seconds of a temporary token's expiry by server time;
        // for example, expires 1000 and a current time of 995 make it due.
        if (tokenRequestId != 0) return false;
        return token == null || SystemClock.elapsedRealtime() - tokenTime >= 30_000
            || isTemporary(token) && ConnectionsManager.getInstance(account).getCurrentTime() >= token.expires - 5;
    }

    public static boolean isTemporary(TLRPC.TL_exportedNoPaidMessagesToken token) {
        // An expires value of 0 marks a permanent token.
        return token != null && token.expires != 0;
    }

    public void requestToken(boolean revoke, boolean temporary) {
        if (tokenRequestId != 0) {
            ConnectionsManager.getInstance(account).cancelRequest(tokenRequestId, true);
        }
        TLRPC.TL_contacts_exportNoPaidMessagesToken req = new TLRPC.TL_contacts_exportNoPaidMessagesToken();
        req.revoke = revoke;
        req.temporary = temporary;
        // The id goes into an array so the reply lambda can compare its own request with
        // tokenRequestId.
        int[] reqId = new int[1];
        reqId[0] = tokenRequestId = ConnectionsManager.getInstance(account).sendRequestTyped(req,
            AndroidUtilities::runOnUIThread, (res, err) -> {
                if (tokenRequestId != reqId[0] || released) return;
                tokenRequestId = 0;
                if (res == null) {
                    String errText = err != null ? err.text : null;
                    FileLog.e("QrShare: exportNoPaidMessagesToken " + errText);
                    // With no token, or a held token of the other kind than requested, the screen
                    // falls back to MODE_FREE, clears the permanent flag and tells the view
                    // through cancelFree. Otherwise the held token stays and only the error is
                    // shown.
                    if (token == null || isTemporary(token) != temporary) {
                        mode = MODE_FREE;
                        getPrefs().edit().putBoolean(PREF_FEE_PERMANENT, false).apply();
                        view.cancelFree(errText);
                        return;
                    }
                    if (errText != null) view.showError(errText);
                    return;
                }
                // Replies are dropped if the mode changed while the request was in flight, such as
                // a temporary reply arriving after a switch to MODE_FEE.
                if (mode == MODE_FREE || temporary != (mode == MODE_FEE_TEMP)) return;
                // Only permanent tokens are written to preferences; temporary ones live in the
                // token field alone.
                if (!isTemporary(res)) {
                    getPrefs().edit().putString(PREF_FEE_TOKEN, res.token).putString(PREF_FEE_URL, res.url).apply();
                }
                token = res;
                tokenTime = SystemClock.elapsedRealtime();
                view.setFreeLink(getFreeLink(res));
            });
    }

    public TLRPC.TL_exportedNoPaidMessagesToken getCachedPermanentToken() {
        String access_token = getPrefs().getString(PREF_FEE_TOKEN, null);
        if (TextUtils.isEmpty(access_token)) return null;
        // The rebuilt token leaves expires at 0, so isTemporary treats it as permanent.
        TLRPC.TL_exportedNoPaidMessagesToken t = new TLRPC.TL_exportedNoPaidMessagesToken();
        t.token = access_token;
        t.url = getPrefs().getString(PREF_FEE_URL, null);
        return t;
    }

    public String getFreeLink(TLRPC.TL_exportedNoPaidMessagesToken token) {
        // Without a server URL, a link is built from link.url plus "?free=" and the token.
        // Contact-token links and links without a URL get null instead.
        if (TextUtils.isEmpty(token.url) && link.url != null && !link.contactToken) {
            return link.url + "?free=" + token.token;
        }
        return TextUtils.isEmpty(token.url) ? null : token.url;
    }

    // --

    // Requests the peer's full info; the theme arrives through the info notifications.
    public void loadTheme() {
        MessagesController mc = MessagesController.getInstance(account);
        if (link.peerId > 0) {
            TLRPC.User user = mc.getUser(link.peerId);
            if (user != null) {
                NotificationCenter.getInstance(account).addWeakObserver(this, NotificationCenter.userInfoDidLoad);
                mc.loadUserInfo(user, true, 0);
            }
        } else {
            TLRPC.Chat chat = mc.getChat(-link.peerId);
            if (chat != null) {
                NotificationCenter.getInstance(account).addWeakObserver(this, NotificationCenter.chatInfoDidLoad);
                MessagesStorage.getInstance(account).loadChatInfo(chat.id, ChatObject.isChannel(chat), null, true, false);
            }
        }
    }

    public boolean released;

    public void onFullTheme(TLRPC.ShareTheme remote) {
        if (released) return;
        // A missing remote theme counts as the default theme, so it can be compared with a local
        // record.
        TLRPC.ShareTheme theme = themeOf(remote);
        LocalTheme own = localThemes(account).get(link.peerId);
        if (own != null) {
            // If the server matches the local edit, the record has done its job. If the save was
            // confirmed 10 or more seconds ago, the record is dropped as well. Otherwise,
            // including unsaved records with savedAt 0, the local theme is written back over the
            // cached full info and the server copy is ignored.
            if (same(theme, own.theme)) {
                localThemes(account).remove(link.peerId);
            } else if (own.savedAt != 0 && SystemClock.elapsedRealtime() - own.savedAt >= 10_000) {
                // Ten seconds after saving, the server's theme wins.
                localThemes(account).remove(link.peerId);
            } else {
                putFullTheme(own.theme);
                return;
            }
        }
        // Once the user edited the theme on this screen, server themes no longer change the view.
        if (themeChangedByUser) return;
        // The first theme is applied without animation.
        if (loadedTheme == null) {
            view.setInstantTheme(true);
            applyTheme(theme);
            view.setInstantTheme(false);
            return;
        }
        if (!same(theme, loadedTheme)) {
            applyTheme(theme);
        }
    }

    /**
     * Reads only cached full info and sends no request. Returns null when the peer's full info is
     * not cached, and the default theme when it is cached without a theme.
     */
    public TLRPC.ShareTheme memoryFullTheme() {
        MessagesController mc = MessagesController.getInstance(account);
        if (link.peerId > 0) {
            TLRPC.UserFull user = mc.getUserFull(link.peerId);
            return user != null ? themeOf(user.share_theme) : null;
        }
        TLRPC.ChatFull chat = mc.getChatFull(-link.peerId);
        return chat != null ? themeOf(chat.share_theme) : null;
    }

    /**
     * Writes the theme into cached full info and storage, so later readers of that info see the
     * local edit before the server confirms it.
     */
    public void putFullTheme(TLRPC.ShareTheme theme) {
        MessagesController mc = MessagesController.getInstance(account);
        if (link.peerId > 0) {
            TLRPC.UserFull user = mc.getUserFull(link.peerId);
            if (user != null) {
                user.share_theme = theme;
                MessagesStorage.getInstance(account).updateUserInfo(user, false);
            }
        } else {
            TLRPC.ChatFull chat = mc.getChatFull(-link.peerId);
            if (chat != null) {
                chat.share_theme = theme;
                MessagesStorage.getInstance(account).updateChatInfo(chat, false);
            }
        }
    }

    public static TLRPC.ShareTheme themeOf(TLRPC.ShareTheme remote) {
        return remote != null ? remote : new TLRPC.TL_shareThemeDefault();
    }

    /**
     * Two null objects are equal and one null is not. Otherwise the serialized bytes are compared,
     * and a failed serialization counts as different.
     */
    public static boolean same(TLObject a, TLObject b) {
        if (a == null || b == null) return a == b;
        byte[] x = toBytes(a), y = toBytes(b);
        return x != null && Arrays.equals(x, y);
    }

    public static byte[] toBytes(TLObject object) {
        try {
            SerializedData data = new SerializedData(object.getObjectSize());
            object.serializeToStream(data);
            byte[] bytes = data.toByteArray();
            data.cleanup();
            return bytes;
        } catch (Exception e) {
            FileLog.e(e);
            return null;
        }
    }

    /**
     * Lazily creates the per-account map. The map is static, so records outlive one screen and
     * apply to later screens on the same account. The account index must lie within the array.
     */
    public static LongSparseArray<LocalTheme> localThemes(int account) {
        if (localThemes[account] == null) {
            localThemes[account] = new LongSparseArray<>();
        }
        return localThemes[account];
    }

    public TLRPC.InputPeer getInputPeer() {
        // The own account uses inputPeerSelf. An empty input peer becomes null, which makes
        // saveTheme drop its change and getInputGift return null.
        if (link.self) {
            return new TLRPC.TL_inputPeerSelf();
        }
        TLRPC.InputPeer peer = MessagesController.getInstance(account).getInputPeer(link.peerId);
        return peer instanceof TLRPC.TL_inputPeerEmpty ? null : peer;
    }

    /**
     * Set when an edit picked a backdrop before Backdrops.IDS was available; onPaletteChanged then
     * repeats that edit.
     */
    public boolean backdropWaitsForIds;

    public void onPaletteChanged() {
        if (released) return;
        if (backdropWaitsForIds) {
            // Backdrop ids may be available now; retry the pending change.
            onThemeChanged();
            return;
        }
        // Only a server-loaded emoji-backdrop theme with a backdrop id is re-applied after a
        // palette change; user edits and other themes are left alone.
        if (themeChangedByUser || !(loadedTheme instanceof TLRPC.TL_shareThemeEmojiBackdrop)) return;
        TLRPC.TL_shareThemeEmojiBackdrop backdrop = (TLRPC.TL_shareThemeEmojiBackdrop) loadedTheme;
        // Re-apply only when the theme carries a backdrop id.
        if ((backdrop.flags & 1) != 0) {
            applyTheme(loadedTheme);
        }
    }

    public void applyTheme(TLRPC.ShareTheme theme) {
        loadedTheme = theme;
        // A gift theme whose stargift is not a TL_starGiftUnique falls through to the default view
        // theme.
        if (theme instanceof TLRPC.TL_shareThemeGift && ((TLRPC.TL_shareThemeGift) theme).stargift instanceof TL_stars.TL_starGiftUnique) {
            view.applyThemeGift((TL_stars.TL_starGiftUnique) ((TLRPC.TL_shareThemeGift) theme).stargift);
        } else if (theme instanceof TLRPC.TL_shareThemeEmojiBackdrop) {
            TLRPC.TL_shareThemeEmojiBackdrop p = (TLRPC.TL_shareThemeEmojiBackdrop) theme;
            // Flag bit 1 marks a backdrop id and bit 2 an emoji list, matching how onThemeChanged
            // sets them. Missing emoji are passed as null.
            view.applyThemeEmojiBackdrop((p.flags & 1) != 0, p.backdrop_id, (p.flags & 2) != 0 ? p.emojis : null);
        } else {
            view.applyThemeDefault();
        }
    }

    public void onThemeChanged() {
        // These flags change even when the theme is not editable, so server themes stop replacing
        // the view after any edit attempt.
        themeChangedByUser = true;
        backdropWaitsForIds = false;
        if (!link.themeEditable) return;
        // restId holds the theme kept in memory when it differs from the one sent; a gift is sent
        // as a saved-gift reference but kept with its full gift object.
        TLRPC.ShareTheme restId = null, newTheme;
        TL_stars.TL_starGiftUnique stargift = view.getThemeGift();
        ArrayList<TLRPC.Reaction> emojis = view.getPickedEmoji();
        if (stargift != null) {
            // Own gift: by slug. Peer's gift: by saved id.
            TL_stars.InputSavedStarGift input = getInputGift(stargift);
            // Without a slug or saved id the gift cannot be referenced, so any pending save and
            // unsaved local record are dropped.
            if (input == null) {
                cancelThemeSave();
                return;
            }
            TLRPC.TL_inputShareThemeGift uploadedTheme = new TLRPC.TL_inputShareThemeGift();
            uploadedTheme.stargift = input;
            newTheme = uploadedTheme;
            TLRPC.TL_shareThemeGift ownMemoryTheme = new TLRPC.TL_shareThemeGift();
            ownMemoryTheme.stargift = stargift;
            restId = ownMemoryTheme;
        } else {
            int backid = view.getThemeBackdropIndex();
            // A negative index or the view's default backdrop both mean no backdrop.
            boolean hasBackdrop = backid >= 0 && !view.isDefaultBackdrop(backid);
            if (hasBackdrop && Backdrops.IDS == null) {
                // Backdrop ids are not known yet; wait for them instead of saving.
                cancelThemeSave();
                backdropWaitsForIds = true;
                return;
            }
            if (!hasBackdrop && emojis.isEmpty()) {
                newTheme = new TLRPC.TL_shareThemeDefault();
                restId = null;
            } else {
                // Backdrop and emoji are sent together in one theme.
                TLRPC.TL_shareThemeEmojiBackdrop uploadedTheme = new TLRPC.TL_shareThemeEmojiBackdrop();
                if (hasBackdrop) {
                    uploadedTheme.flags |= 1;
                    // The view's backdrop index selects the server id from Backdrops.IDS.
                    uploadedTheme.backdrop_id = Backdrops.IDS[backid];
                }
                if (!emojis.isEmpty()) {
                    uploadedTheme.flags |= 2;
                    uploadedTheme.emojis = emojis;
                }
                newTheme = uploadedTheme;
                restId = null;
            }
        }
        TLRPC.ShareTheme memoryTheme = restId != null ? restId : newTheme;
        // The local record is created with savedAt 0 and written into cached full info before the
        // server hears of it, so onFullTheme keeps it over older server copies.
        loadedTheme = memoryTheme;
        LocalTheme record = new LocalTheme();
        record.theme = memoryTheme;
        localThemes(account).put(link.peerId, record);
        putFullTheme(memoryTheme);
        pendingTheme = newTheme;
        AndroidUtilities.cancelRunOnUIThread(saveTheme);
        // Each edit restarts the 700 ms delay, so only the last one is sent; edits at 0 ms and 500
        // ms produce a single save at 1200 ms.
        AndroidUtilities.runOnUIThread(saveTheme, 700);
    }

    /**
     * The own account references a gift by slug, and other peers reference it by the saved id from
     * the view plus the input peer. Either missing value gives null.
     */
    public TL_stars.InputSavedStarGift getInputGift(TL_stars.TL_starGiftUnique stargift) {
        if (link.self) {
            if (TextUtils.isEmpty(stargift.slug)) return null;
            TL_stars.TL_inputSavedStarGiftSlug input = new TL_stars.TL_inputSavedStarGiftSlug();
            input.slug = stargift.slug;
            return input;
        }
        long saved_id = view.getThemeGiftSavedId();
        TLRPC.InputPeer peer = getInputPeer();
        if (saved_id == 0 || peer == null) return null;
        TL_stars.TL_inputSavedStarGiftChat input = new TL_stars.TL_inputSavedStarGiftChat();
        input.peer = peer;
        input.saved_id = saved_id;
        return input;
    }

    public void cancelThemeSave() {
        pendingTheme = null;
        AndroidUtilities.cancelRunOnUIThread(saveTheme);
        LocalTheme record = localThemes(account).get(link.peerId);
        // Forget a local change that was never saved.
        if (record != null && record.savedAt == 0) {
            localThemes(account).remove(link.peerId);
        }
    }

    public TLRPC.ShareTheme pendingTheme;
    public final Runnable saveTheme = this::saveTheme;

    public void saveTheme() {
        // pendingTheme is cleared before the peer check, so a null peer discards the change
        // without sending it.
        if (pendingTheme == null) return;
        TLRPC.TL_messages_setShareTheme req = new TLRPC.TL_messages_setShareTheme();
        TLRPC.InputPeer peer = req.peer = getInputPeer();
        req.theme = pendingTheme;
        pendingTheme = null;
        if (peer == null) return;
        // A newer save cancels the previous theme request, whose callback then no longer touches
        // themeRequestId.
        if (themeRequestId != 0) ConnectionsManager.getInstance(account).cancelRequest(themeRequestId, true);
        int[] reqId = new int[1];
        // The record present at send time is captured. The reply only updates it if it is still
        // the mapped record, so a newer edit's record is left alone. Success stamps savedAt,
        // starting the 10-second window, and failure removes it so the server theme wins.
        LocalTheme record = localThemes(account).get(link.peerId);
        // Local copies let the callback address the right map entry without reading this
        // instance's fields.
        int account = this.account;
        long peerId = link.peerId;
        reqId[0] = themeRequestId = ConnectionsManager.getInstance(account).sendRequestTyped(req,
            AndroidUtilities::runOnUIThread, (res, err) -> {
                if (themeRequestId == reqId[0]) themeRequestId = 0;
                if (record != null && localThemes(account).get(peerId) == record) {
                    if (err == null) {
                        record.savedAt = SystemClock.elapsedRealtime();
                    } else {
                        localThemes(account).remove(peerId);
                    }
                }
                if (err != null) {
                    FileLog.e("QrShare: setShareTheme " + err.text);
                    if (!released) {
                        view.showError(err.text);
                    }
                }
            });
    }

    public TLRPC.TL_exportedContactToken contactToken;

    // Whether the phone number link can be shown, based on the phone privacy rules.
    public static boolean isPhonePublic(int account) {
        // Missing rules count as private. The first allow-all, disallow-all or allow-contacts rule
        // sets the kind, and other rule types are skipped.
        ArrayList<TLRPC.PrivacyRule> rules = ContactsController.getInstance(account).getPrivacyRules(6);
        if (rules == null) return false;  // not loaded yet = treated as private
        int kind = 2; // 0 allow-all, 1 contacts, 2 other
        for (TLRPC.PrivacyRule r : rules) {
            if (r instanceof TLRPC.TL_privacyValueAllowAll) { kind = 0; break; }
            if (r instanceof TLRPC.TL_privacyValueDisallowAll) { kind = 2; break; }
            if (r instanceof TLRPC.TL_privacyValueAllowContacts) { kind = 1; break; }
        }
        // When no rule allowed anything, the second rule list decides. It is true when that list
        // is null, empty or first meets allow-all, and false at the first disallow-all or
        // allow-contacts.
        if (kind == 2) {
            ArrayList<TLRPC.PrivacyRule> p7 = ContactsController.getInstance(account).getPrivacyRules(7);
            if (p7 == null || p7.isEmpty()) return true;
            for (TLRPC.PrivacyRule r : p7) {
                if (r instanceof TLRPC.TL_privacyValueAllowAll) return true;
                if (r instanceof TLRPC.TL_privacyValueDisallowAll ||
                    r instanceof TLRPC.TL_privacyValueAllowContacts) return false;
            }
        }
        // For example, rules holding only allow-contacts give kind 1 and return true.
        return kind == 0 || kind == 1;
    }

    /**
     * Immutable result of resolveLink. peerId is positive for users and negative for chats, and
     * contactToken means the URL comes from an expiring contact token that the screen replaces on
     * renewal.
     */
    public static final class Link {
        public final String url;
        // The caption under the code.
        public final String caption;
        // Whether the caption is a username.
        public final boolean captionIsUsername;
        public final boolean contactToken;
        public final boolean self;
        public final long peerId;
        // Whether the user may change the share theme of this peer.
        public final boolean themeEditable;

        public Link(String url, String caption, boolean captionIsUsername, boolean contactToken, boolean self, long peerId, boolean themeEditable) {
            this.url = url;
            this.caption = caption;
            this.captionIsUsername = captionIsUsername;
            this.contactToken = contactToken;
            this.self = self;
            this.peerId = peerId;
            this.themeEditable = themeEditable;
        }
    }

    /**
     * A theme edit made on this device. savedAt is 0 until the server confirms the save, then
     * holds the elapsedRealtime of that confirmation.
     */
    public static final class LocalTheme {
        public TLRPC.ShareTheme theme;
        public long savedAt;
    }
}
