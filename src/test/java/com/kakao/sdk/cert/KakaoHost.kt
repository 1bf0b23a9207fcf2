/*
 * A MockWebServer is built on the first call to init. It serves HTTPS with a certificate made at
 * that moment, and the JVM is told to trust that certificate through a temporary PKCS12 file. Its
 * dispatcher picks the answer by path and reads and writes the shared collections. Tests fill and
 * read those collections while server threads use them, which is why they are concurrent.
 */
package com.kakao.sdk.cert

import android.content.Context
import com.kakao.sdk.auth.model.CertTokenInfo
import com.kakao.sdk.cert.model.SessionInfo
import com.kakao.sdk.cert.model.SignStatusInfo
import com.kakao.sdk.common.KakaoSdk
import com.kakao.sdk.common.model.ServerHosts
import com.kakao.sdk.common.util.KakaoJson
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import java.io.File
import java.security.KeyStore
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Kakao's API and auth hosts for the tests: one HTTPS server on a loopback port (its certificate is
 * made here and trusted through the JVM's trust store setting). It answers the sign status, the
 * session and the token calls, and keeps the statuses, sessions and token requests.
 */
object KakaoHost {
    const val APP_KEY = "test-app-key"

    /** tx id to the status the user left in KakaoTalk */
    val signStatuses = ConcurrentHashMap<String, String>()
    /** public key to the end of the session handed out for it */
    val sessions = ConcurrentHashMap<String, Date>()
    /** form fields of each token call */
    val tokenRequests = CopyOnWriteArrayList<Map<String, String>>()
    /**
     * Sets the length of each session handed out. It is volatile because server threads read it
     * while a test changes it, and a negative value yields sessions that have already ended.
     */
    @Volatile var sessionSeconds = 600L

    private val server: MockWebServer by lazy {
        // The certificate names only localhost, so the SDK must reach the server by that name for
        // hostname checks to pass.
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        val trust = File.createTempFile("kakao-host", ".p12").apply { deleteOnExit() }
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("kakao-host", certificate.certificate)
            trust.outputStream().use { store(it, "test".toCharArray()) }
        }
        // The JVM reads these properties when it first builds its default SSL context, so they are
        // set before the server starts and before any HTTPS call.
        System.setProperty("javax.net.ssl.trustStore", trust.path)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", "test")
        MockWebServer().apply {
            useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
            dispatcher = Answers
            start()
        }
    }

    fun init(context: Context) {
        // Both hosts point at the same server, which tells the calls apart by path.
        val host = "localhost:${server.port}"
        KakaoSdk.init(context, APP_KEY, ServerHosts(kapi = host, kauth = host))
    }

    private object Answers : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val url = request.requestUrl!!
            // The form body is parsed as a query string by putting it behind an http URL. A name
            // without a value maps to an empty string, and an empty body gives an empty map.
            val form = "http://form/?${request.body.readUtf8()}".toHttpUrl()
                .let { f -> f.queryParameterNames.associateWith { f.queryParameter(it).orEmpty() } }
            // A request counts as the app's only when Authorization is exactly KakaoAK followed by
            // APP_KEY.
            val byApp = request.getHeader("Authorization") == "KakaoAK $APP_KEY"
            return when (url.encodedPath) {
                "/v1/cert/sign/status" -> signStatuses[url.queryParameter("tx_id")]
                    ?.takeIf { byApp }
                    ?.let { ok(SignStatusInfo(url.queryParameter("tx_id"), it)) }
                    ?: MockResponse().setResponseCode(400).setBody("""{"code":-2,"msg":"unknown tx"}""")
                "/v1/cert/session" -> {
                    val end = Date(System.currentTimeMillis() + sessionSeconds * 1000)
                    // The end time is recorded even when the caller is refused, and getValue
                    // throws if the form has no public_key.
                    sessions[form.getValue("public_key")] = end
                    if (byApp) ok(SessionInfo(end)) else MockResponse().setResponseCode(401)
                }
                "/oauth/token" -> {
                    // Every token form is kept, refused ones included, so tests can read what was
                    // sent.
                    tokenRequests.add(form)
                    if (form["client_id"] != APP_KEY) MockResponse().setResponseCode(401)
                    else ok(CertTokenInfo(UUID.randomUUID().toString(), UUID.randomUUID().toString()))
                }
                else -> MockResponse().setResponseCode(404)
            }
        }

        /**
         * Answers with the default 200 status and the model serialized by the SDK's own JSON, so
         * the client parses it as a normal reply.
         */
        private fun ok(model: Any) = MockResponse().setBody(KakaoJson.toJson(model))
    }
}
