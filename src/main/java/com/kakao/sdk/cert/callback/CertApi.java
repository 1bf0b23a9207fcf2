/*
 * Declares the two cert endpoints as Retrofit calls: a GET that reads a sign transaction's status
 * by tx_id, and a form-encoded POST that sends a public key to open a session. Nothing is sent
 * until the caller executes or enqueues the returned Call.
 */
package com.kakao.sdk.cert.callback;

import com.kakao.sdk.cert.model.SessionInfo;
import com.kakao.sdk.cert.model.SignStatusInfo;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The cert calls on the API host. A null target app key leaves its header out.
 */
public interface CertApi {
    /**
     * The Authorization value is sent exactly as the caller builds it; no prefix is added here.
     */
    @GET("v1/cert/sign/status")
    Call<SignStatusInfo> signStatus(
        @Header("Authorization") String authorization,
        @Header("Target-Authorization") String targetAppKey,
        @Query("tx_id") String txId);

    /**
     * Opens a session for the device key of certType; the answer is cached by the SessionCache
     * callbacks.
     */
    @FormUrlEncoded
    @POST("v1/cert/session")
    Call<SessionInfo> sessionInfo(
        @Header("Authorization") String authorization,
        @Field("cert_type") String certType,
        @Field("public_key") String publicKey);
}
