// Stand-in for the Kakao SDK's key-value store interface (com.kakao.sdk.common.util.PersistentKVStore).
package com.kakao.sdk.common.util

interface PersistentKVStore {
    fun getString(key: String): String?
    fun putString(key: String, value: String): PersistentKVStore
    fun remove(key: String): PersistentKVStore
    fun commit()
}
