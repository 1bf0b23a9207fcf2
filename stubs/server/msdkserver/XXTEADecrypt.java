// Part of the stand-in for the SDK's backend (see MsdkServer): the receiving half of the request
// protocol's cipher, the inverse of com.cynorix.msdk.core.util.XXTEA.encrypt. The key is the
// UTF-8 bytes of the key string, cut or zero-padded to 16 bytes; words are little-endian; the
// plain length is the last word of the decrypted block.
package msdkserver;

import java.nio.charset.StandardCharsets;

public final class XXTEADecrypt {
    private static final int DELTA = 0x9E3779B9;

    private XXTEADecrypt() {
    }

    /**
     * Returns null for null input or key, or when the input is not a ciphertext of this key (the
     * stored length does not fit), and the empty input unchanged.
     */
    public static byte[] decrypt(byte[] data, String key) {
        if (data == null || key == null) {
            return null;
        }
        if (data.length == 0) {
            return data;
        }
        byte[] fixed = new byte[16];
        byte[] bytes = key.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(bytes, 0, fixed, 0, Math.min(bytes.length, 16));
        int[] v = decrypt(toIntArray(data), toIntArray(fixed));

        int n = (v.length - 1) << 2;
        int m = v[v.length - 1];
        if (m < n - 3 || m > n) {
            return null;
        }
        byte[] result = new byte[m];
        for (int i = 0; i < m; i++) {
            result[i] = (byte) (v[i >>> 2] >>> ((i & 3) << 3));
        }
        return result;
    }

    private static int[] decrypt(int[] v, int[] k) {
        int n = v.length - 1;
        if (n < 1) {
            return v;
        }
        int p, q = 6 + 52 / (n + 1);
        int z, y = v[0], sum = q * DELTA, e;
        while (sum != 0) {
            e = sum >>> 2 & 3;
            for (p = n; p > 0; p--) {
                z = v[p - 1];
                y = v[p] -= mx(sum, y, z, p, e, k);
            }
            z = v[n];
            y = v[0] -= mx(sum, y, z, p, e, k);
            sum = sum - DELTA;
        }
        return v;
    }

    private static int mx(int sum, int y, int z, int p, int e, int[] k) {
        return (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (k[p & 3 ^ e] ^ z);
    }

    private static int[] toIntArray(byte[] data) {
        int[] result = new int[(data.length + 3) >>> 2];
        for (int i = 0; i < data.length; i++) {
            result[i >>> 2] |= (0x000000ff & data[i]) << ((i & 3) << 3);
        }
        return result;
    }
}
