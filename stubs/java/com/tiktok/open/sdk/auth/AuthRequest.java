// Stand-in for the TikTok open SDK's AuthRequest (auth): the SDK is not served by the registry.
// Holds the authorisation request and writes it into the extras the TikTok app reads.
package com.tiktok.open.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

import com.tiktok.open.sdk.auth.utils.PKCEUtils;

public class AuthRequest {

    static final int TYPE_AUTH_REQUEST = 1;

    final String clientKey;
    final String scope;
    final String redirectUri;
    final String codeVerifier;
    final String state;
    final String language;

    public AuthRequest(String clientKey, String scope, String redirectUri, String codeVerifier,
                       String state, String language) {
        this.clientKey = clientKey;
        this.scope = scope;
        this.redirectUri = redirectUri;
        this.codeVerifier = codeVerifier;
        this.state = state;
        this.language = language;
    }

    boolean validate() {
        return !TextUtils.isEmpty(clientKey) && !TextUtils.isEmpty(scope)
                && !TextUtils.isEmpty(redirectUri) && !TextUtils.isEmpty(codeVerifier);
    }

    String codeChallenge() {
        return PKCEUtils.INSTANCE.generateCodeChallenge(codeVerifier);
    }

    Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt(AuthResponse.KEY_TYPE, TYPE_AUTH_REQUEST);
        bundle.putString("_bytedance_params_client_key", clientKey);
        bundle.putString(AuthResponse.KEY_STATE, state);
        bundle.putString("_bytedance_params_scope", scope.replace(" ", ""));
        bundle.putString("language", language);
        bundle.putString("_bytedance_params_redirect_uri", redirectUri);
        bundle.putString("_bytedance_params_code_challenge", codeChallenge());
        return bundle;
    }
}
