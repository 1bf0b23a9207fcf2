// Stand-in for the Kakao SDK's token store interface (com.kakao.sdk.auth.TokenManageable).
package com.kakao.sdk.auth

interface TokenManageable {
    fun getToken(): String?
    fun setToken(accessToken: String)
}
