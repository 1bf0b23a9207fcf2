/*
 * Static helpers for signing: hashSHA256 gives a hex digest, hmacSHA256 a raw MAC, and
 * base64Encode turns bytes into text. Failures are swallowed into empty results, so callers get ""
 * or an empty array instead of an exception.
 */
package com.cynorix.msdk.core.network;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hash, MAC and encoding helpers for signing the log-validator post. Strings are taken as UTF-8.
 */
public class AWSEncryptUtil {

    /**
     * Lower-case hex SHA-256 of data; "" if the digest is not available.
     */
    public static String hashSHA256(String data) {
        try {
            // Null data throws inside the try, and the catch turns it into "" as well.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // %02x pads each byte to two digits and treats it as unsigned, so a byte of -1
                // gives "ff" and 10 gives "0a". Locale.US keeps the digits ASCII.
                sb.append(String.format(Locale.US, "%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Raw HMAC-SHA256 of data under key; an empty array if the MAC cannot be computed.
     */
    public static byte[] hmacSHA256(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // A null key or null data also throws here and ends in the empty array.
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * Standard Base64 on one line, with padding.
     */
    public static String base64Encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
