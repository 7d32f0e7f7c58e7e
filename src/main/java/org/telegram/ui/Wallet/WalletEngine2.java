package org.telegram.ui.Wallet;

import android.util.Base64;

// The wallet's address codec: the raw form "workchain:hex" and the user-friendly form (flags,
// workchain, 32-byte hash and a CRC-16, in URL-safe base64).
public class WalletEngine2 {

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
