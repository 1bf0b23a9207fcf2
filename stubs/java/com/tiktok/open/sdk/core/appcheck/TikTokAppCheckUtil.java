// Stand-in for the TikTok open SDK's TikTokAppCheckUtil (core): the SDK is not served by the
// registry. TikTok counts as installed when the package manager knows one of its two packages.
package com.tiktok.open.sdk.core.appcheck;

import android.content.Context;
import android.content.pm.PackageManager;

public final class TikTokAppCheckUtil {

    public static final TikTokAppCheckUtil INSTANCE = new TikTokAppCheckUtil();

    private static final String[] TIKTOK_PACKAGES = {"com.zhiliaoapp.musically", "com.ss.android.ugc.trill"};

    private TikTokAppCheckUtil() {
    }

    public boolean isTikTokAppInstalled(Context context) {
        return getInstalledTikTokApp(context) != null;
    }

    /** The package name of the installed TikTok app, or null. */
    public String getInstalledTikTokApp(Context context) {
        PackageManager pm = context.getPackageManager();
        for (String pkg : TIKTOK_PACKAGES) {
            try {
                pm.getPackageInfo(pkg, 0);
                return pkg;
            } catch (PackageManager.NameNotFoundException e) {
                // try the next one
            }
        }
        return null;
    }
}
