package org.telegram.ui.Wallet;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.Base64;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.Locale;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.tl.TL_update;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.LaunchActivity;

// The wallet of an account: its state from the server (address, keys, balances), the transaction
// and collectible lists, the fiat currency and its rates, and the formatters of gram amounts.
// Amounts are in nano grams.
public class GramWallet {

    public static final long NANO = 1_000_000_000L;
    public static final int TRANSACTIONS_PAGE = 20;
    public static final int COLLECTIBLES_PAGE = 20;
    // How often a listened wallet asks the server for its state.
    public static final long LISTEN_INTERVAL_MS = 3000;

    private static final GramWallet[] Instance = new GramWallet[UserConfig.MAX_ACCOUNT_COUNT];

    public final int currentAccount;
    public final Currencies currencies = new Currencies();
    public final TonConnect tonConnect = new TonConnect();

    private TL_wallet.walletState state;
    private boolean loadingState;
    private final ArrayList<Runnable> whenReady = new ArrayList<>();
    private TransactionsList transactions;
    private CollectiblesList collectibles;
    private int listeners;
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            invalidateState();
            AndroidUtilities.runOnUIThread(this, LISTEN_INTERVAL_MS);
        }
    };

    public static GramWallet getInstance(int num) {
        synchronized (GramWallet.class) {
            if (Instance[num] == null) {
                Instance[num] = new GramWallet(num);
            }
            return Instance[num];
        }
    }

    public GramWallet(int account) {
        currentAccount = account;
    }

    public boolean isReady() {
        return state != null;
    }

    // Runs now when the state is known, else once it arrives.
    public void whenReady(Runnable runnable) {
        if (isReady()) {
            runnable.run();
            return;
        }
        whenReady.add(runnable);
        invalidateState();
    }

    // Keeps the state fresh while listened; the returned Runnable stops this listener.
    public Runnable listen() {
        if (listeners++ == 0) {
            AndroidUtilities.runOnUIThread(poll, LISTEN_INTERVAL_MS);
        }
        invalidateState();
        final boolean[] stopped = new boolean[1];
        return () -> {
            if (stopped[0]) return;
            stopped[0] = true;
            if (--listeners == 0) {
                AndroidUtilities.cancelRunOnUIThread(poll);
            }
        };
    }

    // Asks the server for the wallet's state; a change of the ledger refreshes the lists.
    public void invalidateState() {
        if (loadingState) return;
        loadingState = true;
        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(new TL_wallet.getWalletState(), AndroidUtilities::runOnUIThread, (res, err) -> {
            loadingState = false;
            if (res == null) return;
            final TL_wallet.walletState old = state;
            state = res;
            tonConnect.sessions.clear();
            tonConnect.sessions.addAll(res.ton_connect_sessions);
            if (old == null) {
                currencies.load();
                final ArrayList<Runnable> ready = new ArrayList<>(whenReady);
                whenReady.clear();
                for (Runnable r : ready) r.run();
            } else if (old.version != res.version) {
                if (transactions != null) transactions.refresh();
                if (collectibles != null && collectibles.isLoaded()) collectibles.invalidate();
            }
            if (old == null || old.balance != res.balance || old.version != res.version
                    || old.previous_balance != res.previous_balance || old.walt_balance != res.walt_balance) {
                NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.walletUpdate);
            }
        });
    }

    public String getAddress() {
        return state == null ? null : state.address;
    }

    public byte[] getPublicKey() {
        return state == null ? null : state.public_key;
    }

    public long getBalance() {
        return state == null ? 0 : state.balance;
    }

    public long getBalanceOfPreviousWallets() {
        return state == null ? 0 : state.previous_balance;
    }

    public boolean hasWaltBalance() {
        return state != null && state.walt_balance > 0 && !TextUtils.isEmpty(state.walt_url);
    }

    public String getWaltUrl() {
        return state == null ? null : state.walt_url;
    }

    public boolean canSend() {
        return isReady() && getBalance() > 0;
    }

    public TransactionsList getTransactions() {
        if (transactions == null) {
            transactions = new TransactionsList();
        }
        return transactions;
    }

    public CollectiblesList getCollectibles() {
        if (collectibles == null) {
            collectibles = new CollectiblesList();
        }
        return collectibles;
    }

    // The transaction as the server has it now (a pending one once it is done).
    public void getTransaction(long id, Utilities.Callback<TL_wallet.walletTransaction> onDone) {
        TL_wallet.getTransaction req = new TL_wallet.getTransaction();
        req.id = id;
        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, err) -> {
            if (res != null && transactions != null) {
                final ArrayList<TL_wallet.walletTransaction> one = new ArrayList<>();
                one.add(res);
                if (mergeTransactions(transactions.allTransactions, one)) {
                    NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.walletTransactionsUpdate, transactions);
                }
            }
            onDone.run(res);
        });
    }

    private SharedPreferences preferences() {
        return ApplicationLoader.applicationContext.getSharedPreferences("wallet" + currentAccount, Context.MODE_PRIVATE);
    }

    // The wallet's secret words, kept on this device once backed up.
    public static class SecretPhrase {
        public final String[] words;

        public SecretPhrase(String[] words) {
            this.words = words;
        }

        public SecretPhrase copy() {
            return new SecretPhrase(Arrays.copyOf(words, words.length));
        }

        // Forgets the words of this copy.
        public void close() {
            Arrays.fill(words, null);
        }
    }

    // The request code of the device's lock screen, whose answer LaunchActivity hands to
    // onCredentialConfirmed.
    public static final int REQUEST_CONFIRM_CREDENTIAL = 50;
    private static Utilities.Callback<Boolean> credentialConfirmation;

    // With authenticate, the words come only after the user unlocks the device's lock screen
    // (where the device has one). If the user cancels, or no screen can ask, the callback gets
    // neither words nor an error.
    public void getSecretPhrase(boolean authenticate, boolean force, Utilities.Callback2<SecretPhrase, String> onDone) {
        final String words = preferences().getString("secret_phrase", null);
        final Intent unlock = authenticate ? ((KeyguardManager) ApplicationLoader.applicationContext.getSystemService(Context.KEYGUARD_SERVICE)).createConfirmDeviceCredentialIntent(null, null) : null;
        if (TextUtils.isEmpty(words)) {
            onDone.run(null, "NO_LOCAL_BACKUP");
        } else if (unlock == null) {
            onDone.run(new SecretPhrase(words.split(" ")), null);
        } else if (LaunchActivity.instance == null) {
            onDone.run(null, null);
        } else {
            credentialConfirmation = confirmed -> onDone.run(confirmed ? new SecretPhrase(words.split(" ")) : null, null);
            LaunchActivity.instance.startActivityForResult(unlock, REQUEST_CONFIRM_CREDENTIAL);
        }
    }

    public static void onCredentialConfirmed(boolean confirmed) {
        final Utilities.Callback<Boolean> confirmation = credentialConfirmation;
        credentialConfirmation = null;
        if (confirmation != null) confirmation.run(confirmed);
    }

    // Calls back with null when the secret words are on this device, else with the error.
    public void makeSureSecretPhraseBackedUpLocally(boolean authenticate, boolean force, Utilities.Callback<String> onDone) {
        getSecretPhrase(authenticate, force, (phrase, error) -> onDone.run(error));
    }

    // The value of the amount in the chosen currency, or null while its rate is unknown.
    public CharSequence formatCurrency(long nano) {
        return formatCurrency(nano, false);
    }

    // small: an amount such as a fee, shown with up to four fraction digits below 1.
    public CharSequence formatCurrency(long nano, boolean small) {
        final TL_wallet.currencyRate rate = currencies.getRate(currencies.getCurrency());
        if (rate == null) {
            return null;
        }
        final BigDecimal value = BigDecimal.valueOf(nano).movePointLeft(9).multiply(BigDecimal.valueOf(rate.rate));
        final NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        try {
            format.setCurrency(Currency.getInstance(rate.currency));
        } catch (IllegalArgumentException ignore) {
            final DecimalFormatSymbols symbols = ((DecimalFormat) format).getDecimalFormatSymbols();
            symbols.setCurrencySymbol(rate.currency);
            ((DecimalFormat) format).setDecimalFormatSymbols(symbols);
        }
        format.setMinimumFractionDigits(2);
        format.setMaximumFractionDigits(small && value.abs().compareTo(BigDecimal.ONE) < 0 ? 4 : 2);
        return format.format(value);
    }

    public class Currencies {
        private TL_wallet.currencyRates rates;
        private boolean loading;

        public String getCurrency() {
            return preferences().getString("currency", "USD");
        }

        public void setCurrency(String currency) {
            preferences().edit().putString("currency", currency).apply();
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.walletUpdate);
        }

        // The rates, or null while they load.
        public TL_wallet.currencyRates getCurrencies() {
            if (rates == null) load();
            return rates;
        }

        public TL_wallet.currencyRate getRate(String currency) {
            if (getCurrencies() == null) return null;
            for (TL_wallet.currencyRate rate : rates.rates) {
                if (TextUtils.equals(rate.currency, currency)) return rate;
            }
            return null;
        }

        public CharSequence getCurrencyTitle() {
            final TL_wallet.currencyRate rate = getRate(getCurrency());
            if (rate == null) return null;
            return !TextUtils.isEmpty(rate.translatedTitle) ? rate.translatedTitle : rate.title;
        }

        // The chosen currency, then the one of the user's locale, then US dollars and euros.
        public ArrayList<TL_wallet.currencyRate> getHintCurrencies() {
            final ArrayList<TL_wallet.currencyRate> hints = new ArrayList<>();
            String local = null;
            try {
                local = Currency.getInstance(LocaleController.getInstance().getCurrentLocale()).getCurrencyCode();
            } catch (Exception ignore) {
            }
            for (String code : new String[] { getCurrency(), local, "USD", "EUR" }) {
                final TL_wallet.currencyRate rate = code == null ? null : getRate(code);
                if (rate != null && !hints.contains(rate)) hints.add(rate);
            }
            return hints;
        }

        public void load() {
            if (loading) return;
            loading = true;
            final TL_wallet.getCurrencyRates req = new TL_wallet.getCurrencyRates();
            req.lang_code = LocaleController.getInstance().getCurrentLocale().getLanguage();
            ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, err) -> {
                loading = false;
                if (res == null) return;
                rates = res;
                NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.walletUpdate);
            });
        }
    }

    public static class TonConnect {
        public final ArrayList<TL_wallet.tonConnectSession> sessions = new ArrayList<>();
    }

    // Shortens an address for a list row: its first and last four characters.
    public static class AddressFormatter {
        public CharSequence format(String address) {
            if (address == null || address.length() <= 12) return address;
            return address.substring(0, 4) + "\u2026" + address.substring(address.length() - 4);
        }
    }

    // The wallet's history, newest first, loaded a page at a time.
    public class TransactionsList {
        public final ArrayList<TL_wallet.walletTransaction> allTransactions = new ArrayList<>();
        public final AddressFormatter addressFormatter = new AddressFormatter();
        private String nextOffset;
        private boolean loading;
        private boolean endReached;
        private int requestId;
        private String error;

        public boolean isLoading() {
            return loading;
        }

        public boolean isEndReached() {
            return endReached;
        }

        public String getError() {
            return error;
        }

        // Loads the next page.
        public void load() {
            if (loading || endReached) return;
            request(nextOffset, true);
        }

        // Asks for the newest page again and merges it, so new and settled transactions show.
        public void refresh() {
            if (loading) cancel();
            request(null, allTransactions.isEmpty());
        }

        private void request(String offset, boolean paging) {
            loading = true;
            final TL_wallet.getTransactions req = new TL_wallet.getTransactions();
            req.offset = offset;
            req.limit = TRANSACTIONS_PAGE;
            requestId = ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, err) -> {
                loading = false;
                requestId = 0;
                if (res == null) {
                    error = err == null ? "ERROR" : err.text;
                } else {
                    error = null;
                    mergeTransactions(allTransactions, res.transactions);
                    if (paging) {
                        nextOffset = res.next_offset;
                        endReached = TextUtils.isEmpty(res.next_offset);
                    }
                }
                NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.walletTransactionsUpdate, this);
            });
        }

        public void cancel() {
            if (requestId != 0) {
                ConnectionsManager.getInstance(currentAccount).cancelRequest(requestId, true);
                requestId = 0;
            }
            loading = false;
        }
    }

    // The wallet's collectibles, loaded a page at a time; subscribers run on every change.
    public class CollectiblesList {
        public final ArrayList<TL_wallet.nftItem> collectibles = new ArrayList<>();
        private final ArrayList<Runnable> subscribers = new ArrayList<>();
        private String nextOffset;
        private boolean loading;
        private boolean loaded;
        private boolean endReached;
        private String error;
        private int generation;

        public boolean isLoading() {
            return loading;
        }

        public boolean isLoaded() {
            return loaded;
        }

        public boolean isEndReached() {
            return endReached;
        }

        public String getError() {
            return error;
        }

        public void subscribe(Runnable runnable) {
            subscribers.add(runnable);
        }

        public void unsubscribe(Runnable runnable) {
            subscribers.remove(runnable);
        }

        // Loads the next page, or again the one that failed.
        public void load() {
            if (loading || endReached) return;
            loading = true;
            error = null;
            final int gen = generation;
            final boolean first = !loaded;
            final TL_wallet.getCollectibles req = new TL_wallet.getCollectibles();
            req.offset = first ? null : nextOffset;
            req.limit = COLLECTIBLES_PAGE;
            notifySubscribers();
            ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, err) -> {
                if (gen != generation) return;
                loading = false;
                if (res == null) {
                    error = err == null ? "ERROR" : err.text;
                } else {
                    if (first) collectibles.clear();
                    collectibles.addAll(res.items);
                    loaded = true;
                    nextOffset = res.next_offset;
                    endReached = TextUtils.isEmpty(res.next_offset);
                }
                notifySubscribers();
            });
        }

        // Starts over from the first page, keeping the shown items until it arrives.
        public void invalidate() {
            generation++;
            loading = false;
            loaded = false;
            endReached = false;
            error = null;
            load();
        }

        private void notifySubscribers() {
            for (Runnable r : new ArrayList<>(subscribers)) r.run();
        }

        // Whether a transfer of this collectible was sent and is not yet settled.
        public boolean isSending(String address) {
            return sending.contains(address);
        }
    }

    private final java.util.HashSet<String> sending = new java.util.HashSet<>();

    public static boolean transactionMatches(TL_wallet.walletTransaction a, TL_wallet.walletTransaction b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        if (a.id != 0 && a.id == b.id) return true;
        return !TextUtils.isEmpty(a.tx_hash) && TextUtils.equals(a.tx_hash, b.tx_hash);
    }

    // Puts each of source into target, replacing the one it matches (a pending one that is now
    // done) or adding it, and keeps target newest first. True when target changed.
    public static boolean mergeTransactions(ArrayList<TL_wallet.walletTransaction> target, ArrayList<TL_wallet.walletTransaction> source) {
        boolean changed = false;
        for (TL_wallet.walletTransaction tx : source) {
            int index = -1;
            for (int i = 0; i < target.size(); ++i) {
                if (transactionMatches(target.get(i), tx)) {
                    index = i;
                    break;
                }
            }
            if (index < 0) {
                target.add(tx);
                changed = true;
            } else if (target.get(index) != tx) {
                target.set(index, tx);
                changed = true;
            }
        }
        if (changed) {
            target.sort((x, y) -> x.date != y.date ? Integer.compare(y.date, x.date) : Long.compare(y.id, x.id));
        }
        return changed;
    }

    // Whether two addresses name the same account: user-friendly forms (bounceable or not, any
    // flags) and the raw "workchain:hex" form are compared by workchain and hash.
    public static boolean addressEquals(String a, String b) {
        if (a == null || b == null) return a == b;
        final byte[] ra = rawAddress(a), rb = rawAddress(b);
        if (ra == null || rb == null) return a.equals(b);
        return Arrays.equals(ra, rb);
    }

    // workchain byte followed by the 32-byte hash, or null when it isn't an address.
    public static byte[] rawAddress(String address) {
        address = address.trim();
        final int colon = address.indexOf(':');
        try {
            if (colon > 0) {
                final String hex = address.substring(colon + 1);
                if (hex.length() != 64) return null;
                final byte[] raw = new byte[33];
                raw[0] = (byte) Integer.parseInt(address.substring(0, colon));
                for (int i = 0; i < 32; ++i) {
                    raw[i + 1] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
                }
                return raw;
            }
            if (address.length() != 48) return null;
            final byte[] data = Base64.decode(address.replace('-', '+').replace('_', '/'), Base64.DEFAULT);
            if (data.length != 36 || crc16(data, 34) != (((data[34] & 0xff) << 8) | (data[35] & 0xff))) return null;
            return Arrays.copyOfRange(data, 1, 34);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // CRC-16/XMODEM, the checksum of user-friendly addresses.
    public static int crc16(byte[] data, int length) {
        int crc = 0;
        for (int i = 0; i < length; ++i) {
            crc ^= (data[i] & 0xff) << 8;
            for (int j = 0; j < 8; ++j) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xffff;
    }

    // "1,234.5": grouped, the fraction without trailing zeros (up to nine digits).
    public static String formatGrams(long nano) {
        final DecimalFormat format = new DecimalFormat("#,##0.#########", DecimalFormatSymbols.getInstance(Locale.US));
        return format.format(BigDecimal.valueOf(nano).movePointLeft(9));
    }

    // grouping false gives a plain number that BigDecimal reads back.
    public static String formatGramsBalance(long nano, boolean grouping) {
        if (grouping) return formatGrams(nano);
        final BigDecimal value = BigDecimal.valueOf(nano).movePointLeft(9).stripTrailingZeros();
        return value.signum() == 0 ? "0" : value.toPlainString();
    }

    public static CharSequence formatGramsWithUnit(long nano) {
        return formatGramsWithUnit(formatGrams(nano));
    }

    public static CharSequence formatGramsWithUnit(CharSequence amount) {
        return new SpannableStringBuilder(amount).append(" ").append(LocaleController.getString(R.string.GramCurrency));
    }

    // The amount with its fraction (from the decimal point) drawn at scale of the text size.
    public static SpannableStringBuilder formatGramsScaled(long nano, float scale) {
        final SpannableStringBuilder sb = new SpannableStringBuilder(formatGrams(nano));
        final int dot = sb.toString().indexOf('.');
        if (dot >= 0) {
            sb.setSpan(new RelativeSizeSpan(scale), dot, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }

    // The amount with the unit in capitals ("0.005 GRAM"), or the bare amount.
    public static CharSequence formatGramCapital(long nano, boolean withUnit) {
        return withUnit ? formatGramsWithUnit(nano) : formatGrams(nano);
    }

    // The fee of a transaction about to be sent, with this comment; the Runnable cancels the request.
    public Runnable getTransactionFee(TL_wallet.walletTransaction tx, String comment, boolean encrypted, byte[] encryptionKey, Utilities.Callback<Long> onDone) {
        TL_wallet.getTransferFee req = new TL_wallet.getTransferFee();
        req.to_address = tx.peer == null ? null : tx.peer.address;
        req.amount = Math.abs(tx.amount);
        req.comment = comment;
        req.comment_encrypted = encrypted;
        req.nft_address = tx.nft == null ? null : tx.nft.address;
        final boolean[] cancelled = new boolean[1];
        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, err) -> {
            if (!cancelled[0]) onDone.run(res == null ? null : res.fee);
        });
        return () -> cancelled[0] = true;
    }

    // Sends amount to the address. onDone gets the sent transaction, else the error.
    public void sendTransfer(String address, long amount, String comment, boolean encrypted, Utilities.Callback2<TL_wallet.walletTransaction, String> onDone) {
        TL_wallet.sendTransfer req = new TL_wallet.sendTransfer();
        req.to_address = address;
        req.amount = amount;
        req.comment = comment;
        req.comment_encrypted = encrypted;
        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, err) -> {
            TL_wallet.walletTransaction sent = null;
            if (res != null && res.update instanceof TL_update.TL_updateSentWalletTransaction) {
                sent = ((TL_update.TL_updateSentWalletTransaction) res.update).transaction;
            }
            onSent(sent, res == null ? err : null, onDone);
        });
    }

    private void onSent(TL_wallet.walletTransaction res, org.telegram.tgnet.TLRPC.TL_error err, Utilities.Callback2<TL_wallet.walletTransaction, String> onDone) {
        if (res == null) {
            onDone.run(null, err == null ? "ERROR" : err.text);
            return;
        }
        onSentTransaction(res);
        onDone.run(res, null);
    }

    // A transfer this account sent: into the history at once, and the state asked again.
    public void onSentTransaction(TL_wallet.walletTransaction res) {
        final ArrayList<TL_wallet.walletTransaction> one = new ArrayList<>();
        one.add(res);
        if (mergeTransactions(getTransactions().allTransactions, one)) {
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.walletTransactionsUpdate, transactions);
        }
        invalidateState();
    }

    private WalletEngine2 engine;

    // Signs and prepares the requests of connected apps and bot widgets; null without a wallet.
    public WalletEngine2 tonConnectEngine() {
        if (!isReady()) return null;
        if (engine == null) engine = new WalletEngine2(this);
        return engine;
    }

    public Runnable emulateSendNFT(String address, TL_wallet.nftItem nft, Utilities.Callback2<TL_wallet.walletTransaction, String> onDone) {
        TL_wallet.emulateSendNFT req = new TL_wallet.emulateSendNFT();
        req.to_address = address;
        req.nft_address = nft.address;
        final boolean[] cancelled = new boolean[1];
        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, err) -> {
            if (!cancelled[0]) onDone.run(res, res == null && err != null ? err.text : null);
        });
        return () -> cancelled[0] = true;
    }

    public void sendNFT(org.telegram.tgnet.TLRPC.User user, String address, TL_wallet.nftItem nft, String comment, boolean encrypted, Utilities.Callback<String> onDone) {
        TL_wallet.sendNFT req = new TL_wallet.sendNFT();
        req.to_address = address;
        req.nft_address = nft.address;
        req.comment = comment;
        req.comment_encrypted = encrypted;
        sending.add(nft.address);
        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, err) -> {
            sending.remove(nft.address);
            if (res != null) getCollectibles().invalidate();
            onSent(res, err, (sent, error) -> onDone.run(error));
        });
    }

    // The wallet of a user, asked from the server.
    public void resolveWallet(org.telegram.tgnet.TLRPC.User user, boolean force, Utilities.Callback2<TL_wallet.userWallet, String> onDone) {
        TL_wallet.getUserWallet req = new TL_wallet.getUserWallet();
        req.user_id = user.id;
        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, err) ->
                onDone.run(res, res == null && err != null && !"WALLET_NOT_FOUND".equals(err.text) ? err.text : null));
    }

    // The plain text of an encrypted comment exchanged with the address.
    public void decryptTransactionComment(String comment, String address, Utilities.Callback2<String, String> onDone) {
        TL_wallet.decryptComment req = new TL_wallet.decryptComment();
        req.comment = comment;
        req.address = address;
        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, err) ->
                onDone.run(res == null ? null : res.text, res == null ? (err == null ? "ERROR" : err.text) : null));
    }

    // Whether the secret words are this wallet's: the public key is the one the words' signing
    // key gives (WalletEngine2.publicKey). Without a key to match, any 24 words do.
    public boolean matchesPublicKey(String[] words, byte[] publicKey) {
        return publicKey == null || Arrays.equals(WalletEngine2.publicKey(new SecretPhrase(words)), publicKey);
    }
}
