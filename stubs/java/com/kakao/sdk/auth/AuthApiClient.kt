// Stand-in for the Kakao SDK's auth client (com.kakao.sdk.auth.AuthApiClient): sends signed data to
// the auth host's token call, keeps the access token it gets and hands the answer on.
package com.kakao.sdk.auth

import com.kakao.sdk.auth.model.CertTokenInfo
import com.kakao.sdk.common.KakaoSdk
import com.kakao.sdk.network.ApiCallback
import com.kakao.sdk.network.ApiFactory
import okhttp3.OkHttpClient

class AuthApiClient(
    private val authApi: AuthApi = ApiFactory.withClientAndAdapter(
        "https://${KakaoSdk.hosts.kauth}",
        OkHttpClient.Builder()
            .addInterceptor(ApiFactory.kakaoAgentInterceptor)
            .addInterceptor(ApiFactory.loggingInterceptor)
    ).create(AuthApi::class.java),
    private val tokenManagerProvider: TokenManagerProvider = TokenManagerProvider.instance,
) {
    fun issueAccessTokenWithCert(
        signedData: String,
        targetAppKey: String,
        callback: (CertTokenInfo?, Throwable?) -> Unit,
    ) {
        authApi.issueAccessTokenWithCert(KakaoSdk.appKey, signedData, targetAppKey)
            .enqueue(object : ApiCallback<CertTokenInfo>() {
                override fun onComplete(model: CertTokenInfo?, error: Throwable?) {
                    model?.let { tokenManagerProvider.manager.setToken(it.accessToken) }
                    callback(model, error)
                }
            })
    }

    companion object {
        @JvmStatic
        val instance: AuthApiClient by lazy { AuthApiClient() }
    }
}
