/*
 * Supplies the cert flow's signing key pair from the Android keystore and chooses the alias from
 * the cert type. getKeyPair first looks for a private-key entry under that alias and rebuilds the
 * pair from the entry's certificate. Only when no such entry exists does it generate a key, and
 * the keystore keeps that key under the same alias for the next call. Any keystore or generator
 * failure is rethrown as a ClientError.
 */
package com.kakao.sdk.cert.callback;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.kakao.sdk.auth.model.CertType;
import com.kakao.sdk.common.model.ClientError;
import com.kakao.sdk.common.model.ClientErrorCause;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.spec.ECGenParameterSpec;

/**
 * The EC P-256 signing key of each cert type in AndroidKeyStore: K2220 under its own alias, any
 * other type under the k3220 alias. An existing key is returned, otherwise one is generated.
 */
public final class KeyPairProvider {
    private KeyPairProvider() {
    }

    public static KeyPair getKeyPair(CertType certType) {
        final String alias = certType == CertType.K2220 ? "com.kakao.sdk.cert.key" : "com.kakao.sdk.k3220.key";
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore must be loaded before any lookup, and it takes no stream or
            // password, hence null.
            keyStore.load(null);
            KeyStore.Entry entry = keyStore.getEntry(alias, null);
            // A missing entry, or an entry of any other kind, falls through to generation.
            if (entry instanceof KeyStore.PrivateKeyEntry) {
                KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry) entry;
                return new KeyPair(keyEntry.getCertificate().getPublicKey(), keyEntry.getPrivateKey());
            }

            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .build());
            return generator.generateKeyPair();
        } catch (Exception e) {
            ClientError error = new ClientError(ClientErrorCause.IllegalState, "Failed to get key pair");
            // initCause keeps the original keystore exception reachable from the thrown
            // ClientError.
            error.initCause(e);
            throw error;
        }
    }
}
