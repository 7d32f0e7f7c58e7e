/*
 * Repairs PNG data whose chunk checksums are wrong, then decodes it. decodeBroken checks the
 * signature and walks the chunks in order, reading big-endian lengths with readInt. It recomputes
 * each chunk's CRC-32 and writes the right value into a copy of the input. The copy goes to
 * BitmapFactory only if some checksum differed.
 */
package org.telegram.utils.twidget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.zip.CRC32;

// PNGs with wrong chunk checksums, which the decoder refuses while browsers show them.
public final class WidgetPng {

    private static final byte[] SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};

    // The image with its checksums recomputed; null when the data isn't a PNG broken that way.
    public static Bitmap decodeBroken(byte[] data) {
        // Room for the signature plus one chunk with no data: 4 length, 4 type and 4 checksum
        // bytes.
        if (data == null || data.length < SIGNATURE.length + 12) {
            return null;
        }
        for (int i = 0; i < SIGNATURE.length; i++) {
            if (data[i] != SIGNATURE[i]) {
                return null;
            }
        }
        byte[] fixed = data.clone();
        boolean broken = false;
        CRC32 crc = new CRC32();
        for (int at = SIGNATURE.length; at + 12 <= data.length; ) {
            int length = readInt(data, at);
            // Summed as long so a length near the int limit can't wrap; a chunk at 8 with length
            // 13 ends at 8 + 12 + 13 = 33.
            if (length < 0 || at + 12L + length > data.length) {
                return null;
            }
            crc.reset();
            // The checksum covers the type and data but not the length field.
            crc.update(data, at + 4, 4 + length);
            int sum = (int) crc.getValue();
            if (readInt(data, at + 8 + length) != sum) {
                broken = true;
                for (int i = 0; i < 4; i++) {
                    fixed[at + 8 + length + i] = (byte) (sum >>> (24 - i * 8));
                }
            }
            boolean end = data[at + 4] == 'I' && data[at + 5] == 'E' && data[at + 6] == 'N' && data[at + 7] == 'D';
            at += 12 + length;
            if (end) {
                break;
            }
        }
        return broken ? BitmapFactory.decodeByteArray(fixed, 0, fixed.length) : null;
    }

    private static int readInt(byte[] data, int at) {
        return (data[at] & 0xff) << 24 | (data[at + 1] & 0xff) << 16 | (data[at + 2] & 0xff) << 8 | data[at + 3] & 0xff;
    }
}
