/*
 * One shared instance reads and writes strings in one private preferences file. Each getInstance
 * call replaces the stored context, and getPreferences opens the file through that context on
 * every read or write. So a caller should get the instance with a valid context right before using
 * it.
 */
package com.cynorix.msdk.core.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Plain string store of the SDK in its own SharedPreferences file, opened through the context
 * given to the latest getInstance call.
 */
public class SPHelp {
    private static final String SP_NAME = "MSDK_SP_HELP";

    private static volatile SPHelp INSTANCE;

    private Context mContext;

    private SPHelp() {
    }

    public static SPHelp getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (SPHelp.class) {
                if (INSTANCE == null) {
                    INSTANCE = new SPHelp();
                }
            }
        }
        // Set on every call, not only when the instance is built, so the latest caller's context
        // is the one used; a null context makes later reads and writes throw.
        INSTANCE.mContext = context;
        return INSTANCE;
    }

    private SharedPreferences getPreferences() {
        // MODE_PRIVATE keeps the file readable only by this app.
        return mContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * "" when the key is absent.
     */
    public String getStringValue(String key) {
        return getPreferences().getString(key, "");
    }

    /**
     * commit writes to disk before returning.
     */
    public void setStringValue(String key, String value) {
        // Blocks the calling thread until the write is done; the boolean that commit returns is
        // ignored.
        getPreferences().edit().putString(key, value).commit();
    }
}
