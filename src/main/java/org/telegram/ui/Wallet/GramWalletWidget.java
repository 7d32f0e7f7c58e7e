/*
 * Shows bottom sheets in which the user approves or declines a bot's wallet request, either a
 * transfer transaction or a signData request, and reports the result through a Delegate. open
 * waits up to 10 seconds for the wallet to become ready, and show checks the JSON request against
 * the wallet's address and the server time before sending it to showTransaction or showSignData.
 * Both sheets share a Window object that tracks whether the sheet is closed, settled or busy, and
 * showGuarded keeps the buttons and outside-touch dismissal off for the first 700 ms. On approval
 * the secret phrase is fetched and copied, the crypto work runs on the global queue, and the
 * result comes back to the UI thread as a TL outcome that includes a userWallet.
 */
package org.telegram.ui.Wallet;

import android.content.Context;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_update;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeBind;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.IconBackgroundColors;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.LoadingSpan;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;

/**
 * Declared abstract and holds only static methods, one static list and nested types, so it serves
 * as a namespace rather than an object with state.
 */
public abstract class GramWalletWidget {

    /**
     * The four ways a request can end: sendOutcome carries the signed data or sent transaction,
     * rejected means the user declined or dismissed the sheet, badRequest covers invalid input, a
     * changed wallet, expiry, local signing failure and HTTP-style 400 errors, and failed covers
     * every other send failure.
     */
    public interface Delegate {
        void sendOutcome(TLRPC.WidgetQueryType outcome);
        void rejected();
        void badRequest();
        void failed();
    }

    /**
     * Wraps the delegate with once, so the ten-second timeout and a late wallet-ready callback can
     * never both report. The opened flag makes whichever path runs first win, and the other path
     * becomes a no-op.
     */
    public static void open(Context context, int account, TLRPC.User bot, JSONObject request, Theme.ResourcesProvider resourcesProvider, Delegate delegate) {
        final Delegate singleDelegate = once(delegate);
        final GramWallet wallet = GramWallet.getInstance(account);
        // A one-element array so the lambdas below can change the flag they share.
        final boolean[] opened = new boolean[] { false };
        final Runnable run = () -> {
            if (opened[0]) return;
            opened[0] = true;
            show(context, account, bot, request, resourcesProvider, singleDelegate);
        };
        // A wallet that is already ready shows the sheet at once, with no timeout and no entry in
        // the waiting list.
        if (wallet.isReady()) {
            run.run();
            return;
        }
        // The runnable goes into the static waiting list before it is registered with whenReady.
        // The timeout below takes it out again.
        waiting.add(run);
        wallet.whenReady(run);
        // After 10000 ms, if the wallet has still not produced a sheet, reports that there is no
        // wallet and ends the request with badRequest. Setting opened here means a later whenReady
        // call does nothing.
        AndroidUtilities.runOnUIThread(() -> {
            waiting.remove(run);
            if (opened[0]) return;
            opened[0] = true;
            BulletinFactory.showError(LocaleController.getString(R.string.WalletWidgetNoWallet));
            singleDelegate.badRequest();
        }, 10000);
    }

    /**
     * Needs an address, a public key and a TON Connect engine. If any is missing, the user sees
     * the no-wallet error and the request ends with badRequest before any JSON is read.
     */
    public static void show(Context context, int account, TLRPC.User bot, JSONObject request, Theme.ResourcesProvider resourcesProvider, Delegate delegate) {
        final GramWallet wallet = GramWallet.getInstance(account);
        final String address = wallet.getAddress();
        final byte[] publicKey = wallet.getPublicKey();
        if (address == null || publicKey == null || wallet.tonConnectEngine() == null) {
            BulletinFactory.showError(LocaleController.getString(R.string.WalletWidgetNoWallet));
            delegate.badRequest();
            return;
        }
        // Server time rather than device time is used when validating the transaction's validity
        // window.
        final int currentTime = ConnectionsManager.getInstance(account).getCurrentTime();
        try {
            // Only the method value signData takes this branch. Any other value, or a missing one
            // (optString returns an empty string), is handled as a transaction.
            if ("signData".equals(request.optString("method"))) {
                final JSONObject payload = request.getJSONObject("payload");
                GramWalletTonConnect.validateSignData(payload, address);
                // Passes a clone, so the sheet keeps its own copy of the key seen at request time.
                // sameWallet later compares that copy with the wallet's current key.
                showSignData(context, account, bot, payload, address, publicKey.clone(), resourcesProvider, delegate);
                return;
            }
            final JSONObject transaction = request.getJSONObject("transaction");
            GramWalletTonConnect.validateTransaction(transaction, address, currentTime);
            showTransaction(context, account, bot, new GramWalletTonConnect.Transaction(transaction), address, publicKey.clone(), resourcesProvider, delegate);
        } catch (Exception e) {
            BulletinFactory.showError(GramWalletTonConnect.exception("widget call", e));
            delegate.badRequest();
        }
    }

