package org.telegram.tgnet.tl;

import java.util.ArrayList;

import org.telegram.tgnet.TLMethod;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

// The wallet's requests and types. Amounts are in nano grams (1 GRAM = 10^9 nano).
public class TL_wallet {

    // The account's wallet as the ledger has it.
    public static class walletState extends TLObject {
        public String address;
        public byte[] public_key;
        public long balance;
        // Balance left on the account's earlier wallets.
        public long previous_balance;
        public long walt_balance;
        public String walt_url;
        // Changes with every transfer to or from the wallet and when one of them settles.
        public long version;
        public ArrayList<tonConnectSession> ton_connect_sessions = new ArrayList<>();
    }

    public static class tonConnectSession extends TLObject {
        public String app_name;
        public String app_url;
        public int date;
        public String dapp_client_id;
        public byte[] nonce;
    }

    public static class WalletTransactionPeer extends TLObject {
        public String address;
        public String domain;
        public long user_id;
    }

    public static class walletTransactionPeerAddress extends WalletTransactionPeer {
    }

    public static class walletTransactionPeerUser extends WalletTransactionPeer {
    }

    public static class walletTransactionPeerChannel extends WalletTransactionPeer {
        public long channel_id;
    }

    // A gift collectible sent or received through the messenger.
    public static class walletTransactionPeerTelegramGift extends WalletTransactionPeer {
    }

    public static class walletTransaction extends TLObject {
        public long id;
        public String tx_hash;
        public int date;
        public boolean incoming;
        public long amount;
        public long fee;
        public boolean gasless;
        public boolean pending;
        public boolean failed;
        // Built locally for a confirmation, not yet in the ledger.
        public boolean preview;
        public boolean key_change;
        public String comment;
        public boolean comment_encrypted;
        public boolean comment_encrypted_preparing;
        public WalletTransactionPeer peer;
        public nftItem nft;
    }

    public static class walletTransactions extends TLObject {
        public ArrayList<walletTransaction> transactions = new ArrayList<>();
        // Empty when the list has no more pages.
        public String next_offset;
    }

    public static class nftAttribute extends TLObject {
        public String trait_type;
        public String value;
    }

    public static class nftItem extends TLObject {
        public String address;
        public String name;
        public String description;
        public String collection;
        public ArrayList<nftAttribute> attributes = new ArrayList<>();
        // The unique star gift this collectible is, if any.
        public TL_stars.StarGift gift;
    }

    public static class nftItems extends TLObject {
        public ArrayList<nftItem> items = new ArrayList<>();
        public String next_offset;
    }

    public static class currencyRate extends TLObject {
        public String currency;
        public String title;
        public String translatedTitle;
        // The price of 1 GRAM in this currency.
        public double rate;
    }

    public static class currencyRates extends TLObject {
        public ArrayList<currencyRate> rates = new ArrayList<>();
    }

    public static class getWalletState extends TLMethod<walletState> {
    }

    public static class getTransactions extends TLMethod<walletTransactions> {
        public String offset;
        public int limit;
    }

    public static class getTransaction extends TLMethod<walletTransaction> {
        public long id;
    }

    public static class getCollectibles extends TLMethod<nftItems> {
        public String offset;
        public int limit;
    }

    public static class getCurrencyRates extends TLMethod<currencyRates> {
        public String lang_code;
    }

    // A sticker on a wallet card: a collectible placed at coordinates in percent of the card.
    public static class cardSticker extends TLObject {
        public nftItem nft;
        public TL_stories.MediaAreaCoordinates coordinates;
    }

    // The wallet card shown on a profile: address, balance, stickers and the gift whose backdrop colours it.
    public static class card extends TLObject {
        public String address;
        public long balance;
        public ArrayList<cardSticker> stickers = new ArrayList<>();
        public nftItem bg_nft_item;
    }

    public static class inputWalletCardSticker extends TLObject {
        public String nft_address;
        public TL_stories.MediaAreaCoordinates coordinates;
    }

    public static class setCardStickers extends TLMethod<card> {
        public ArrayList<inputWalletCardSticker> stickers = new ArrayList<>();
        public String bg_nft_address;
    }

    public static class transferFee extends TLObject {
        public long fee;
    }

    // The fee the transfer would take, without sending it.
    public static class getTransferFee extends TLMethod<transferFee> {
        public String to_address;
        public long amount;
        public String comment;
        public boolean comment_encrypted;
        public String nft_address;
    }

    // Sends GRAM: the answer's TL_updateSentWalletTransaction holds the new transaction, pending
    // until it is in a block. data_normal, when set, is the signed external message (a bag of
    // cells) with the transfers to make, in place of to_address, amount and comment.
    public static class sendTransfer extends TLMethod<TLRPC.Updates> {
        public String to_address;
        public long amount;
        public String comment;
        public boolean comment_encrypted;
        public byte[] data_normal;
    }

    // A collectible transfer as it would be, for the confirmation (a preview transaction).
    public static class emulateSendNFT extends TLMethod<walletTransaction> {
        public String to_address;
        public String nft_address;
    }

    public static class sendNFT extends TLMethod<walletTransaction> {
        public String to_address;
        public String nft_address;
        public String comment;
        public boolean comment_encrypted;
    }

    public static class userWallet extends TLObject {
        public String address;
    }

    // The wallet address of a user.
    public static class getUserWallet extends TLMethod<userWallet> {
        public long user_id;
    }

    // The plain text of an encrypted comment of one of the account's transactions.
    public static class decryptedComment extends TLObject {
        public String text;
    }

    public static class decryptComment extends TLMethod<decryptedComment> {
        public String comment;
        public String address;
    }

    public static class resolveDomain extends TLMethod<userWallet> {
        public String domain;
    }

    // Connects the app of the manifest (TON Connect) to the wallet: client_id is the app's key,
    // reply the wallet's answer to its connect request (its items, such as ton_addr, as JSON).
    public static class startTonConnectSession extends TLMethod<tonConnectSession> {
        public String client_id;
        public String manifest_url;
        public String reply;
    }
}
