/*
 * Turns a URI into a fragment pushed onto the activity's layout, and its boolean result says
 * whether the link was accepted. Wallet links are checked first: ton transfer links, tc TON
 * Connect requests and sendgrams links. Otherwise a tg resolve link or a one-segment t.me link
 * supplies a username, which is resolved asynchronously before the chat opens. Each opened screen
 * honours replaceLast and then runs onOpened. A true result means only that opening has started;
 * later failures are shown as error bulletins or are dropped.
 */
package org.telegram.ui;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessagesController;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.INavigationLayout;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Wallet.GramWallet;
import org.telegram.ui.Wallet.GramWalletTonConnect;
import org.telegram.ui.Wallet.GramWalletWidget;
import org.telegram.ui.Wallet.WalletActivity;
import org.telegram.ui.Wallet.WalletEngine2;
import org.telegram.ui.Wallet.WalletSendEnterAmount;
import org.telegram.ui.Wallet.WalletSendSelectSender;
import org.telegram.ui.Wallet.WalletTonConnectSessionsFragment;

import java.util.List;

// Opens the app's own links: tg://resolve?domain=NAME and https://t.me/NAME open that chat;
// the wallet's ton://transfer/ADDRESS, tc: (TON Connect) and https://t.me/sendgrams links.
public class LinkManager {

    private final LaunchActivity activity;
    private final int currentAccount;
    /**
     * Optional, run after each screen is presented; null runs nothing.
     */
    private final Runnable onOpened;
    /**
     * When true, each pushed screen takes the place of the last one on the stack instead of going
     * on top.
     */
    private final boolean replaceLast;

    public LinkManager(LaunchActivity activity, int currentAccount, Runnable onOpened, boolean replaceLast) {
        this.activity = activity;
        this.currentAccount = currentAccount;
        this.onOpened = onOpened;
        this.replaceLast = replaceLast;
    }

    // True when the link is one of the app's own; it is then opened once resolved.
    public boolean handle(Uri uri) {
        // Wallet links are decided here and never fall through to username resolution, even when
        // openWalletLink turns them down.
        if (isWalletLink(uri)) {
            return openWalletLink(uri);
        }
        String username = null;
        if ("tg".equals(uri.getScheme()) && "resolve".equals(uri.getHost())) {
            username = uri.getQueryParameter("domain");
        } else if (("https".equals(uri.getScheme()) || "http".equals(uri.getScheme())) && "t.me".equals(uri.getHost()) && uri.getPathSegments().size() == 1) {
            username = uri.getPathSegments().get(0);
        }
        if (TextUtils.isEmpty(username)) {
            return false;
        }
        // Resolution is asynchronous, so true is returned before it is known whether the name
        // exists.
        MessagesController.getInstance(currentAccount).getUserNameResolver().resolve(username, dialogId -> {
            // An unknown name, or an activity that has finished meanwhile, opens nothing and shows
            // no error.
            if (dialogId == null || activity.isFinishing()) {
                return;
            }
            INavigationLayout.NavigationParams params = new INavigationLayout.NavigationParams(ChatActivity.of(dialogId));
            params.removeLast = replaceLast;
            activity.getActionBarLayout().presentFragment(params);
            if (onOpened != null) {
                onOpened.run();
            }
        });
        return true;
    }

    private static boolean isWalletLink(Uri uri) {
        List<String> path = uri.getPathSegments();
        // && binds tighter than ||, so any ton or tc scheme matches, while a Telegram host matches
        // only with the single path segment sendgrams.
        return "ton".equalsIgnoreCase(uri.getScheme()) || "tc".equalsIgnoreCase(uri.getScheme())
                || WalletActivity.isTelegramHost(uri.getHost()) && path.size() == 1 && "sendgrams".equalsIgnoreCase(path.get(0));
    }