    /**
     * State for one open sheet. settled makes sure the delegate is called at most once per window,
     * closed is set when the sheet is dismissed, and busy is true while a signature or send is in
     * progress. busy disables both buttons and blocks dismissal.
     */
    public static final class Window {
        public final Delegate delegate;
        public final BottomSheet sheet;
        /**
         * Measured with uptimeMillis, so changes to the wall clock do not shorten or lengthen the
         * guard period.
         */
        public final long opened = SystemClock.uptimeMillis();
        public boolean closed;
        public boolean settled;
        public boolean busy;
        public Runnable onClose;
        public Runnable onGuardPassed;

        public Window(BottomSheet sheet, Delegate delegate) {
            this.sheet = sheet;
            this.delegate = delegate;
        }

        // True during the first 700 ms after the window was created
        public boolean guarded() {
            return SystemClock.uptimeMillis() - opened < 700;
        }

        /**
         * Clears busy first so that canDismiss allows the dismiss below. The result is reported
         * only if nothing has settled yet. The dismiss triggers close through the dismiss
         * listener, and close then finds settled true and does not add a rejected.
         */
        public void finish(Utilities.Callback<Delegate> result) {
            busy = false;
            if (!settled) {
                settled = true;
                result.run(delegate);
            }
            if (!closed) sheet.dismiss();
        }

        /**
         * Runs once, from the sheet's dismiss listener. It runs onClose (for a transaction,
         * removing the wallet observer). If the sheet is dismissed without a result, for example
         * by a swipe, the request counts as rejected.
         */
        public void close() {
            if (closed) return;
            closed = true;
            if (onClose != null) onClose.run();
            if (!settled) {
                settled = true;
                delegate.rejected();
            }
        }
    }

