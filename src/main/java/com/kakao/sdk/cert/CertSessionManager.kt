/*
 * Manages signing sessions for the K2220 and K3220 cert types. Session info is cached in memory
 * and persisted in a key-value store under a key per type, public keys are cached in memory only,
 * and private keys live in the Android Keystore under an alias per type. getAttestationPublicKey
 * returns a Base64 public key and drops the stored session whenever the key has to be fetched
 * again. signedData checks the keystore entry and the session, then returns a Base64
 * SHA256withECDSA signature. An expired session deletes its keystore entry and cached key, so the
 * next public key request fetches a new pair.
 */
package com.kakao.sdk.cert

import android.util.Base64
import com.kakao.sdk.auth.TokenManageable
import com.kakao.sdk.auth.TokenManagerProvider
import com.kakao.sdk.auth.model.CertType
import com.kakao.sdk.cert.callback.CertApi
import com.kakao.sdk.cert.callback.KeyPairProvider
import com.kakao.sdk.cert.model.SessionInfo
import com.kakao.sdk.common.KakaoSdk
import com.kakao.sdk.common.model.ClientError
import com.kakao.sdk.common.model.ClientErrorCause
import com.kakao.sdk.common.util.KakaoJson
import com.kakao.sdk.common.util.PersistentKVStore
import com.kakao.sdk.common.util.SdkLog
import com.kakao.sdk.common.util.SharedPrefsWrapper
import com.kakao.sdk.network.ApiFactory
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import java.security.KeyStore
import java.security.PublicKey
import java.security.Signature
import java.util.Date

