// Stand-in for the Kakao SDK's app context info (com.kakao.sdk.common.model.ApplicationContextInfo):
// the SDK's own SharedPreferences file, one per app key.
package com.kakao.sdk.common.model

import android.content.Context
import android.content.SharedPreferences

class ApplicationContextInfo(context: Context, appKey: String) {
    val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("com.kakao.sdk.$appKey", Context.MODE_PRIVATE)
}