    /**
     * Builds the transfer sheet: a card with the destination and total, a scrollable list of
     * messages, a fee line and Decline/Confirm buttons. A small state machine then drives the fee
     * preview and the button states.
     */
    public static void showTransaction(Context context, int account, TLRPC.User bot, GramWalletTonConnect.Transaction transaction, String address, byte[] publicKey, Theme.ResourcesProvider resourcesProvider, Delegate delegate) {
        final GramWallet wallet = GramWallet.getInstance(account);
        NavBottomSheet sheet = new NavBottomSheet(context, resourcesProvider);
        sheet.setBackgroundOverride(Theme.getColor(Theme.key_windowBackgroundGray, resourcesProvider));
        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        addBotHeader(context, page, bot, LocaleController.formatSpannable(R.string.WalletAppRequestsTransfer, UserObject.getUserName(bot)), resourcesProvider);

        WalletCardComponent card = new WalletCardComponent(context, false, R.drawable.wallet_card_info, 24);
        card.getCardHolderView().setMaxLines(2);
        card.getCardHolderView().setSingleLine(false);
        // The card shows only the first message's address, even when the transaction holds several
        // messages. The balance lines show transaction.total.
        card.setCardHolder(WalletImportFragment.formatAddressTwoLines(transaction.messages.get(0).address));
        card.getBalanceView().setText(GramWalletTonConnect.formatCardDebit(transaction.total));
        card.getUsdBalanceView().setText(wallet.formatCurrency(transaction.total));
        page.addView(card, LayoutHelper.createLinear(-1, -2));

        ViewGroup actions = GramWalletTonConnect.transactionBlock(context, LocaleController.getString(R.string.WalletActions), resourcesProvider);
        for (GramWalletTonConnect.Transaction.Message message : transaction.messages) {
            // Labeled Transfer when a message has no payload or has a comment, and Contract call
            // otherwise. The amount is negated so actionPrice shows it as outgoing.
            actions.addView(GramWalletTonConnect.block(context, IconBackgroundColors.BLUE, R.drawable.mini_gram_24, LocaleController.getString(message.payload == null || message.comment != null ? R.string.WalletTransfer : R.string.WalletContractCall), LocaleController.formatSpannable(R.string.WalletTransferTo, GramWalletTonConnect.shortAddress(message.address)), GramWalletTonConnect.actionPrice(-message.amount), message.comment, resourcesProvider), LayoutHelper.createLinear(-1, -2));
        }
        // The action list is capped at 240 dp and scrolls when it is longer.
        ScrollView actionsScroll = limited(context, 240);
        actionsScroll.addView(actions);
        page.addView(actionsScroll, LayoutHelper.createLinear(-1, -2, 12, 6, 12, 0));

        NavBottomSheet.Page sheetPage = new NavBottomSheet.Page(context);
        sheetPage.getContent().addView(page, LayoutHelper.createFrame(-1, -2));
        sheet.addPage(sheetPage);

        LinearLayout footer = new LinearLayout(context);
        footer.setOrientation(LinearLayout.VERTICAL);
        TextView feeText = GramWalletTonConnect.requestText(context, null, 14, resourcesProvider);
        ThemeBind.textColor(feeText, Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider);
        footer.addView(feeText, LayoutHelper.createLinear(-1, -2, 20, 16, 20, 16));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setPadding(AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16), AndroidUtilities.dp(16));
        ButtonWithCounterView cancel = new ButtonWithCounterView(context, resourcesProvider).setRound().setNeutral();
        cancel.setText(LocaleController.getString(R.string.WalletDecline));
        buttons.addView(cancel, LayoutHelper.createLinear(0, 44, 1f, 0, 0, 6, 0));
        ButtonWithCounterView confirm = new ButtonWithCounterView(context, resourcesProvider).setRound();
        confirm.setText(LocaleController.getString(R.string.WalletConfirm));
        buttons.addView(confirm, LayoutHelper.createLinear(0, 44, 1f, 6, 0, 0, 0));
        footer.addView(buttons);
        sheet.setFixedFooter(footer);

