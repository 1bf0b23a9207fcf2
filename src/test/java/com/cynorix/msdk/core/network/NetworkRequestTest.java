/*
 * Checks NetworkManager's request layer against the local MsdkServer: the body it encodes, the
 * answer it decodes, and the fallbacks from a failed https domain to the IP list or to http.
 * useInfo caches an info file and a config as an update would and reloads them, so tests can
 * change the domain and IPs. download posts a config download request and waits for the Callback;
 * the server records each request it receives, so its body and headers can be read back. tearDown
 * restores the config's own domain.
 */
package com.cynorix.msdk.core.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.cynorix.msdk.core.bean.AccountTokenSign;
import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.config.SPHelp;
import com.cynorix.msdk.core.platform.ShareDeviceUtils;
import com.cynorix.msdk.core.util.BaseUtil;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import msdkserver.CoreRoutes;
import msdkserver.MsdkServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkRequestTest {

    private MsdkServer server;
    private String domain;

    /** What a Callback was told. */
    static class Result extends CountDownLatch implements Callback {
        int code;
        String msg;
        String data;
        boolean ok;

        Result() {
            super(1);
        }

        public void onSuccess(int code, String msg, String data, String reqId, int time, String traceParent) {
            this.ok = true;
            this.code = code;
            this.msg = msg;
            this.data = data;
            countDown();
        }

        public void onFailed(int code, String msg, String reqId, String traceParent) {
            this.code = code;
            this.msg = msg;
            countDown();
        }

        Result await10() throws InterruptedException {
            assertTrue("no answer", await(10, TimeUnit.SECONDS));
            return this;
        }
    }

    @Before
    public void setUp() {
        server = MsdkServer.get();
        AppConfigManager.getMSDKAppConfig();
        // Holds the config's own domain, which the fallback tests replace after calling useInfo.
        domain = (String) AppConfigManager.getAppConfig("domain");
        // As MSDKManager.initNetwork does.
        NetworkManager.getInstance().init((String) AppConfigManager.getAppConfig("app_name"),
                (String) AppConfigManager.getAppConfig("msdk_key"));
    }

    @After
    public void tearDown() throws Exception {
        useInfo(null);
    }

    /**
     * Caches this info file (null: none) as a config update would, and reloads it. With an info
     * file the config's domain_ip list is cached empty, so the domain and ips come from the info.
     */
    public static void useInfo(JSONObject info) throws Exception {
        // Always starts from the server's config. With an info file, domain_ip is emptied so that
        // the domain and IPs can only come from the info; with null, the empty info text counts as
        // no info file. The info is loaded before the config is reloaded, and initIPDomain runs
        // last so that it reads both.
        JSONObject config = new JSONObject(MsdkServer.get().config().toString());
        if (info != null) {
            config.put("domain_ip", new JSONObject().put("domain", "").put("ips", new JSONArray()));
        }
        BaseUtil.getContext().getSharedPreferences("MSDK_APP_CONFIG_SHARED_PREFERENCE", Context.MODE_PRIVATE)
                .edit().putString("MSDKApp-Info.json", info == null ? "" : info.toString())
                .putString("MSDKApp-Config.json", config.toString()).commit();
        AppConfigManager.GetLocalAppConfig("MSDKApp-Info.json");
        AppConfigManager.getMSDKAppConfig();
        NetworkManager.getInstance().initIPDomain();
    }

    private Result download(String version) throws InterruptedException {
        Map<String, Object> params = new HashMap<>();
        // The server compares config_version with its own version to decide whether to send the
        // config.
        params.put("config_name", "MSDKApp-Config.json");
        params.put("config_version", version);
        Result result = new Result();
        NetworkManager.getInstance().requestPost(params, domain, CoreRoutes.CONFIG_DOWNLOAD, false, result);
        return result.await10();
    }

    /** The body goes out in the protocol; the stand-in reads it back and the answer's data reaches the caller. */
    @Test
    public void configDownloadIsDecodedAndAnswered() throws Exception {
        // The brand, manufacturer and cached account, token and signature set here reappear as
        // fields of the request body checked below.
        ShadowBuild.setBrand("brandX");
        ShadowBuild.setManufacturer("makerY");
        ShareDeviceUtils.getInstance().clearAccountAndToken();
        SPHelp.getInstance(BaseUtil.getContext()).setStringValue("sp_const_ats_test",
                new AccountTokenSign("acc1", "token1", "sign1", 2000000000).toJson());
        // Loads the cached signature into ShareDeviceUtils, which the request then reads it from.
        ShareDeviceUtils.getInstance().getATSObject();

        // Version 0 is older than the server's version "1", so the whole config comes back as
        // data.
        Result fresh = download("0");
        assertTrue(fresh.ok);
        assertEquals("1", new JSONObject(fresh.data).getString("version"));

        List<MsdkServer.Received> sent = server.received(CoreRoutes.CONFIG_DOWNLOAD);
        JSONObject body = sent.get(sent.size() - 1).json;
        assertEquals("MSDKApp-Config.json", body.getString("config_name"));
        assertEquals(10001, body.getInt("app_id"));
        assertEquals("brandX", body.getString("brand"));
        assertEquals("makerY", body.getString("manufacturer"));
        assertEquals("acc1", body.getString("account_id"));
        assertEquals("token1", body.getString("id_token"));
        assertEquals("sign1", body.getString("id_token_sign"));

        // The same version: no new config.
        assertEquals("", download("1").data);
    }

    /** An https domain that fails goes to the IP of the domain's IP list, with its host in the Host header. */
    @Test
    public void failedHttpsFallsBackToTheIpList() throws Exception {
        JSONObject info = new JSONObject(server.info().toString());
        // The server speaks plain http, so https to its port fails and the fallback decides where
        // the retry goes.
        info.put("domain", server.baseUrl().replace("http:", "https:"));
        info.put("ips", new JSONArray().put(new JSONObject().put("ip", "127.0.0.1:" + server.port()).put("host", "msdk-ip.test")));
        useInfo(info);
        domain = (String) AppConfigManager.getAppConfig("domain");

        assertTrue(download("0").ok);
        List<MsdkServer.Received> sent = server.received(CoreRoutes.CONFIG_DOWNLOAD);
        assertEquals("msdk-ip.test", sent.get(sent.size() - 1).headers.get("host"));
    }

    /** Without an IP list the failed https request is sent again over http. */
    @Test
    public void failedHttpsFallsBackToHttpWithoutIpList() throws Exception {
        JSONObject info = new JSONObject(server.info().toString());
        info.put("domain", server.baseUrl().replace("http:", "https:"));
        info.remove("ips");
        useInfo(info);
        domain = (String) AppConfigManager.getAppConfig("domain");

        assertTrue(download("0").ok);
        List<MsdkServer.Received> sent = server.received(CoreRoutes.CONFIG_DOWNLOAD);
        // With no IP list, the http retry goes to the domain's own address, so the Host header is
        // the address and port.
        assertEquals("127.0.0.1:" + server.port(), sent.get(sent.size() - 1).headers.get("host"));
    }

    /** A failed https request to a named host counts as a normal-domain failure. */
    @Test
    public void failedNormalHttpsIsCounted() throws Exception {
        // Clears the failure counters so that the count below starts at zero.
        Request.cleanCountOfNetwork();
        Result result = new Result();
        // localhost is a named host rather than an IP, so the failure is counted under
        // network_normalFail; https fails against the plain-http server.
        NetworkManager.getInstance().requestGetPing(server.baseUrl().replace("http://127.0.0.1", "https://localhost"),
                CoreRoutes.PING, 5, result);
        assertTrue(!result.await10().ok);
        assertEquals(1, new JSONObject(Request.getCountOfNetwork()).getInt("network_normalFail"));
    }
}
