/*
 * Checks that NetworkCheckManager.checkNetworkStatus pings the SDK domain and every IP in the
 * cached list, pings only those custom entries that are URLs, and returns one JSON result through
 * its callback. Both tests call check, which waits for that callback; the second test removes the
 * IP list first. The info file is reset before and after each test, since the cached configuration
 * is shared with other tests.
 */
package com.cynorix.msdk.core.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import msdkserver.CoreRoutes;
import msdkserver.MsdkServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkCheckManagerTest {

    private MsdkServer server;

    @Before
    public void setUp() throws Exception {
        server = MsdkServer.get();
        // Starts from the config's own domain and IP list, whatever an earlier test cached.
        NetworkRequestTest.useInfo(null);
        NetworkCheckManager.getInstance().init();
    }

    @After
    public void tearDown() throws Exception {
        NetworkRequestTest.useInfo(null);
    }

    private JSONObject check() throws Exception {
        // A one-element array lets the lambda hand its result back to this method.
        final String[] result = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        // One valid ping URL and one string that is not a URL, so only one custom result is
        // expected.
        NetworkCheckManager.getInstance().checkNetworkStatus(new String[]{server.baseUrl() + CoreRoutes.PING, "not a url"},
                5, "info", res -> {
                    result[0] = res;
                    done.countDown();
                });
        assertTrue("no network check result", done.await(20, TimeUnit.SECONDS));
        return new JSONObject(result[0]);
    }

    /** The SDK domain and the IP of the list are pinged, and each custom url that is a url. */
    @Test
    public void resultWithIpList() throws Exception {
        JSONObject result = check();
        // Two SDK results: one for the domain and one for the single IP in the list.
        assertEquals(2, result.getJSONArray("result_sdk").length());
        assertEquals(1, result.getJSONArray("result_custom").length());
        assertEquals(server.baseUrl() + CoreRoutes.PING, result.getJSONArray("result_custom").getJSONObject(0).getString("url"));
    }

    /** With no IP list the result still comes, with the domain ping only. */
    @Test
    public void resultWithoutIpList() throws Exception {
        JSONObject info = new JSONObject(server.info().toString());
        // With ips removed, only the domain is left to ping.
        info.remove("ips");
        NetworkRequestTest.useInfo(info);

        JSONObject result = check();
        assertEquals(1, result.getJSONArray("result_sdk").length());
    }
}