        final Window window = new Window(sheet, delegate);
        // 0 - loading preview, 1 - ready, 2 - not enough balance, 3 - simulation failed
        final int[] state = new int[] { 0 };
        // Held in an array so the balance listener, which is defined later, can call update again.
        final Runnable[] update = new Runnable[1];
        // Recomputes the buttons from state and the window flags. Confirm reads Top Up in state 2
        // and is enabled only in states 1 or 2, and neither button is enabled during the guard
        // period or while busy.
        final Runnable notify = () -> {
            final boolean guard = window.guarded();
            confirm.setText(LocaleController.getString(state[0] == 2 ? R.string.WalletTopUp : R.string.WalletConfirm));
            confirm.setEnabled(!guard && !window.busy && (state[0] == 1 || state[0] == 2));
            cancel.setEnabled(!guard && !window.busy);
        };
        // Resets to the loading state, shows a LoadingSpan in place of the fee, and asks the
        // engine for a preview. It is skipped while the window is closed or busy, so a confirm
        // already in progress is never reset.
        update[0] = () -> {
            if (window.closed || window.busy) return;
            state[0] = 0;
            SpannableStringBuilder loading = new SpannableStringBuilder(" ");
            loading.setSpan(new LoadingSpan(feeText, AndroidUtilities.dp(80)), 0, loading.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            feeText.setText(LocaleController.formatSpannable(R.string.WalletFeeAmount, loading));
            notify.run();
            final WalletEngine2 engine = wallet.tonConnectEngine();
            if (engine == null) {
                state[0] = 3;
                feeText.setText(LocaleController.getString(R.string.WalletTransactionSimulationFailed));
                notify.run();
                return;
            }
            // The callback checks closed and busy again, because the sheet may have been dismissed
            // or confirmed while the preview was running.
            engine.previewTonConnect(transaction, (preview, error) -> {
                if (window.closed || window.busy) return;
                // A failed or incomplete trace is split by balance. For example, with a balance of
                // 5 and a total of 8 the state becomes 2 (top up), while with a balance of 10 it
                // becomes 3 (simulation failed) and any error is logged.
                if (preview == null || !preview.traceSucceeded || preview.traceIncomplete) {
                    if (wallet.getBalance() < transaction.total) {
                        state[0] = 2;
                        feeText.setText(LocaleController.getString(R.string.WalletNotEnoughGram));
                    } else {
                        state[0] = 3;
                        feeText.setText(LocaleController.getString(R.string.WalletTransactionSimulationFailed));
                        if (error != null) GramWalletTonConnect.log("widget preview", error);
                    }
                } else {
                    state[0] = 1;
                    // Shows the fee with its currency value when formatCurrency returns text, and
                    // the fee alone otherwise.
                    final CharSequence fee = GramWallet.formatGramCapital(preview.fee, true);
                    final CharSequence currency = wallet.formatCurrency(preview.fee, true);
                    feeText.setText(TextUtils.isEmpty(currency) ? LocaleController.formatSpannable(R.string.WalletFeeAmount, fee) : LocaleController.formatSpannable(R.string.WalletFeeAmountWithCurrency, fee, currency));
                }
                notify.run();
            });
        };
        // Runs the preview again only while the sheet is in state 2 and the balance now covers the
        // total. For example, with a total of 8, the balance rising from 5 to 9 triggers update.
        final NotificationCenter.NotificationCenterDelegate listener = (id, acc, args) -> {
            if (state[0] == 2 && wallet.getBalance() >= transaction.total) update[0].run();
        };
        NotificationCenter.getInstance(account).addObserver(listener, NotificationCenter.walletUpdate);
        // Observer removal is tied to close, so the listener lives exactly as long as the sheet
        // stays open.
        window.onClose = () -> NotificationCenter.getInstance(account).removeObserver(listener, NotificationCenter.walletUpdate);
        // During the guard period notify left the buttons disabled, and showGuarded calls it again
        // after 700 ms to enable them.
        window.onGuardPassed = notify;
        cancel.setOnClickListener(v -> {
            if (!window.guarded() && !window.busy) window.finish(Delegate::rejected);
        });
        // In state 2 the button opens on-ramp for the shortfall, total minus balance (for example
        // 8 - 5 = 3), and the sheet stays open. The walletUpdate listener then runs the preview
        // again.
        confirm.setOnClickListener(v -> {
            if (window.guarded() || window.busy) return;
            if (state[0] == 2) {
                WalletActivity.openOnramp(account, transaction.total - wallet.getBalance(), target -> {});
                return;
            }
            if (state[0] != 1) return;
            final ConnectionsManager connections = ConnectionsManager.getInstance(account);
            // A validUntil of 0 means the request never expires. Otherwise the check uses server
            // time at the moment of the click, and an expired request ends with badRequest.
            if (transaction.validUntil != 0 && transaction.validUntil <= connections.getCurrentTime()) {
                BulletinFactory.showError(LocaleController.getString(R.string.WalletWidgetRequestExpired));
                window.finish(Delegate::badRequest);
                return;
            }
            // Setting busy freezes update, the balance listener, both buttons and dismissal until
            // stop or finish clears it.
            window.busy = true;
            confirm.setLoading(true);
            notify.run();
            // Returns the sheet to an interactive state after a recoverable error, such as a
            // cancelled phrase prompt or a missing engine. The preview state is kept.
            final Utilities.Callback<String> stop = error -> {
                window.busy = false;
                confirm.setLoading(false);
                if (error != null) BulletinFactory.showError(error, sheet.topBulletinContainer, resourcesProvider);
                notify.run();
            };
            // After the asynchronous phrase request, a sheet that has since closed is dropped
            // without any further action.
            wallet.getSecretPhrase(true, false, (secretPhrase, secretError) -> {
                if (window.closed) return;
                if (secretPhrase == null || secretError != null) {
                    stop.run(secretError);
                    return;
                }
                // The wallet may have been replaced between the request and the approval. Address
                // and key are compared with the snapshot taken in show, and a mismatch ends the
                // request with badRequest.
                if (!sameWallet(wallet, address, publicKey)) {
                    BulletinFactory.showError(LocaleController.getString(R.string.WalletWidgetNoWallet));
                    window.finish(Delegate::badRequest);
                    return;
                }
                final WalletEngine2 engine = wallet.tonConnectEngine();
                if (engine == null) {
                    stop.run(LocaleController.getString(R.string.WalletWidgetNoWallet));
                    return;
                }
                // Works on a copy of the phrase, which the finally block below closes once
                // prepareTonConnectTransfer has been called.
                final GramWallet.SecretPhrase phrase = secretPhrase.copy();
                Utilities.globalQueue.postRunnable(() -> {
                    // Computed on the global queue, off the UI thread. A null result only means
                    // userWallet leaves out the key and state init.
                    final byte[] stateInit = stateInit(phrase, address, publicKey);
                    AndroidUtilities.runOnUIThread(() -> {
                        try {
                            if (window.closed) return;
                            // The request id joins the bot id with a random long, so two sends
                            // from the same bot get different ids.
                            engine.prepareTonConnectTransfer(phrase, transaction, "widget:" + bot.id + ":" + Utilities.random.nextLong(), (send, error) -> send(account, wallet, sheet, window, send, error, address, publicKey, stateInit, resourcesProvider));
                        } finally {
                            phrase.close();
                        }
                    });
                });
            });
        });
        showGuarded(sheet, window);
        update[0].run();
    }

