/*
 * Opens KakaoTalk to sign a transaction and reports the outcome through a ResultReceiver supplied
 * by the caller. onCreate takes the receiver from a nested bundle and the transaction id and
 * optional target app key from the intent extras, then launches the kakaotalk sign link. Any
 * failure there is sent as an error and the activity finishes. After the activity has been paused
 * and resumes, it queries the sign status through the shared CertSessionManager's API, and
 * sendResult or sendError deliver the answer.
 */
package com.kakao.sdk.cert

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.os.ResultReceiver
import com.kakao.sdk.cert.callback.ActivityCallback
import com.kakao.sdk.cert.callback.SignStatusCallback
import com.kakao.sdk.common.KakaoSdk
import com.kakao.sdk.common.model.ClientError
import com.kakao.sdk.common.model.ClientErrorCause
import com.kakao.sdk.common.util.SdkLog

class CertServiceHandlerActivity : Activity() {
    private lateinit var txId: String
    private var targetAppKey: String? = null
    private var resultReceiver: ResultReceiver? = null
    /**
     * Lazy, so the session manager is only obtained when a status query is made.
     */
    private val sessionManagerLazy: Lazy<CertSessionManager> = lazy(SessionManagerFactory)
    /**
     * Stays false through the onResume that follows onCreate, so no query runs before the user has
     * left for KakaoTalk.
     */
    private var paused = false

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            val extras = intent.extras ?: throw IllegalArgumentException("no extras.")

            (extras.getBundle(BUNDLE_KEY) ?: throw IllegalStateException("no bundle.")).run {
                (
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        getParcelable(KEY_RESULT_RECEIVER, ResultReceiver::class.java)
                    } else {
                        // Below API 33 a missing receiver fails at this cast rather than at the
                        // throw below; both cases end in the catch block.
                        getParcelable<Parcelable>(KEY_RESULT_RECEIVER) as ResultReceiver
                    }
                )?.let {
                    resultReceiver = it
                } ?: throw IllegalStateException()

                // Read from the top-level extras, unlike the receiver, which comes from the nested
                // bundle.
                txId = extras.getString("tx_id") ?: throw IllegalStateException("txId is not passed")
                targetAppKey = extras.getString("target_app_key")

                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("kakaotalk://me/cert/sign?tx_id=$txId"),
                    ),
                )

                SdkLog.d("open kakaotalk for sign")
            }
        } catch (e: Throwable) {
            SdkLog.e(e)
            // Any failure, including a missing receiver, ends here with the original exception as
            // cause. If no receiver was set, nothing is sent. The activity closes either way.
            sendError(ClientError(ClientErrorCause.Unknown).apply { initCause(e) })
            finish()
        }
    }

    override fun onPause() {
        super.onPause()
        paused = true
    }

    override fun onResume() {
        super.onResume()
        // Back from KakaoTalk: ask the server for the status of the sign request
        if (paused) {
            val sessionManager = sessionManagerLazy.value
            // The caller's app key is always sent with the KakaoAK prefix, and the target app key
            // only when one was passed.
            sessionManager.certApi.signStatus(
                "KakaoAK ${KakaoSdk.appKey}",
                targetAppKey?.let { "KakaoAK $it" },
                txId,
            ).enqueue(SignStatusCallback(ActivityCallback(this)))
        }
    }

    internal companion object {

        const val RESULT_ERROR = 0

        private const val BUNDLE_KEY = "key.bundle"

        private const val KEY_RESULT_RECEIVER = "key.result.receiver"
        const val KEY_SIGN_STATUS_INFO = "key.sign_status_info"
        const val KEY_EXCEPTION = "key.exception"

        /**
         * Reports success with RESULT_OK and the status under KEY_SIGN_STATUS_INFO; it does not
         * finish the activity.
         */
        fun sendResult(activity: CertServiceHandlerActivity, parcelable: Parcelable?) {
            activity.resultReceiver?.send(Activity.RESULT_OK, Bundle().apply {
                putParcelable(KEY_SIGN_STATUS_INFO, parcelable)
            })
        }
    }

    /**
     * The throwable is stored as a Serializable under KEY_EXCEPTION and sent with code
     * RESULT_ERROR.
     */
    private fun sendError(e: Throwable) {
        resultReceiver?.send(RESULT_ERROR, Bundle().apply {
            putSerializable(KEY_EXCEPTION, e)
        })
    }

    private object SessionManagerFactory : Function0<CertSessionManager> {
        override fun invoke(): CertSessionManager = CertSessionManager.Instance.getInstance()
    }
}
