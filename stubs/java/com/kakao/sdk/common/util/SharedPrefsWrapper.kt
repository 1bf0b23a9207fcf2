// Stand-in for the Kakao SDK's SharedPreferences store (com.kakao.sdk.common.util.SharedPrefsWrapper):
// puts and removes gather in one editor until commit.
package com.kakao.sdk.common.util

import android.content.SharedPreferences

class SharedPrefsWrapper(private val sharedPreferences: SharedPreferences) : PersistentKVStore {
    private val editor: SharedPreferences.Editor = sharedPreferences.edit()

    override fun getString(key: String): String? = sharedPreferences.getString(key, null)

    override fun putString(key: String, value: String): PersistentKVStore = apply { editor.putString(key, value) }

    override fun remove(key: String): PersistentKVStore = apply { editor.remove(key) }

    override fun commit() {
        editor.commit()
    }
}
