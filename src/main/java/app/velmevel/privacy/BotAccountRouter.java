/*
 * Routes a user's dealings with bots (opening a bot chat, launching a bot web view, sending to a
 * bot) to a chosen account when bot privacy is on. interceptChat, interceptWebView and
 * guardSend/guardComposer each call resolve. resolve builds a Check that asks local storage, then
 * the server, whether each account already talks to the bot. When every account has answered,
 * BotAccountPolicy picks an account, or a picker or error dialog is shown. Four static caches
 * keyed by stamp let a routed action pass through once; enabled() empties them all whenever the
 * privacy settings change. Each answer from storage or the network is posted back to the UI thread
 * and re-validated before it acts.
 */
package app.velmevel.privacy;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import app.velmevel.general.GeneralConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.INavigationLayout;
import org.telegram.ui.ChatActivity;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.bots.WebViewRequestProps;

import tw.nekomimi.nekogram.helpers.PasscodeHelper;

public abstract class BotAccountRouter {

    /**
     * Settings seen on the previous enabled() call; a difference from the current settings
     * triggers the cache reset there.
     */
    public static boolean lastEnabled;
    public static boolean lastAlwaysAsk;
    public static long lastConfigured;

    /**
     * Marks a chat fragment this class is about to present with its stamp, so that its own
     * presentFragment call is let through once instead of being intercepted again; weak keys let
     * discarded fragments drop out.
     */
    public static final WeakHashMap<ChatActivity, String> navigation = new WeakHashMap<>();
    /**
     * Same one-shot pass marker as navigation, but for web view requests relaunched by
     * interceptWebView.
     */
    public static final WeakHashMap<WebViewRequestProps, String> webviews = new WeakHashMap<>();
    /**
     * Stamps whose sends were already approved; guardSend lets these through without another check
     * until the settings change.
     */
    public static final HashSet<String> approvedSends = new HashSet<>();
    /**
     * One-time passes from allowNextOpen, mapping a stamp to an elapsedRealtime deadline in
     * milliseconds.
     */
    public static final HashMap<String, Long> handoffs = new HashMap<>();

    public static boolean enabled() {
        GeneralConfig.init();
        boolean enabled = GeneralConfig.botPrivacyEnabled.Bool();
        long configured = GeneralConfig.botPrivacyUserId.Long();
        boolean alwaysAsk = GeneralConfig.botPrivacyAlwaysAsk.Bool();
        // The stamps already embed the configured user id and the always-ask flag, but not the
        // enabled flag, so this reset is what drops approvals and passes when privacy is toggled.
        if (enabled != lastEnabled || configured != lastConfigured || alwaysAsk != lastAlwaysAsk) {
            approvedSends.clear();
            navigation.clear();
            webviews.clear();
            handoffs.clear();
            lastEnabled = enabled;
            lastAlwaysAsk = alwaysAsk;
            lastConfigured = configured;
        }
        return BotAccountPolicy.isEnabled(enabled, alwaysAsk);
    }

    /**
     * Returns the slot (0 to 9) whose logged-in user id equals the configured id, or -1 when that
     * user is not signed in or the account is hidden.
     */
    public static int configuredAccount() {
        GeneralConfig.init();
        long configured = GeneralConfig.botPrivacyUserId.Long();
        for (int a = 0; a < 10; a++) {
            if (UserConfig.isValidAccount(a) && !PasscodeHelper.isAccountHidden(a) && UserConfig.getInstance(a).getClientUserId() == configured) return a;
        }
        return -1;
    }

    public static String accountName(int account) {
        if (!UserConfig.isValidAccount(account)) return LocaleController.getString(R.string.OEBotPrivacySelect);
        TLRPC.User user = UserConfig.getInstance(account).getCurrentUser();
        String username = UserObject.getPublicUsername(user);
        return UserObject.getUserName(user) + (TextUtils.isEmpty(username) ? "" : " (@" + username + ")");
    }

