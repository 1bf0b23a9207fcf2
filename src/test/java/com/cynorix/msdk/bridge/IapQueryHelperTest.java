package com.cynorix.msdk.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cynorix.msdk.MSDKUserInfoManager;
import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.network.NetworkManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import msdkserver.AccountRoutes;
import msdkserver.MsdkServer;

@RunWith(RobolectricTestRunner.class)
public class IapQueryHelperTest {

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

    /** Sets the config's domain_ip section: the domain and the ip the request layer falls back to. */
    private static void domainIp(String domain, String host) throws Exception {
        JSONObject config = new JSONObject(new String(Files.readAllBytes(
                new File("src/main/assets/MSDKApp-Config.json").toPath()), StandardCharsets.UTF_8));
        config.put("domain_ip", new JSONObject().put("domain", domain).put("ips", new JSONArray()
                .put(new JSONObject().put("ip", "127.0.0.1:" + MsdkServer.get().port()).put("host", host))));
        AppConfigManager.makeLocalConfig("MSDKApp-Config.json", config.toString());
        NetworkManager.getInstance().initIPDomain();
    }

    /**
     * The payment host is fixed in the code and does not resolve here: the query fails, until the
     * config's domain_ip names that host, when the request layer falls back to its ip (the stand-in).
     */
    @Test
    public void recentListFailsThenComesThroughTheDomainIpFallback() throws Exception {
        MsdkServer.get();
        AppConfigManager.getMSDKAppConfig();
        MSDKUserInfoManager.getInstance().setAccountId("300400500");
        AccountRoutes.orders.put("300400500", new JSONArray().put(new JSONObject().put("flow_id", "f-1")
                .put("order_id", "o-1").put("deliver_status", 1).put("refund_status", 0)
                .put("create_time", 1700000000L).put("create_time_str", "2023-11-14 22:13:20")));
        IapQueryHelper.init();

        Result failed = new Result();
        IapQueryHelper.requestRecentList(failed);
        assertEquals(null, failed.await10().list);

        String domain = (String) AppConfigManager.getAppConfig("domain");
        try {
            domainIp("https://api-admin-test.pay-service.example", "api-admin-test.pay-service.example");
            Result result = new Result();
            IapQueryHelper.requestRecentList(result);
            assertEquals(1, result.await10().list.size());
            assertEquals("o-1", result.list.get(0).getOrder_id());
            assertEquals(1700000000L, result.list.get(0).getCreate_time());
        } finally {
            domainIp(domain, "127.0.0.1");
        }
    }
}
