/*
 * Exercises certificate signing against the local KakaoHost server. CertServiceHandlerActivity
 * reports either a sign status or an error through the ResultReceiver it is given.
 * CertSessionManager opens sessions for a device key, keeps them across instances, drops expired
 * ones together with their key, and signs data for the token call. Server replies come back on
 * other threads with callbacks posted to the main looper, so the helpers poll while idling that
 * looper.
 */
package com.kakao.sdk.cert

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.ResultReceiver
import com.android.keystore.AndroidKeyStoreProvider
import com.kakao.sdk.auth.TokenManagerProvider
import com.kakao.sdk.auth.model.CertTokenInfo
import com.kakao.sdk.auth.model.CertType
import com.kakao.sdk.cert.callback.SessionCacheK2220Callback
import com.kakao.sdk.cert.callback.SessionCacheK3220Callback
import com.kakao.sdk.cert.model.SessionInfo
import com.kakao.sdk.cert.model.SignStatusInfo
import com.kakao.sdk.common.model.ClientError
import com.kakao.sdk.common.model.ClientErrorCause
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import retrofit2.Callback
import retrofit2.HttpException
import java.security.KeyFactory
import java.security.KeyStore
import java.security.Security
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class CertTest {
    @Before
    fun setUp() {
        // addProvider ignores a provider whose name is already registered. The old AndroidKeyStore
        // entry is therefore removed first, so that KeyStore.getInstance finds the test provider.
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(AndroidKeyStoreProvider())
        // Points the SDK's API and auth hosts at the local HTTPS server, which is started on first
        // use.
        KakaoHost.init(RuntimeEnvironment.getApplication())
    }

    @Test
    fun activitySendsTheSignStatusOnReturnFromKakaoTalk() {
        KakaoHost.signStatuses["tx-1"] = "SIGNED"
        // The server answers tx-1 with the status stored here, and the activity passes it on with
        // RESULT_OK.
        val (code, data, activity) = runActivity("tx-1")

        assertEquals(Activity.RESULT_OK, code)
        assertEquals("SIGNED", data.getParcelable<SignStatusInfo>(CertServiceHandlerActivity.KEY_SIGN_STATUS_INFO)!!.status)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun activitySendsTheErrorForAnUnknownTransaction() {
        val (code, data, activity) = runActivity("tx-unknown")

        assertEquals(CertServiceHandlerActivity.RESULT_ERROR, code)
        // The server answers an unknown tx id with 400, and the activity hands the HttpException
        // itself to the receiver.
        assertEquals(400, (data.getSerializable(CertServiceHandlerActivity.KEY_EXCEPTION) as HttpException).code())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun activityWithoutATxIdSendsTheErrorAndCloses() {
        var code: Int? = null
        // A ResultReceiver without a handler runs onReceiveResult on the sending thread. The code
        // is therefore set during setup and can be read without waiting.
        val receiver = object : ResultReceiver(null) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
                code = resultCode
            }
        }
        val intent = Intent(RuntimeEnvironment.getApplication(), CertServiceHandlerActivity::class.java)
            .putExtra("key.bundle", Bundle().apply { putParcelable("key.result.receiver", receiver) })
        val activity = Robolectric.buildActivity(CertServiceHandlerActivity::class.java, intent).setup().get()

        assertEquals(CertServiceHandlerActivity.RESULT_ERROR, code)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun sessionIsStoredAndLoadedBack() {
        val manager = CertSessionManager()
        openSession(manager, CertType.K2220)

        val stored = CertSessionManager.loadSession(manager.appCache, CertType.K2220)!!
        // A second manager sees the same end time, so sessions are kept outside the manager
        // instance and are there when a new one is built.
        assertEquals(stored.sessionEndAt, CertSessionManager().sessionCache[CertType.K2220.value]!!.sessionEndAt)
    }

    @Test
    fun expiredSessionIsDroppedWithItsKey() {
        val manager = CertSessionManager()
        // A negative length makes the server hand out a session that ended a minute ago. The
        // finally block puts back 600 seconds for later tests.
        KakaoHost.sessionSeconds = -60
        val oldKey = try { openSession(manager, CertType.K3220) } finally { KakaoHost.sessionSeconds = 600 }

        var error: Throwable? = null
        // The expiry error arrives before signedData returns, because error is read with no wait.
        manager.signedData(CertType.K3220, "data") { _, e -> error = e }

        assertEquals(ClientErrorCause.IllegalState, (error as ClientError).reason)
        assertNull(CertSessionManager.loadSession(manager.appCache, CertType.K3220))
        assertFalse(KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.containsAlias("com.kakao.sdk.k3220.key"))
        // The key alias is gone, so asking again makes a new key pair whose public key differs
        // from the old one.
        assertNotEquals(oldKey, manager.getAttestationPublicKey(CertType.K3220))
    }

    @Test
    fun signedDataGoesThroughIssueTokenWithCertToTheTokenCall() {
        val manager = CertSessionManager()
        val publicKey = openSession(manager, CertType.K2220)

        var token: CertTokenInfo? = null
        manager.signedData(CertType.K2220, "data", IssueTokenWithCert({ t, _ -> token = t }, "target-key"))
        await { token != null }

        val sent = KakaoHost.tokenRequests.last()
        assertEquals("target-key", sent["target_app_key"])
        // Confirms that signed_data is a SHA256withECDSA signature over the plain bytes of "data",
        // made with the key whose Base64 X.509 public key opened the session.
        assertTrue(Signature.getInstance("SHA256withECDSA").run {
            initVerify(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))))
            update("data".toByteArray())
            verify(Base64.getDecoder().decode(sent["signed_data"]))
        })
        // The issued access token ends up as the SDK's current token.
        assertEquals(token!!.accessToken, TokenManagerProvider.instance.manager.getToken())
    }

    /** Starts the activity for txId, leaves for KakaoTalk and comes back; returns what the receiver got. */
    private fun runActivity(txId: String): Triple<Int, Bundle, Activity> {
        var result: Pair<Int, Bundle>? = null
        val receiver = object : ResultReceiver(null) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
                result = resultCode to resultData
            }
        }
        val intent = Intent(RuntimeEnvironment.getApplication(), CertServiceHandlerActivity::class.java)
            .putExtra("key.bundle", Bundle().apply { putParcelable("key.result.receiver", receiver) })
            .putExtra("tx_id", txId)
            .putExtra("target_app_key", "target-key")
        // Once setup returns, the activity has already started the kakaotalk sign link for the tx
        // id.
        val controller = Robolectric.buildActivity(CertServiceHandlerActivity::class.java, intent).setup()
        assertEquals("kakaotalk://me/cert/sign?tx_id=$txId", shadowOf(controller.get()).nextStartedActivity.dataString)

        // Pausing and resuming plays leaving the app and coming back, which is when the activity
        // asks the server for the status.
        controller.pause().resume()
        await { result != null }
        return Triple(result!!.first, result!!.second, controller.get())
    }

    /** Asks the server for a session of certType's device key; returns that key. */
    @Suppress("UNCHECKED_CAST")
    private fun openSession(manager: CertSessionManager, certType: CertType): String {
        val publicKey = manager.getAttestationPublicKey(certType)!!
        var done = false
        val callback: (SessionInfo?, Throwable?) -> Unit = { _, _ -> done = true }
        // The Authorization header carries the app key, which the server checks before it answers
        // with a session.
        manager.certApi.sessionInfo("KakaoAK ${KakaoHost.APP_KEY}", certType.value, publicKey).enqueue(
            (if (certType == CertType.K2220) SessionCacheK2220Callback(manager, callback)
            else SessionCacheK3220Callback(manager, callback)) as Callback<SessionInfo>
        )
        await { done }
        return publicKey
    }

    private fun await(done: () -> Boolean) {
        // Polls for up to ten seconds and idles the main looper each round so that callbacks
        // posted there run. When time runs out, check throws IllegalStateException with "no
        // answer".
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "no answer" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
