/*
 * Wraps one blocking advertising-id lookup and turns every failure, including a missing Play
 * services library, into a logged error and an empty result.
 */
package com.cynorix.msdk.core.util;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class GoogleAdIdUtil extends BaseUtil {
    private static final String TAG = "GoogleAdIdUtil";

    /**
     * Reads the Google advertising id. It blocks, so callers run it off the main thread. Returns
     * "" when Play services are missing, the read fails, or the user limited ad tracking and the
     * id comes back empty.
     */
    public static String getPlayAdId() {
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(getContext());
            // A null info or id falls through to the same "" as a thrown error, so callers can't
            // tell the two apart.
            if (info != null && info.getId() != null) {
                return info.getId();
            }
        } catch (Throwable e) {
            MSDKLogE(TAG, "getPlayAdId: " + e);
        }
        return "";
    }
}
