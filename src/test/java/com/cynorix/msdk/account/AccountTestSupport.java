package com.cynorix.msdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.network.NetworkManager;
import com.cynorix.msdk.core.platform.ShareDeviceUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import msdkserver.MsdkServer;

/** The game's side of the account tests: the settings, the server, an activity and the init. */
final class AccountTestSupport {

    static final String GAME_OBJECT = "MSDKAccountManager";

    private AccountTestSupport() {
    }

    /** Starts the server, loads the settings and runs init as the game does, on a new device. */
    static Activity startLoggedIn(String did) throws Exception {
        MsdkServer.get();
        AppConfigManager.getMSDKAppConfig();
        ShareDeviceUtils.getInstance().clearAccountAndToken();
        // What the did module leaves behind on this device.
        ShareDeviceUtils.getInstance().SaveDid(did);
        NetworkManager.getInstance().setDid(did);
        UnityPlayer.clearMessages();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MSDKAccountManager.getInstance().init(activity, did, null);
        assertEquals(0, awaitMessage("OnCallbackLoginWithDid").getInt("resultCode"));
        UnityPlayer.clearMessages();
        return activity;
    }

    /** The first message to the account GameObject's method, waited for up to ten seconds. */
    static JSONObject awaitMessage(String method) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String[] m : UnityPlayer.getMessages()) {
                if (GAME_OBJECT.equals(m[0]) && method.equals(m[1])) {
                    return new JSONObject(m[2]);
                }
            }
            Thread.sleep(20);
        }
        fail("no " + method + " message");
        return null;
    }

    /** The uri of the next activity the game's activity started (a browser or a sign-in app). */
    static Uri nextStartedUri(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getData();
    }

    /** A deep link back into the game, as the oauth page sends it. */
    static Intent deepLink(String host, String query) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("comprivotixunityplugin://" + host + "?" + query));
    }
}
