// Stand-in for the Kakao SDK's cert token answer (com.kakao.sdk.auth.model.CertTokenInfo): the access
// token and the transaction it belongs to.
package com.kakao.sdk.auth.model

class CertTokenInfo(val accessToken: String, val txId: String)
