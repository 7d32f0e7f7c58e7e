/*
 * The server stand-in's wallet ledger (part of the messenger's server stand-in, Server.java): a
 * wallet per account, every transfer between addresses, collectibles with their owners, fiat
 * rates and TON Connect sessions, seeded from the "wallet" object of server.json. Each wallet
 * request is answered by computing from the ledger: balances are sums of the settled transfers,
 * history pages are read newest first, and a transfer stays pending for one block time after it
 * is made.
 */
package org.telegram.server;

import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.tgnet.tl.TL_update;
import org.telegram.tgnet.tl.TL_toncenter;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.Wallet.GramWallet;
import org.telegram.ui.Wallet.WalletEngine2;
import org.telegram.ui.Wallet.WalletMessageHash;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.function.BiFunction;

public class WalletLedger {

    public static final long DEFAULT_FEE = 5_000_000L;

    public static final class Wallet {
        public long user;
        public String address;
        public byte[] publicKey;
        public long previousBalance;
        public long waltBalance;
        public String waltUrl;
        // GRAM earned from the messenger, not yet moved to the wallet
        public long earnings;
    }

    public static final class Transfer {
        public long id;
        public String from;
        public String to;
        public long amount;
        public long fee;
        public int date;
        public String comment;
        // SystemClock.uptimeMillis() at which the transfer is in a block; 0 for seeded history.
        public long settlesAt;
    }

    public static final class Collectible {
        public long owner;
        public TL_wallet.nftItem item;
    }

    public final long blockMs;
    public final LinkedHashMap<Long, Wallet> wallets = new LinkedHashMap<>();
    public final HashMap<String, String> domains = new HashMap<>();
    public final ArrayList<Transfer> transfers = new ArrayList<>();
    public final ArrayList<Collectible> collectibles = new ArrayList<>();
    public final ArrayList<TL_wallet.currencyRate> rates = new ArrayList<>();
    public final HashMap<Long, ArrayList<TL_wallet.tonConnectSession>> tonConnect = new HashMap<>();
    private long lastTransferId;

    public final ArrayList<TLObject> onramp = new ArrayList<>();
    private final HashMap<String, String> onrampUrls = new HashMap<>();

