/*
 * Returns the device serial from Build.getSerial(), giving an empty string instead of null when
 * the call throws (for example a SecurityException) or returns null.
 */
package com.cynorix.msdk.core.util;

import android.os.Build;

public class SerialUtil {
    public static String getSerial() {
        String result = "";
        String serialId = "";

        try {
            serialId = Build.getSerial();

        } catch (Throwable e) {
            e.printStackTrace();
            serialId = "";
        }

        if (null == serialId) {
            result = "";
        } else {
            result = serialId;
        }

        return result;
    }
}
