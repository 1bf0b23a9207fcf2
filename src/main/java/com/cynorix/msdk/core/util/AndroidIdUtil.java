/*
 * Reads the device's Android ID through the SDK context and never passes a failure on.
 */
package com.cynorix.msdk.core.util;

import android.provider.Settings;

public class AndroidIdUtil extends BaseUtil {
    /**
     * The Settings.Secure ANDROID_ID of this app and user. Returns "" rather than null or an
     * exception.
     */
    public static String getAndroidId() {
        String androidId = "";
        try {
            // getContext() can be null before any context is available; the exception that follows
            // is caught and "" returned.
            androidId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return androidId == null ? "" : androidId;
    }
}