class CertSessionManager(
    retrofit: Retrofit = ApiFactory.withClientAndAdapter(
        "https://${KakaoSdk.hosts.kapi}",
        OkHttpClient.Builder()
            .addInterceptor(ApiFactory.kakaoAgentInterceptor)
            .addInterceptor(ApiFactory.loggingInterceptor)
    ),
    private val tokenManager: TokenManageable = TokenManagerProvider.instance.manager,
    internal val certApi: CertApi = retrofit.create(CertApi::class.java),
    @JvmField internal val appCache: PersistentKVStore = SharedPrefsWrapper(KakaoSdk.applicationContextInfo.sharedPreferences),
) {
    /**
     * Not persisted, so after a process restart the first public key request for a type discards
     * that type's stored session.
     */
    private val publicKeyCache: HashMap<String, PublicKey> = hashMapOf()
    /**
     * Filled once at construction from the store; a type with nothing stored gets no entry.
     */
    @JvmField internal val sessionCache: HashMap<String, SessionInfo> =
        hashMapOf<String, SessionInfo>().apply {
            val certTypes = setOf(CertType.K2220, CertType.K3220)

            certTypes.forEach { certType ->
                loadSession(appCache, certType)?.let {
                    put(certType.value, it)
                }
            }
        }

    internal fun getAttestationPublicKey(certType: CertType): String? {
        // Other cert types get null without touching any cache.
        if (!setOf(CertType.K2220, CertType.K3220).contains(certType)) {
            return null
        }

        // Without a cached key the stored session is dropped and the key pair is fetched again
        val publicKey = publicKeyCache[certType.value] ?: run {
            sessionCache.remove(certType.value)
            appCache.remove(storageKey(certType)).commit()

            KeyPairProvider.getKeyPair(certType).public.also {
                publicKeyCache[certType.value] = it
            }
        }

        // NO_WRAP yields a single line of Base64 with no line breaks.
        return publicKey?.let {
            Base64.encodeToString(it.encoded, Base64.NO_WRAP).also { encoded ->
                SdkLog.d("publicKey : $encoded")
            }
        } ?: run {
            SdkLog.e("Failed to get public key")
            null
        }
    }

    /**
     * Precondition failures reach the callback as ClientError. Exceptions thrown by the keystore
     * or by signing propagate to the caller instead.
     */
    internal fun signedData(certType: CertType, data: String, callback: (String?, Throwable?) -> Unit) {
        if (!setOf(CertType.K2220, CertType.K3220).contains(certType)) {
            callback(null, ClientError(ClientErrorCause.BadParameter, "certType must be K2220 or K3220"))
            return
        }
        // Used only to check that a private-key entry exists for the type's alias.
        val publicKey = KeyStore.getInstance("AndroidKeyStore").run {
            load(null)
            val entry = getEntry(
                if (certType == CertType.K2220) "com.kakao.sdk.cert.key" else "com.kakao.sdk.k3220.key",
                null,
            )
            (entry as? KeyStore.PrivateKeyEntry)?.certificate?.publicKey
        }
        if (publicKey == null) {
            callback(null, ClientError(ClientErrorCause.IllegalState, "Keypair is not generated"))
            return
        }

        if (!isSessionValid(certType)) {
            sessionCache.remove(certType.value)
            appCache.remove(storageKey(certType)).commit()

            callback(null, ClientError(ClientErrorCause.IllegalState, "Session is expired or not valid"))
            return
        }

        // Signs the UTF-8 bytes, so the same text always yields the same input bytes.
        val dataToBeSigned = data.toByteArray(Charsets.UTF_8)
        val signature = signData(certType, dataToBeSigned)

        callback(Base64.encodeToString(signature, Base64.NO_WRAP), null)
    }

    /**
     * Returns false if there is no cached session, if the alias holds no private-key entry, or if
     * the current time is after sessionEndAt. A current time equal to sessionEndAt still counts as
     * valid. Each false result also clears the session from memory and from the store.
     */
    private fun isSessionValid(certType: CertType): Boolean {
        var sessionValid = true
        val session = sessionCache[certType.value] ?: run {
            SdkLog.d("validation fail : session is null. request session info first")
            return false
        }

        val sessionEndDate = session.sessionEndAt

        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val entry = keyStore.getEntry(
            if (certType == CertType.K2220) "com.kakao.sdk.cert.key" else "com.kakao.sdk.k3220.key",
            null,
        )

        if (entry is KeyStore.PrivateKeyEntry) {
            val now = Date()
            val isSessionExpired = now > sessionEndDate
            if (isSessionExpired) {
                sessionValid = false
                // An expired session also invalidates its key
                KeyStore.getInstance("AndroidKeyStore").apply {
                    load(null)
                    deleteEntry(
                        if (certType == CertType.K2220) "com.kakao.sdk.cert.key" else "com.kakao.sdk.k3220.key"
                    )
                }
                // Forces getAttestationPublicKey to fetch a new pair, since the old key was just
                // deleted.
                publicKeyCache.remove(certType.value)
            }
        } else {
            sessionValid = false
        }
        if (!sessionValid) {
            sessionCache.remove(certType.value)
            appCache.remove(storageKey(certType)).commit()
            SdkLog.d("validation fail : session is expired ")
        }
        return sessionValid
    }

    /**
     * Throws ClientError IllegalState when the alias holds no private-key entry.
     */
    private fun signData(certType: CertType, data: ByteArray): ByteArray {
        return KeyStore.getInstance("AndroidKeyStore").run {
            load(null)
            val privatekey = getEntry(
                if (certType == CertType.K2220) "com.kakao.sdk.cert.key" else "com.kakao.sdk.k3220.key",
                null,
            )

            (privatekey as? KeyStore.PrivateKeyEntry)?.run {
                Signature.getInstance("SHA256withECDSA").apply {
                    initSign(privateKey)
                    update(data)
                }.sign()
            }
        } ?: throw ClientError(ClientErrorCause.IllegalState, "KeyPair is not generated")
    }

    companion object {

        /**
         * Throws IllegalArgumentException for other types and returns null when nothing is stored;
         * otherwise it parses the stored JSON into SessionInfo.
         */
        fun loadSession(store: PersistentKVStore, certType: CertType): SessionInfo? {
            require(setOf(CertType.K2220, CertType.K3220).contains(certType)) {
                "certType must be K2220 or K3220"
            }
            return store.getString(storageKey(certType))?.let {
                KakaoJson.fromJson(it, SessionInfo::class.java)
            }
        }

        /**
         * Returns a fixed key string for each allowed type and rejects all others.
         */
        fun storageKey(certType: CertType): String {
            require(setOf(CertType.K2220, CertType.K3220).contains(certType)) {
                "certType must be K2220 or K3220"
            }
            return if (certType == CertType.K2220) {
                "Y29tLmtha2FvLnNkay5jZXJ0LnNlc3Npb25faW5mbw=="
            } else {
                "Y29tLmtha2FvLnNkay5rMzIyMC5zZXNzaW9u"
            }
        }
    }

    /**
     * One instance per process, built on first getInstance with the default constructor arguments;
     * Kotlin's default lazy initialization is synchronized.
     */
    internal object Instance {
        fun getInstance(): CertSessionManager = INSTANCE_LAZY.value

        private val INSTANCE_LAZY: Lazy<CertSessionManager> = lazy(CertSessionManagerFactory)
    }

    private object CertSessionManagerFactory : Function0<CertSessionManager> {
        override fun invoke(): CertSessionManager = CertSessionManager()
    }
}
