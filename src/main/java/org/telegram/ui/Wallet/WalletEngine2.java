package org.telegram.ui.Wallet;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.Wallet.GramWalletTonConnect.Cell;

// The wallet's address codec: the raw form "workchain:hex" and the user-friendly form (flags,
// workchain, 32-byte hash and a CRC-16, in URL-safe base64). And its signing: the secret words
// give an Ed25519 key (the SHA-256 of the words joined by spaces is its seed), which signs the
// data and the transfers that connected apps and bot widgets ask for.
public class WalletEngine2 {

    private final GramWallet wallet;

    public WalletEngine2(GramWallet wallet) {
        this.wallet = wallet;
    }

    // A transaction as the ledger would take it: its fee, and whether the wallet can pay it.
    public static class Preview {
        public boolean traceSucceeded = true;
        public boolean traceIncomplete;
        public long fee;
    }

    // Asks the ledger the fee of each message; onDone gets the preview, or null and the error.
    public void previewTonConnect(GramWalletTonConnect.Transaction transaction, Utilities.Callback2<Preview, String> onDone) {
        final Preview preview = new Preview();
        final String[] error = new String[1];
        final int[] left = new int[] { transaction.messages.size() };
        for (GramWalletTonConnect.Transaction.Message message : transaction.messages) {
            TL_wallet.getTransferFee req = new TL_wallet.getTransferFee();
            req.to_address = message.address;
            req.amount = message.amount;
            req.comment = message.comment;
            ConnectionsManager.getInstance(wallet.currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, err) -> {
                if (res == null) error[0] = err == null ? "ERROR" : err.text;
                else preview.fee += res.fee;
                if (--left[0] > 0) return;
                preview.traceIncomplete = error[0] != null;
                preview.traceSucceeded = error[0] == null && wallet.getBalance() >= transaction.total + preview.fee;
                onDone.run(error[0] == null ? preview : null, error[0]);
            });
        }
    }

    // The transfer, signed: an external message to this wallet whose body holds the messages.
    public void prepareTonConnectTransfer(GramWallet.SecretPhrase phrase, GramWalletTonConnect.Transaction transaction, String requestId, Utilities.Callback2<TL_wallet.sendTransfer, String> onDone) {
        try {
            final byte[] raw = GramWallet.rawAddress(wallet.getAddress());
            if (raw == null || !Arrays.equals(publicKey(phrase), wallet.getPublicKey())) {
                onDone.run(null, "WALLET_KEY_MISMATCH");
                return;
            }
            final int validUntil = transaction.validUntil != 0 ? transaction.validUntil : ConnectionsManager.getInstance(wallet.currentAccount).getCurrentTime() + 300;
            final ByteBuffer head = ByteBuffer.allocate(76);
            head.position(64);
            head.putInt(validUntil);
            head.putLong(ByteBuffer.wrap(MessageDigest.getInstance("SHA-256").digest(requestId.getBytes(StandardCharsets.UTF_8))).getLong());
            final Cell body = new Cell(head.array());
            for (GramWalletTonConnect.Transaction.Message message : transaction.messages) {
                final ByteBuffer data = ByteBuffer.allocate(41);
                data.put(GramWallet.rawAddress(message.address));
                data.putLong(message.amount);
                final Cell cell = new Cell(data.array());
                if (message.payload != null) cell.ref(Cell.fromBoc(Base64.decode(message.payload, Base64.DEFAULT)));
                body.ref(cell);
            }
            System.arraycopy(sign(phrase, signedHash(body)), 0, body.data, 0, 64);
            final byte[] root = new byte[35];
            WalletMessageHash.setBit(root, 0);
            WalletMessageHash.setBit(root, 4);
            for (int i = 0; i < 264; i++) if (WalletMessageHash.bit(raw, i)) WalletMessageHash.setBit(root, 7 + i);
            WalletMessageHash.setBit(root, 276);
            final TL_wallet.sendTransfer req = new TL_wallet.sendTransfer();
            req.data_normal = new Cell(root, 277).ref(body).toBoc();
            onDone.run(req, null);
        } catch (Exception e) {
            onDone.run(null, GramWalletTonConnect.exception("prepare transfer", e));
        }
    }

    // What an external message made by prepareTonConnectTransfer asks for, as the ledger reads it.
    public static class External {
        // workchain byte and hash of the wallet it is sent to
        public byte[] wallet;
        public byte[] signature;
        public byte[] signedHash;
        public int validUntil;
        public final ArrayList<String> addresses = new ArrayList<>();
        public final ArrayList<Long> amounts = new ArrayList<>();
        public final ArrayList<String> comments = new ArrayList<>();
    }

    // null when the message isn't one.
    public static External readExternal(byte[] boc) {
        final Cell root = Cell.fromBoc(boc);
        if (root == null || root.bits != 277 || root.refs.size() != 1 || root.refs.get(0).data.length != 76) return null;
        final Cell body = root.refs.get(0);
        final External external = new External();
        external.wallet = new byte[33];
        for (int i = 0; i < 264; i++) if (WalletMessageHash.bit(root.data, 7 + i)) WalletMessageHash.setBit(external.wallet, i);
        external.signature = Arrays.copyOf(body.data, 64);
        external.signedHash = signedHash(body);
        external.validUntil = ByteBuffer.wrap(body.data, 64, 4).getInt();
        for (Cell message : body.refs) {
            if (message.data.length != 41) return null;
            final ByteBuffer data = ByteBuffer.wrap(message.data);
            external.addresses.add(toUserFriendlyAddress(data.get() + ":" + Utilities.bytesToHex(Arrays.copyOfRange(message.data, 1, 33))));
            external.amounts.add(data.getLong(33));
            external.comments.add(message.refs.isEmpty() ? null : GramWalletTonConnect.comment(message.refs.get(0)));
        }
        return external;
    }

    // The SHA-256 of what a body signs: all of it after the signature, then its cells' data.
    public static byte[] signedHash(Cell body) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(body.data, 64, body.data.length - 64);
            final ArrayList<Cell> cells = new ArrayList<>(body.refs);
            for (int i = 0; i < cells.size(); i++) {
                digest.update(cells.get(i).data);
                cells.addAll(cells.get(i).refs);
            }
            return digest.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // The words' SHA-256: the signing key's seed.
    static byte[] seed(GramWallet.SecretPhrase phrase) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(String.join(" ", phrase.words).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] publicKey(GramWallet.SecretPhrase phrase) {
        return new Ed25519PrivateKeyParameters(seed(phrase), 0).generatePublicKey().getEncoded();
    }

    public static byte[] sign(GramWallet.SecretPhrase phrase, byte[] message) {
        final Ed25519Signer signer = new Ed25519Signer();
        signer.init(true, new Ed25519PrivateKeyParameters(seed(phrase), 0));
        signer.update(message, 0, message.length);
        return signer.generateSignature();
    }

    public static boolean verify(byte[] publicKey, byte[] message, byte[] signature) {
        if (publicKey == null || publicKey.length != 32) return false;
        final Ed25519Signer signer = new Ed25519Signer();
        signer.init(false, new Ed25519PublicKeyParameters(publicKey, 0));
        signer.update(message, 0, message.length);
        return signer.verifySignature(signature);
    }

    /**
     * Signs text or bytes for an app at domain (the TON Connect sign-data form): the SHA-256 of
     * 0xffff, "ton-connect/sign-data/", the address, the domain, the time and the typed payload.
     * The words must be this wallet's.
     */
    public static JSONObject signData(GramWallet.SecretPhrase phrase, TL_wallet.tonConnectSession session, String address, byte[] publicKey, JSONObject payload, String domain, int time) throws Exception {
        if (!Arrays.equals(publicKey(phrase), publicKey)) throw new IllegalStateException("WALLET_KEY_MISMATCH");
        final byte[] raw = GramWallet.rawAddress(address);
        final byte[] signature = sign(phrase, MessageDigest.getInstance("SHA-256").digest(signDataMessage(raw, domain, time, payload)));
        return new JSONObject()
                .put("signature", Base64.encodeToString(signature, Base64.NO_WRAP))
                .put("address", raw[0] + ":" + Utilities.bytesToHex(Arrays.copyOfRange(raw, 1, 33)).toLowerCase())
                .put("timestamp", time)
                .put("domain", domain)
                .put("payload", payload);
    }

    // What signData signs the SHA-256 of; raw: the workchain byte and the hash.
    public static byte[] signDataMessage(byte[] raw, String domain, long time, JSONObject payload) throws Exception {
        final boolean text = "text".equals(payload.getString("type"));
        final byte[] bytes = text ? payload.getString("text").getBytes(StandardCharsets.UTF_8) : Base64.decode(payload.getString("bytes"), Base64.DEFAULT);
        final byte[] domainBytes = domain.getBytes(StandardCharsets.UTF_8);
        final ByteBuffer message = ByteBuffer.allocate(2 + 22 + 36 + 4 + domainBytes.length + 8 + 3 + 4 + bytes.length);
        message.putShort((short) 0xffff).put("ton-connect/sign-data/".getBytes(StandardCharsets.UTF_8));
        message.putInt(raw[0]).put(raw, 1, 32);
        message.putInt(domainBytes.length).put(domainBytes).putLong(time);
        message.put((text ? "txt" : "bin").getBytes(StandardCharsets.UTF_8)).putInt(bytes.length).put(bytes);
        return message.array();
    }

    /**
     * Answers what input asks about the wallet for a connection. "account": its raw address,
     * public key and state init (a cell with no code and a data cell of seqno 0 and the key).
     */
    public static JSONObject tonConnectCrypto(GramWallet.SecretPhrase phrase, TL_wallet.tonConnectSession session, String address, byte[] publicKey, JSONObject input) throws Exception {
        if (!Arrays.equals(publicKey(phrase), publicKey)) throw new IllegalStateException("WALLET_KEY_MISMATCH");
        final JSONObject output = new JSONObject();
        if (input.optBoolean("account")) {
            final byte[] raw = GramWallet.rawAddress(address);
            final byte[] data = ByteBuffer.allocate(36).putInt(0).put(publicKey).array();
            final Cell stateInit = new Cell(new byte[] { 0x10 }, 5).ref(new Cell(data));
            output.put("account", new JSONObject()
                    .put("address", raw[0] + ":" + Utilities.bytesToHex(Arrays.copyOfRange(raw, 1, 33)).toLowerCase())
                    .put("publicKey", Utilities.bytesToHex(publicKey).toLowerCase())
                    .put("walletStateInit", Base64.encodeToString(stateInit.toBoc(), Base64.NO_WRAP)));
        }
        return output;
    }

    // Whether money can be sent to the address: a raw or user-friendly address with a valid checksum.
    public static boolean isValidRecipientAddress(String address) {
        return address != null && raw(address) != null;
    }

    // The address as a non-bounceable user-friendly string ("UQ..."), or the input when it isn't one.
    public static String toUserFriendlyAddress(String address) {
        byte[] raw = raw(address);
        if (raw == null) return address;
        byte[] data = new byte[36];
        data[0] = 0x51;
        System.arraycopy(raw, 0, data, 1, 33);
        int crc = GramWallet.crc16(data, 34);
        data[34] = (byte) (crc >> 8);
        data[35] = (byte) crc;
        return Base64.encodeToString(data, Base64.NO_WRAP).replace('+', '-').replace('/', '_');
    }

    // workchain byte and hash, or null.
    private static byte[] raw(String address) {
        address = address.trim();
        try {
            int colon = address.indexOf(':');
            if (colon > 0) {
                String hex = address.substring(colon + 1);
                if (hex.length() != 64) return null;
                byte[] raw = new byte[33];
                raw[0] = (byte) Integer.parseInt(address.substring(0, colon));
                for (int i = 0; i < 32; i++) {
                    raw[i + 1] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
                }
                return raw;
            }
            if (address.length() != 48) return null;
            byte[] data = Base64.decode(address.replace('-', '+').replace('_', '/'), Base64.DEFAULT);
            if (data.length != 36 || GramWallet.crc16(data, 34) != (((data[34] & 0xff) << 8) | (data[35] & 0xff))) return null;
            byte[] raw = new byte[33];
            System.arraycopy(data, 1, raw, 0, 33);
            return raw;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
