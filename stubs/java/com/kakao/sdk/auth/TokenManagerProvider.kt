// Stand-in for the Kakao SDK's token store holder (com.kakao.sdk.auth.TokenManagerProvider): one
// process-wide manager keeping the last access token in memory.
package com.kakao.sdk.auth

class TokenManagerProvider(var manager: TokenManageable = MemoryTokenManager()) {
    private class MemoryTokenManager : TokenManageable {
        /**
         * Memory only, so the token is lost with the process; the Kakao SDK's default manager
         * persists the token.
         */
        @Volatile private var token: String? = null

        override fun getToken(): String? = token

        override fun setToken(accessToken: String) {
            token = accessToken
        }
    }

    companion object {
        @JvmStatic
        val instance: TokenManagerProvider by lazy { TokenManagerProvider() }
    }
}
