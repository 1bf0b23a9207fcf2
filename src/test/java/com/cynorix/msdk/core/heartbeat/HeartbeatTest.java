/*
 * Checks the heartbeat's recovery work: a send that the server refuses keeps its rows, and the
 * next heartbeat tick both sends them again and renews an account token that is due. The test
 * starts signed out so that a fresh signed account is fetched, breaks the send URL's token to
 * force one refusal, restores it, and then advances the main looper by one heartbeat interval. The
 * checks poll the server's received events, the local rows and the token.
 */
package com.cynorix.msdk.core.heartbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cynorix.msdk.DidManager;
import com.cynorix.msdk.MSDKManager;
import com.cynorix.msdk.SdkRun;
import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.datareport.DataReportManager;
import com.cynorix.msdk.core.platform.ShareDeviceUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import msdkserver.CoreRoutes;
import msdkserver.DidRoutes;
import msdkserver.MsdkServer;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatTest {

    private final MSDKManager sdk = MSDKManager.getInstance();

    /**
     * Reads CoreRoutes.events under its lock, since server threads append to it.
     */
    private static boolean delivered(String event) {
        synchronized (CoreRoutes.events) {
            for (JSONObject e : CoreRoutes.events) {
                if (event.equals(e.optString("event"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A failed send keeps the rows; the next tick sends them again and renews a token that is due. */
    @Test
    public void tickReUploadsAndRefreshesTheToken() throws Exception {
        // Signed out first, so the start fetches a new account with its signature.
        DidManager.getInstance().clearLocalCacheAccount();
        // Clearing the cached account and token makes SdkRun.start fetch a new account together
        // with its signature.
        DidManager.getInstance().setAIDToken("", "");
        SdkRun.start(true);
        SdkRun.until("account sign", () -> ShareDeviceUtils.getInstance().checkATSValid());
        String token = sdk.getInitAccountToken();
        // A refresh window 60 seconds longer than the server's token lifetime means the token
        // counts as due at the next tick; the assertions below confirm it changes.
        AppConfigManager.getATSConfig().atsRefreshTime = DidRoutes.TOKEN_LIFETIME + 60;

        DataReportManager report = DataReportManager.getInstance();
        String url = report.getSendUrl();
        // Changing the token in the send URL makes the server refuse the report, while the rows
        // are kept.
        report.setSendUrl(url.replace("token=", "token=wrong-"));
        // Counts the sends made so far, so that only a new send attempt satisfies the wait below.
        int sends = MsdkServer.get().received("/data/v1/report").size();
        sdk.trackEvent("retry_me", "{}");
        SdkRun.until("retry_me stored", () -> !SdkRun.rows("retry_me").isEmpty());
        sdk.flushRecords();
        SdkRun.until("refused send", () -> MsdkServer.get().received("/data/v1/report").size() > sends
                && SdkRun.rows("retry_me").contains(0));
        // The URL is restored before the tick, so the resend is accepted.
        report.setSendUrl(url);

        // Advancing the main looper by exactly one heartbeat interval runs one tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(AppConfigManager.config_heartbeat_interval));
        SdkRun.until("retry_me delivered", () -> delivered("retry_me") && SdkRun.rows("retry_me").isEmpty());
        SdkRun.until("token renewed", () -> !token.equals(sdk.getInitAccountToken()));
        assertNotEquals(token, sdk.getInitAccountToken());
        // The renewed token is the one the server holds for this did.
        assertEquals(DidRoutes.accounts.get(sdk.getDid()).getString("id_token"), sdk.getInitAccountToken());
    }
}
