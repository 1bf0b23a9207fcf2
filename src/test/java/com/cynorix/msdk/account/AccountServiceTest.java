/*
 * Checks the account services that follow login: Facebook friends, account info, the deletion
 * cool-down, reset, transfer codes and mockCPLogin. Each test starts as a fresh guest through
 * startLoggedIn, calls the manager and waits for the matching Unity callback with awaitMessage.
 * awaitMessage clears earlier messages, so one callback name can be awaited several times in a
 * row. Server state is set up or read through AccountRoutes.
 */
package com.cynorix.msdk.account;

import static com.cynorix.msdk.account.AccountTestSupport.awaitMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.cynorix.msdk.MSDKManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import msdkserver.AccountRoutes;

@RunWith(RobolectricTestRunner.class)
public class AccountServiceTest {

    private final MSDKAccountManager manager = MSDKAccountManager.getInstance();

    /** Friends updated through Facebook keep those who play too; get returns what was kept. */
    @Test
    public void facebookFriendsUpdateAndGet() throws Exception {
        Activity activity = AccountTestSupport.startLoggedIn();
        // The server's friend list for fb-me holds one friend who plays and one who never logs in.
        AccountRoutes.facebookFriends.put("fb-me", new JSONArray()
                .put(new JSONObject().put("open_id", "fb-pal").put("name", "Pal"))
                .put(new JSONObject().put("open_id", "fb-stranger").put("name", "Stranger")));
        manager.initFB(activity);
        // fb-pal logs in first, so the server knows it as a player; fb-me logs in after it and
        // becomes the account whose friends are updated.
        manager.loginWithThirdParty(activity, "FB", null);
        AccountTestSupport.answerFacebookLogin(activity, "fb-pal", null);
        awaitMessage("OnCallbackThirdPartyLogin");
        manager.loginWithThirdParty(activity, "FB", null);
        AccountTestSupport.answerFacebookLogin(activity, "fb-me", null);
        awaitMessage("OnCallbackThirdPartyLogin");

        // updateAccountFriends goes through the Facebook login activity again, so it is answered
        // as fb-me.
        manager.updateAccountFriends(activity, "FB");
        AccountTestSupport.answerFacebookLogin(activity, "fb-me", null);
        JSONArray updated = awaitMessage("OnCallbackUpdateFriends").getJSONArray("friends");
        // Only fb-pal is kept, because fb-stranger never logged in.
        assertEquals(1, updated.length());
        assertEquals("fb-pal", updated.getJSONObject(0).getString("InfoOpenID"));
        // Needs no answer from an activity; it returns what the update kept, here the friend named
        // Pal.
        manager.getAccountFriends("FB");
        assertEquals("Pal", awaitMessage("OnCallbackGetFriends").getJSONArray("friends").getJSONObject(0).getString("InfoName"));
    }

    @Test
    public void accountInfo() throws Exception {
        AccountTestSupport.startLoggedIn();
        // The Kakao binding gives the account exactly one third-party entry to check.
        manager.bindingThirdPartyKakao("kakao-info");
        AccountTestSupport.awaitBinding("KAKAO", true);
        manager.requestAccountInfo(null);
        JSONObject account = awaitMessage("OnCallbackAccountInfo").getJSONObject("msdkAccount");
        assertEquals(manager.getAccountID(), account.getString("accountID"));
        // 6 is the Kakao platform number, the same as the 6: prefix of Kakao binding keys.
        assertEquals(6, account.getJSONArray("accountTPInfos").getJSONObject(0).getInt("InfoPlatform"));
    }

    /** Deletion cool-down: submitted, shown in the status, revoked; a second revoke is refused. */
    @Test
    public void coolDownSubmitStatusAndRevoke() throws Exception {
        AccountTestSupport.startLoggedIn();
        // Submit, status and cancel all answer on OnCallbackAccountCDStatus; awaitMessage clears
        // between calls, which keeps the replies apart.
        manager.requestAccountToCD(null);
        assertEquals(0, awaitMessage("OnCallbackAccountCDStatus").getInt("resultCode"));
        manager.requestAccountCDStatus(null);
        JSONObject status = awaitMessage("OnCallbackAccountCDStatus").getJSONObject("msdkAccountCDStatus");
        // Right after the submit, state is 1 and period_left is above 0.
        assertEquals(1, status.getInt("state"));
        assertTrue(status.getInt("period_left") > 0);
        manager.requestAccountCancelCD(null);
        assertEquals(0, awaitMessage("OnCallbackAccountCDStatus").getInt("resultCode"));
        // A second cancel, with no cool-down pending, must return AccountRoutes.ERR_COOLING_STATE.
        manager.requestAccountCancelCD(null);
        assertEquals(AccountRoutes.ERR_COOLING_STATE, awaitMessage("OnCallbackAccountCDStatus").getInt("resultCode"));
    }

    /** A reset gives the device a new guest account. */
    @Test
    public void resetGivesANewAccount() throws Exception {
        AccountTestSupport.startLoggedIn();
        String before = manager.getAccountID();
        manager.accountReset();
        assertEquals(0, awaitMessage("OnCallbackAccountReset").getInt("resultCode"));
        // The new account must differ from the old one and be the one the server now maps to this
        // did.
        assertNotEquals(before, manager.getAccountID());
        assertEquals(AccountRoutes.accountByDid.get(MSDKManager.getInstance().getDid()), manager.getAccountID());
    }

    /** A transfer code brings another account's device back to the code's account, with its password only. */
    @Test
    public void transferCodeCreateQueryAndApply() throws Exception {
        AccountTestSupport.startLoggedIn();
        String account = manager.getAccountID();
        // secret-1 is the password that a later apply must give.
        manager.accountTransferCodeCreate("secret-1");
        String code = awaitMessage("OnCallbackAccountTransferCodeCreate")
                .getJSONObject("msdkAccountTransferCode").getString("transferCode");
        manager.accountTransferCodeQuery();
        assertEquals(code, awaitMessage("OnCallbackAccountTransferCodeQuery")
                .getJSONObject("msdkAccountTransferCode").getString("transferCode"));

        // The reset moves the device to another account, so the apply has to bring it back.
        manager.accountReset();
        awaitMessage("OnCallbackAccountReset");
        // The wrong password gives ERR_TRANSFER_PASSWORD, and the code still works on the next
        // try.
        manager.accountTransferCodeApply(code, "wrong");
        assertEquals(AccountRoutes.ERR_TRANSFER_PASSWORD,
                awaitMessage("OnCallbackAccountTransferCodeApply").getInt("resultCode"));
        manager.accountTransferCodeApply(code, "secret-1");
        JSONObject applied = awaitMessage("OnCallbackAccountTransferCodeApply");
        // A login by transfer code reports thirdParty as TCODE.
        assertEquals("TCODE", applied.getString("thirdParty"));
        assertEquals(account, applied.getString("accoundID"));
        assertEquals(account, manager.getAccountID());
    }

    /** The mock CP login verifies the signed token; its toast waits for the main thread. */
    @Test
    public void mockCpLoginVerifiesTheTokenAndToastsOnTheMainThread() throws Exception {
        AccountTestSupport.startLoggedIn();
        manager.mockCPLogin();
        // One 10 s deadline covers both waits below.
        long end = System.currentTimeMillis() + 10_000;
        // the answer posts its toast to the main thread's queue
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // The main looper has not been idled yet, so the queued toast is not shown.
        assertNull(ShadowToast.getLatestToast());
        // Each idle runs the queued tasks; the loop ends once a toast exists or the deadline
        // passes.
        while (ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("模拟CP登录成功", ShadowToast.getTextOfLatestToast());
    }
}
