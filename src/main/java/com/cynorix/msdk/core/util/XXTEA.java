/*
 * Encryption runs in three steps. The plain bytes are packed into little-endian int words plus a
 * trailing length word, and the key is packed into four words. The data words are then mixed in
 * place and unpacked to bytes. Only encryption is offered here.
 */
package com.cynorix.msdk.core.util;

import java.nio.charset.Charset;

/**
 * XXTEA block cipher (corrected Block TEA) as the request protocol uses it. The key is the UTF-8
 * bytes of the key string, cut or zero-padded to 16 bytes. Words are little-endian. The plain
 * length is stored in the last word of the cipher input, so the receiver gets back the exact
 * bytes.
 */
public class XXTEA {
    private static final int DELTA = 0x9E3779B9;

    private XXTEA() {
    }

    /**
     * Returns null for null input or key, and the empty input unchanged.
     */
    public static byte[] encrypt(byte[] data, String key) {
        if (data == null || key == null) {
            return null;
        }
        if (data.length == 0) {
            return data;
        }
        // The output length is always a multiple of four and at least eight: 5 plain bytes become
        // 3 words, which give 12 cipher bytes.
        return toByteArray(encrypt(toIntArray(data, true), toIntArray(fixKey(key), false)));
    }

    private static int mx(int sum, int y, int z, int p, int e, int[] k) {
        return (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (k[p & 3 ^ e] ^ z);
    }

    private static int[] encrypt(int[] v, int[] k) {
        int n = v.length - 1;
        // Not reached from the public encrypt, whose non-empty input always yields at least two
        // words once the length word is added.
        if (n < 1) {
            return v;
        }
        // The round count depends on the word count n + 1: 3 words give 6 + 52 / 3 = 23 rounds,
        // and more than 52 words fall to the minimum of 6.
        int p, q = 6 + 52 / (n + 1);
        int z = v[n], y, sum = 0, e;
        while (q-- > 0) {
            sum = sum + DELTA;
            e = sum >>> 2 & 3;
            for (p = 0; p < n; p++) {
                y = v[p + 1];
                z = v[p] += mx(sum, y, z, p, e, k);
            }
            y = v[0];
            z = v[n] += mx(sum, y, z, p, e, k);
        }
        return v;
    }

    private static byte[] fixKey(String key) {
        byte[] bytes = key.getBytes(Charset.forName("UTF-8"));
        byte[] fixed = new byte[16];
        // Key bytes past 16 are dropped, which can cut a multi-byte UTF-8 character in half.
        System.arraycopy(bytes, 0, fixed, 0, Math.min(bytes.length, 16));
        return fixed;
    }

    private static int[] toIntArray(byte[] data, boolean includeLength) {
        int n = (data.length & 3) == 0 ? (data.length >>> 2) : ((data.length >>> 2) + 1);
        int[] result;
        if (includeLength) {
            result = new int[n + 1];
            result[n] = data.length;
        } else {
            result = new int[n];
        }
        for (int i = 0; i < data.length; i++) {
            // Byte i lands in word i / 4 at bit offset 8 × (i % 4); masking with 0xff keeps the
            // sign of a negative byte out of the higher bits.
            result[i >>> 2] |= (0x000000ff & data[i]) << ((i & 3) << 3);
        }
        return result;
    }

    private static byte[] toByteArray(int[] data) {
        int n = data.length << 2;
        byte[] result = new byte[n];
        for (int i = 0; i < n; i++) {
            result[i] = (byte) (data[i >>> 2] >>> ((i & 3) << 3));
        }
        return result;
    }
}
