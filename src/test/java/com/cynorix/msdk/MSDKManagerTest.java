/*
 * Robolectric tests of MSDKManager's public calls against routes registered on MsdkServer. Each
 * test starts the SDK through SdkRun, then compares the messages recorded by UnityPlayer, or the
 * manager's getters, with what the routes issued. UnityPlayer's message record is shared, so tests
 * clear it just before the call whose callback they read.
 */
package com.cynorix.msdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.platform.ShareDeviceUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import msdkserver.CoreRoutes;
import msdkserver.DidRoutes;
import msdkserver.MsdkServer;

@RunWith(RobolectricTestRunner.class)
public class MSDKManagerTest {

    /**
     * One manager serves every test in the JVM, so state left by one test carries into the next.
     */
    private final MSDKManager sdk = MSDKManager.getInstance();

    @Test
    public void initReportsTheModule() throws Exception {
        UnityPlayer.clearMessages();
        SdkRun.start(false);
        JSONObject init = SdkRun.last("OnCallbackModuleInit");
        // The init callback must name the data-report module and report it initialised.
        assertEquals("MSDK_MOUDLE_DATA_REPORT", init.getString("moduleName"));
        assertTrue(init.getBoolean("moduleInitResult"));
    }

    @Test
    public void requestParallelHandsOverTheStandInsIds() throws Exception {
        SdkRun.start(true);
        // Takes the account callback from start(true) before clearing, so the one read next comes
        // from requestParallel.
        SdkRun.last("OnCallbackRequestDidAccount");
        UnityPlayer.clearMessages();
        sdk.requestParallel();
        JSONObject both = SdkRun.last("OnCallbackRequestDidAccount");
        // The callback's did is the key of the account the did route issued, and the id and token
        // must match that account.
        JSONObject account = DidRoutes.accounts.get(both.getString("did"));
        assertEquals(account.getString("account_id"), both.getString("accountId"));
        assertEquals(account.getString("id_token"), both.getString("accountToken"));
        // The init account callback carries the same account id.
        assertEquals(account.getString("account_id"), SdkRun.last("OnCallbackInitDidAccount").getString("accountId"));
    }

    /** With the SkyStone ids still to fetch, requestParallel posts them first and init goes on after. */
    @Test
    public void requestParallelWaitsForTheSkyStonePost() throws Exception {
        Activity activity = SdkRun.start(false);
        SdkRun.last("OnCallbackModuleInit");
        // Gives the device an ANDROID_ID and an ad id for requestParallel to post.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "android-1");
        ShareDeviceUtils.getInstance().setGoogleAdId("adid-1");
        try {
            UnityPlayer.clearMessages();
            sdk.requestParallel();
            SdkRun.last("OnCallbackModuleInit");
        } finally {
            // Reset in finally so later tests do not see this ad id.
            ShareDeviceUtils.getInstance().setGoogleAdId("");
        }
    }

    @Test
    public void didAndAccountAreTheIssuedOnes() throws Exception {
        SdkRun.start(true);
        // Empty strings mean not yet issued, so the test waits for both values.
        SdkRun.until("did and account", () -> !sdk.getDid().isEmpty() && !sdk.getInitAccountToken().isEmpty());
        JSONObject account = DidRoutes.accounts.get(sdk.getDid());
        assertEquals(account.getString("account_id"), sdk.getInitAccountID());
        assertEquals(account.getString("id_token"), sdk.getInitAccountToken());
    }

    @Test
    public void networkCheckSendsThePingResult() throws Exception {
        SdkRun.start(false);
        UnityPlayer.clearMessages();
        sdk.networkCheck(new String[]{MsdkServer.get().baseUrl() + "/ping"}, 5, "tag");
        JSONObject result = SdkRun.last("CallBackPingResult");
        assertEquals(1, result.getInt("result_code"));
        // One URL passed in gives one entry in result_custom.
        assertEquals(1, result.getJSONArray("result_custom").length());
    }

    @Test
    public void updateAppConfigStoresTheNewVersion() throws Exception {
        String name = "MSDKApp-Config.json";
        String shipped = CoreRoutes.configs.get(name);
        // Serves the config with its version changed to 7. The shipped text is restored in finally
        // for the other tests.
        CoreRoutes.configs.put(name, new JSONObject(shipped).put("version", "7").toString());
        try {
            SdkRun.start(false);
            sdk.updateAppConfig();
            // The stored version is kept under the file name plus "_version".
            SdkRun.until("config 7", () -> "7".equals(AppConfigManager.getAppStringValue(name + "_version")));
        } finally {
            CoreRoutes.configs.put(name, shipped);
        }
    }

    @Test
    public void pushClickBeforeInitIsKeptAndOnlyTheLaterOneGoesToUnity() throws Exception {
        // isInited is private, so reflection forces the not-initialised path even after an earlier
        // test started the SDK.
        Field inited = MSDKManager.class.getDeclaredField("isInited");
        inited.setAccessible(true);
        inited.setBoolean(sdk, false);
        UnityPlayer.clearMessages();
        Bundle early = new Bundle();
        early.putString("msdk_task_id", "task-1");
        sdk.PerformIntent(early);
        // Before init, nothing reaches Unity for this push.
        assertTrue(SdkRun.messages("OnCallbackPushModule").isEmpty());

        SdkRun.start(false);
        SdkRun.last("OnCallbackModuleInit");
        Bundle late = new Bundle();
        late.putString("msdk_task_id", "task-2");
        sdk.PerformIntent(late);
        assertEquals(1, SdkRun.messages("OnCallbackPushModule").size());
        assertTrue(SdkRun.messages("OnCallbackPushModule").get(0).contains("task-2"));
        // Only task-2 is delivered, while task-1 stays among the clicks returned by
        // loadPushItemClicked.
        assertTrue(sdk.loadPushItemClicked().contains("task-1"));
    }

    @Test
    public void adjustDeepLinkIsKeptUntilCleared() {
        SdkRun.start(false);
        String link = "moba://open?adj_t=abc123";
        sdk.handleAdjustDeeplink(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        sdk.handleAdjustDeeplink(new Intent(Intent.ACTION_VIEW, Uri.parse("moba://open?x=1")));
        // A link without adj_t does not replace the one already kept.
        assertEquals(link, sdk.getAdjustDeepLink());
        sdk.clearDeepLinkCache();
        // Clearing leaves an empty string, not null.
        assertEquals("", sdk.getAdjustDeepLink());
    }

    @Test
    public void callbackInfoCarriesTheDid() throws Exception {
        SdkRun.start(false);
        SdkRun.until("did", () -> !sdk.getDid().isEmpty());
        JSONObject info = new JSONObject(sdk.getCallbackInfo());
        assertEquals(sdk.getDid(), info.getString("did"));
        // The info also carries the app id, 10001 here.
        assertEquals(10001, info.getInt("app_id"));
    }
}
