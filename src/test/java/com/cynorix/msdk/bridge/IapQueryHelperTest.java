/*
 * Checks that IapQueryHelper's recent-order query fails while the payment host it uses does not
 * resolve, and succeeds once the cached app info maps that host to the local MsdkServer. The test
 * puts one order into PaymentRoutes for the signed-in account, asks once expecting failure, then
 * caches an info file through NetworkRequestTest.useInfo and asks again. It always restores the
 * info file at the end.
 */
package com.cynorix.msdk.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cynorix.msdk.MSDKUserInfoManager;
import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.network.NetworkRequestTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import msdkserver.PaymentRoutes;
import msdkserver.MsdkServer;

@RunWith(RobolectricTestRunner.class)
public class IapQueryHelperTest {

    /**
     * A latch of one that both callbacks release; list stays null unless onQuerySuccess ran, so a
     * null list means the query failed.
     */
    static class Result extends CountDownLatch implements RecentListCallback {
        List<PurchaseOrder> list;

        Result() {
            super(1);
        }

        public void onQuerySuccess(List<PurchaseOrder> list) {
            this.list = list;
            countDown();
        }

        public void onQueryFailed() {
            countDown();
        }

        Result await10() throws InterruptedException {
            assertTrue("no answer", await(10, TimeUnit.SECONDS));
            return this;
        }
    }

    /**
     * The payment host is fixed in the code and does not resolve here: the query fails, until the
     * domain setting names that host, when the request layer falls back to the ip list's entry
     * (the stand-in).
     */
    @Test
    public void recentListFailsThenComesThroughTheDomainIpFallback() throws Exception {
        // Starts the local server and loads the app config before anything builds a request.
        MsdkServer.get();
        AppConfigManager.getMSDKAppConfig();
        // This account id matches the order's owner below, so the server lists that order for it.
        MSDKUserInfoManager.getInstance().setAccountId("300400500");
        PaymentRoutes.Order order = new PaymentRoutes.Order("f-1", "gem_60", "300400500");
        // The receipt's third_pay_id comes back as the order's order_id, and the pay id f-1 comes
        // back as flow_id.
        order.receipt = new JSONObject().put("third_pay_id", "o-1");
        PaymentRoutes.orders.put(order.payId, order);
        IapQueryHelper.init();

        Result failed = new Result();
        IapQueryHelper.requestRecentList(failed);
        assertEquals(null, failed.await10().list);

        try {
            JSONObject info = new JSONObject(MsdkServer.get().info().toString());
            info.put("domain", "https://api-admin-test.pay-service.example");
            info.put("ips", new JSONArray().put(new JSONObject().put("ip", "127.0.0.1:" + MsdkServer.get().port())
                    .put("host", "api-admin-test.pay-service.example")));
            NetworkRequestTest.useInfo(info);
            Result result = new Result();
            IapQueryHelper.requestRecentList(result);
            assertEquals(1, result.await10().list.size());
            assertEquals("o-1", result.list.get(0).getOrder_id());
            assertEquals("f-1", result.list.get(0).getFlow_id());
        } finally {
            // Restores the config's own domain so later tests do not inherit this mapping.
            NetworkRequestTest.useInfo(null);
        }
    }
}