    /**
     * Offers the valid, non-hidden candidates in a dialog and calls back only when one is picked;
     * Cancel never calls back, so the caller's flow just stops. An empty list shows the generic
     * failure dialog instead.
     */
    public static void selectAccount(Activity activity, int[] candidates, Utilities.Callback<Integer> callback) {
        if (activity == null || activity.isFinishing()) return;
        ArrayList<Integer> accounts = new ArrayList<>();
        ArrayList<CharSequence> names = new ArrayList<>();
        ArrayList<Long> ids = new ArrayList<>();
        for (int account : candidates) {
            if (!UserConfig.isValidAccount(account) || PasscodeHelper.isAccountHidden(account)) continue;
            accounts.add(account);
            names.add(accountName(account));
            ids.add(UserConfig.getInstance(account).getClientUserId());
        }
        if (accounts.isEmpty()) {
            error(activity, false);
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(LocaleController.getString(R.string.OEBotPrivacyAccount))
                .setMessage(LocaleController.getString(R.string.OEBotPrivacyChoose))
                .setItems(names.toArray(new CharSequence[0]), (dialog, which) -> {
                    int account = accounts.get(which);
                    // The account slot may have been reused by another user while the dialog was open
                    if (!UserConfig.isValidAccount(account) || PasscodeHelper.isAccountHidden(account) || UserConfig.getInstance(account).getClientUserId() != ids.get(which)) return;
                    callback.run(account);
                })
                .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
                .show();
    }

    /**
     * Unlike selectAccount, this keeps hidden accounts; hidden slots are filtered later, in
     * selectAccount and in Check.finish.
     */
    public static int[] accounts() {
        ArrayList<Integer> values = new ArrayList<>();
        for (int a = 0; a < 10; a++) {
            if (UserConfig.isValidAccount(a)) values.add(a);
        }
        return values.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * With reauthorize set, the dialog also offers picking a new configured account or turning
     * privacy off; either change makes the next enabled() call clear all caches.
     */
    public static void error(Activity activity, boolean reauthorize) {
        if (activity == null || activity.isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(LocaleController.getString(R.string.OEBotPrivacyAccount))
                .setMessage(LocaleController.getString(reauthorize ? R.string.OEBotPrivacyUnavailable : R.string.OEBotPrivacyFailed))
                .setNegativeButton(LocaleController.getString(R.string.Cancel), null);
        if (reauthorize) {
            builder.setPositiveButton(LocaleController.getString(R.string.OEBotPrivacySelect), (dialog, which) -> selectAccount(activity, accounts(), account -> GeneralConfig.botPrivacyUserId.setConfigLong(UserConfig.getInstance(account).getClientUserId())));
            builder.setNeutralButton(LocaleController.getString(R.string.Disable), (dialog, which) -> {
                GeneralConfig.botPrivacyEnabled.setConfigBool(false);
                GeneralConfig.botPrivacyAlwaysAsk.setConfigBool(false);
            });
        }
        builder.show();
    }

    // Key binding an approval to the account, the bot and the current privacy settings
    public static String stamp(int account, long botId) {
        // Uses user ids, not slot numbers, so a slot reused by another login yields a different
        // key; e.g. client 111, bot 222, configured 333, always-ask off gives "111:222:333:false".
        return UserConfig.getInstance(account).getClientUserId() + ":" + botId + ":" + GeneralConfig.botPrivacyUserId.Long() + ":" + GeneralConfig.botPrivacyAlwaysAsk.Bool();
    }

    /**
     * Grants a 15-second one-time pass: at now = 100000 the deadline is 115000, so a consume at
     * 114999 succeeds and one at 115001 fails. Expired entries are pruned only here.
     */
    public static void allowNextOpen(int account, long botId) {
        long now = SystemClock.elapsedRealtime();
        HashMap<String, Long> values = handoffs;
        values.values().removeIf(deadline -> deadline < now);
        values.put(stamp(account, botId), now + 15000L);
    }

    /**
     * The entry is removed even when expired, so each pass can be used at most once.
     */
    public static boolean consumeHandoff(int account, long botId) {
        Long deadline = handoffs.remove(stamp(account, botId));
        return deadline != null && deadline >= SystemClock.elapsedRealtime();
    }

    /**
     * When privacy is off or the user is not a bot, the callback runs at once, synchronously, with
     * the requested account; otherwise the answer comes later or never.
     */
    public static void resolve(Activity activity, TLRPC.User bot, int requested, boolean explicit, Utilities.Callback<Integer> callback) {
        if (!enabled() || bot == null || !bot.bot) {
            callback.run(requested);
            return;
        }
        Check check = new Check(activity, bot, requested, explicit, callback);
        // A 15-second timeout marks the check finished, so late answers are ignored, and shows the
        // failure dialog if the snapshot is still valid. If no account is valid, pending starts at
        // 0 and only this timeout ends the check.
        AndroidUtilities.runOnUIThread(() -> {
            if (check.finished) return;
            check.finished = true;
            if (check.valid()) error(activity, false);
        }, 15000);
        for (int account : accounts()) {
            check.inspect(account);
        }
    }

    /**
     * Returning true means this method took over presenting the fragment, possibly later and
     * possibly never; false lets normal navigation continue.
     */
    public static boolean interceptChat(LaunchActivity activity, INavigationLayout layout, INavigationLayout.NavigationParams params) {
        if (!enabled()) return false;
        BaseFragment base = params.fragment;
        if (!(base instanceof ChatActivity)) return false;
        Bundle args = base.getArguments();
        // Only plain private chats with a positive user id are considered; group chats, secret
        // chats, non-zero chat modes, inline-query and attach-bot launches pass through.
        if (args == null || args.getLong("user_id", 0) <= 0 || args.getLong("chat_id", 0) != 0 || args.getInt("enc_id", 0) != 0 || args.getInt("chatMode", 0) != 0 || args.containsKey("inline_query") || args.containsKey("attach_bot")) return false;
        ChatActivity fragment = (ChatActivity) base;
        int requested = fragment.getCurrentAccount();
        long botId = args.getLong("user_id");
        // Second pass for a fragment re-presented below: setCurrentAccount already moved it to the
        // chosen account, so the stamp matches and the marker is consumed.
        if (stamp(requested, botId).equals(navigation.remove(fragment))) return false;
        if (consumeHandoff(requested, botId)) {
            approvedSends.add(stamp(requested, botId));
            showAccount(fragment, requested);
            return false;
        }
        // A user known in memory as a non-bot passes through; an unknown user still goes to the
        // storage lookup.
        TLRPC.User directBot = MessagesController.getInstance(requested).getUser(botId);
        if (directBot != null && !directBot.bot) return false;
        // Snapshot of navigation state; the async answer is discarded if the user navigated,
        // switched accounts, or the slot now holds another login.
        BaseFragment expectedFragment = layout.getLastFragment();
        int expectedSelected = UserConfig.selectedAccount;
        long expectedClient = UserConfig.getInstance(requested).getClientUserId();
        MessagesStorage storage = MessagesStorage.getInstance(requested);
        storage.getStorageQueue().postRunnable(() -> {
            TLRPC.User cachedBot = storage.getUser(botId);
            AndroidUtilities.runOnUIThread(() -> {
                if (activity.isFinishing() || expectedSelected != UserConfig.selectedAccount || layout.getLastFragment() != expectedFragment || expectedClient != UserConfig.getInstance(requested).getClientUserId()) return;
                TLRPC.User bot = MessagesController.getInstance(requested).getUser(botId);
                if (bot == null) bot = cachedBot;
                if (bot == null) {
                    error(activity, false);
                    return;
                }
                // Captured before resolve because resolve passes non-bots straight through, and
                // those must not be added to approvedSends.
                boolean useBot = bot.bot;
                resolve(activity, bot, requested, true, account -> {
                    if (layout.getLastFragment() != expectedFragment) return;
                    boolean switchAccount = account != UserConfig.selectedAccount;
                    // After a switch the fragment is presented on the new account's action bar
                    // layout, not on the captured one.
                    if (switchAccount) activity.switchToAccount(account, true);
                    fragment.setCurrentAccount(account);
                    if (enabled() && useBot) approvedSends.add(stamp(account, botId));
                    // Makes the nested interceptChat call triggered by presentFragment return
                    // false for this fragment.
                    navigation.put(fragment, stamp(account, botId));
                    (switchAccount ? activity.getActionBarLayout() : layout).presentFragment(params);
                    if (switchAccount) showAccount(fragment, account);
                });
            });
        });
        return true;
    }

    /**
     * The send action here only shows a "ready" bulletin after approval, so the user has to send
     * again; the return value is guardSend's.
     */
    public static boolean guardComposer(BaseFragment fragment, int account, long botId) {
        return guardSend(account, botId, () -> {
            if (fragment == null || fragment.getParentActivity() == null) return;
            BulletinFactory.of(fragment).createSimpleBulletin(R.raw.info, LocaleController.getString(R.string.OEBotPrivacyReady)).show();
        });
    }

    /**
     * Runs 300 ms later on the UI thread and does nothing once the fragment has no activity.
     */
    public static void showAccount(BaseFragment fragment, int account) {
        AndroidUtilities.runOnUIThread(() -> {
            if (fragment == null || fragment.getParentActivity() == null) return;
            BulletinFactory.of(fragment)
                    .createSimpleBulletin(R.raw.info, LocaleController.formatString(R.string.OEBotPrivacyOpened, accountName(account)))
                    .show();
        }, 300);
    }

    public static boolean interceptWebView(BaseFragment fragment, WebViewRequestProps props, BooleanSupplier current, Utilities.Callback<BaseFragment> launch) {
        // Requests with bit 1 of flags set, or with type 5 or 6, are never routed.
        if (!enabled() || (props.flags & 1) != 0 || props.type == 6 || props.type == 5) return false;
        // Only web views with no peer, or whose peer is the bot itself, are routed.
        if (props.peerId != 0 && props.peerId != props.botId) return false;
        if (stamp(props.currentAccount, props.botId).equals(webviews.remove(props))) return false;
        boolean handoff = consumeHandoff(props.currentAccount, props.botId);
        int currentAccount = props.currentAccount;
        if (handoff) {
            showAccount(fragment, currentAccount);
            return false;
        }
        // Unlike the chat path, only a bot already held in memory is routed; an unknown user
        // passes through.
        TLRPC.User cachedBot = MessagesController.getInstance(currentAccount).getUser(props.botId);
        if (cachedBot == null || !cachedBot.bot) return false;
        // The request counts as explicit only when launched from a chat screen.
        resolve(fragment.getParentActivity(), cachedBot, props.currentAccount, fragment instanceof ChatActivity, account -> {
            // The caller's supplier reports whether this request is still wanted; a stale one is
            // dropped here and again before presenting.
            if (!current.getAsBoolean()) return;
            int beforeAccount = props.currentAccount;
            props.currentAccount = account;
            props.botUser = MessagesController.getInstance(account).getUser(props.botId);
            Runnable present = () -> {
                if (!current.getAsBoolean()) return;
                if (account != UserConfig.selectedAccount && LaunchActivity.instance != null) {
                    LaunchActivity.instance.switchToAccount(account, true);
                }
                // Uses the original fragment when it already runs under the chosen account, else
                // the top fragment after the switch; launching is abandoned if neither matches.
                BaseFragment target = fragment.getCurrentAccount() == account ? fragment : LaunchActivity.getLastFragment();
                if (target == null || target.getCurrentAccount() != account) return;
                // A change of account clears the stored response so the relaunch does not reuse
                // it.
                if (beforeAccount != account) props.response = null;
                // Lets the relaunch pass straight through the next interceptWebView call.
                webviews.put(props, stamp(account, props.botId));
                launch.run(target);
                if (beforeAccount != account) showAccount(target, account);
            };
            // A bot app has to be fetched again through the newly chosen account
            if (beforeAccount != account && props.app != null) {
                TLRPC.TL_messages_getBotApp request = new TLRPC.TL_messages_getBotApp();
                TLRPC.TL_inputBotAppShortName app = new TLRPC.TL_inputBotAppShortName();
                app.bot_id = MessagesController.getInstance(account).getInputUser(props.botId);
                app.short_name = props.app.short_name;
                request.app = app;
                // Snapshot checked when the bot app reply arrives; any change of login, settings
                // or selected account drops the reply silently.
                long client = UserConfig.getInstance(account).getClientUserId();
                long configured = GeneralConfig.botPrivacyUserId.Long();
                boolean always = GeneralConfig.botPrivacyAlwaysAsk.Bool();
                int selected = UserConfig.selectedAccount;
                ConnectionsManager.getInstance(account).sendRequest(request, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
                    if (!enabled() || client != UserConfig.getInstance(account).getClientUserId() || configured != GeneralConfig.botPrivacyUserId.Long() || always != GeneralConfig.botPrivacyAlwaysAsk.Bool() || selected != UserConfig.selectedAccount) return;
                    if (error != null || !(response instanceof TLRPC.TL_messages_botApp)) {
                        error(fragment.getParentActivity(), false);
                        return;
                    }
                    props.app = ((TLRPC.TL_messages_botApp) response).app;
                    present.run();
                }));
                return;
            }
            present.run();
        });
        return true;
    }

    /**
     * Returns true when it has taken over the send, which then runs later or not at all; false
     * means the caller should send now.
     */
    public static boolean guardSend(int account, long botId, Runnable send) {
        // Non-positive ids are not users and are never guarded.
        if (!enabled() || botId <= 0) return false;
        if (approvedSends.contains(stamp(account, botId))) return false;
        if (consumeHandoff(account, botId)) {
            approvedSends.add(stamp(account, botId));
            return false;
        }
        TLRPC.User bot = MessagesController.getInstance(account).getUser(botId);
        // For a bot missing from memory, it is loaded from storage and put into the controller,
        // then guardSend runs again; if that call returns false, the send runs directly.
        if (bot == null) {
            long client = UserConfig.getInstance(account).getClientUserId();
            MessagesStorage storage = MessagesStorage.getInstance(account);
            storage.getStorageQueue().postRunnable(() -> {
                TLRPC.User cachedUser = storage.getUser(botId);
                AndroidUtilities.runOnUIThread(() -> {
                    if (client != UserConfig.getInstance(account).getClientUserId()) return;
                    if (cachedUser == null) {
                        error(LaunchActivity.instance, false);
                        return;
                    }
                    MessagesController.getInstance(account).putUser(cachedUser, true);
                    if (!guardSend(account, botId, send)) send.run();
                });
            });
            return true;
        }
        // A known non-bot is never guarded.
        if (!bot.bot) return false;
        // A send is never moved to another account: a different choice ends in the failure dialog
        // and the send is dropped.
        resolve(LaunchActivity.instance, bot, account, true, resolved -> {
            if (resolved != account) {
                error(LaunchActivity.instance, false);
                return;
            }
            approvedSends.add(stamp(account, botId));
            send.run();
        });
        return true;
    }

    /**
     * One lookup per resolve call; it snapshots the settings and logins at creation, collects one
     * answer per account, and ends exactly once through complete or finish, or through the timeout
     * in resolve.
     */
    public static final class Check {
        public final Activity activity;
        public final TLRPC.User bot;
        public final long configured = GeneralConfig.botPrivacyUserId.Long();
        public final boolean alwaysAsk = GeneralConfig.botPrivacyAlwaysAsk.Bool();
        public final int active = UserConfig.selectedAccount;
        public final int requested;
        public final boolean explicit;
        public final Utilities.Callback<Integer> callback;
        /**
         * Client user id per slot at creation; 10 entries matching the 10 slots scanned elsewhere,
         * with 0 for slots not valid then.
         */
        public final long[] identities = new long[10];
        public final ArrayList<Integer> existing = new ArrayList<>();
        /**
         * Accounts still to answer; finish runs when it reaches zero.
         */
        public int pending;
        public boolean finished;
        public boolean failed;

        public Check(Activity activity, TLRPC.User bot, int requested, boolean explicit, Utilities.Callback<Integer> callback) {
            this.activity = activity;
            this.bot = bot;
            this.requested = requested;
            this.explicit = explicit;
            this.callback = callback;
            for (int account : accounts()) {
                identities[account] = UserConfig.getInstance(account).getClientUserId();
                pending++;
            }
        }

        /**
         * Compares the creation snapshot with current logins, settings and selected account;
         * invalid slots count as 0. Calling enabled() here may also clear the caches.
         */
        public boolean valid() {
            long[] now = new long[identities.length];
            for (int i = 0; i < identities.length; i++) {
                now[i] = UserConfig.isValidAccount(i) ? UserConfig.getInstance(i).getClientUserId() : 0;
            }
            return BotAccountPolicy.isCurrent(identities, now, configured, GeneralConfig.botPrivacyUserId.Long(), active, UserConfig.selectedAccount, enabled(), alwaysAsk, GeneralConfig.botPrivacyAlwaysAsk.Bool()) && (activity == null || !activity.isFinishing());
        }

        /**
         * First asks the local index; for an explicit request, a chat in the requested account
         * ends the whole check at once with that account.
         */
        public void inspect(int account) {
            MessagesStorage storage = MessagesStorage.getInstance(account);
            storage.hasBotConversation(bot.id, hasChat -> {
                if (finished) return;
                if (explicit && account == requested && Boolean.TRUE.equals(hasChat)) {
                    complete(account, true);
                    return;
                }
                storage.getStorageQueue().postRunnable(() -> {
                    TLRPC.User cachedUser = storage.getUser(bot.id);
                    AndroidUtilities.runOnUIThread(() -> {
                        if (finished) return;
                        MessagesController controller = MessagesController.getInstance(account);
                        TLRPC.User byId = controller.getUser(bot.id);
                        // A full in-memory user is preferred over the stored one; a min user or
                        // one with a zero access hash is not used for the server request.
                        TLRPC.User user = byId != null && !byId.min ? byId : cachedUser;
                        if (user == null || user.min || user.access_hash == 0) {
                            String username = UserObject.getPublicUsername(bot);
                            if (TextUtils.isEmpty(username)) {
                                complete(account, null);
                                return;
                            }
                            controller.getUserNameResolver().resolve(username, resolvedId -> {
                                // Username resolution counts only when it returns the same bot id;
                                // otherwise, or without a public username, this account's answer
                                // is unknown (null).
                                if (resolvedId == null || resolvedId != bot.id) {
                                    complete(account, null);
                                    return;
                                }
                                inspectPeer(account, hasChat);
                            });
                            return;
                        }
                        controller.putUser(user, true);
                        inspectPeer(account, hasChat);
                    });
                });
            });
        }

        /**
         * A positive index answer completes at once; otherwise the server is asked for this
         * account's dialog with the bot.
         */
        public void inspectPeer(int account, Boolean hasIndexedDialog) {
            if (finished || !valid()) return;
            if (Boolean.TRUE.equals(hasIndexedDialog)) {
                complete(account, true);
                return;
            }
            TLRPC.TL_messages_getPeerDialogs request = new TLRPC.TL_messages_getPeerDialogs();
            TLRPC.TL_inputDialogPeer input = new TLRPC.TL_inputDialogPeer();
            input.peer = MessagesController.getInstance(account).getInputPeer(bot.id);
            request.peers.add(input);
            ConnectionsManager.getInstance(account).sendRequest(request, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
                if (!(response instanceof TLRPC.TL_messages_peerDialogs) || error != null) {
                    complete(account, null);
                    return;
                }
                boolean history = false;
                for (TLRPC.Dialog dialog : ((TLRPC.TL_messages_peerDialogs) response).dialogs) {
                    // History means a non-zero top message or any positive read marker on the
                    // bot's dialog.
                    if (dialog.peer != null && dialog.peer.user_id == bot.id && (dialog.top_message != 0 || dialog.read_inbox_max_id > 0 || dialog.read_outbox_max_id > 0)) {
                        history = true;
                    }
                }
                // A definite answer needs either a local answer or server history: index false
                // with no history gives FALSE, index null with no history gives null (unknown).
                complete(account, hasIndexedDialog != null || history ? Boolean.valueOf(history) : null);
            }));
        }