    // ton://transfer/ADDRESS?amount=NANO&text=COMMENT opens the amount screen filled in;
    // t.me/sendgrams?to=RECIPIENT the send flow. False for a link that can't be opened.
    private boolean openWalletLink(Uri uri) {
        if ("tc".equalsIgnoreCase(uri.getScheme())) {
            return connectApp(uri);
        }
        // Past the tc check, any link that is not ton is a sendgrams link, and its "to" value may
        // be null.
        if (!"ton".equalsIgnoreCase(uri.getScheme())) {
            open(new WalletSendSelectSender(uri.getQueryParameter("to")));
            return true;
        }
        List<String> path = uri.getPathSegments();
        String amount = uri.getQueryParameter("amount");
        // The amount, when present, must be 1 to 18 digits: this rejects signs and decimals, and
        // 18 digits always fit in a long, so parseLong cannot overflow.
        if (!"transfer".equalsIgnoreCase(uri.getAuthority()) || path.size() != 1 || !WalletEngine2.isValidRecipientAddress(path.get(0))
                || amount != null && !amount.matches("\\d{1,18}")) {
            return false;
        }
        // The screen checks the amount against the balance: it opens once the wallet is known.
        WalletSendEnterAmount screen = new WalletSendEnterAmount(currentAccount, path.get(0)).setTransfer(amount == null ? 0 : Long.parseLong(amount), uri.getQueryParameter("text"));
        // The screen is built right away but pushed only once the wallet is ready; a missing
        // amount becomes 0, and for example amount=1500000000 becomes 1500000000.
        GramWallet.getInstance(currentAccount).whenReady(() -> open(screen));
        return true;
    }

    // A TON Connect request, tc://?v=2&id=CLIENT&r={"manifestUrl":…}: the wallet answers with its
    // address and key (its secret words on this device give them), the ledger keeps the session,
    // and Connected apps opens with it.
    private boolean connectApp(Uri uri) {
        // Returns false before anything is sent when r is not JSON holding manifestUrl, or when id
        // is not exactly 64 hex characters.
        final TL_wallet.startTonConnectSession req = new TL_wallet.startTonConnectSession();
        req.client_id = uri.getQueryParameter("id");
        try {
            req.manifest_url = new JSONObject(uri.getQueryParameter("r")).getString("manifestUrl");
        } catch (JSONException | NullPointerException e) {
            return false;
        }
        if (req.client_id == null || !req.client_id.matches("[0-9a-fA-F]{64}")) {
            return false;
        }
        final GramWallet wallet = GramWallet.getInstance(currentAccount);
        // The secret phrase is fetched only after the wallet is ready; when it cannot be had, its
        // error is shown and nothing is sent.
        wallet.whenReady(() -> wallet.getSecretPhrase(false, false, (phrase, error) -> {
            if (phrase == null) {
                BulletinFactory.showError(error);
                return;
            }
            try {
                // The reply, signed using the phrase, carries the wallet's address and public key
                // and asks for the account item.
                req.reply = WalletEngine2.tonConnectCrypto(phrase, GramWalletWidget.signingSession(), wallet.getAddress(), wallet.getPublicKey(), new JSONObject().put("account", true)).toString();
            } catch (Exception e) {
                BulletinFactory.showError(GramWalletTonConnect.exception("connect", e));
                return;
            } finally {
                // The phrase is closed on both success and failure, before the request is sent.
                phrase.close();
            }
            // The answer runs on the UI thread; on failure an error bulletin shows and no session
            // is stored.
            ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (session, err) -> {
                if (session == null) {
                    BulletinFactory.showError(GramWalletTonConnect.rpc("connect", err));
                    return;
                }
                // The new session is added to the local list and the wallet state invalidated
                // before the sessions screen opens, so that screen starts with the session
                // included.
                wallet.tonConnect.sessions.add(session);
                wallet.invalidateState();
                open(new WalletTonConnectSessionsFragment());
            });
        }));
        // True means only that the request has been accepted for processing; phrase, signing or
        // network failures surface later as bulletins.
        return true;
    }

    /**
     * Used by the wallet paths so that they push screens with the same replaceLast and onOpened
     * handling as chat links.
     */
    private void open(BaseFragment fragment) {
        INavigationLayout.NavigationParams params = new INavigationLayout.NavigationParams(fragment);
        params.removeLast = replaceLast;
        activity.getActionBarLayout().presentFragment(params);
        if (onOpened != null) {
            onOpened.run();
        }
    }
}
