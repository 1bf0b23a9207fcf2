/*
 * Checks AWSNetworkManager's log upload against the local server's validator: awsPost sends the
 * queued logs and reports the outcome through one AWSLogCallback, and retry sends logs kept in the
 * AWS_LOG preferences together with any queued now. The counters and the latch belong to one test
 * instance, so each test sees only its own callbacks.
 */
package com.cynorix.msdk.core.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cynorix.msdk.core.config.AppConfigManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import msdkserver.CoreRoutes;
import msdkserver.MsdkServer;

@RunWith(RobolectricTestRunner.class)
public class AWSNetworkManagerTest {

    /**
     * success and failed count every callback, so a second, duplicate callback would show up in
     * the assertions.
     */
    private final AtomicInteger success = new AtomicInteger();
    private final AtomicInteger failed = new AtomicInteger();
    /**
     * Released by the first callback of either kind.
     */
    private final CountDownLatch answered = new CountDownLatch(1);

    private final AWSLogCallback callback = new AWSLogCallback() {
        public void onSuccess() {
            success.incrementAndGet();
            answered.countDown();
        }

        public void onFailed() {
            failed.incrementAndGet();
            answered.countDown();
        }
    };

    @Before
    public void setUp() {
        // Starts the server and loads the app config before any post is built.
        MsdkServer.get();
        AppConfigManager.getMSDKAppConfig();
    }

    private void post() throws InterruptedException {
        AWSNetworkManager.getInstance().awsPost(callback);
        assertTrue(answered.await(10, TimeUnit.SECONDS));
        // The short pause lets a second callback arrive if one were coming, so
        // refusedPostFailsOnce can check there was exactly one.
        Thread.sleep(300);
    }

    /** The signed log post is accepted by the validator, which keeps the log. */
    @Test
    public void signedLogIsAccepted() throws Exception {
        // The false flag queues this log without keeping it for resending.
        AWSNetworkManager.getInstance().addEvent("{\"log_id\":\"aws_upload_did\",\"log_msg\":\"m1\"}", false);
        post();
        assertEquals(1, success.get());
        assertEquals("m1", CoreRoutes.validatedLogs.get(CoreRoutes.validatedLogs.size() - 1).getString("log_msg"));
    }

    /** A log kept for resending by an earlier run is resent with the one kept now. */
    @Test
    public void keptLogsAreResentWithThoseOfAnEarlierRun() throws Exception {
        // Writes a kept log into the same preferences key and set that AWSNetworkManager uses, as
        // an earlier run would have left it.
        RuntimeEnvironment.getApplication().getSharedPreferences(AWSNetworkManager.AWS_LOG, Context.MODE_PRIVATE).edit()
                .putStringSet("aws_log", Collections.singleton("{\"log_id\":\"aws_upload_did\",\"log_msg\":\"earlier\"}")).commit();
        AWSNetworkManager.getInstance().addEvent("{\"log_id\":\"aws_upload_did\",\"log_msg\":\"now\"}", true);
        int before = CoreRoutes.validatedLogs.size();
        AWSNetworkManager.getInstance().retry();
        // Polls for up to 100 times 50 ms, that is 5 s, until two new logs have been validated.
        for (int i = 0; i < 100 && CoreRoutes.validatedLogs.size() < before + 2; i++) {
            Thread.sleep(50);
        }
        Set<String> resent = new HashSet<>();
        for (JSONObject log : CoreRoutes.validatedLogs.subList(before, CoreRoutes.validatedLogs.size())) {
            resent.add(log.getString("log_msg"));
        }
        // The result is compared as a set, because the two logs may arrive in either order.
        assertEquals(new HashSet<>(Arrays.asList("earlier", "now")), resent);
    }

    /** A refused post (HTTP 400 for an empty batch) is reported once. */
    @Test
    public void refusedPostFailsOnce() throws Exception {
        // A string that is not JSON leaves nothing to send, and the server refuses the empty
        // batch.
        AWSNetworkManager.getInstance().addEvent("not json", false);
        post();
        assertEquals(0, success.get());
        assertEquals(1, failed.get());
    }
}