        /**
         * Each account should report once; null marks the whole check as failed, TRUE adds the
         * account to the candidates.
         */
        public void complete(int account, Boolean hasConversation) {
            if (finished) return;
            if (explicit && account == requested && Boolean.TRUE.equals(hasConversation)) {
                finished = true;
                if (valid()) callback.run(account);
                return;
            }
            // After a null answer, a later TRUE from another account still joins the candidates;
            // choose receives !failed to know the answers were incomplete.
            if (hasConversation == null) failed = true;
            else if (hasConversation) existing.add(account);
            if (--pending == 0) finish();
        }

        /**
         * Runs at most once, and only when the snapshot is still valid; the policy gets the
         * accounts that have history and whether every answer was definite.
         */
        public void finish() {
            if (finished) return;
            finished = true;
            if (!valid()) return;
            int[] candidates = existing.stream().mapToInt(Integer::intValue).toArray();
            int result = BotAccountPolicy.choose(GeneralConfig.botPrivacyEnabled.Bool(), alwaysAsk, requested, configuredAccount(), explicit, candidates, !failed);
            // -4 offers every account, -2 only the accounts with history; the picked account is
            // re-validated before the callback runs.
            if (result == -2 || result == -4) {
                selectAccount(activity, result == -4 ? accounts() : candidates, account -> {
                    if (valid()) callback.run(account);
                });
                return;
            }
            if (result < 0) {
                // Offers reselecting or disabling for -1, or when no configured account is signed
                // in and always-ask is off (the && binds tighter than ||).
                error(activity, result == -1 || configuredAccount() < 0 && !alwaysAsk);
                return;
            }
            // A hidden account chosen by the policy is refused with the plain failure dialog.
            if (PasscodeHelper.isAccountHidden(result)) {
                error(activity, false);
                return;
            }
            callback.run(result);
        }
    }
}
