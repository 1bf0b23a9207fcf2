// Stand-in for the TikTok open SDK's AuthApi (auth): the SDK is not served by the registry.
// authorize opens TikTok's authorisation screen with the request's extras (or the web
// authorisation page when TikTok is not installed); the answer comes back on the redirect uri.
package com.tiktok.open.sdk.auth;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.tiktok.open.sdk.core.appcheck.TikTokAppCheckUtil;

public class AuthApi {

    /**
     * This stub has only TikTokApp, while the library also offers ChromeTab.
     */
    public enum AuthMethod {
        TikTokApp
    }

    private static final String AUTH_ACTIVITY = "openauthorize.AwemeAuthorizedActivity";
    private static final String WEB_AUTH_URL = "https://www.tiktok.com/v2/auth/authorize/";

    private final Activity activity;

    public AuthApi(Activity activity) {
        this.activity = activity;
    }

    /**
     * This stub ignores authMethod and picks app or web only by whether TikTok is installed, while
     * the library chooses the flow by the method it is given.
     */
    public boolean authorize(AuthRequest request, AuthMethod authMethod) {
        if (!request.validate()) {
            return false;
        }
        String tiktokPackage = TikTokAppCheckUtil.INSTANCE.getInstalledTikTokApp(activity);
        Intent intent;
        if (tiktokPackage != null) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setComponent(new ComponentName(tiktokPackage, tiktokPackage + "." + AUTH_ACTIVITY));
            intent.putExtras(request.toBundle());
        } else {
            Uri.Builder uri = Uri.parse(WEB_AUTH_URL).buildUpon()
                    .appendQueryParameter("response_type", "code")
                    .appendQueryParameter("redirect_uri", request.redirectUri)
                    .appendQueryParameter("client_key", request.clientKey)
                    .appendQueryParameter("scope", request.scope.replace(" ", ""))
                    .appendQueryParameter("code_challenge", request.codeChallenge());
            if (request.state != null) {
                uri.appendQueryParameter("state", request.state);
            }
            intent = new Intent(Intent.ACTION_VIEW, uri.build());
        }
        try {
            activity.startActivityForResult(intent, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public AuthResponse getAuthResponseFromIntent(Intent intent, String redirectUrl) {
        if (intent == null) {
            return null;
        }
        Uri data = intent.getData();
        Bundle extras = intent.getExtras();
        if (data != null && data.toString().startsWith(redirectUrl)) {
            return AuthResponse.fromRedirectUri(data);
        } else if (extras != null && extras.getInt(AuthResponse.KEY_TYPE) == AuthResponse.TYPE_AUTH_RESPONSE) {
            return AuthResponse.fromBundle(extras);
        }
        return null;
    }
}
