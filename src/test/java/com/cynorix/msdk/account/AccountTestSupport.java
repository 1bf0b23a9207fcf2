/*
 * Plays the game and the sign-in services for the account tests. startLoggedIn brings the SDK up
 * through SdkRun, registers Facebook and logs a fresh guest account in; awaitMessage and
 * awaitBinding pump the main looper and read what the SDK sent to the MSDKAccountManager game
 * object. The answer methods pop the next activity started for result and pass
 * MSDKAccountManager.onActivityResult the reply Facebook's or Google's screen would give, with the
 * same request code. nextStartedUri and deepLink do the same job for web oauth pages. Each started
 * activity is popped once, so starts must be answered in the order they happen.
 */
package com.cynorix.msdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.cynorix.msdk.MSDKManager;
import com.cynorix.msdk.SdkRun;
import com.cynorix.msdk.analytics.AnalyticsManager;
import com.cynorix.msdk.core.platform.ShareDeviceUtils;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/** The game's and the sign-in services' side of the account tests. */
final class AccountTestSupport {

    /**
     * The Unity game object whose messages awaitMessage picks out.
     */
    static final String GAME_OBJECT = "MSDKAccountManager";

    private AccountTestSupport() {
    }

    /**
     * The game's start: MSDKManager.init (the did comes from the did service), then the account
     * init with that did; the device then resets to a new guest account of its own for the test.
     */
    static Activity startLoggedIn() throws Exception {
        Activity activity = SdkRun.start(false);
        MSDKManager sdk = MSDKManager.getInstance();
        // The account init needs the did, which is only set some time after MSDKManager.init
        // returns.
        SdkRun.until("the did", () -> !sdk.getDid().isEmpty());
        startFacebook();
        MSDKAccountManager manager = MSDKAccountManager.getInstance();
        // Both web-login flags are reset here, since tests set them to true on the getInstance
        // manager.
        manager.setFBLoginWithWeb(false);
        manager.setGPLoginWithWeb(false);
        // With the cached account and token cleared, this init logs in by did instead of reusing a
        // token.
        ShareDeviceUtils.getInstance().clearAccountAndToken();
        // Earlier messages are dropped, so awaitMessage finds this init's reply.
        UnityPlayer.clearMessages();
        manager.init(activity, sdk.getDid(), null);
        assertEquals(0, awaitMessage("OnCallbackLoginWithDid").getInt("resultCode"));
        // The reset gives each test its own new guest account, so bindings made by other tests are
        // not on it.
        manager.accountReset();
        assertEquals(0, awaitMessage("OnCallbackAccountReset").getInt("resultCode"));
        return activity;
    }

    /**
     * The first message to the account GameObject's method, waited for up to ten seconds; the
     * messages so far are cleared.
     */
    static JSONObject awaitMessage(String method) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            // The main looper is idled each round, so posted callbacks run before the messages are
            // scanned.
            shadowOf(Looper.getMainLooper()).idle();
            for (String[] m : UnityPlayer.getMessages()) {
                if (GAME_OBJECT.equals(m[0]) && method.equals(m[1])) {
                    // Clears every message, including those for other methods, so a later wait for
                    // the same method sees only newer ones.
                    UnityPlayer.clearMessages();
                    return new JSONObject(m[2]);
                }
            }
            Thread.sleep(20);
        }
        // fail throws, so the return below it is never reached.
        fail("no " + method + " message");
        return null;
    }

    /** Awaits the binding result and checks it succeeded for this platform and direction. */
    static JSONObject awaitBinding(String thirdParty, boolean isBinding) throws Exception {
        JSONObject result = awaitMessage("OnCallbackThirdPartyBinding");
        // The whole payload is the failure text, so it is shown when resultCode is not 0.
        assertEquals(result.toString(), 0, result.getInt("resultCode"));
        assertEquals(thirdParty, result.getString("thirdParty"));
        assertEquals(isBinding, result.getBoolean("isBinding"));
        return result;
    }

    /** The uri of the next activity the game's activity started (a browser or a sign-in app). */
    static Uri nextStartedUri(Activity activity) {
        // Pops the next started activity, so each call sees a different one; getData is the page
        // or app uri.
        return shadowOf(activity).getNextStartedActivity().getData();
    }

    /** The oauth page's deep link back into the game, for the state the sign-in page was opened with. */
    static Intent deepLink(String host, String code, Uri page) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("comprivotixunityplugin://" + host + "?code=" + code
                + "&result=0&state=" + page.getQueryParameter("state")));
    }

    /** The TikTok app on the device. */
    static void installTikTok(Activity activity) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.zhiliaoapp.musically";
        // The package is registered in Robolectric's shadow package manager, so a lookup by that
        // name finds it.
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /**
     * Facebook set up as the game does, through the facebookads analytics channel; the executor
     * stands in for Facebook's servers, so they are not reached.
     */
    private static void startFacebook() {
        // This executor drops every task, so Facebook's background work never runs.
        FacebookSdk.setExecutor(task -> { });
        // The app_id given here is the client_id later seen on the Facebook web login page.
        AnalyticsManager.getInstance().init("facebookads",
                "{\"app_id\":\"local-facebook-app\",\"client_token\":\"local-client-token\"}");
    }

    /**
     * Answers the login activity LoginManager started, as Facebook's login screen does: with the
     * user's token (and the profile the SDK then holds), or with an error when error is not null.
     */
    static void answerFacebookLogin(Activity activity, String userId, String error) {
        // Pops the intent LoginManager started, so its request and request code can be reused.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The request is read back from that intent, so the result is built for the same request.
        LoginClient.Request request = started.intent.getBundleExtra(LoginFragment.REQUEST_KEY)
                .getParcelable(LoginFragment.EXTRA_REQUEST);
        AccessToken token = new AccessToken("fb-token-" + userId, "local-facebook-app", userId,
                Arrays.asList("public_profile", "email", "user_friends"), null, null,
                AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        // The profile's id and name are both userId, the same user as the token's.
        Profile.setCurrentProfile(new Profile(userId, "", "", "", userId, null));
        // A non-null error becomes both the error type and the message; null gives a token result.
        LoginClient.Result result = error == null
                ? LoginClient.Result.Companion.createTokenResult(request, token)
                : LoginClient.Result.Companion.createErrorResult(request, error, error);
        // RESULT_OK is sent even on error, because the failure travels inside the
        // LoginClient.Result.
        MSDKAccountManager.getInstance().onActivityResult(started.requestCode, Activity.RESULT_OK,
                new Intent().putExtra(LoginFragment.RESULT_KEY, result));
    }

    /**
     * Answers the sign-in activity the Google client started, as Google's sign-in screen does:
     * the signed-in account, or only a failed status (12501: the user cancelled).
     */
    static void answerGoogleSignIn(Activity activity, String googleId, int statusCode) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The status is always added; for 12501 it is the only extra.
        Intent data = new Intent().putExtra("googleSignInStatus", new Status(statusCode));
        if (statusCode == CommonStatusCodes.SUCCESS) {
            // Google's own stored form of a signed-in account.
            data.putExtra("googleSignInAccount", GoogleSignInAccount.zab(new JSONObject()
                    .put("id", googleId).put("tokenId", "google-id-token-" + googleId)
                    .put("expirationTime", System.currentTimeMillis() / 1000 + 3600)
                    .put("obfuscatedIdentifier", googleId).put("grantedScopes", new JSONArray()).toString()));
        }
        // As with Facebook, RESULT_OK is sent even for a failed status.
        MSDKAccountManager.getInstance().onActivityResult(started.requestCode, Activity.RESULT_OK, data);
    }
}
