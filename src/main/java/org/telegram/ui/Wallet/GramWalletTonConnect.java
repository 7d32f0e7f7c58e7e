/*
 * Checks and reads the requests that connected apps and bot widgets send (transactions to approve
 * and data to sign), turns failures into error text, and builds the views of a request sheet.
 * validateTransaction and validateSignData reject a request by throwing IllegalArgumentException
 * or JSONException. A validated transaction is then read by Transaction, whose messages decode
 * each payload with Cell.fromBoc and look for a text comment in it. Cell holds a tree of data
 * cells and converts it to and from the one-root bag-of-cells byte format. requestText gives the
 * base text style that domainView, transactionBlock and block build on.
 */
package org.telegram.ui.Wallet;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.IdentityHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.IconBackgroundColors;
import org.telegram.ui.Components.LayoutHelper;

// The requests of connected apps and bot widgets (the TON Connect forms): their checks, the
// transaction they ask for, the cells that carry messages, and the views of a request sheet.
public abstract class GramWalletTonConnect {

    public static final String MAINNET = "-239";
    /**
     * Requests with zero messages or with more than this many are rejected by validateTransaction.
     */
    public static final int MAX_MESSAGES = 4;

    // A sendTransaction request: its messages, their sum and the time it is valid until (0: none).
    public static final class Transaction {
        public final ArrayList<Message> messages = new ArrayList<>();
        public final long total;
        /**
         * Cast to int from the JSON long. 0 means the request set no limit.
         */
        public final int validUntil;

        public Transaction(JSONObject json) throws JSONException {
            validUntil = (int) json.optLong("valid_until");
            JSONArray list = json.getJSONArray("messages");
            // After validateTransaction passes there are at most four amounts, each below 10^18,
            // so the sum stays under 4·10^18 and fits in a long.
            long sum = 0;
            for (int i = 0; i < list.length(); i++) {
                Message message = new Message(list.getJSONObject(i));
                messages.add(message);
                sum += message.amount;
            }
            total = sum;
        }

        public static final class Message {
            public final String address;
            public final long amount;
            // The message body, a bag of cells in base64; null without one.
            public final String payload;
            // The text of a comment body, else null.
            public final String comment;

            public Message(JSONObject json) throws JSONException {
                address = json.getString("address");
                // The amount comes as a decimal string. A value that is not a number throws
                // NumberFormatException, not JSONException.
                amount = Long.parseLong(json.getString("amount"));
                String body = json.optString("payload");
                // optString gives "" for a missing key, so a missing payload and an empty payload
                // both become null.
                payload = TextUtils.isEmpty(body) ? null : body;
                // Bad base64 throws from Base64.decode here. A body that cannot be read as a bag
                // gives a null Cell, and comment() returns null for it.
                comment = payload == null ? null : comment(Cell.fromBoc(Base64.decode(payload, Base64.DEFAULT)));
            }
        }
    }

    // A body that starts with a zero 32-bit op is a text comment, continued in its first references.
    public static String comment(Cell body) {
        // Needs at least the 32-bit op, and the op must be zero. Any other body, or a null one,
        // has no comment.
        if (body == null || body.bits < 32 || ByteBuffer.wrap(body.data).getInt() != 0) return null;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // Takes the whole bytes after the op. For a 48-bit body holding op 0 and "hi", bits/8 - 4
        // = 2 bytes are copied, and any partial last byte is dropped.
        text.write(body.data, 4, body.bits / 8 - 4);
        // Follows only the first reference of each cell. Cells from fromBoc reference only later
        // cells, so this walk ends.
        for (Cell cell = body.refs.isEmpty() ? null : body.refs.get(0); cell != null; cell = cell.refs.isEmpty() ? null : cell.refs.get(0)) {
            text.write(cell.data, 0, cell.bits / 8);
        }
        // The bytes of all cells are joined before decoding, so a UTF-8 character split across two
        // cells decodes whole.
        return new String(text.toByteArray(), StandardCharsets.UTF_8);
    }

