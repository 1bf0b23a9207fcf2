/*
 * Chains a signing result into token issuance: an error goes straight to the callback, otherwise
 * the signed data and target app key request a token, forwarded via CertTokenForwarder.
 */
package com.kakao.sdk.cert

import com.kakao.sdk.auth.AuthApiClient
import com.kakao.sdk.auth.model.CertTokenInfo

class IssueTokenWithCert(
    private val callback: (CertTokenInfo?, Throwable?) -> Unit,
    private val targetAppKey: String,
) : (String?, Throwable?) -> Unit {
    override fun invoke(signedData: String?, error: Throwable?) {
        if (error != null) {
            callback(null, error)
        } else {
            AuthApiClient.instance.issueAccessTokenWithCert(
                signedData!!,
                targetAppKey,
                CertTokenForwarder(callback),
            )
        }
    }
}