    /**
     * Returns early when the sheet was closed without a send in progress. A null send means
     * preparation failed, which shows the error, or a generic simulation-failed text, and ends
     * with badRequest.
     */
    public static void send(int account, GramWallet wallet, BottomSheet sheet, Window window, TL_wallet.sendTransfer send, String error, String address, byte[] publicKey, byte[] stateInit, Theme.ResourcesProvider resourcesProvider) {
        if (window.closed && !window.busy) return;
        if (send == null) {
            BulletinFactory.showError(error == null ? LocaleController.getString(R.string.WalletTransactionSimulationFailed) : error);
            window.finish(Delegate::badRequest);
            return;
        }
        // Passing AndroidUtilities::runOnUIThread as the executor delivers the response on the UI
        // thread, where the window and bulletins can be touched.
        ConnectionsManager.getInstance(account).sendRequestTyped(send, AndroidUtilities::runOnUIThread, (response, responseError) -> {
            TL_update.TL_updateSentWalletTransaction sent = null;
            if (response != null) {
                // The sent-transaction update can come as the single update field or inside the
                // updates list. When more than one is present, the last one in the list wins.
                if (response.update instanceof TL_update.TL_updateSentWalletTransaction) sent = (TL_update.TL_updateSentWalletTransaction) response.update;
                for (TLRPC.Update update : response.updates) {
                    if (update instanceof TL_update.TL_updateSentWalletTransaction) sent = (TL_update.TL_updateSentWalletTransaction) update;
                }
                // The response is always handed to MessagesController on the stage queue, whether
                // or not the transfer succeeded.
                Utilities.stageQueue.postRunnable(() -> MessagesController.getInstance(account).processUpdates(response, false));
            }
            // A key-mismatch error makes the wallet drop its cached state, and the request still
            // ends as an error below.
            if (responseError != null && "WALLET_KEY_MISMATCH".equals(responseError.text)) wallet.invalidateState();
            // Success needs a non-empty msg_hash. A response without one falls through to the
            // error path.
            if (sent != null && !TextUtils.isEmpty(sent.msg_hash)) {
                final TLRPC.TL_widgetQueryTypeSentTransaction outcome = new TLRPC.TL_widgetQueryTypeSentTransaction();
                outcome.wallet = userWallet(wallet, address, publicKey, stateInit);
                outcome.msg_hash = botMessageHash(send, sent.msg_hash);
                window.finish(delegate -> delegate.sendOutcome(outcome));
                return;
            }
            BulletinFactory.showError(GramWalletTonConnect.rpc("widget sendTransfer", responseError));
            // A 400 error ends with badRequest. Every other case ends with failed, including a
            // response with no error but no usable hash.
            window.finish(responseError != null && responseError.code == 400 ? Delegate::badRequest : Delegate::failed);
        });
    }

    /**
     * Prefers a hash computed locally from data_normal, converting hex to Base64 without line
     * wrapping. The server's hash is used only when normalized returns null.
     */
    public static String botMessageHash(TL_wallet.sendTransfer transfer, String serverHash) {
        final String normal = WalletMessageHash.normalized(transfer.data_normal);
        return normal == null ? serverHash : Base64.encodeToString(Utilities.hexToBytes(normal), Base64.NO_WRAP);
    }