    public WalletLedger(JSONObject seed) {
        if (seed == null) seed = new JSONObject();
        JSONArray providers = seed.optJSONArray("onramp");
        for (int i = 0; providers != null && i < providers.length(); i++) {
            JSONObject p = providers.optJSONObject(i);
            TL_toncenter.onrampProviderInfo info = new TL_toncenter.onrampProviderInfo();
            info.id = p.optString("id");
            info.name = p.optString("name");
            info.supports_base_currencies = p.optBoolean("base_currencies");
            JSONArray crypto = p.optJSONArray("crypto");
            for (int j = 0; crypto != null && j < crypto.length(); j++) info.crypto_currencies.add(crypto.optString(j));
            onrampUrls.put(info.id, p.optString("url"));
            onramp.add(info);
        }
        blockMs = seed.optLong("block_ms", 5000);
        JSONArray list = seed.optJSONArray("accounts");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject a = list.optJSONObject(i);
            Wallet wallet = new Wallet();
            wallet.user = a.optLong("user");
            wallet.address = a.optString("address");
            wallet.publicKey = hex(a.optString("public_key"));
            wallet.previousBalance = a.optLong("previous_balance");
            wallet.waltBalance = a.optLong("walt_balance");
            wallet.waltUrl = a.optString("walt_url", null);
            wallet.earnings = a.optLong("earnings");
            wallets.put(wallet.user, wallet);
        }
        JSONObject names = seed.optJSONObject("domains");
        for (Iterator<String> it = names == null ? null : names.keys(); it != null && it.hasNext(); ) {
            String address = it.next();
            domains.put(address, names.optString(address));
        }
        list = seed.optJSONArray("transfers");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject t = list.optJSONObject(i);
            add(address(t.opt("from")), address(t.opt("to")), t.optLong("amount"), t.optLong("fee", DEFAULT_FEE), t.optInt("date"), t.optString("comment", null), 0);
        }
        // transfers already sent when the server starts, not yet in a block
        list = seed.optJSONArray("pending");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject t = list.optJSONObject(i);
            transfer(address(t.opt("from")), address(t.opt("to")), t.optLong("amount"), t.optString("comment", null));
        }
        list = seed.optJSONArray("collectibles");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject c = list.optJSONObject(i);
            Collectible collectible = new Collectible();
            collectible.owner = c.optLong("owner");
            TL_wallet.nftItem item = collectible.item = new TL_wallet.nftItem();
            item.address = c.optString("address");
            item.name = c.optString("name");
            item.description = c.optString("description", null);
            item.collection = c.optString("collection", null);
            JSONObject attributes = c.optJSONObject("attributes");
            for (Iterator<String> it = attributes == null ? null : attributes.keys(); it != null && it.hasNext(); ) {
                TL_wallet.nftAttribute attribute = new TL_wallet.nftAttribute();
                attribute.trait_type = it.next();
                attribute.value = attributes.optString(attribute.trait_type);
                item.attributes.add(attribute);
            }
            // a unique gift that this collectible is: its slug, title, number and backdrop colours
            JSONObject g = c.optJSONObject("gift");
            if (g != null) {
                TL_stars.TL_starGiftUnique gift = new TL_stars.TL_starGiftUnique();
                gift.id = g.optLong("id");
                gift.slug = g.optString("slug");
                gift.title = g.optString("title");
                gift.num = g.optInt("num");
                JSONObject b = g.optJSONObject("backdrop");
                if (b != null) {
                    TL_stars.TL_starGiftAttributeBackdrop backdrop = new TL_stars.TL_starGiftAttributeBackdrop();
                    backdrop.name = b.optString("name");
                    backdrop.center_color = Integer.parseInt(b.optString("center"), 16);
                    backdrop.edge_color = Integer.parseInt(b.optString("edge"), 16);
                    backdrop.pattern_color = Integer.parseInt(b.optString("pattern"), 16);
                    backdrop.text_color = Integer.parseInt(b.optString("text"), 16);
                    gift.attributes.add(backdrop);
                }
                item.gift = gift;
            }
            collectibles.add(collectible);
        }
        list = seed.optJSONArray("rates");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject r = list.optJSONObject(i);
            TL_wallet.currencyRate rate = new TL_wallet.currencyRate();
            rate.currency = r.optString("currency");
            rate.title = r.optString("title");
            rate.rate = r.optDouble("rate");
            rates.add(rate);
        }
        list = seed.optJSONArray("ton_connect");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject s = list.optJSONObject(i);
            TL_wallet.tonConnectSession session = new TL_wallet.tonConnectSession();
            session.app_name = s.optString("app_name");
            session.app_url = s.optString("app_url");
            session.date = s.optInt("date");
            tonConnect.computeIfAbsent(s.optLong("user"), k -> new ArrayList<>()).add(session);
        }
    }

    public void register(HashMap<Class<?>, BiFunction<Long, TLObject, TLObject>> handlers) {
        handlers.put(TL_wallet.getWalletState.class, (self, req) -> getState(self));
        handlers.put(TL_wallet.getTransactions.class, (self, req) -> getTransactions(self, (TL_wallet.getTransactions) req));
        handlers.put(TL_wallet.getTransaction.class, (self, req) -> getTransaction(self, ((TL_wallet.getTransaction) req).id));
        handlers.put(TL_wallet.getCollectibles.class, (self, req) -> getCollectibles(self, (TL_wallet.getCollectibles) req));
        handlers.put(TL_stars.getStarsStatus.class, (self, req) -> {
            TL_stars.StarsStatus status = new TL_stars.StarsStatus();
            Wallet wallet = wallets.get(self);
            status.balance.amount = ((TL_stars.getStarsStatus) req).ton && wallet != null ? wallet.earnings : 0;
            return status;
        });
        handlers.put(TL_toncenter.getOnrampProviders.class, (self, req) -> {
            TL_toncenter.onrampProviders res = new TL_toncenter.onrampProviders();
            res.objects.addAll(onramp);
            return res;
        });
        handlers.put(TL_toncenter.createOnrampSession.class, (self, req) -> {
            TL_toncenter.createOnrampSession r = (TL_toncenter.createOnrampSession) req;
            for (TLObject o : onramp) {
                TL_toncenter.onrampProviderInfo p = (TL_toncenter.onrampProviderInfo) o;
                if (p.id.equals(r.provider) && walletOf(r.address) != null) {
                    TL_toncenter.onrampSession session = new TL_toncenter.onrampSession();
                    session.url = onrampUrls.get(p.id) + "?address=" + r.address + "&currency=" + r.crypto_currency + "&base=" + r.base_currency + (r.amount > 0 ? "&amount=" + r.amount : "");
                    return session;
                }
            }
            return Server.error(400, "ONRAMP_PROVIDER_INVALID");
        });
        handlers.put(TL_wallet.getTransferFee.class, (self, req) -> {
            TL_wallet.transferFee res = new TL_wallet.transferFee();
            res.fee = fee(((TL_wallet.getTransferFee) req).comment, ((TL_wallet.getTransferFee) req).comment_encrypted);
            return res;
        });
        handlers.put(TL_wallet.sendTransfer.class, (self, req) -> sendTransfer(self, (TL_wallet.sendTransfer) req));
        handlers.put(TL_wallet.getUserWallet.class, (self, req) -> {
            Wallet wallet = wallets.get(((TL_wallet.getUserWallet) req).user_id);
            if (wallet == null) return Server.error(400, "WALLET_NOT_FOUND");
            TL_wallet.userWallet res = new TL_wallet.userWallet();
            res.address = wallet.address;
            return res;
        });
        handlers.put(TL_wallet.resolveDomain.class, (self, req) -> {
            for (java.util.Map.Entry<String, String> e : domains.entrySet()) {
                if (e.getValue().equalsIgnoreCase(((TL_wallet.resolveDomain) req).domain)) {
                    TL_wallet.userWallet res = new TL_wallet.userWallet();
                    res.address = e.getKey();
                    return res;
                }
            }
            return Server.error(400, "DOMAIN_NOT_FOUND");
        });
        handlers.put(TL_wallet.startTonConnectSession.class, (self, req) -> startTonConnect(self, (TL_wallet.startTonConnectSession) req));
        handlers.put(TL_wallet.decryptComment.class, (self, req) -> {
            // comments are kept in the clear by the ledger; an encrypted one reads as is
            for (Transfer t : transfers) {
                Wallet wallet = wallets.get(self);
                if (wallet != null && touches(wallet, t) && t.comment != null && t.comment.equals(((TL_wallet.decryptComment) req).comment)) {
                    TL_wallet.decryptedComment res = new TL_wallet.decryptedComment();
                    res.text = t.comment;
                    return res;
                }
            }
            return Server.error(400, "COMMENT_NOT_FOUND");
        });
        handlers.put(TL_wallet.emulateSendNFT.class, (self, req) -> {
            TL_wallet.emulateSendNFT r = (TL_wallet.emulateSendNFT) req;
            Collectible c = collectible(self, r.nft_address);
            if (c == null) return Server.error(400, "NFT_NOT_FOUND");
            if (!validAddress(r.to_address)) return Server.error(400, "ADDRESS_INVALID");
            TL_wallet.walletTransaction tx = new TL_wallet.walletTransaction();
            tx.preview = true;
            tx.date = (int) (System.currentTimeMillis() / 1000);
            tx.fee = DEFAULT_FEE;
            tx.nft = c.item;
            tx.peer = new TL_wallet.walletTransactionPeerAddress();
            tx.peer.address = r.to_address;
            return tx;
        });
        handlers.put(TL_wallet.sendNFT.class, (self, req) -> {
            TL_wallet.sendNFT r = (TL_wallet.sendNFT) req;
            Collectible c = collectible(self, r.nft_address);
            if (c == null) return Server.error(400, "NFT_NOT_FOUND");
            if (!validAddress(r.to_address)) return Server.error(400, "ADDRESS_INVALID");
            if (balance(self) < DEFAULT_FEE) return Server.error(400, "BALANCE_TOO_LOW");
            Wallet to = walletOf(r.to_address);
            c.owner = to == null ? 0 : to.user;
            Transfer t = transfer(wallets.get(self).address, r.to_address, 0, r.comment);
            TL_wallet.walletTransaction tx = view(wallets.get(self), t);
            tx.nft = c.item;
            return tx;
        });
        handlers.put(TL_wallet.setCardStickers.class, (self, req) -> {
            TL_wallet.setCardStickers r = (TL_wallet.setCardStickers) req;
            TL_wallet.card card = new TL_wallet.card();
            Wallet wallet = wallets.get(self);
            if (wallet == null) return Server.error(400, "WALLET_NOT_FOUND");
            card.address = wallet.address;
            card.balance = balance(self);
            for (TL_wallet.inputWalletCardSticker entry : r.stickers) {
                Collectible c = collectible(self, entry.nft_address);
                if (c == null) return Server.error(400, "NFT_NOT_FOUND");
                TL_wallet.cardSticker sticker = new TL_wallet.cardSticker();
                sticker.nft = c.item;
                sticker.coordinates = entry.coordinates;
                card.stickers.add(sticker);
                if (entry.nft_address.equals(r.bg_nft_address)) card.bg_nft_item = c.item;
            }
            cards.put(self, card);
            return card;
        });
        handlers.put(TL_wallet.getCurrencyRates.class, (self, req) -> {
            TL_wallet.currencyRates res = new TL_wallet.currencyRates();
            res.rates.addAll(rates);
            return res;
        });
    }

    // The wallet cards as their owners last set them.
    public final HashMap<Long, TL_wallet.card> cards = new HashMap<>();
    // The smallest amount the ledger accepts.
    public long minTransfer = 10_000_000L;

    // The card of a user's profile, with the current balance.
    public TL_wallet.card card(long user) {
        Wallet wallet = wallets.get(user);
        if (wallet == null) return null;
        TL_wallet.card card = cards.get(user);
        if (card == null) {
            card = new TL_wallet.card();
            card.address = wallet.address;
        }
        card.balance = balance(user);
        return card;
    }

    // A transfer's fee: the base fee and a little for each byte of the comment, more encrypted.
    public static long fee(String comment, boolean encrypted) {
        int bytes = comment == null ? 0 : comment.getBytes(java.nio.charset.StandardCharsets.UTF_8).length;
        return DEFAULT_FEE + bytes * (encrypted ? 20_000L : 10_000L);
    }

    private Collectible collectible(long owner, String address) {
        for (Collectible c : collectibles) {
            if (c.owner == owner && c.item.address.equals(address)) return c;
        }
        return null;
    }

    // A raw (workchain:hex) or user-friendly address with a valid checksum.
    public static boolean validAddress(String address) {
        if (address == null) return false;
        if (address.matches("-?\\d+:[0-9a-fA-F]{64}")) return true;
        if (address.length() != 48) return false;
        try {
            byte[] data = java.util.Base64.getUrlDecoder().decode(address.replace('+', '-').replace('/', '_'));
            return data.length == 36 && org.telegram.ui.Wallet.GramWallet.crc16(data, 34) == (((data[34] & 0xff) << 8) | (data[35] & 0xff));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    // Refused: a bad address, less than the minimum, or more than the balance with the fee. A
    // signed external message (data_normal) must be signed by the wallet's key and still valid;
    // each of its messages is a transfer.
    private TLObject sendTransfer(long self, TL_wallet.sendTransfer req) {
        Wallet wallet = wallets.get(self);
        if (wallet == null) return Server.error(400, "WALLET_NOT_FOUND");
        ArrayList<String> to = new ArrayList<>();
        ArrayList<Long> amounts = new ArrayList<>();
        ArrayList<String> comments = new ArrayList<>();
        String hash = null;
        if (req.data_normal != null) {
            WalletEngine2.External external = WalletEngine2.readExternal(req.data_normal);
            if (external == null) return Server.error(400, "MESSAGE_INVALID");
            if (!java.util.Arrays.equals(external.wallet, GramWallet.rawAddress(wallet.address))
                    || !WalletEngine2.verify(wallet.publicKey, external.signedHash, external.signature)) return Server.error(400, "WALLET_KEY_MISMATCH");
            if (external.validUntil <= System.currentTimeMillis() / 1000) return Server.error(400, "MESSAGE_EXPIRED");
            to.addAll(external.addresses);
            amounts.addAll(external.amounts);
            comments.addAll(external.comments);
            String normal = WalletMessageHash.normalized(req.data_normal);
            hash = normal == null ? null : java.util.Base64.getEncoder().encodeToString(org.telegram.messenger.Utilities.hexToBytes(normal));
        } else {
            if (!validAddress(req.to_address)) return Server.error(400, "ADDRESS_INVALID");
            if (req.amount < minTransfer) return Server.error(400, "AMOUNT_TOO_SMALL");
            to.add(req.to_address);
            amounts.add(req.amount);
            comments.add(req.comment);
        }
        long total = 0;
        for (int i = 0; i < to.size(); i++) total += amounts.get(i) + fee(comments.get(i), req.comment_encrypted);
        long pendingOut = 0;
        for (Transfer t : transfers) {
            if (!settled(t) && wallet.address.equals(t.from)) pendingOut += t.amount + t.fee;
        }
        if (total > balance(self) - pendingOut) return Server.error(400, "BALANCE_TOO_LOW");
        TL_update.TL_updateSentWalletTransaction sent = new TL_update.TL_updateSentWalletTransaction();
        for (int i = 0; i < to.size(); i++) {
            Transfer t = add(wallet.address, to.get(i), amounts.get(i), fee(comments.get(i), req.comment_encrypted), (int) (System.currentTimeMillis() / 1000), comments.get(i), SystemClock.uptimeMillis() + blockMs);
            if (sent.transaction == null) sent.transaction = view(wallet, t);
        }
        sent.msg_hash = hash;
        TLRPC.TL_updates res = new TLRPC.TL_updates();
        res.update = sent;
        return res;
    }

    // A connected app (TON Connect): the app at the manifest's site, answered with the wallet's
    // address and key, which must be this wallet's. A new session of the same client replaces
    // the old one.
    private TLObject startTonConnect(long self, TL_wallet.startTonConnectSession req) {
        Wallet wallet = wallets.get(self);
        if (wallet == null) return Server.error(400, "WALLET_NOT_FOUND");
        if (req.client_id == null || !req.client_id.matches("[0-9a-fA-F]{64}")) return Server.error(400, "CLIENT_ID_INVALID");
        java.net.URI manifest;
        try {
            manifest = new java.net.URI(req.manifest_url);
        } catch (java.net.URISyntaxException | NullPointerException e) {
            return Server.error(400, "MANIFEST_URL_INVALID");
        }
        if (manifest.getHost() == null || !"https".equals(manifest.getScheme()) && !"http".equals(manifest.getScheme())) return Server.error(400, "MANIFEST_URL_INVALID");
        JSONObject account;
        try {
            account = new JSONObject(req.reply).getJSONObject("account");
        } catch (org.json.JSONException | NullPointerException e) {
            return Server.error(400, "REPLY_INVALID");
        }
        byte[] raw = GramWallet.rawAddress(wallet.address);
        if (!java.util.Arrays.equals(raw, GramWallet.rawAddress(account.optString("address"))) || !org.telegram.messenger.Utilities.bytesToHex(wallet.publicKey).equalsIgnoreCase(account.optString("publicKey"))) {
            return Server.error(400, "WALLET_KEY_MISMATCH");
        }
        TL_wallet.tonConnectSession session = new TL_wallet.tonConnectSession();
        session.app_name = manifest.getHost();
        session.app_url = manifest.getScheme() + "://" + manifest.getAuthority();
        session.date = (int) (System.currentTimeMillis() / 1000);
        session.dapp_client_id = req.client_id.toLowerCase();
        ArrayList<TL_wallet.tonConnectSession> sessions = tonConnect.computeIfAbsent(self, k -> new ArrayList<>());
        sessions.removeIf(s -> session.dapp_client_id.equals(s.dapp_client_id));
        sessions.add(session);
        return session;
    }

    // A user's wallet address, or the given address as is.
    private String address(Object peer) {
        if (peer instanceof Number) {
            Wallet wallet = wallets.get(((Number) peer).longValue());
            return wallet == null ? null : wallet.address;
        }
        return peer == null ? null : peer.toString();
    }

    private Transfer add(String from, String to, long amount, long fee, int date, String comment, long settlesAt) {
        Transfer t = new Transfer();
        t.id = ++lastTransferId;
        t.from = from;
        t.to = to;
        t.amount = amount;
        t.fee = fee;
        t.date = date;
        t.comment = comment;
        t.settlesAt = settlesAt;
        transfers.add(t);
        return t;
    }

    // Sends money now: pending until the next block, then in both balances.
    public synchronized Transfer transfer(String from, String to, long amount, String comment) {
        return add(from, to, amount, DEFAULT_FEE, (int) (System.currentTimeMillis() / 1000), comment, SystemClock.uptimeMillis() + blockMs);
    }

    public boolean settled(Transfer t) {
        return SystemClock.uptimeMillis() >= t.settlesAt;
    }

    public Wallet walletOf(String address) {
        for (Wallet wallet : wallets.values()) {
            if (wallet.address.equals(address)) return wallet;
        }
        return null;
    }

    public synchronized long balance(long user) {
        Wallet wallet = wallets.get(user);
        long balance = 0;
        for (Transfer t : transfers) {
            if (wallet == null || !settled(t)) continue;
            if (wallet.address.equals(t.to)) balance += t.amount;
            if (wallet.address.equals(t.from)) balance -= t.amount + t.fee;
        }
        return balance;
    }

    private TLObject getState(long self) {
        Wallet wallet = wallets.get(self);
        if (wallet == null) return Server.error(400, "WALLET_NOT_FOUND");
        TL_wallet.walletState state = new TL_wallet.walletState();
        state.address = wallet.address;
        state.public_key = wallet.publicKey;
        state.balance = balance(self);
        state.previous_balance = wallet.previousBalance;
        state.walt_balance = wallet.waltBalance;
        state.walt_url = wallet.waltUrl;
        // a transfer that settles changes the state as much as a new one
        for (Transfer t : transfers) {
            if (touches(wallet, t)) state.version += t.id * 2 + (settled(t) ? 1 : 0);
        }
        state.ton_connect_sessions.addAll(tonConnect.getOrDefault(self, new ArrayList<>()));
        return state;
    }

    private boolean touches(Wallet wallet, Transfer t) {
        return wallet.address.equals(t.from) || wallet.address.equals(t.to);
    }

    // Newest first; offset is the id below which the page starts.
    private TLObject getTransactions(long self, TL_wallet.getTransactions req) {
        Wallet wallet = wallets.get(self);
        if (wallet == null) return Server.error(400, "WALLET_NOT_FOUND");
        long before = req.offset == null || req.offset.isEmpty() ? Long.MAX_VALUE : Long.parseLong(req.offset);
        int limit = req.limit <= 0 ? 20 : req.limit;
        TL_wallet.walletTransactions res = new TL_wallet.walletTransactions();
        boolean more = false;
        for (int i = transfers.size() - 1; i >= 0; i--) {
            Transfer t = transfers.get(i);
            if (t.id >= before || !touches(wallet, t)) continue;
            if (res.transactions.size() == limit) {
                more = true;
                break;
            }
            res.transactions.add(view(wallet, t));
        }
        res.next_offset = more ? String.valueOf(res.transactions.get(res.transactions.size() - 1).id) : "";
        return res;
    }

    private TLObject getTransaction(long self, long id) {
        Wallet wallet = wallets.get(self);
        for (Transfer t : transfers) {
            if (t.id == id && wallet != null && touches(wallet, t)) return view(wallet, t);
        }
        return Server.error(400, "TRANSACTION_NOT_FOUND");
    }

    // The transfer as the wallet sees it.
    public TL_wallet.walletTransaction view(Wallet wallet, Transfer t) {
        TL_wallet.walletTransaction tx = new TL_wallet.walletTransaction();
        tx.id = t.id;
        tx.date = t.date;
        tx.incoming = wallet.address.equals(t.to);
        tx.amount = t.amount;
        tx.fee = tx.incoming ? 0 : t.fee;
        tx.comment = t.comment;
        tx.pending = !settled(t);
        tx.tx_hash = tx.pending ? null : hash(t);
        String other = tx.incoming ? t.from : t.to;
        Wallet peerWallet = walletOf(other);
        if (peerWallet != null) {
            tx.peer = new TL_wallet.walletTransactionPeerUser();
            tx.peer.user_id = peerWallet.user;
        } else {
            tx.peer = new TL_wallet.walletTransactionPeerAddress();
            tx.peer.domain = domains.get(other);
        }
        tx.peer.address = other;
        return tx;
    }

    private TLObject getCollectibles(long self, TL_wallet.getCollectibles req) {
        int start = req.offset == null || req.offset.isEmpty() ? 0 : Integer.parseInt(req.offset);
        int limit = req.limit <= 0 ? 20 : req.limit;
        ArrayList<TL_wallet.nftItem> owned = new ArrayList<>();
        for (Collectible c : collectibles) {
            if (c.owner == self) owned.add(c.item);
        }
        TL_wallet.nftItems res = new TL_wallet.nftItems();
        for (int i = start; i < owned.size() && i < start + limit; i++) {
            res.items.add(owned.get(i));
        }
        res.next_offset = start + limit < owned.size() ? String.valueOf(start + limit) : "";
        return res;
    }

    private static String hash(Transfer t) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest((t.id + ":" + t.from + ":" + t.to + ":" + t.amount + ":" + t.date).getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hex(String s) {
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        }
        return out;
    }
}
