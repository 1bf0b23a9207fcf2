package com.cynorix.msdk.core.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cynorix.msdk.core.config.AppConfigManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import msdkserver.CoreRoutes;
import msdkserver.MsdkServer;

@RunWith(RobolectricTestRunner.class)
public class AWSNetworkManagerTest {

    private final AtomicInteger success = new AtomicInteger();
    private final AtomicInteger failed = new AtomicInteger();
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
        MsdkServer.get();
        AppConfigManager.getMSDKAppConfig();
    }

    private void post() throws InterruptedException {
        AWSNetworkManager.getInstance().awsPost(callback);
        assertTrue(answered.await(10, TimeUnit.SECONDS));
        Thread.sleep(300);
    }

    /** The signed log post is accepted by the validator, which keeps the log. */
    @Test
    public void signedLogIsAccepted() throws Exception {
        AWSNetworkManager.getInstance().addEvent("{\"log_id\":\"aws_upload_did\",\"log_msg\":\"m1\"}", false);
        post();
        assertEquals(1, success.get());
        assertEquals("m1", CoreRoutes.validatedLogs.get(CoreRoutes.validatedLogs.size() - 1).getString("log_msg"));
    }

    /** A refused post (HTTP 400 for an empty batch) is reported once. */
    @Test
    public void refusedPostFailsOnce() throws Exception {
        AWSNetworkManager.getInstance().addEvent("not json", false);
        post();
        assertEquals(0, success.get());
        assertEquals(1, failed.get());
    }
}
