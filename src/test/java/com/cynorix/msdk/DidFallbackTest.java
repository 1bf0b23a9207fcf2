/*
 * One test: the did route refuses its first call with error 5000, and SDK start must still end
 * with the did that the second call returns.
 */
package com.cynorix.msdk;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import msdkserver.DidRoutes;
import msdkserver.MsdkServer;

/** A class of its own: its did service refuses the first request for the whole JVM. */
@RunWith(RobolectricTestRunner.class)
public class DidFallbackTest {

    /** The first getDid is refused; init then asks again through the domain_ip list. */
    @Test
    public void refusedGetDidComesThroughTheIpList() throws Exception {
        // Counts calls to the route, so the refusal and the retry can both be seen.
        AtomicInteger calls = new AtomicInteger();
        MsdkServer.get().route(DidRoutes.GET_DID, call -> {
            if (calls.incrementAndGet() == 1) {
                throw new MsdkServer.Fail(5000, "busy");
            }
            return new JSONObject().put("did", "did-by-ip").put("epoch", "1");
        });
        SdkRun.start(false);
        SdkRun.until("the did", () -> "did-by-ip".equals(MSDKManager.getInstance().getDid()));
        // Exactly two calls: one refusal, one success, and no further requests.
        assertEquals(2, calls.get());
    }
}
