// Stand-in for the Kakao SDK's entry point (com.kakao.sdk.common.KakaoSdk), which Kakao ships outside
// the registry. init keeps the app key, the server hosts and the app's context info for the other
// stand-ins and the vendored cert code.
package com.kakao.sdk.common

import android.content.Context
import com.kakao.sdk.common.model.ApplicationContextInfo
import com.kakao.sdk.common.model.ServerHosts

object KakaoSdk {
    lateinit var appKey: String
        private set
    lateinit var hosts: ServerHosts
        private set
    lateinit var applicationContextInfo: ApplicationContextInfo
        private set

    @JvmStatic
    @JvmOverloads
    fun init(context: Context, appKey: String, hosts: ServerHosts = ServerHosts()) {
        this.appKey = appKey
        this.hosts = hosts
        this.applicationContextInfo = ApplicationContextInfo(context.applicationContext, appKey)
    }
}
