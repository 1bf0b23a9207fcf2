/*
 * Reads the app's own package identity from PackageManager: its name, and a colon-separated SHA-1
 * fingerprint of its signing certificate. Both methods catch everything and return "" on failure.
 */
package com.cynorix.msdk.core.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.util.Locale;

public class PackageInfoUtil extends BaseUtil {

    /**
     * Returns "" when there is no context.
     */
    public static String getPackageName() {
        try {
            return getContext().getPackageName();
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * SHA-1 of the first signing certificate as upper-case hex pairs joined by ':', for example
     * "AB:01:...". Returns "" when the package has no signature or the lookup fails.
     */
    @SuppressWarnings("deprecation")
    public static String getPackageSh1() {
        try {
            PackageInfo info = getContext().getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // With several signers only signatures[0] is hashed, so the fingerprint covers one
            // certificate.
            Signature[] signatures = info.signatures;
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            byte[] digest = MessageDigest.getInstance("SHA1").digest(signatures[0].toByteArray());
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < digest.length; i++) {
                if (i > 0) {
                    sb.append(':');
                }
                // %02X on a Byte formats negative values as unsigned, so -1 becomes "FF" and 10
                // becomes "0A"; Locale.US keeps the digits ASCII. A 20-byte SHA-1 gives 20 pairs
                // and 19 colons, 59 characters in all.
                sb.append(String.format(Locale.US, "%02X", digest[i]));
            }
            return sb.toString();
        } catch (Throwable e) {
            return "";
        }
    }
}
