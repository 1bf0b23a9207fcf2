// Stand-in for the Kakao SDK's auth server interface (com.kakao.sdk.auth.AuthApi): the token call that
// trades signed data for an access token.
package com.kakao.sdk.auth

import com.kakao.sdk.auth.model.CertTokenInfo
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface AuthApi {
    @FormUrlEncoded
    @POST("oauth/token")
    fun issueAccessTokenWithCert(
        @Field("client_id") clientId: String,
        @Field("signed_data") signedData: String,
        @Field("target_app_key") targetAppKey: String,
    ): Call<CertTokenInfo>
}
