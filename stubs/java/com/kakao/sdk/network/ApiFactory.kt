// Stand-in for the Kakao SDK's Retrofit factory (com.kakao.sdk.network.ApiFactory): Retrofit with the
// Kakao JSON converter, answers delivered on the main thread as Retrofit does on a device, and the
// two interceptors the SDK adds (the KA agent header and request logging).
package com.kakao.sdk.network

import android.os.Build
import android.os.Handler
import android.os.Looper
import com.kakao.sdk.common.util.KakaoJson
import com.kakao.sdk.common.util.SdkLog
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.Locale
import java.util.concurrent.Executor

object ApiFactory {
    /**
     * In this stub the KA value carries only os, lang and device; the library's header also names
     * the SDK version, origin, app package and app version.
     */
    val kakaoAgentInterceptor: Interceptor = Interceptor { chain ->
        chain.proceed(
            chain.request().newBuilder()
                .header("KA", "os/android-${Build.VERSION.SDK_INT} lang/${Locale.getDefault().toLanguageTag()} device/${Build.MODEL}")
                .build()
        )
    }

    val loggingInterceptor: Interceptor = Interceptor { chain ->
        val request = chain.request()
        SdkLog.d("--> ${request.method} ${request.url}")
        chain.proceed(request).also { SdkLog.d("<-- ${it.code} ${request.url}") }
    }

    private val mainThread = Executor { Handler(Looper.getMainLooper()).post(it) }

    fun withClientAndAdapter(url: String, clientBuilder: OkHttpClient.Builder): Retrofit =
        Retrofit.Builder()
            .baseUrl(url)
            .addConverterFactory(GsonConverterFactory.create(KakaoJson.base))
            .callbackExecutor(mainThread)
            .client(clientBuilder.build())
            .build()
}
