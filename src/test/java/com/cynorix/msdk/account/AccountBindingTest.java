/*
 * Checks binding and unbinding of each third-party sign-in on the logged-in account. A test starts
 * the platform's sign-in, answers it as the platform would, waits for the
 * OnCallbackThirdPartyBinding message and then reads AccountRoutes.accountByBinding to check the
 * server side. Binding keys are a platform number, a colon and the open id: 2 for FB, 3 for GP, 4
 * for TIKTOK, 5 for DISCORD and 6 for KAKAO. Unbinding repeats the same sign-in answer, and
 * afterwards the key must be gone.
 */
package com.cynorix.msdk.account;

import static com.cynorix.msdk.account.AccountTestSupport.awaitBinding;
import static com.cynorix.msdk.account.AccountTestSupport.awaitMessage;
import static com.cynorix.msdk.account.AccountTestSupport.deepLink;
import static com.cynorix.msdk.account.AccountTestSupport.nextStartedUri;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import msdkserver.AccountRoutes;

@RunWith(RobolectricTestRunner.class)
public class AccountBindingTest {

    /**
     * Read from getInstance once per test instance; startLoggedIn in each test then gives it a new
     * guest account.
     */
    private final MSDKAccountManager manager = MSDKAccountManager.getInstance();

    /**
     * The account id the server holds for a binding key, or null once it is unbound.
     */
    private String boundTo(String key) {
        return AccountRoutes.accountByBinding.get(key);
    }

    @Test
    public void facebookBindAndUnbind() throws Exception {
        Activity activity = AccountTestSupport.startLoggedIn();
        manager.initFB(activity);
        manager.bindingThirdParty(activity, "FB", null);
        // Answers the Facebook login activity that bindingThirdParty started; a null error makes
        // it a token result.
        AccountTestSupport.answerFacebookLogin(activity, "fb-bind-1", null);
        assertEquals("fb-bind-1", awaitBinding("FB", true).getJSONObject("accountInfoFB").getString("InfoOpenID"));
        // The server's binding must point at the current account id, not merely report success.
        assertEquals(manager.getAccountID(), boundTo("2:fb-bind-1"));

        manager.unBindingThirdParty(activity, "FB", null);
        // Unbinding also goes through the Facebook login screen, so it needs an answer of its own.
        AccountTestSupport.answerFacebookLogin(activity, "fb-bind-1", null);
        awaitBinding("FB", false);
        assertNull(boundTo("2:fb-bind-1"));
    }

    @Test
    public void googleBindAndUnbind() throws Exception {
        Activity activity = AccountTestSupport.startLoggedIn();
        manager.initGoogle(activity, "local-google-client");
        manager.bindingThirdParty(activity, "GP", null);
        AccountTestSupport.answerGoogleSignIn(activity, "gp-bind-1", CommonStatusCodes.SUCCESS);
        awaitBinding("GP", true);
        assertEquals(manager.getAccountID(), boundTo("3:gp-bind-1"));

        manager.unBindingThirdParty(activity, "GP", null);
        AccountTestSupport.answerGoogleSignIn(activity, "gp-bind-1", CommonStatusCodes.SUCCESS);
        awaitBinding("GP", false);
        assertNull(boundTo("3:gp-bind-1"));
    }

    /** A cancelled Google bind is a failed bind, not a failed login. */
    @Test
    public void cancelledGoogleBindFailsOnlyTheBind() throws Exception {
        Activity activity = AccountTestSupport.startLoggedIn();
        manager.initGoogle(activity, "local-google-client");
        manager.bindingThirdParty(activity, "GP", null);
        // A 12501 status carries no account, only the failed status.
        AccountTestSupport.answerGoogleSignIn(activity, "gp-cancel", 12501);

        JSONObject result = awaitMessage("OnCallbackThirdPartyBinding");
        assertEquals(-2, result.getInt("resultCode"));
        // No message sent to OnCallbackThirdPartyLogin may appear; the payload is the assertion's
        // message.
        for (String[] m : UnityPlayer.getMessages()) {
            assertFalse(m[2], "OnCallbackThirdPartyLogin".equals(m[1]));
        }
    }

    @Test
    public void tiktokBindAndUnbind() throws Exception {
        Activity activity = AccountTestSupport.startLoggedIn();
        AccountTestSupport.installTikTok(activity);
        manager.initTT(activity);
        // One redirect intent with code tt-bind-1 answers both the bind and the later unbind.
        Intent answer = new Intent(Intent.ACTION_VIEW, Uri.parse("comprivotixunityplugin://tiktokoauth?code=tt-bind-1"));
        manager.bindingThirdParty(activity, "TIKTOK", null);
        // The redirect reaches the SDK through performIntent, not through onActivityResult.
        manager.performIntent(answer);
        awaitBinding("TIKTOK", true);
        assertEquals(manager.getAccountID(), boundTo("4:tt-bind-1"));

        manager.unBindingThirdParty(activity, "TIKTOK", null);
        manager.performIntent(answer);
        awaitBinding("TIKTOK", false);
        assertNull(boundTo("4:tt-bind-1"));
    }

    /** Discord binds through its oauth page; a later login carries the Discord info too. */
    @Test
    public void discordBindAndUnbindByDeepLink() throws Exception {
        Activity activity = AccountTestSupport.startLoggedIn();
        manager.bindingThirdParty(activity, "DISCORD", null);
        // nextStartedUri reads the oauth page the bind opened, and deepLink copies that page's
        // state parameter into the return link.
        manager.performIntent(deepLink("discordoauth", "dc-bind-1", nextStartedUri(activity)));
        awaitBinding("DISCORD", true);

        // A Facebook binding and then a Facebook login are made so that a login result exists in
        // which to find the Discord binding.
        manager.initFB(activity);
        manager.bindingThirdParty(activity, "FB", null);
        AccountTestSupport.answerFacebookLogin(activity, "fb-dc-1", null);
        awaitBinding("FB", true);
        manager.loginWithThirdParty(activity, "FB", null);
        AccountTestSupport.answerFacebookLogin(activity, "fb-dc-1", null);
        // The login result must carry the Discord binding made earlier in this test.
        JSONObject login = awaitMessage("OnCallbackThirdPartyLogin");
        assertEquals("dc-bind-1", login.getJSONObject("accountInfoDiscord").getString("InfoOpenID"));

        manager.unBindingThirdParty(activity, "DISCORD", null);
        // The unbind opens the page again, so a fresh uri and state are read.
        manager.performIntent(deepLink("discordoauth", "dc-bind-1", nextStartedUri(activity)));
        awaitBinding("DISCORD", false);
        assertNull(boundTo("5:dc-bind-1"));
    }

    @Test
    public void kakaoBindAndUnbindByToken() throws Exception {
        AccountTestSupport.startLoggedIn();
        // Kakao binds from a token passed in directly, with no activity to answer; the token
        // string becomes the open id in the key 6:kakao-token-1.
        manager.bindingThirdPartyKakao("kakao-token-1");
        awaitBinding("KAKAO", true);
        assertEquals(manager.getAccountID(), boundTo("6:kakao-token-1"));

        manager.unBindingThirdPartyKakao("kakao-token-1");
        awaitBinding("KAKAO", false);
        assertNull(boundTo("6:kakao-token-1"));
    }
}
