package com.privotix.unityplugin;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.unity3d.player.UnityPlayer;
import com.weltara.sdk.Utile;

import org.json.JSONObject;

/**
 * Google Play sign-in of the plug-in's social module. Nothing in this tree starts its sign-in, which
 * the game asks for with request code RC_SIGN_IN; MobaGameUnityActivity hands it every activity
 * result, and it answers that one request: Unity's "SocialGooglePlay" object gets OnSignInResult with
 * {"code":0,"id":...,"displayName":...} when signed in, or {"code":<status code>} when not.
 */
public class SocialGooglePlay {
    private static final String TAG = "SocialGooglePlay";
    private static final int RC_SIGN_IN = 9001;

    public static void OnActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != RC_SIGN_IN) {
            return;
        }
        JSONObject result = new JSONObject();
        try {
            try {
                GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
                result.put("code", 0);
                result.put("id", account.getId());
                result.put("displayName", account.getDisplayName());
            } catch (ApiException e) {
                result.put("code", e.getStatusCode());
            }
        } catch (Throwable e) {
            if (Utile.isDebug()) Utile.LogError(TAG, "OnActivityResult, Throwable: " + e.toString());
        }
        UnityPlayer.UnitySendMessage("SocialGooglePlay", "OnSignInResult", result.toString());
    }
}
