/*
 * Runs connectivity checks against the SDK backend and feeds the results into NetworkManager.
 * msdkPing sends three GET requests to "/ping": by domain name, by an IPv4 address from the IPv4
 * host pool and by an IPv6 address from the IPv6 host pool. The two IP callbacks set
 * NetworkManager's readiness flags, which decide isUseIPV6 and isUseIPV4. msdkPingProbes reads a
 * list of extra probes from the ping-probe config and sends each through pingProbe, which only
 * logs the outcome. The host pools must be built with initIPDomain and initIPv6Domain beforehand,
 * or the IP pings get no host.
 */
package com.cynorix.msdk.core.network;

import android.text.TextUtils;
import android.util.Patterns;

import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.config.PingProbeConfig;
import com.cynorix.msdk.core.util.BaseUtil;
import com.cynorix.msdk.core.xlog.CustomLog;
import com.cynorix.msdk.core.xlog.XLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NetworkPingUtils {
    private static final String TAG = "NetworkPingUtils";
    private static final String API_PING = "/ping";
    /**
     * Filled lazily from the "domain" app config by whichever of msdkPing or msdkPingProbes runs
     * first, then reused.
     */
    private static String API_DOMAIN = "";

    public static void msdkPing () {
        try {
            if (API_DOMAIN == null || API_DOMAIN.equals("")) {
                API_DOMAIN = String.valueOf(AppConfigManager.getAppConfig("domain"));
            }

            // Each of the three pings has its own try block, so an exception in one still lets the
            // following pings run.
            try {
                // domain ping链接 v4v6共用
                XLogger.d(new CustomLog(CustomLog.CL_PING, "start ping"));
                NetworkManager.getInstance().requestGet(new HashMap<>(), API_DOMAIN, API_PING, new Callback() {
                    @Override
                    public void onSuccess(int code, String msg, String data, String reqId, int time, String traceParent) {
                        BaseUtil.MSDKLogD(TAG, "ping domain success:" + API_DOMAIN + API_PING);
                        XLogger.d(new CustomLog(CustomLog.CL_PING, "ping domain success:"));
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMsg, String reqId, String traceParent) {
                        BaseUtil.MSDKLogD(TAG, "ping domain failed:" + API_DOMAIN + API_PING);
                        XLogger.d(new CustomLog(CustomLog.CL_PING, "ping domain failed:"));
                    }
                });
            } catch (Exception e) {
                BaseUtil.MSDKLogD(TAG, "msdkPing: " + e);
                XLogger.d(new CustomLog(CustomLog.CL_PING, "domain ping error:" + e));
            }

            try {
                // ping-ip-v4
                final IPHost ipHost = NetworkManager.getInstance().getIPHostForDomain();
                Map<String, String> headers = new HashMap<>();
                headers.put("Host", ipHost.host);
                XLogger.d(new CustomLog(CustomLog.CL_PING, "start ping ip"));
                NetworkManager.getInstance().requestGetForPing("http://", ipHost.ip + "/ping", headers, new Callback() {
                    @Override
                    public void onSuccess(int code, String msg, String data, String reqId, int time, String traceParent) {
                        BaseUtil.MSDKLogD(TAG, "onSuccess: ping ip:http://" + ipHost.ip+ "/ping");
                        XLogger.d(new CustomLog(CustomLog.CL_PING, "ping ip success:"));
                        // Success marks IPv4 usable and failure marks it unusable, which is what
                        // NetworkManager.isUseIPV6 reads.
                        NetworkManager.setIsIPV4Ready(true);
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMsg, String reqId, String traceParent) {
                        BaseUtil.MSDKLogD(TAG, "onFailed: ping ip:http://" + ipHost.ip + "/ping");
                        XLogger.d(new CustomLog(CustomLog.CL_PING, "ping ip failed:"));
                        NetworkManager.setIsIPV4Ready(false);
                    }
                });
            } catch (Exception e) {
                BaseUtil.MSDKLogD(TAG, "msdkPing: " + e);
                XLogger.d(new CustomLog(CustomLog.CL_PING_V6, "ping error" + e));
            }

            try {
                // ping-ip-v6
                final IPv6Host ipHost = NetworkManager.getInstance().getIPv6HostForDomain();
                Map<String, String> headers = new HashMap<>();
                headers.put("Host", ipHost.host);
                XLogger.d(new CustomLog(CustomLog.CL_PING_V6, "start ping ipv6"));
                NetworkManager.getInstance().requestGetForPing("http://", "[" + ipHost.ip + "]/ping", headers, new Callback() {
                    @Override
                    public void onSuccess(int code, String msg, String data, String reqId, int time, String traceParent) {
                        BaseUtil.MSDKLogD(TAG, "onSuccess: ping ipv6:http://[" + ipHost.ip+ "]/ping");
                        XLogger.d(new CustomLog(CustomLog.CL_PING_V6, "ping ipv6 success:"));
                        // Together with the IPv4 result, IPv6 is chosen only when this ping
                        // succeeds and the IPv4 ping failed.
                        NetworkManager.setIsIPV6Ready(true);
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMsg, String reqId, String traceParent) {
                        BaseUtil.MSDKLogD(TAG, "onFailed: ping ipv6:http://[" + ipHost.ip + "]/ping");
                        XLogger.d(new CustomLog(CustomLog.CL_PING_V6, "ping ipv6 failed:"));
                        NetworkManager.setIsIPV6Ready(false);
                    }
                });
            } catch (Exception e) {
                BaseUtil.MSDKLogD(TAG, "msdkPingv6: " + e);
                XLogger.d(new CustomLog(CustomLog.CL_PING_V6, "ping error" + e));
            }
        }
        catch (Throwable e) {
            BaseUtil.MSDKLogD(TAG, "msdkPing: " + e.getMessage());
            XLogger.d(new CustomLog(CustomLog.CL_PING, "ping error" + e.getMessage()));
        }
    }

    /**
     * 探测网络连接状态
     *
     * @param probeUrl
     */
    public static void checkNetworkStatus(String[] probeUrl, int timeout, String probeDesc) {
        // IP 地址、http 开头以及非 http 开头的域名均有可能
        if (probeUrl == null || probeUrl.length <= 0) {
            return;
        }

        // Only checks and logs each entry against Android's WEB_URL pattern; null or empty entries
        // count as not matching, and no request is sent.
        for (final String url : probeUrl) {
            if (!TextUtils.isEmpty(url) && Patterns.WEB_URL.matcher( url ).matches()) {
                // Url格式匹配变量url
                BaseUtil.MSDKLogD(TAG, "checkNetworkStatus: matches:" + url);
            } else {
                // Url格式不匹配url
                BaseUtil.MSDKLogD(TAG, "checkNetworkStatus: not matches:" + url);
            }
        }
    }

    public static void msdkPingProbes () {
        try {
            if (API_DOMAIN == null || API_DOMAIN.equals("")) {
                API_DOMAIN = String.valueOf(AppConfigManager.getAppConfig("domain"));
            }

            BaseUtil.MSDKLogD(TAG, "msdkPingProbes");

            // A null config throws at isValid and is logged by the outer catch; an invalid config
            // ends the run with no probes sent.
            PingProbeConfig pingProbeConfig = AppConfigManager.getPingProbeConfig();
            if (!pingProbeConfig.isValid()) {
                return;
            }
            ArrayList<PingProbe> pingProbes = pingProbeConfig.getPingProbes();
            for (int i = 0; i < pingProbes.size(); i++) {
                pingProbe(pingProbes.get(i));
            }
        }
        catch (Throwable e) {
            BaseUtil.MSDKLogD(TAG, "msdkPing: " + e.getMessage());
            XLogger.d(new CustomLog(CustomLog.CL_PING_PRPBE, "ping probe error" + e.getMessage()));
        }
    }
    
    /**
     * Not guarded by isEnable, so the type check alone decides what is sent; a null or unknown
     * type sends nothing.
     */
    public static void pingProbe (final PingProbe pingProbe) {
        BaseUtil.MSDKLogD(TAG, "pingProbe:" + pingProbe.toString());

        // The Host header is used only by the IPv4 and IPv6 branches; the domain branch sends
        // without it.
        Map<String, String> headers = new HashMap<>();
        headers.put("Host", pingProbe.host);
        XLogger.d(new CustomLog(CustomLog.CL_PING_PRPBE, "start ping probe"));

        final String pingTarget = pingProbe.target;
        // Constant-first equals means a null type simply fails every branch instead of throwing.
        if (PingProbe.TYPE_IPV6.equals(pingProbe.type)) {
            NetworkManager.getInstance()
                    .requestGetForPing("http://",
                            "[" + pingTarget + "]/ping", headers,
                            new Callback() {
                @Override
                public void onSuccess(int code, String msg, String data, String reqId, int time, String traceParent) {
                    BaseUtil.MSDKLogD(TAG, "onSuccess: ping probe:http://[" + pingTarget + "]/ping");
                    XLogger.d(new CustomLog(CustomLog.CL_PING_PRPBE, "ping probe ipv6 success:"));
                }

                @Override
                public void onFailed(int errorCode, String errorMsg, String reqId, String traceParent) {
                    BaseUtil.MSDKLogD(TAG, "onFailed: ping probe:http://[" + pingTarget + "]/ping");
                    XLogger.d(new CustomLog(CustomLog.CL_PING_PRPBE, "ping probe ipv6 failed:"));
                }
            });
        }
        else if (PingProbe.TYPE_IPV4.equals(pingProbe.type)) {
            NetworkManager.getInstance()
                    .requestGetForPing("http://", pingTarget + "/ping", headers, 
                            new Callback() {
                @Override
                public void onSuccess(int code, String msg, String data, String reqId, int time, String traceParent) {
                    BaseUtil.MSDKLogD(TAG, "onSuccess: ping probe:http://" + pingTarget+ "/ping");
                    XLogger.d(new CustomLog(CustomLog.CL_PING_PRPBE, "ping probe ipv4 success:"));
                }

                @Override
                public void onFailed(int errorCode, String errorMsg, String reqId, String traceParent) {
                    BaseUtil.MSDKLogD(TAG, "onFailed: ping probe:http://" + pingTarget + "/ping");
                    XLogger.d(new CustomLog(CustomLog.CL_PING_PRPBE, "ping probe ipv4 failed:"));
                }
            });
        }
        else if (PingProbe.TYPE_DOMAIN.equals(pingProbe.type)) {
            // Here the target itself is the host and "/ping" the path, and none of the probe
            // callbacks change NetworkManager's readiness flags.
            NetworkManager.getInstance().requestGet(new HashMap<>(), 
                    pingProbe.target, API_PING, new Callback() {
                @Override
                public void onSuccess(int code, String msg, String data, String reqId, int time, String traceParent) {
                    BaseUtil.MSDKLogD(TAG, "onSuccess: ping probe:" + pingProbe.target + "/ping");
                    XLogger.d(new CustomLog(CustomLog.CL_PING_PRPBE, "ping probe domain success:"));
                }

                @Override
                public void onFailed(int errorCode, String errorMsg, String reqId, String traceParent) {
                    BaseUtil.MSDKLogD(TAG, "onFailed: ping probe:" + pingProbe.target + "/ping");
                    XLogger.d(new CustomLog(CustomLog.CL_PING_PRPBE, "ping probe domain failed:"));
                }
            });
        }
    }
}
