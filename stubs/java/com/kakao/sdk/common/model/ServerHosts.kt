// Stand-in for the Kakao SDK's server hosts (com.kakao.sdk.common.model.ServerHosts): host names
// without scheme; KakaoSdk.init takes others (e.g. a loopback host in tests).
package com.kakao.sdk.common.model

class ServerHosts(
    val kapi: String = "kapi.kakao.com",
    val kauth: String = "kauth.kakao.com",
)
