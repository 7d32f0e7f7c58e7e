/*
 * Parses a serialized cell graph and returns a lowercase hex SHA-256 hash of its single root,
 * rebuilt from a fixed set of the root's bits plus one referenced cell. normalized reads the
 * header and every cell, hashes all cells from the last to the first, asks bodyOf which reference
 * of the root to keep, then hashes a synthetic one-reference cell. bit, setBit and uint are the
 * shared MSB-first bit helpers and big-endian reader; a RuntimeException raised while parsing,
 * such as a buffer underflow or an out-of-range index, yields null.
 */
package org.telegram.ui.Wallet;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.telegram.messenger.Utilities;

public abstract class WalletMessageHash {

    /** Normalized hash of the root message cell, or null if the data can't be parsed or the layout is not recognized. */
    public static String normalized(byte[] boc) {
        try {
            ByteBuffer buffer = ByteBuffer.wrap(boc);
            if (buffer.getInt() != 0xB5EE9C72) return null;
            byte flags = buffer.get();
            int refSize = flags & 7;
            int offSize = buffer.get() & 0xFF;
            // The low three flag bits give the width of cell indices and the next byte the width
            // of offsets; widths outside 1 to 4 and 1 to 8 are rejected.
            if (refSize < 1 || refSize > 4 || offSize < 1 || offSize > 8) return null;
            int cellCount = (int) uint(buffer, refSize);
            long rootCount = uint(buffer, refSize);
            uint(buffer, refSize); // absent
            uint(buffer, offSize); // total cell bytes
            // Capping the cell count at the input length bounds the arrays allocated below; a
            // 4-byte count with its top bit set becomes negative and fails here too.
            if (rootCount != 1 || cellCount < 1 || cellCount > boc.length) return null;
            int root = (int) uint(buffer, refSize);
            // With the top flag bit set, an offset table of offSize bytes per cell precedes the
            // cells and is skipped unread.
            if ((flags & 0x80) != 0) ((Buffer) buffer).position(buffer.position() + offSize * cellCount);
            byte[][] data = new byte[cellCount][];
            int[][] refs = new int[cellCount][];
            int[] refCell = new int[cellCount];
            for (int i = 0; i < cellCount; i++) {
                int m = buffer.get() & 0xFF, full = buffer.get() & 0xFF;
                if (m > 4) return null;
                refCell[i] = full;
                data[i] = new byte[(full + 1) / 2];
                buffer.get(data[i]);
                refs[i] = new int[m];
                for (int j = 0; j < m; j++) {
                    refs[i][j] = (int) uint(buffer, refSize);
                    // References must point to a later cell, so the reverse loop below always
                    // finds each child's hash and depth already computed.
                    if (refs[i][j] <= i || refs[i][j] >= cellCount) return null;
                }
            }
            int[] depth = new int[cellCount];
            byte[][] hash = new byte[cellCount][];
            // Each cell hash covers both descriptor bytes, the data, every child depth as two
            // bytes high first, then every child hash; a leaf keeps depth 0.
            for (int i = cellCount - 1; i >= 0; i--) {
                MessageDigest cell = MessageDigest.getInstance("SHA-256");
                cell.update((byte) refs[i].length);
                cell.update((byte) refCell[i]);
                cell.update(data[i]);
                for (int child : refs[i]) {
                    depth[i] = Math.max(depth[i], depth[child] + 1);
                    cell.update((byte) (depth[child] >> 8));
                    cell.update((byte) depth[child]);
                }
                for (int child : refs[i]) cell.update(hash[child]);
                hash[i] = cell.digest();
            }
            int body = bodyOf(data[root], refs[root]);
            if (body < 0) return null;
            // The rebuilt root is 280 bits: bit 0 set, bits 4 to 270 copied from the original
            // root, bits 276 and 277 set, all others clear.
            byte[] stripped = new byte[35];
            setBit(stripped, 0);
            for (int i = 0; i < 267; i++) if (bit(data[root], 4 + i)) setBit(stripped, 4 + i);
            setBit(stripped, 276);
            setBit(stripped, 277);
            MessageDigest root_hash = MessageDigest.getInstance("SHA-256");
            // Descriptor 69 gives (69 + 1) / 2 = 35 data bytes, matching the rebuilt array, and
            // the body is hashed in as the only child.
            root_hash.update((byte) 1);
            root_hash.update((byte) 69);
            root_hash.update(stripped);
            root_hash.update((byte) (depth[body] >> 8));
            root_hash.update((byte) depth[body]);
            root_hash.update(hash[body]);
            return Utilities.bytesToHex(root_hash.digest()).toLowerCase(Locale.ROOT);
        } catch (RuntimeException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    /** Returns the body cell referenced by the root, or -1 if the root layout is not recognized. */
    public static int bodyOf(byte[] root, int[] refs) {
        // The first seven data bits must read 1000100; the scan then reads a 4-bit count at bit
        // 271 and skips that many bytes, so a count of 2 moves p from 275 to 291.
        if (!(bit(root, 0) && !bit(root, 1) && !bit(root, 2) && !bit(root, 3)
                && bit(root, 4) && !bit(root, 5) && !bit(root, 6))) return -1;
        int p = 271, disabled = 0;
        for (int i = 0; i < 4; i++, p++) disabled = (disabled << 1) | (bit(root, p) ? 1 : 0);
        p += disabled * 8;
        int next = p + 1;
        // A set bit at p opens a variable-width field: with p + 1 clear, bit p + 2 adds 5 bits
        // before q, a set bit q adds 2 more, and 3 follow.
        if (bit(root, p)) {
            if (!bit(root, p + 1)) {
                int q = bit(root, p + 2) ? p + 8 : p + 3;
                next = (bit(root, q) ? q + 3 : q + 1) + 3;
            } else {
                next = p + 2;
            }
        }
        // Only the last reference can be the body, and only when the bit after that field is set.
        return bit(root, next) && refs.length > 0 ? refs[refs.length - 1] : -1;
    }

    /**
     * Bit 9 is the 0x40 bit of byte 1.
     */
    public static boolean bit(byte[] data, int n) { return (data[n / 8] >> (7 - n % 8) & 1) != 0; }
    public static void setBit(byte[] data, int n) { data[n / 8] |= (byte) (1 << (7 - n % 8)); }
    public static long uint(ByteBuffer buffer, int bytes) {
        long value = 0;
        for (int i = 0; i < bytes; i++) value = (value << 8) | (buffer.get() & 0xFF);
        return value;
    }
}
