// Stand-in for the Kakao SDK's Retrofit callback (com.kakao.sdk.network.ApiCallback): one onComplete
// with the body, or with the error (an HttpException for a non-2xx answer).
package com.kakao.sdk.network

import com.kakao.sdk.common.util.SdkLog
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

abstract class ApiCallback<T>(private val logError: Boolean = false) : Callback<T> {
    abstract fun onComplete(model: T?, error: Throwable?)

    override fun onResponse(call: Call<T>, response: Response<T>) {
        // A non-2xx answer stays a bare HttpException in this stub, while the library translates
        // it into its own error types.
        if (response.isSuccessful) onComplete(response.body(), null) else onFailure(call, HttpException(response))
    }

    override fun onFailure(call: Call<T>, t: Throwable) {
        if (logError) SdkLog.e(t)
        onComplete(null, t)
    }
}
