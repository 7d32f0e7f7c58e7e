/*
 * Builds a form of recipient view, amount field, balance line, comment field and Continue button.
 * onContinue parses the amount into nano grams, refuses it below the configured minimum (at least
 * 1) or above the balance, then resolves a user's address again or validates the given address
 * before calling confirm. confirm builds a preview transaction, waits for its fee and the device's
 * words, and opens the transaction sheet with a key derived from them. The sheet's Send calls
 * sendTransfer; on success the sender-selection screens and this one close and the home history is
 * brought to the sent transfer.
 */
package org.telegram.ui.Wallet;

import android.content.Context;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.ProfileActivity;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;

import java.math.BigDecimal;

// The amount to send to a recipient (a user, an address or a domain's address) and a comment;
// Continue checks them and opens the confirmation sheet, whose Send makes the transfer.
public class WalletSendEnterAmount extends BaseFragment {

    /**
     * Each constructor sets either user or address; when the recipient is a user, the address to
     * send to comes from resolveWallet.
     */
    private TLRPC.User user;
    private String address;
    /**
     * Only shown in the recipient view and copied into the peer; it plays no part in validation.
     */
    private String recipientDomain;
    /**
     * 0 means nothing is prefilled, since only a positive amount is written into the field.
     */
    private long initialAmount;
    private String initialComment;
    /**
     * These views are public and stay null until createView runs.
     */
    public WalletRecipientView recipientView;
    public EditText amountEdit;
    public EditText commentEdit;
    public ButtonWithCounterView continueButton;

    public WalletSendEnterAmount(TLRPC.User user) {
        this.user = user;
    }

    public WalletSendEnterAmount(String address) {
        this.address = address;
    }

    /**
     * Sets the account before createView, so every GramWallet.getInstance(currentAccount) call
     * here uses it.
     */
    public WalletSendEnterAmount(int account, String address) {
        this(address);
        setCurrentAccount(account);
    }

    public WalletSendEnterAmount setRecipientDomain(String domain) {
        recipientDomain = domain;
        return this;
    }

    // The amount (nano grams, 0: none) and comment the screen opens with, as a transfer link gives them.
    public WalletSendEnterAmount setTransfer(long amount, String comment) {
        initialAmount = amount;
        initialComment = comment;
        return this;
    }