    /**
     * Builds the signature sheet. A payload of type text is shown in monospace under a blue
     * header, and any other type gets a red header and a binary-data warning in place of its
     * contents.
     */
    public static void showSignData(Context context, int account, TLRPC.User bot, JSONObject payload, String address, byte[] publicKey, Theme.ResourcesProvider resourcesProvider, Delegate delegate) {
        final GramWallet wallet = GramWallet.getInstance(account);
        final boolean text = "text".equals(payload.optString("type"));
        NavBottomSheet sheet = new NavBottomSheet(context, resourcesProvider);
        sheet.setBackgroundOverride(Theme.getColor(Theme.key_windowBackgroundGray, resourcesProvider));
        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        addBotHeader(context, page, bot, LocaleController.formatSpannable(R.string.WalletAppRequestsSignature, UserObject.getUserName(bot)), resourcesProvider);

        LinearLayout block = new LinearLayout(context);
        block.setOrientation(LinearLayout.VERTICAL);
        block.setPadding(AndroidUtilities.dp(20), AndroidUtilities.dp(16), AndroidUtilities.dp(20), AndroidUtilities.dp(16));
        ThemeBind.fillBackground(block, Theme.createRoundRectDrawable(AndroidUtilities.dp(16), Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider)), ThemeBind.of(Theme.key_windowBackgroundWhite), resourcesProvider);
        TextView header = GramWalletTonConnect.requestText(context, LocaleController.getString(text ? R.string.WalletSigningData : R.string.WalletBinaryData), 14, resourcesProvider);
        header.setGravity(Gravity.LEFT);
        header.setTypeface(AndroidUtilities.bold());
        ThemeBind.textColor(header, text ? Theme.key_windowBackgroundWhiteBlueHeader : Theme.key_text_RedBold, resourcesProvider);
        block.addView(header, LayoutHelper.createLinear(-1, -2, 0, 0, 0, text ? 12 : 4));
        TextView body = GramWalletTonConnect.requestText(context, text ? payload.optString("text") : LocaleController.getString(R.string.WalletBinaryDataWarning), text ? 14 : 16, resourcesProvider);
        body.setGravity(Gravity.LEFT);
        if (text) body.setTypeface(Typeface.MONOSPACE);
        block.addView(body, LayoutHelper.createLinear(-1, -2));
        // The payload block is capped at 320 dp and scrolls when it is longer.
        ScrollView scroll = limited(context, 320);
        scroll.addView(block);
        page.addView(scroll, LayoutHelper.createLinear(-1, -2, 12, 4, 12, 0));

        NavBottomSheet.Page sheetPage = new NavBottomSheet.Page(context);
        sheetPage.getContent().addView(page, LayoutHelper.createFrame(-1, -2));
        sheet.addPage(sheetPage);

