// Stand-in for the Kakao SDK's logger (com.kakao.sdk.common.util.SdkLog): writes to logcat.
package com.kakao.sdk.common.util

import android.util.Log

object SdkLog {
    private const val TAG = "KakaoSdk"

    @JvmStatic
    fun d(logged: Any?) {
        Log.d(TAG, logged.toString())
    }

    @JvmStatic
    fun e(logged: Any?) {
        if (logged is Throwable) Log.e(TAG, logged.toString(), logged) else Log.e(TAG, logged.toString())
    }
}
