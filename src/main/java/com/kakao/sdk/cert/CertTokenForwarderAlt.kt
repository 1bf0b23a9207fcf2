/*
 * Function object that forwards the token info and the error, unchanged, to the wrapped callback.
 */
package com.kakao.sdk.cert

import com.kakao.sdk.auth.model.CertTokenInfo

class CertTokenForwarderAlt(
    private val callback: (CertTokenInfo?, Throwable?) -> Unit
) : (CertTokenInfo?, Throwable?) -> Unit {
    override fun invoke(certTokenInfo: CertTokenInfo?, error: Throwable?) {
        callback(certTokenInfo, error)
    }
}