        LinearLayout footer = new LinearLayout(context);
        footer.setOrientation(LinearLayout.VERTICAL);
        // The review hint appears only for text payloads.
        if (text) {
            TextView review = GramWalletTonConnect.requestText(context, LocaleController.getString(R.string.WalletReviewSigningData), 14, resourcesProvider);
            review.setGravity(Gravity.LEFT);
            ThemeBind.textColor(review, Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider);
            footer.addView(review, LayoutHelper.createLinear(-1, -2, 36, 12, 36, 0));
        }
        LinearLayout buttons = new LinearLayout(context);
        buttons.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(16), AndroidUtilities.dp(16), AndroidUtilities.dp(16));
        ButtonWithCounterView cancel = new ButtonWithCounterView(context, resourcesProvider).setRound().setNeutral();
        cancel.setText(LocaleController.getString(R.string.Cancel));
        ButtonWithCounterView sign = new ButtonWithCounterView(context, resourcesProvider).setRound();
        sign.setText(LocaleController.getString(R.string.WalletSign));
        buttons.addView(cancel, LayoutHelper.createLinear(0, 44, 1f, 0, 0, 6, 0));
        buttons.addView(sign, LayoutHelper.createLinear(0, 44, 1f, 6, 0, 0, 0));
        footer.addView(buttons);
        sheet.setFixedFooter(footer);

        final Window window = new Window(sheet, delegate);
        // A chained assignment, so the same runnable refreshes the buttons on click and again when
        // the 700 ms guard ends.
        final Runnable update = window.onGuardPassed = () -> {
            final boolean guard = window.guarded();
            sign.setEnabled(!guard && !window.busy);
            cancel.setEnabled(!guard && !window.busy);
        };
        cancel.setOnClickListener(v -> {
            if (!window.guarded() && !window.busy) window.finish(Delegate::rejected);
        });
        sign.setOnClickListener(v -> {
            if (window.guarded() || window.busy) return;
            window.busy = true;
            sign.setLoading(true);
            update.run();
            wallet.getSecretPhrase(true, false, (secretPhrase, error) -> {
                if (window.closed) return;
                if (secretPhrase == null || error != null) {
                    window.busy = false;
                    sign.setLoading(false);
                    if (error != null) BulletinFactory.showError(error, sheet.topBulletinContainer, resourcesProvider);
                    update.run();
                    return;
                }
                if (!sameWallet(wallet, address, publicKey)) {
                    BulletinFactory.showError(LocaleController.getString(R.string.WalletWidgetNoWallet));
                    window.finish(Delegate::badRequest);
                    return;
                }
                final GramWallet.SecretPhrase phrase = secretPhrase.copy();
                // The server time and the target domain, bot followed by the bot id, are captured
                // on the UI thread before the work moves to the global queue.
                final int currentTime = ConnectionsManager.getInstance(account).getCurrentTime();
                final String targetDomain = "bot" + bot.id;
                Utilities.globalQueue.postRunnable(() -> {
                    JSONObject signed = null;
                    String signError = null;
                    byte[] stateInit = null;
                    // Signing and the state init share one try block. If signData throws,
                    // stateInit is never computed, and in every case the phrase copy is closed in
                    // finally.
                    try {
                        signed = WalletEngine2.signData(phrase, signingSession(), address, publicKey, payload, targetDomain, currentTime);
                        stateInit = stateInit(phrase, address, publicKey);
                    } catch (Exception e) {
                        signError = GramWalletTonConnect.exception("widget sign data", e);
                    } finally {
                        phrase.close();
                    }
                    String finalSignError = signError;
                    byte[] finalStateInit = stateInit;
                    JSONObject finalSigned = signed;
                    AndroidUtilities.runOnUIThread(() -> {
                        // A null signed object means an exception was caught, so finalSignError
                        // holds its text, and the request ends with badRequest.
                        if (finalSigned == null) {
                            BulletinFactory.showError(finalSignError);
                            window.finish(Delegate::badRequest);
                            return;
                        }
                        final TLRPC.TL_widgetQueryTypeSignData outcome = new TLRPC.TL_widgetQueryTypeSignData();
                        outcome.wallet = userWallet(wallet, address, publicKey, finalStateInit);
                        outcome.sign_data = new TLRPC.TL_dataJSON();
                        // The signed JSON goes to the bot as a string inside TL_dataJSON.
                        outcome.sign_data.data = finalSigned.toString();
                        window.finish(target -> target.sendOutcome(outcome));
                    });
                });
            });
        });
        showGuarded(sheet, window);
        update.run();
    }

    /**
     * Builds a fresh session on each call, with a random 32-byte client id written as 64 lowercase
     * hex characters and a random 32-byte nonce.
     */
    public static TL_wallet.tonConnectSession signingSession() {
        final TL_wallet.tonConnectSession session = new TL_wallet.tonConnectSession();
        final byte[] clientId = new byte[32];
        Utilities.random.nextBytes(clientId);
        session.dapp_client_id = Utilities.bytesToHex(clientId).toLowerCase(Locale.ROOT);
        session.nonce = new byte[32];
        Utilities.random.nextBytes(session.nonce);
        return session;
    }

    /**
     * The balance is read when this is called. The public key and state init are included only
     * when both are non-null, and otherwise only the address and balance are sent.
     */
    public static TLRPC.TL_userWallet userWallet(GramWallet wallet, String address, byte[] publicKey, byte[] stateInit) {
        final TLRPC.TL_userWallet result = new TLRPC.TL_userWallet();
        result.address = address;
        result.balance = wallet.getBalance();
        if (publicKey != null && stateInit != null) {
            result.public_key = publicKey;
            result.state_init = stateInit;
        }
        return result;
    }

    /**
     * Asks the crypto engine for account data and decodes its Base64 walletStateInit. Any failure,
     * including a missing field, is logged and gives null.
     */
    public static byte[] stateInit(GramWallet.SecretPhrase secretPhrase, String address, byte[] publicKey) {
        try {
            final JSONObject input = new JSONObject().put("account", true);
            final JSONObject output = WalletEngine2.tonConnectCrypto(secretPhrase, signingSession(), address, publicKey, input);
            return Base64.decode(output.getJSONObject("account").getString("walletStateInit"), Base64.NO_WRAP);
        } catch (Exception e) {
            FileLog.e(e);
            return null;
        }
    }

    /**
     * Compares the key by content, so a cloned array matches as long as its bytes are equal.
     */
    public static boolean sameWallet(GramWallet wallet, String address, byte[] publicKey) {
        return Objects.equals(address, wallet.getAddress()) && Arrays.equals(publicKey, wallet.getPublicKey());
    }

    public static void addBotHeader(Context context, LinearLayout page, TLRPC.User bot, CharSequence title, Theme.ResourcesProvider resourcesProvider) {
        BackupImageView image = new BackupImageView(context);
        image.setRoundRadius(AndroidUtilities.dp(38));
        AvatarDrawable avatar = new AvatarDrawable();
        avatar.setInfo(bot);
        image.setForUserOrChat(bot, avatar);
        page.addView(image, LayoutHelper.createLinear(76, 76, Gravity.CENTER_HORIZONTAL, 0, 24, 0, 0));

        TextView header = GramWalletTonConnect.requestText(context, title, 20, resourcesProvider);
        header.setTypeface(AndroidUtilities.bold());
        page.addView(header, LayoutHelper.createLinear(-1, -2, 24, 12, 24, 0));
        String username = UserObject.getPublicUsername(bot);
        if (!TextUtils.isEmpty(username)) {
            page.addView(GramWalletTonConnect.domainView(context, "@" + username, resourcesProvider), LayoutHelper.createLinear(-2, -2, Gravity.CENTER_HORIZONTAL, 36, 6, 36, 12));
        } else {
            page.addView(new View(context), LayoutHelper.createLinear(-1, 12));
        }
    }

    /**
     * Caps the height at the smaller of the parent's size and maxHeight dp, using AT_MOST. For
     * example, a 500 dp parent with a cap of 240 measures at most 240 dp.
     */
    public static ScrollView limited(Context context, int maxHeight) {
        return new ScrollView(context) {
            @Override
            public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(Math.min(View.MeasureSpec.getSize(heightMeasureSpec), AndroidUtilities.dp(maxHeight)), View.MeasureSpec.AT_MOST));
            }
        };
    }

    /**
     * Outside touches cannot dismiss the sheet until 700 ms have passed, and canDismiss refuses
     * any dismissal while busy. Every dismissal goes through window.close.
     */
    public static void showGuarded(BottomSheet sheet, Window window) {
        sheet.setCanDismissWithTouchOutside(false);
        sheet.setDelegate(new BottomSheet.BottomSheetDelegate() {
            @Override
            public boolean canDismiss() {
                return !window.busy;
            }
        });
        sheet.setOnDismissListener(dialog -> window.close());
        sheet.show();
        // After 700 ms, unless the sheet is already closed, outside-touch dismissal is turned on
        // and onGuardPassed re-enables the buttons.
        AndroidUtilities.runOnUIThread(() -> {
            if (window.closed) return;
            sheet.setCanDismissWithTouchOutside(true);
            if (window.onGuardPassed != null) window.onGuardPassed.run();
        }, 700);
    }

    // Forwards only the first outcome to the wrapped delegate
    public static Delegate once(Delegate related) {
        // One flag is shared by all four callbacks. For example, a rejected that arrives after a
        // badRequest is dropped.
        final boolean[] done = new boolean[] { false };
        return new Delegate() {
            @Override
            public void sendOutcome(TLRPC.WidgetQueryType outcome) {
                if (done[0]) return;
                done[0] = true;
                related.sendOutcome(outcome);
            }

            @Override
            public void rejected() {
                if (done[0]) return;
                done[0] = true;
                related.rejected();
            }

            @Override
            public void badRequest() {
                if (done[0]) return;
                done[0] = true;
                related.badRequest();
            }

            @Override
            public void failed() {
                if (done[0]) return;
                done[0] = true;
                related.failed();
            }
        };
    }

    /**
     * A static list of pending open runnables. open adds each runnable, and the timeout removes
     * it.
     */
    public static final ArrayList<Runnable> waiting = new ArrayList<>();
}