    public static void validateTransaction(JSONObject transaction, String address, int currentTime) throws JSONException {
        String from = transaction.optString("from");
        // A from field is optional. When present, it must be the same address as this wallet.
        if (!TextUtils.isEmpty(from) && !GramWallet.addressEquals(from, address)) throw new IllegalArgumentException("another wallet");
        String network = transaction.optString("network");
        if (!TextUtils.isEmpty(network) && !MAINNET.equals(network)) throw new IllegalArgumentException("network " + network);
        long validUntil = transaction.optLong("valid_until");
        // A negative limit is rejected. A positive one must be later than currentTime: with
        // valid_until 1000 and currentTime 1000, the request is expired.
        if (validUntil < 0 || validUntil != 0 && validUntil <= currentTime) throw new IllegalArgumentException("expired");
        JSONArray messages = transaction.getJSONArray("messages");
        if (messages.length() < 1 || messages.length() > MAX_MESSAGES) throw new IllegalArgumentException(messages.length() + " messages");
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            // Each address must be one that GramWallet.rawAddress can read.
            if (GramWallet.rawAddress(message.getString("address")) == null) throw new IllegalArgumentException("address " + message.getString("address"));
            // Accepts 1 to 18 decimal digits. "0" passes, while "-1", "1.5" and "" are rejected,
            // and 18 digits keep each amount below 10^18.
            if (!message.getString("amount").matches("\\d{1,18}")) throw new IllegalArgumentException("amount " + message.getString("amount"));
            String payload = message.optString("payload");
            // A payload, when present, must decode as a bag with one root. Bad base64 also throws
            // IllegalArgumentException, from Base64.decode.
            if (!TextUtils.isEmpty(payload) && Cell.fromBoc(Base64.decode(payload, Base64.DEFAULT)) == null) throw new IllegalArgumentException("payload");
        }
    }

    // Text to sign, or bytes in base64; from, when given, must be this wallet.
    public static void validateSignData(JSONObject payload, String address) throws JSONException {
        String from = payload.optString("from");
        if (!TextUtils.isEmpty(from) && !GramWallet.addressEquals(from, address)) throw new IllegalArgumentException("another wallet");
        String type = payload.getString("type");
        if ("text".equals(type)) {
            if (TextUtils.isEmpty(payload.getString("text"))) throw new IllegalArgumentException("empty text");
        } else if ("binary".equals(type)) {
            // Bad base64 throws IllegalArgumentException from Base64.decode, the same exception
            // type as the checks above.
            if (Base64.decode(payload.getString("bytes"), Base64.DEFAULT).length == 0) throw new IllegalArgumentException("empty bytes");
        } else {
            throw new IllegalArgumentException("type " + type);
        }
    }

    // The error shown for a request that failed with e; logged as what.
    public static String exception(String what, Exception e) {
        FileLog.e(what, e);
        // The exception's message goes into the error text. A request rejected with "expired"
        // shows that word, and an exception without a message shows its class's simple name.
        return LocaleController.formatString(R.string.WalletWidgetBadRequest, e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
    }

    public static String rpc(String what, TLRPC.TL_error error) {
        // A null error is reported with the fixed text "NO_HASH". Otherwise the server's error
        // text is logged and shown.
        String text = error == null ? "NO_HASH" : error.text;
        log(what, text);
        return LocaleController.formatString(R.string.WalletWidgetBadRequest, text);
    }

    public static void log(String what, String error) {
        FileLog.e(what + ": " + error);
    }

    // The amount that leaves the wallet, as the card's balance line shows it.
    public static CharSequence formatCardDebit(long nano) {
        // U+2212 is the minus sign, not a hyphen. It is prefixed to the formatted amount.
        return "\u2212" + GramWallet.formatGrams(nano);
    }

    public static CharSequence actionPrice(long nano) {
        // The sign comes from nano and the digits from its absolute value: -1500000000 gives "−"
        // plus formatGrams(1500000000), then formatGramsWithUnit adds the unit.
        return GramWallet.formatGramsWithUnit((nano < 0 ? "\u2212" : "+") + GramWallet.formatGrams(Math.abs(nano)));
    }

    public static CharSequence shortAddress(String address) {
        return new GramWallet.AddressFormatter().format(address);
    }

    public static TextView requestText(Context context, CharSequence text, int size, Theme.ResourcesProvider resourcesProvider) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        // The text is centred by default. Callers that need left-aligned text set the gravity
        // after this call.
        view.setGravity(Gravity.CENTER_HORIZONTAL);
        view.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        return view;
    }

    // A username or domain in a rounded pill.
    public static View domainView(Context context, String text, Theme.ResourcesProvider resourcesProvider) {
        TextView view = requestText(context, text, 14, resourcesProvider);
        view.setPadding(AndroidUtilities.dp(10), AndroidUtilities.dp(3), AndroidUtilities.dp(10), AndroidUtilities.dp(3));
        view.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(12), Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider)));
        return view;
    }

    // A titled white block that the action rows go in.
    public static ViewGroup transactionBlock(Context context, CharSequence title, Theme.ResourcesProvider resourcesProvider) {
        LinearLayout block = new LinearLayout(context);
        block.setOrientation(LinearLayout.VERTICAL);
        block.setPadding(0, AndroidUtilities.dp(12), 0, AndroidUtilities.dp(8));
        block.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(16), Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider)));
        TextView header = requestText(context, title, 14, resourcesProvider);
        header.setGravity(Gravity.LEFT);
        header.setTypeface(AndroidUtilities.bold());
        header.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueHeader, resourcesProvider));
        // The header is the block's first child. Rows added to the returned group come under it.
        block.addView(header, LayoutHelper.createLinear(-1, -2, 16, 0, 16, 6));
        return block;
    }

    // One action: its icon, title, recipient line and amount, and the comment under them.
    public static View block(Context context, IconBackgroundColors colors, int icon, CharSequence title, CharSequence subtitle, CharSequence price, String comment, Theme.ResourcesProvider resourcesProvider) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(6), AndroidUtilities.dp(16), AndroidUtilities.dp(6));
        ImageView image = new ImageView(context);
        image.setImageResource(icon);
        image.setScaleType(ImageView.ScaleType.CENTER);
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { colors.top, colors.bottom });
        background.setCornerRadius(AndroidUtilities.dp(8));
        image.setBackground(background);
        // The icon is a 32dp square with a 12dp gap before the texts.
        row.addView(image, LayoutHelper.createLinear(32, 32, 0, 0, 12, 0));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = requestText(context, title, 16, resourcesProvider);
        titleView.setGravity(Gravity.LEFT);
        texts.addView(titleView);
        TextView subtitleView = requestText(context, subtitle, 13, resourcesProvider);
        subtitleView.setGravity(Gravity.LEFT);
        subtitleView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider));
        texts.addView(subtitleView);
        // The comment line is added only when there is text. An empty or null comment leaves a
        // two-line row.
        if (!TextUtils.isEmpty(comment)) {
            TextView commentView = requestText(context, comment, 14, resourcesProvider);
            commentView.setGravity(Gravity.LEFT);
            texts.addView(commentView, LayoutHelper.createLinear(-1, -2, 0, 4, 0, 0));
        }
        // Zero width with weight 1 gives the texts all the space the icon and the amount leave
        // free.
        row.addView(texts, LayoutHelper.createLinear(0, -2, 1f));
        TextView priceView = requestText(context, price, 15, resourcesProvider);
        priceView.setTypeface(AndroidUtilities.bold());
        // The amount wraps its content and sits at the top of the row, level with the title.
        row.addView(priceView, LayoutHelper.createLinear(-2, -2, Gravity.TOP, 8, 0, 0, 0));
        return row;
    }

    // A cell: up to 1023 bits of data and up to four references.
    public static final class Cell {
        /**
         * May be longer than bits needs. toBoc writes only the first (bits + 7) / 8 bytes.
         */
        public final byte[] data;
        public final int bits;
        public final ArrayList<Cell> refs = new ArrayList<>();

        public Cell(byte[] data, int bits) {
            this.data = data;
            this.bits = bits;
        }

        public Cell(byte[] data) {
            // The bit length is the whole array, so a three-byte array gives a 24-bit cell.
            this(data, data.length * 8);
        }

        public Cell ref(Cell cell) {
            refs.add(cell);
            return this;
        }

        // The tree as a bag of cells: this cell as the one root, each reference to a later cell,
        // and an unfinished last byte closed by a one bit.
        public byte[] toBoc() {
            // Lists the cells breadth-first from this root. The root gets index 0, and each cell's
            // references come after it.
            ArrayList<Cell> cells = new ArrayList<>();
            IdentityHashMap<Cell, Integer> index = new IdentityHashMap<>();
            cells.add(this);
            for (int i = 0; i < cells.size(); i++) {
                index.put(cells.get(i), i);
                cells.addAll(cells.get(i).refs);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (Cell cell : cells) {
                // full is the number of whole bytes and size the number of bytes used. For 12
                // bits, full = 1 and size = 2.
                int full = cell.bits / 8, size = (cell.bits + 7) / 8;
                body.write(cell.refs.size());
                // The second descriptor is full + size: even for whole bytes, odd when the last
                // byte is partial. For 12 bits it is 3.
                body.write(full + size);
                byte[] bytes = new byte[size];
                // Copies at most data.length bytes. Data shorter than size is padded with zero
                // bytes.
                System.arraycopy(cell.data, 0, bytes, 0, Math.min(size, cell.data.length));
                if (cell.bits % 8 != 0) {
                    // For 12 bits, this keeps the top four bits of the last byte and then sets
                    // 0x80 >> 4 = 0x08 right after them. fromBoc finds this bit to recover the
                    // length.
                    bytes[size - 1] &= (byte) (0xFF << (8 - cell.bits % 8));
                    bytes[size - 1] |= (byte) (0x80 >> (cell.bits % 8));
                }
                body.write(bytes, 0, size);
                // Each reference is written as its two-byte index in the list.
                for (Cell ref : cell.refs) writeInt(body, index.get(ref), 2);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            writeInt(out, 0xB5EE9C72, 4);
            // The flags byte. Its low three bits give the two-byte size of cell indexes, and no
            // index table follows.
            out.write(2);
            // Offsets and the total size take two bytes.
            out.write(2);
            // Cell count, one root, no absent cells, the size of the cell data, and root index 0
            // follow. The two-byte fields hold values up to 65535.
            writeInt(out, cells.size(), 2);
            writeInt(out, 1, 2);
            writeInt(out, 0, 2);
            writeInt(out, body.size(), 2);
            writeInt(out, 0, 2);
            out.write(body.toByteArray(), 0, body.size());
            return out.toByteArray();
        }

        // The root of a bag of cells with one root, or null when it can't be read.
        public static Cell fromBoc(byte[] boc) {
            try {
                ByteBuffer buffer = ByteBuffer.wrap(boc);
                // The first four bytes must match the constant that toBoc writes.
                if (buffer.getInt() != 0xB5EE9C72) return null;
                // The low three bits of flags give the byte size of cell indexes. The next byte
                // gives the byte size of offsets.
                int flags = buffer.get(), refSize = flags & 7, offSize = buffer.get() & 0xFF;
                if (refSize < 1 || refSize > 4 || offSize < 1 || offSize > 8) return null;
                int count = (int) WalletMessageHash.uint(buffer, refSize);
                long roots = WalletMessageHash.uint(buffer, refSize);
                // Reads past the absent-cell count without using it.
                WalletMessageHash.uint(buffer, refSize);
                // Reads past the total data size without using it.
                WalletMessageHash.uint(buffer, offSize);
                // Every cell takes at least two bytes, so a count larger than the input cannot be
                // right. This check also stops a huge array from being allocated.
                if (roots != 1 || count < 1 || count > boc.length) return null;
                int root = (int) WalletMessageHash.uint(buffer, refSize);
                // When the high flag bit is set, an offset table of count entries comes next, and
                // it is skipped.
                if ((flags & 0x80) != 0) buffer.position(buffer.position() + offSize * count);
                Cell[] cells = new Cell[count];
                int[][] refs = new int[count][];
                for (int i = 0; i < count; i++) {
                    int m = buffer.get() & 0xFF, full = buffer.get() & 0xFF;
                    // A cell has at most four references. Any larger first descriptor is rejected.
                    if (m > 4) return null;
                    // Reverses toBoc's descriptor: a descriptor of 3 gives (3 + 1) / 2 = 2 data
                    // bytes.
                    byte[] data = new byte[(full + 1) / 2];
                    buffer.get(data);
                    int bits = data.length * 8;
                    // With an odd descriptor, the marker bit and the zeros after it are removed.
                    // For a last byte ending 0x08, there are 3 trailing zeros plus 1, so 16 - 4 =
                    // 12 bits.
                    if (full % 2 == 1) bits -= Integer.numberOfTrailingZeros((data[data.length - 1] & 0xFF) | 0x100) + 1;
                    cells[i] = new Cell(data, bits);
                    refs[i] = new int[m];
                    for (int j = 0; j < m; j++) {
                        refs[i][j] = (int) WalletMessageHash.uint(buffer, refSize);
                        // References must point to later cells and stay in range. This rules out
                        // cycles.
                        if (refs[i][j] <= i || refs[i][j] >= count) return null;
                    }
                }
                // Links are made only after every cell exists, because references point forward to
                // cells read later.
                for (int i = 0; i < count; i++) {
                    for (int ref : refs[i]) cells[i].refs.add(cells[ref]);
                }
                return root < count ? cells[root] : null;
            } catch (RuntimeException e) {
                return null;
            }
        }

        private static void writeInt(ByteArrayOutputStream out, int value, int bytes) {
            // Writes the low bytes of value, high byte first: writeInt(out, 0x0102, 2) writes 0x01
            // and then 0x02.
            for (int i = bytes - 1; i >= 0; i--) out.write(value >> (i * 8));
        }
    }
}
