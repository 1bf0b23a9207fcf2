/*
 * Static state shared by every utility that extends this class. The log helpers read one switch,
 * and getContext prefers the default activity over the application context. The encoded-config
 * check works on its argument alone. The signature check passes its inputs to RsaUtil after
 * cleaning them.
 */
package com.cynorix.msdk.core.util;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.cynorix.msdk.tools.ContextUtil;

/**
 * Shared base of the SDK utilities: the log switch and gated log calls, the default activity and
 * the context taken from it, the config-file form check and the account token signature check.
 */
public class BaseUtil {

    /**
     * SDK log switch. Off until the environment config or the game turns it on.
     */
    public static boolean isShowLog = false;

    /**
     * Held strongly in a static field until replaced; setDefaultActivity(null) drops it and makes
     * getContext fall back to the application context.
     */
    private static Activity defaultActivity;

    public static void setShowLog(boolean showLog) {
        isShowLog = showLog;
    }

    public static void MSDKLogD(String tag, String msg) {
        if (isShowLog) {
            // String.valueOf turns a null msg into "null", so Log never gets a null message.
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void MSDKLogE(String tag, String msg) {
        if (isShowLog) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    public static void MSDKLogW(String tag, String msg) {
        if (isShowLog) {
            Log.w(tag, String.valueOf(msg));
        }
    }

    public static Activity getDefaultActivity() {
        return defaultActivity;
    }

    public static void setDefaultActivity(Activity activity) {
        defaultActivity = activity;
    }

    /**
     * The default activity when one is set, otherwise the application context; null when neither
     * can be had.
     */
    public static Context getContext() {
        if (defaultActivity != null) {
            return defaultActivity;
        }
        return ContextUtil.getApplicationContext();
    }

    /**
     * Tells the encoded config form from plain JSON. The encoded form is Base64 text (with its
     * characters swapped inside groups of six, see AppConfigManager.decodeFileString), so it holds
     * only Base64 characters and line breaks; plain JSON always holds braces, brackets or quotes.
     * Null or blank text is not encoded.
     */
    public static boolean isEncrptConfigFileString(String content) {
        // The trim check catches text made only of spaces; for example "   " gives false.
        if (TextUtils.isEmpty(content) || content.trim().length() == 0) {
            return false;
        }
        for (int i = 0; i < content.length(); i++) {
            char c = content.charAt(i);
            // Example: "Ab+/\n9=" passes, while any text with a brace or a quote fails at that
            // character.
            boolean isBase64Char = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
                    || (c >= '0' && c <= '9') || c == '+' || c == '/' || c == '=';
            // Whitespace is allowed anywhere, so wrapped lines pass. The Base64 length and the
            // place of padding are not checked.
            if (!isBase64Char && !Character.isWhitespace(c)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks the Base64 SHA256withRSA signature of content with the Base64 public key. Whitespace
     * and line breaks in the key and the signature are dropped first. Malformed Base64 or key data
     * throws.
     */
    public static boolean isValidRecovered(String content, String sign, String publicKey) throws Exception {
        // False means the signature does not match, while a thrown exception means malformed
        // input, so callers must handle the two apart.
        return RsaUtil.verify(content, RsaUtil.cleanString(sign), RsaUtil.cleanString(publicKey));
    }
}
