package com.cynorix.msdk.account;

import static com.cynorix.msdk.account.AccountTestSupport.awaitMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cynorix.msdk.account.callback.MSDKAccountInitCallback;
import com.unity3d.player.UnityPlayer;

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
}
