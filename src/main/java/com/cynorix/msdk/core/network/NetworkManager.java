/*
 * Holds the SDK-wide network identity (app name, device id, encryption and signature keys) and
 * turns each call into a request built by HttpClientUtils, adding the app-name, OS and trace
 * headers and reading the keys at call time. Two host pools, IPv4 and IPv6, are rebuilt by
 * initIPDomain and initIPv6Domain from the domain config or from the app config. Callers then draw
 * one host per request with getIPHostForDomain or getIPv6HostForDomain. Two static readiness
 * flags, set by the ping results in NetworkPingUtils, decide through isUseIPV6 and isUseIPV4 which
 * address family is used.
 */
package com.cynorix.msdk.core.network;

import android.text.TextUtils;

import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.config.DomainIPConfig;
import com.cynorix.msdk.core.config.DomainIPv6Config;
import com.cynorix.msdk.core.util.BaseUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkManager {
    private static final String APP_NAME = "App-Name";
    private static final String APP_OS = "os";
    private static final String OS_ANDROID = "Android";
    private static final String TAG = "NetworkManager";

    public static final String OS_TRACE_PARENT = "traceparent";
    public static final String OS_LOGIN_TRACE_PARENT = "login_traceparent";

    private String appName;
    private String did;
    private String encryptKey;
    private String signatureKey;
    private ArrayList<IPHost> ipHosts;
    private ArrayList<IPv6Host> ipv6Hosts;
    /**
     * Shared by all callers; it starts false, so IPv6 is not chosen until a ping succeeds and sets
     * it.
     */
    private static boolean isIPV6Ready = false;
    /**
     * It starts true, so before any ping result isUseIPV6 is false and isUseIPV4 is true.
     */
    private static boolean isIPV4Ready = true;

    private NetworkManager (){}

    public static NetworkManager getInstance() {
        return SingleHelper.INSTANCE;
    }

    /**
     * Null or empty arguments are stored as "", so the getters never hand null to the request
     * builder; the signature key is reset to "" on every call to this overload.
     */
    public void init(String appName, String encryptKey) {
        this.appName = TextUtils.isEmpty(appName) ? "" : appName;
        this.encryptKey = TextUtils.isEmpty(encryptKey) ? "" : encryptKey;
        this.signatureKey = "";
    }

    public void init(String appName, String encryptKey, String signatureKey) {
        this.appName = TextUtils.isEmpty(appName) ? "" : appName;
        this.encryptKey = TextUtils.isEmpty(encryptKey) ? "" : encryptKey;
        this.signatureKey = TextUtils.isEmpty(signatureKey) ? "" : signatureKey;
    }

    /**
     * Empty input is ignored, so a set did cannot be cleared through this method; the same holds
     * for the other setters below.
     */
    public void setDid(String did) {
        if (TextUtils.isEmpty(did)) {
            return;
        }
        this.did = did;
    }

    /**
     * Returns "" until a non-empty did has been set.
     */
    public String getDid() {
        if (did == null) {
            return "";
        }
        return did;
    }

    public void setEncryptKey(String encryptkey) {
        if (TextUtils.isEmpty(encryptkey)) {
            return;
        }
        this.encryptKey = encryptkey;
    }

    private String getEncryptKey() {
        return this.encryptKey;
    }

    public void setAppName(String appname) {
        if (TextUtils.isEmpty(appname)) {
            return;
        }
        this.appName = appname;
    }

    private String getAppName() {
        return this.appName;
    }

    public void setSignatureKey(String signatureKey) {
        if (TextUtils.isEmpty(signatureKey)) {
            return;
        }
        this.signatureKey = signatureKey;
    }

    private String getSignatureKey() {
        return this.signatureKey;
    }

    /**
     * params must not be null, and any value under login_traceparent must be a String or null,
     * because it is read and cast to fill that header; each call gets a new traceparent.
     */
    public void requestPost(Map<String, Object> params, String host, String api, boolean needSign, Callback callback) {
        HttpClientUtils.getInstance().doPost(host).setRequestPath(api).setParams(params)
                .setTimeout(AppConfigManager.config_report_timeout).setHeaders(APP_NAME, getAppName())
                .setHeaders(APP_OS, OS_ANDROID)
                .setHeaders(OS_TRACE_PARENT, generateTraceParent())
                .setHeaders(OS_LOGIN_TRACE_PARENT, (String) params.get(OS_LOGIN_TRACE_PARENT))
                .needSign(needSign).setSignatureKey(getSignatureKey())
                .setEncryptKey(getEncryptKey())
                .execute(callback);
    }

    /**
     * 上报 使用ip发起请求
     *
     * @param params
     * @param ip
     * @param api
     * @param needSign
     * @param callback
     */
    public void requestPostForIP(Map<String, Object> params, String ip, String api, String host, boolean needSign, Callback callback) {
        // The connection goes to the ip, while the Host header carries the domain name so the
        // server can still route the request by name.
        HttpClientUtils.getInstance().doPost(ip).setRequestPath(api).setParams(params)
                .setTimeout(AppConfigManager.config_report_timeout).setHeaders(APP_NAME, getAppName())
                .setHeaders("Host", host)
                .setHeaders(APP_OS, OS_ANDROID)
                .setHeaders(OS_TRACE_PARENT, generateTraceParent())
                .setHeaders(OS_LOGIN_TRACE_PARENT, (String) params.get(OS_LOGIN_TRACE_PARENT))
                .needSign(needSign).setSignatureKey(getSignatureKey())
                .setEncryptKey(getEncryptKey())
                .execute(callback);
    }

    public void requestPost(Map<String, Object> params, String host, String api,
                            List<String> unSignList, boolean needEncodeSign, Callback callback) {
        // Signing is always on here and reads the signatureKey field directly; keys listed in
        // unSignList are passed to setUnSignParams, and no login_traceparent header is added.
        HttpClientUtils.getInstance().doPost(host).setRequestPath(api).setParams(params)
                .setTimeout(AppConfigManager.config_report_timeout).setHeaders(APP_NAME, getAppName())
                .setHeaders(APP_OS, OS_ANDROID)
                .setHeaders(OS_TRACE_PARENT, generateTraceParent())
                .needSign(true).setSignatureKey(signatureKey)
                .setUnSignParams(unSignList).setEncryptKey(getEncryptKey()).setNeedEncode(needEncodeSign)
                .execute(callback);
    }

    public void requestGet(Map<String, Object> params, String host, String api, Callback callback) {
        // Sends no timeout, signature or encryption settings, only the three common headers.
        HttpClientUtils.getInstance().doGet(host).setRequestPath(api)
                .setParams(params)
                .setHeaders(APP_NAME, getAppName())
                .setHeaders(APP_OS, OS_ANDROID)
                .setHeaders(OS_TRACE_PARENT, generateTraceParent())
                .execute(callback);
    }

    public void requestGetForPing(String host, String api, Map<String, String> headers, Callback callback) {
        Request request = HttpClientUtils.getInstance().doGet(host).setRequestPath(api)
                .setHeaders(APP_NAME, getAppName())
                .setHeaders(APP_OS, OS_ANDROID)
                .setHeaders(OS_TRACE_PARENT, generateTraceParent());
        // Caller headers are applied after the defaults, so a caller entry such as Host is added
        // on top of App-Name, os and traceparent.
        if(headers != null){
            for(Map.Entry<String, String> entry : headers.entrySet()){
                request.setHeaders(entry.getKey(), entry.getValue());
            }
        }
        request.execute(callback);
    }

    public void requestGetPing(String host, String api, long timeout, Callback callback) {
        // Bare probe: an empty parameter map, a caller-chosen timeout, none of the common headers,
        // and it finishes through executeForPing rather than execute.
        HttpClientUtils.getInstance().doGet(host).setRequestPath(api).setParams(new HashMap<>())
                .setTimeout(timeout).executeForPing(callback);
    }

    public void requestDataReport(final String data, String host, String api, Callback callback) {
        // The payload is a prebuilt string set with setRequestData instead of a parameter map;
        // only the encryption key is applied, not the signature key.
        HttpClientUtils.getInstance().doDataReport(host).setRequestPath(api).setRequestData(data)
                .setTimeout(AppConfigManager.config_report_timeout)
                .setHeaders(APP_NAME, getAppName())
                .setHeaders(APP_OS, OS_ANDROID)
                .setHeaders(OS_TRACE_PARENT, generateTraceParent())
                .setEncryptKey(this.getEncryptKey())
                .execute(callback);
    }

    public void initIPDomain() {
        try {
            // The list is replaced on every call, so hosts loaded by an earlier call are dropped.
            ipHosts = new ArrayList<>();
            DomainIPConfig domainIPConfig = AppConfigManager.getDomainIPConfig();
            // The domain config wins when present and valid; only otherwise is the "ips"
            // app-config entry read.
            if(domainIPConfig != null && AppConfigManager.getDomainIPConfig().isValid()){
                ArrayList<IPHost> hosts = AppConfigManager
                        .getDomainIPConfig().getIPHosts();
                for(int i = 0; i < hosts.size(); i++){
                    ipHosts.add( hosts.get(i) );
                }
                BaseUtil.isShowLog = true;
                BaseUtil.MSDKLogD(TAG, "initIPDomain read from domainConfig true");
            } else {
                Object appConfig = AppConfigManager.getAppConfig("ips");
                if(appConfig instanceof JSONArray){
                    JSONArray ipArray = (JSONArray) appConfig;
                    for (int i = 0; i < ipArray.length(); i++) {
                        Object object = ipArray.get(i);
                        // Elements that are not JSON objects are skipped; an object missing "ip"
                        // or "host" makes getString throw, which ends the loop and leaves only the
                        // hosts added before it.
                        if(object != null && object instanceof JSONObject){
                            String ip = ((JSONObject) object).getString("ip");
                            String host = ((JSONObject) object).getString("host");
                            IPHost ipHost = new IPHost(ip, host);
                            ipHosts.add(ipHost);
                        }
                    }
                }
                BaseUtil.isShowLog = true;
                BaseUtil.MSDKLogD(TAG, "initIPDomain read from domainConfig false");
            }
            BaseUtil.MSDKLogD(TAG, "IPHost:" + ipHosts.size());
        } catch (Exception e) {
            BaseUtil.MSDKLogD("initIPDomain", "e:" + e.toString());
        }
    }

    public IPHost getIPHostForDomain() {
        try {
            if (ipHosts != null && ipHosts.size() > 0) {
                // Picks by the clock: with 3 hosts at a time of 1003 ms, 1003 % 3 = 1, so the
                // second host is returned. The time is positive, so the index stays in range. An
                // empty or uninitialised list gives null.
                return ipHosts.get((int)(System.currentTimeMillis() % ipHosts.size()));
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    public IPHost getIPHostForReport() {
        return AppConfigManager.getIPHostForReport();
    }

    public IPv6Host getIPv6HostForReport() {
        return AppConfigManager.getIPv6HostForReport();
    }

    public void initIPv6Domain() {
        try {
            // Same flow as initIPDomain, but it reads the IPv6 domain config and falls back to the
            // "ipsv6" app-config entry.
            ipv6Hosts = new ArrayList<>();
            DomainIPv6Config domainIPv6Config = AppConfigManager.getDomainIPv6Config();
            if(domainIPv6Config != null
                    && AppConfigManager.getDomainIPv6Config().isValid()){
                ArrayList<IPv6Host> hosts = AppConfigManager
                        .getDomainIPv6Config().getIPHosts();
                for(int i = 0; i < hosts.size(); i++){
                    ipv6Hosts.add( hosts.get(i) );
                }
                BaseUtil.isShowLog = true;
                BaseUtil.MSDKLogD(TAG, "initIPv6Domain read from domainConfig true");
            } else {
                Object appConfig = AppConfigManager.getAppConfig("ipsv6");
                if(appConfig instanceof JSONArray){
                    JSONArray ipArray = (JSONArray) appConfig;
                    for (int i = 0; i < ipArray.length(); i++) {
                        Object object = ipArray.get(i);
                        if(object != null && object instanceof JSONObject){
                            String ip = ((JSONObject) object).getString("ip");
                            String host = ((JSONObject) object).getString("host");
                            IPv6Host ipHost = new IPv6Host(ip, host);
                            ipv6Hosts.add(ipHost);
                        }
                    }
                }
                BaseUtil.isShowLog = true;
                BaseUtil.MSDKLogD(TAG, "initIPv6Domain read from domainConfig false");
            }
            BaseUtil.MSDKLogD(TAG, "IPHost:" + ipv6Hosts.size());
        } catch (Exception e) {
            BaseUtil.MSDKLogD("initIPv6Domain", "e:" + e.toString());
        }
    }

    public IPv6Host getIPv6HostForDomain() {
        try {
            if (ipv6Hosts != null && ipv6Hosts.size() > 0) {
                // Same clock-based choice as getIPHostForDomain, applied to the IPv6 pool; null
                // when the pool is empty or was never built.
                return ipv6Hosts.get((int)(System.currentTimeMillis() % ipv6Hosts.size()));
            }
        } catch (Exception e) {
            BaseUtil.MSDKLogD("getIPv6HostForDomain", "e:" + e);
            return null;
        }
        return null;
    }

    /**
     * Builds a W3C Trace Context traceparent value: version 00, a 16-byte trace id as 32 hex
     * chars, an 8-byte span id as 16 hex chars, and flags 01 (sampled), all lowercased; each call
     * makes fresh random ids.
     */
    public static String generateTraceParent(){
        SecureRandom fdm = new SecureRandom();
        byte traceId[] = new byte[16];
        fdm.nextBytes(traceId);
        String traceIdHex = bytesToHexString(traceId);
        byte spanId[] = new byte[8];
        fdm.nextBytes(spanId);
        String spanIdHex = bytesToHexString(spanId);
        String value =  ("00" + "-" + traceIdHex + "-" + spanIdHex + "-" + "01").toLowerCase();
        BaseUtil.MSDKLogD(TAG, "TraceParent:" + value);
        return value;
    }

    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02X on a byte gives two uppercase hex digits even for negative bytes, for example
            // -1 gives "FF" and 10 gives "0A", so the output length is always twice the array
            // length.
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /**
     * The holder class is initialised only on the first getInstance call, and JVM class
     * initialisation creates exactly one instance even if threads race.
     */
    private static class SingleHelper {
        private static NetworkManager INSTANCE = new NetworkManager();
    }

    // IPv6是否已经准备好
    public static void setIsIPV6Ready(boolean isReady){
        NetworkManager.isIPV6Ready = isReady;
    }
    // IPv4是否已经准备好
    public static void setIsIPV4Ready(boolean isReady){
        NetworkManager.isIPV4Ready = isReady;
    }
    // 是否需要用ipv6
    public static boolean isUseIPV6(){
        // IPv6 is used only when it is ready and IPv4 is not. With IPv6 ready and IPv4 ready the
        // result is false, so IPv4 is preferred whenever both work.
        return NetworkManager.isIPV6Ready && !NetworkManager.isIPV4Ready;
    }
    // 是否需要用ipv4
    public static boolean isUseIPV4(){
        // The exact complement of isUseIPV6, so exactly one of the two is true at any moment.
        return !NetworkManager.isUseIPV6();
    }
}
