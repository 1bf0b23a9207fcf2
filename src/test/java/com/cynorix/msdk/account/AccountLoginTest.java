/*
 * Checks each way of logging in to an account: the guest login by did, the cached-token login on a
 * second init, and third-party logins through the Facebook, Google and TikTok apps or the web
 * oauth pages. Each test starts as a fresh guest, starts a login and answers it as the platform
 * would. awaitLogin then compares the login message with the server's binding table and the
 * manager's current account id. MsdkServer's request log shows what the SDK sent.
 */
package com.cynorix.msdk.account;

import static com.cynorix.msdk.account.AccountTestSupport.awaitMessage;
import static com.cynorix.msdk.account.AccountTestSupport.deepLink;
import static com.cynorix.msdk.account.AccountTestSupport.nextStartedUri;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.cynorix.msdk.MSDKManager;
import com.cynorix.msdk.account.callback.MSDKAccountInitCallback;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.tiktok.open.sdk.auth.utils.PKCEUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import msdkserver.AccountRoutes;
import msdkserver.MsdkServer;

@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest {

    private final MSDKAccountManager manager = MSDKAccountManager.getInstance();

    /**
     * Fails unless resultCode is 0, thirdParty matches, and accoundID equals both the account the
     * server bound to bindingKey and the manager's current account id.
     */
    private static JSONObject awaitLogin(String thirdParty, String bindingKey) throws Exception {
        JSONObject login = awaitMessage("OnCallbackThirdPartyLogin");
        assertEquals(login.toString(), 0, login.getInt("resultCode"));
        assertEquals(thirdParty, login.getString("thirdParty"));
        assertEquals(AccountRoutes.accountByBinding.get(bindingKey), login.getString("accoundID"));
        assertEquals(MSDKAccountManager.getInstance().getAccountID(), login.getString("accoundID"));
        return login;
    }

    /** The guest login by did, then a second init that takes the signed token from the cache. */
    @Test
    public void initLogsInAsGuestThenFromTheCachedToken() throws Exception {
        AccountTestSupport.startLoggedIn();
        String did = MSDKManager.getInstance().getDid();
        String accountId = manager.getAccountID();
        assertEquals(AccountRoutes.accountByDid.get(did), accountId);
        // Counts the account-id requests so far, so the second init can be shown to send none.
        int requests = MsdkServer.get().received("/account/v3/account-id").size();

        // A one-slot array, so the anonymous callback can set the flag.
        boolean[] initDone = new boolean[1];
        // A new activity with the same did; the token cached by the first login is used.
        manager.init(Robolectric.buildActivity(Activity.class).setup().get(), did, new MSDKAccountInitCallback() {
            public void initCallbackSuccess() {
                initDone[0] = true;
            }

            public void initCallbackFailed(int code, String msg) {
            }
        });
        assertEquals(0, awaitMessage("OnCallbackLoginWithDid").getInt("resultCode"));
        // initCallbackSuccess must already have run when the login message arrives.
        assertTrue(initDone[0]);
        // The count is unchanged, so the second init made no account-id request.
        assertEquals(requests, MsdkServer.get().received("/account/v3/account-id").size());
        assertEquals(accountId, manager.getAccountID());
    }

    /** Facebook's login activity answers with a token; the server logs into the account bound to it. */
    @Test
    public void facebookLoginCompletedByTheLoginActivity() throws Exception {
        Activity activity = AccountTestSupport.startLoggedIn();
        manager.initFB(activity);
        manager.loginWithThirdParty(activity, "FB", null);

        AccountTestSupport.answerFacebookLogin(activity, "fb-user-1", null);
        awaitLogin("FB", "2:fb-user-1");
    }

    /** Google's sign-in activity answers with the account; its id token logs in. */
    @Test
    public void googleLoginCompletedBySignInActivity() throws Exception {
        Activity activity = AccountTestSupport.startLoggedIn();
        manager.initGoogle(activity, "local-google-client");
        manager.loginWithThirdParty(activity, "GP", null);

        AccountTestSupport.answerGoogleSignIn(activity, "gp-user-1", CommonStatusCodes.SUCCESS);
        awaitLogin("GP", "3:gp-user-1");
        // The id token built from the Google id in answerGoogleSignIn is what the SDK sent to
        // /switch-to/google.
        assertEquals("google-id-token-gp-user-1",
                MsdkServer.get().received("/switch-to/google").get(0).json.getString("identity_token"));
    }

    /** TikTok's authorisation screen gets the PKCE challenge and answers on the redirect uri. */
    @Test
    public void tiktokLoginCompletedByTheRedirect() throws Exception {
        Activity activity = AccountTestSupport.startLoggedIn();
        AccountTestSupport.installTikTok(activity);
        manager.initTT(activity);
        manager.loginWithThirdParty(activity, "TIKTOK", null);

        // Popping the started activity for result also takes it out of Robolectric's queue of
        // started activities.
        Intent auth = shadowOf(activity).getNextStartedActivityForResult().intent;
        // installTikTok put this package on the device, and the auth intent is addressed to it.
        assertEquals("com.zhiliaoapp.musically", auth.getComponent().getPackageName());
        manager.performIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("comprivotixunityplugin://tiktokoauth?code=tt-user-1&scopes=user.info.basic")));
        awaitLogin("TIKTOK", "4:tt-user-1");
        // The verifier the SDK sent to the server must hash to the challenge the auth screen got,
        // which ties the token exchange to this authorisation.
        String verifier = MsdkServer.get().received("/switch-to/tiktok").get(0).json.getString("code_verifier");
        assertEquals(auth.getStringExtra("_bytedance_params_code_challenge"),
                PKCEUtils.INSTANCE.generateCodeChallenge(verifier));
    }

    /** The Facebook web login opens the oauth page and completes on its deep link. */
    @Test
    public void facebookWebLoginCompletedByTheDeepLink() throws Exception {
        Activity activity = AccountTestSupport.startLoggedIn();
        // The web login needs no initFB; the oauth page is opened as a started activity instead of
        // the login activity.
        manager.setFBLoginWithWeb(true);
        manager.loginWithThirdParty(activity, "FB", null);

        Uri page = nextStartedUri(activity);
        // This client_id is the app_id that startFacebook registered through the facebookads
        // channel.
        assertEquals("local-facebook-app", page.getQueryParameter("client_id"));
        manager.performIntent(deepLink("facebookoauth", "fbweb-user-1", page));
        awaitLogin("FB", "2:fbweb-user-1");
    }

    /** The Google web login opens the oauth page and completes on its deep link. */
    @Test
    public void googleWebLoginCompletedByTheDeepLink() throws Exception {
        Activity activity = AccountTestSupport.startLoggedIn();
        manager.setGPLoginWithWeb(true);
        manager.loginWithThirdParty(activity, "GP", null);

        Uri page = nextStartedUri(activity);
        assertEquals("local-google-client", page.getQueryParameter("client_id"));
        // The host googleplayoauth routes the link to the Google web login.
        manager.performIntent(deepLink("googleplayoauth", "gpweb-user-1", page));
        awaitLogin("GP", "3:gpweb-user-1");
    }

    /** A Facebook error on the login that asks for friends is told to the game as a failed login. */
    @Test
    public void facebookErrorOnFriendsLoginFailsTheLogin() throws Exception {
        Activity activity = AccountTestSupport.startLoggedIn();
        manager.initFB(activity);
        // The friends variant of login; an error answer must fail it just as it would a plain
        // login.
        manager.loginWithThirdPartyFriends(activity, "FB", null);

        AccountTestSupport.answerFacebookLogin(activity, "fb-user-err", "login refused");
        JSONObject login = awaitMessage("OnCallbackThirdPartyLogin");
        // -1 for a failed login, where the cancelled Google bind gives -2.
        assertEquals(-1, login.getInt("resultCode"));
        assertEquals("FB", login.getString("thirdParty"));
    }
}