    @Override
    public View createView(Context context) {
        final GramWallet wallet = GramWallet.getInstance(currentAccount);
        setUpActionBar(LocaleController.getString(R.string.WalletSendGrams));
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));

        // The recipient: a user with the wallet address the server gives, or an address.
        recipientView = new WalletRecipientView(context, getResourceProvider(),
                () -> presentFragment(ProfileActivity.of(user.id)),
                () -> BulletinFactory.of(this).createSimpleBulletin(R.raw.copy, LocaleController.getString(R.string.WalletAddressCopiedBulletin)).show());
        // For a user the address starts as null; the resolveWallet answer below replaces it when
        // it arrives.
        recipientView.setRecipient(user, address);
        if (recipientDomain != null) recipientView.addressInfoName.setText(recipientDomain);
        if (user != null) {
            // This answer only updates the view; onContinue resolves again before confirming, so
            // the transfer never uses this early result.
            wallet.resolveWallet(user, false, (res, error) -> {
                if (res != null) recipientView.setRecipient(user, res.address);
            });
        }
        layout.addView(recipientView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 56, 12, 12, 12, 8));

        amountEdit = new EditText(context);
        amountEdit.setHint("0 GRAM");
        amountEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
        amountEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        layout.addView(amountEdit, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 16, 0, 16, 0));

        TextView balance = new TextView(context);
        balance.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        balance.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText));
        // The balance is read once, when the view is built.
        balance.setText(LocaleController.formatString(R.string.WalletBalanceAvailable, GramWallet.formatGramsWithUnit(wallet.getBalance())));
        layout.addView(balance, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 20, 4, 20, 12));

        commentEdit = new EditText(context);
        commentEdit.setHint(LocaleController.getString(R.string.WalletOptionalComment));
        if (initialAmount > 0) amountEdit.setText(GramWallet.formatGramsBalance(initialAmount, false));
        if (initialComment != null) commentEdit.setText(initialComment);
        layout.addView(commentEdit, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 16, 0, 16, 16));

        continueButton = new ButtonWithCounterView(context, getResourceProvider()).setRound();
        continueButton.setText(LocaleController.getString(R.string.WalletContinue));
        continueButton.setOnClickListener(v -> onContinue());
        layout.addView(continueButton, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48, 16, 0, 16, 0));
        return fragmentView = layout;
    }

    // The typed amount in nano grams, or -1 when it isn't a number.
    public static long parseAmount(String text) {
        try {
            // "1,5" becomes "1.5", then 1500000000 nano grams; digits past the ninth decimal are
            // cut, so "0.0000000019" gives 1; "" throws NumberFormatException and a value beyond
            // long range throws ArithmeticException, each giving -1.
            return new BigDecimal(text.trim().replace(',', '.')).movePointRight(9).setScale(0, java.math.RoundingMode.DOWN).longValueExact();
        } catch (ArithmeticException | NumberFormatException e) {
            return -1;
        }
    }

    private void onContinue() {
        // Taps are ignored while a resolve or fee request is pending.
        if (continueButton.isLoading()) return;
        final GramWallet wallet = GramWallet.getInstance(currentAccount);
        final long amount = parseAmount(amountEdit.getText().toString());
        // The floor is at least 1 nano gram, so an unparseable -1, a zero or a negative amount is
        // always refused.
        final long min = Math.max(1, MessagesController.getInstance(currentAccount).config.walletTransferMinNanos.get());
        if (amount < min) {
            refuse(LocaleController.formatString(R.string.WalletAmountTooSmall, GramWallet.formatGramsWithUnit(min)));
            return;
        }
        // Only the amount is compared here; the fee is fetched later, in confirm.
        if (amount > wallet.getBalance()) {
            refuse(LocaleController.getString(R.string.WalletInsufficientBalance));
            return;
        }
        if (user != null) {
            continueButton.setLoading(true);
            // Resolved again just before confirming, so the sheet shows the address the user has
            // at that moment; the server's error text is shown when given.
            wallet.resolveWallet(user, true, (res, error) -> {
                continueButton.setLoading(false);
                if (res == null) {
                    refuse(error != null ? error : LocaleController.getString(R.string.WalletRecipientUnavailable));
                    return;
                }
                confirm(res.address, amount);
            });
            return;
        }
        if (!WalletEngine2.isValidRecipientAddress(address)) {
            refuse(LocaleController.getString(R.string.WalletInvalidAddress));
            return;
        }
        confirm(address, amount);
    }

    private void refuse(String text) {
        // Every refusal shakes the amount field, whatever its cause.
        AndroidUtilities.shakeViewSpring(amountEdit);
        BulletinFactory.of(this).createSimpleBulletin(text).show();
    }

    // The transfer as it will be, on the confirmation sheet; its Send sends it.
    private void confirm(String to, long amount) {
        final GramWallet wallet = GramWallet.getInstance(currentAccount);
        TL_wallet.walletTransaction tx = new TL_wallet.walletTransaction();
        tx.preview = true;
        // Stored negated: 1.5 GRAM goes into the preview as -1500000000.
        tx.amount = -amount;
        // Unix seconds, as the int date field holds.
        tx.date = (int) (System.currentTimeMillis() / 1000);
        tx.comment = commentEdit.getText().toString();
        // The peer type follows the recipient kind, and user_id is set only for a user.
        tx.peer = user != null ? new TL_wallet.walletTransactionPeerUser() : new TL_wallet.walletTransactionPeerAddress();
        tx.peer.address = to;
        tx.peer.domain = recipientDomain;
        if (user != null) tx.peer.user_id = user.id;
        // the sheet opens with the fee for this comment; the sheet asks again when it changes
        continueButton.setLoading(true);
        wallet.getTransactionFee(tx, tx.comment, false, null, fee -> {
            continueButton.setLoading(false);
            // When no fee comes back, tx.fee keeps its default and the sheet still opens.
            if (fee != null) tx.fee = fee;
            // the words on this device give the key that a comment can be encrypted with
            if (!isFinished) wallet.getSecretPhrase(false, false, (phrase, error) -> openConfirmation(wallet, tx, to, amount, phrase == null ? null : WalletEngine2.seed(phrase)));
        });
    }

    private void openConfirmation(GramWallet wallet, TL_wallet.walletTransaction tx, String to, long amount, byte[] encryptionKey) {
        // The sheet hands back the final comment and whether to encrypt it; done.run(error)
        // reports the result to the sheet before this screen reacts.
        WalletActivity.openTransactionSheet(getContext(), currentAccount, tx, (comment, encrypted, done) ->
                wallet.sendTransfer(to, amount, comment, encrypted, (sent, error) -> {
                    done.run(error);
                    // The stack is tidied only after a successful send and only while this screen
                    // is still open.
                    if (error == null && !isFinished) {
                        WalletActivity home = null;
                        if (getParentLayout() != null) {
                            // The stack is copied because finishFragment changes it during the
                            // loop.
                            for (BaseFragment fragment : new java.util.ArrayList<>(getParentLayout().getFragmentStack())) {
                                // Every WalletSendSelectSender screen is closed; home ends as the
                                // last WalletActivity on the stack.
                                if (fragment instanceof WalletSendSelectSender) fragment.finishFragment();
                                if (fragment instanceof WalletActivity) home = (WalletActivity) fragment;
                            }
                        }
                        // The home shows its history scrolled to the sent transfer, whose row
                        // lands once it is laid out.
                        if (home != null) home.prepareSendLanding(sent);
                        // This screen closes after the other screens, leaving the home screen on
                        // top.
                        finishFragment();
                        if (home != null && home.getFragmentView() != null) {
                            final WalletActivity landing = home;
                            // Posted so the lookup runs after the home list lays out;
                            // findSendLanding may return null, in which case nothing animates.
                            home.getFragmentView().post(() -> {
                                TransactionCell cell = landing.findSendLanding(sent);
                                if (cell != null) cell.land();
                            });
                        }
                    }
                }), null, encryptionKey, null, getResourceProvider());
    }
}
