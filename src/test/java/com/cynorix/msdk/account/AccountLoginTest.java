package com.cynorix.msdk.account;

import static com.cynorix.msdk.account.AccountTestSupport.awaitMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cynorix.msdk.account.callback.MSDKAccountInitCallback;
import com.google.android.gms.common.api.CommonStatusCodes;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

import msdkserver.AccountRoutes;
import msdkserver.MsdkServer;

@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest {

    /** The guest login by did, then a second init that takes the signed token from the cache. */
    @Test
    public void initLogsInAsGuestThenFromTheCachedToken() throws Exception {
        AccountTestSupport.startLoggedIn("did-guest-1");
        MSDKAccountManager manager = MSDKAccountManager.getInstance();
        String accountId = manager.getAccountID();
        assertEquals(AccountRoutes.accountByDid.get("did-guest-1"), accountId);
        int requests = MsdkServer.get().received("/account/v3/account-id").size();

        boolean[] initDone = new boolean[1];
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager.init(activity, "did-guest-1", new MSDKAccountInitCallback() {
            public void initCallbackSuccess() {
                initDone[0] = true;
            }

            public void initCallbackFailed(int code, String msg) {
            }
        });
        assertEquals(0, awaitMessage("OnCallbackLoginWithDid").getInt("resultCode"));
        assertTrue(initDone[0]);
        assertEquals(requests, MsdkServer.get().received("/account/v3/account-id").size());
        assertEquals(accountId, manager.getAccountID());
    }

    /** Facebook's login activity answers with a token; the server logs into the account bound to it. */
    @Test
    public void facebookLoginCompletedByTheLoginActivity() throws Exception {
        Activity activity = AccountTestSupport.startLoggedIn("did-fb-1");
        MSDKAccountManager manager = MSDKAccountManager.getInstance();
        manager.initFB(activity);
        manager.loginWithThirdParty(activity, "FB", null);

        AccountTestSupport.answerFacebookLogin(activity, "fb-user-1", Activity.RESULT_OK);
        JSONObject login = awaitMessage("OnCallbackThirdPartyLogin");
        assertEquals(0, login.getInt("resultCode"));
        assertEquals("FB", login.getString("thirdParty"));
        assertEquals(AccountRoutes.accountByBinding.get("2:fb-user-1"), login.getString("accoundID"));
        assertEquals(manager.getAccountID(), login.getString("accoundID"));
    }

    /** Google's sign-in activity answers with the account; its id token logs in. */
    @Test
    public void googleLoginCompletedBySignInActivity() throws Exception {
        Activity activity = AccountTestSupport.startLoggedIn("did-gp-1");
        MSDKAccountManager manager = MSDKAccountManager.getInstance();
        manager.initGoogle(activity, "local-google-client");
        manager.setGPLoginWithWeb(false);
        manager.loginWithThirdParty(activity, "GP", null);

        AccountTestSupport.answerGoogleSignIn(activity, "gp-user-1", CommonStatusCodes.SUCCESS);
        JSONObject login = awaitMessage("OnCallbackThirdPartyLogin");
        assertEquals(0, login.getInt("resultCode"));
        assertEquals("GP", login.getString("thirdParty"));
        assertEquals(AccountRoutes.accountByBinding.get("3:gp-user-1"), login.getString("accoundID"));
        assertEquals("google-id-token-gp-user-1",
                MsdkServer.get().received("/switch-to/google").get(0).json.getString("identity_token"));
    }
}
