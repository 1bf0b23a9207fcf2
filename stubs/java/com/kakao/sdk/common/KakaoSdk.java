// Stand-in for the Kakao SDK's KakaoSdk (com.kakao.sdk.common, Kakao's v2-common library), which no
// registry here serves. It keeps the app key and the application context that init is given.
package com.kakao.sdk.common;

import android.content.Context;

public class KakaoSdk {
    private static String sAppKey;
    private static Context sApplicationContext;

    private KakaoSdk() {
    }

    public static void init(Context context, String appKey) {
        if (context == null || appKey == null) {
            throw new IllegalArgumentException("context and appKey must not be null");
        }
        sApplicationContext = context.getApplicationContext();
        sAppKey = appKey;
    }

    /** The app key from init; throws, as the SDK does, when init has not run. */
    public static String getAppKey() {
        if (sAppKey == null) {
            throw new IllegalStateException("KakaoSdk is not initialized. Call KakaoSdk.init first.");
        }
        return sAppKey;
    }
}
