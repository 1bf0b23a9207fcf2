/*
 * Loads two JSON configuration files and turns them into shared static settings. The app-info file
 * is read on demand by getAppConfig. The global config file is parsed field by field by
 * makeLocalConfig. Each file is read first from a private SharedPreferences cache; when the cache
 * is missing or short, it falls back to the bundled asset, which may first pass through
 * decodeFileString, and the result is written back to the cache. checkNewVersionOfPackage runs
 * once per process, before the first GetLocalAppConfig read, and blanks both cached files when the
 * app version name changes, so updated assets replace stale copies. All state is static and shared
 * by every caller; configActionImmediately re-applies a subset of the cached global config without
 * rereading assets.
 */
package com.cynorix.msdk.core.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.cynorix.msdk.core.network.IPHost;
import com.cynorix.msdk.core.network.IPv6Host;
import com.cynorix.msdk.core.network.PingProbe;
import com.cynorix.msdk.core.util.BaseUtil;
import com.cynorix.msdk.tools.JsonUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Description：App配置管理类<br>
 **/
public class AppConfigManager {

    private static final String TAG = "[MSDK]AppConfigManager";

    /**
     * Returned unchanged by getMSDKSDKVersion.
     */
    public static final String SDK_VERSION = "1.3.0.42";

    /**
     * Serves as both the asset name and the SharedPreferences key of the global config;
     * makeLocalConfig parses only content passed under exactly this name.
     */
    private static final String FILE_MSDK_APP_CONFIG = "MSDKApp-Config.json";

    private static String localAppConfig = "";

    /**
     * Serves as both the asset name and the SharedPreferences key of the app-info file, whose raw
     * text is kept in localAppInfo.
     */
    private static final String CONFIG_FILE_NAME = "MSDKApp-Info.json";

    /**
     * Raw JSON text of the app-info file; the empty string means not loaded yet, which makes
     * getAppConfig load it lazily.
     */
    private static String localAppInfo = "";

    /**
     * This and the following config_ values are defaults that stay in force until makeLocalConfig
     * reads their section; a missing section leaves them as they are.
     */
    public static int config_heartbeat_interval = 60;           // 心跳频率

    public static int config_background_timeout = 300;          // 上报间隔时间

    /**
     * Stays null until the report section's disable_event list is parsed; each parse replaces it
     * with a new list, not a merged one.
     */
    public static ArrayList<String> config_report_disable_events;  // 禁止上报的事件

    /**
     * Filled from sdk_report_compact_url, falling back to sdk_report_url only when the compact key
     * is present but empty.
     */
    public static String config_report_host = "";

    public static String config_report_key = "";

    public static int config_report_batch_num = 5;

    public static int config_local_cache_limit = 200;

    public static int config_local_cache_batch_num = 50;

    public static int config_report_timeout = 15;

    public static boolean config_enable_sdk_log_report = true; // 是否开启MSDK日志上报

    public static int config_sdk_log_report_max_filesize = 100; // 上报的日志文件最大大小(Kb)

    /**
     * Set from white_domains_switch in the web_container section; keeps 0 when that key is absent.
     */
    public static int webview_switch = 0;

    public static ArrayList<String> config_webview_white_domains;

    /**
     * IPv4 direct-connect entries for reporting; getIPHostForReport picks one per call, and an
     * empty or null list makes it return null.
     */
    private static ArrayList<IPHost> ipHosts;

    private static ArrayList<IPv6Host> ipv6Hosts;

    /**
     * Supplies the value getAppConfig returns for the "domain" key whenever it is valid, ahead of
     * the app-info file.
     */
    private static DomainIPConfig domainIPConfig;

    private static DomainIPv6Config domainIPv6Config;

    private static PingProbeConfig pingProbeConfig;

    private static AIHelpConfig aiHelpConfig;

    private static TikTokConfig tikTokConfig;

    private static DiscordConfig discordConfig;

    private static KakaoConfig kakaoConfig;

    private static FacebookWebConfig facebookWebConfig;

    private static GooglePlayWebConfig googlePlayWebConfig;

    private static AwsLogConfig awsLogConfig;

    private static ABTestConfig abTestConfig;

    private static ParallelRequestConfig parallelRequestConfig;

    private static ATSConfig atsConfig;

    public static UsSkyStoneConfig usSkyStoneConfig;

    /**
     * Instance obtained reflectively on the first initCrashlytics call and reused for every later
     * init call, so the lookup and creation happen only once per process.
     */
    private static Object crashlyticsManagerObject = null;

    private static final String KEY_APP_VERSION = "key_app_version";

    /**
     * Shared preferences handle, opened lazily by several methods; setAppBooleanValue and
     * setAppIntValue silently drop their writes while it is still null.
     */
    private static SharedPreferences preferences;

    /**
     * Static flag that limits checkNewVersionOfPackage to one real run per process.
     */
    private static boolean isFirstLunch = true;

    /**
     * Set only by checkMSDKEnvironment; stays false until that method runs.
     */
    public static boolean isEvnProd = false;

    public static String adjustDeepLink;


    /**
     * Synchronized on the class, so concurrent loads of either file run one at a time. A cached
     * SharedPreferences copy longer than 10 characters wins. Otherwise the asset is read, decoded
     * if needed, cached when non-empty, parsed, and returned. For example, on a first launch the
     * asset is read and stored; a second call in the same or a later process returns the stored
     * copy without touching assets.
     */
    public static synchronized String GetLocalAppConfig(final String fileName) {
        // Must run before the cache lookup so that a copy left by an older app version is blanked
        // first; it also opens the preferences handle.
        checkNewVersionOfPackage();
        String ret = getContextSetting(fileName);
        // The length test treats the empty strings written by checkNewVersionOfPackage, and any
        // very short value, as absent, so those cases fall through to the asset.
        if (!TextUtils.isEmpty(ret) && ret.length() > 10) {
            BaseUtil.MSDKLogD(TAG, "读取到SP缓存：" + fileName);
            // Only the app-info file updates localAppInfo, which keeps getAppConfig in step with
            // the cached copy.
            if (!TextUtils.isEmpty(fileName) && fileName.equals(CONFIG_FILE_NAME)) {
                localAppInfo = ret;
            }
            // For the app-info file this parse call changes nothing, because makeLocalConfig acts
            // only on the global config name.
            makeLocalConfig(fileName, ret);

            return ret;
        }

        InputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;

        try {
            // A failed open is only logged; inputStream stays null, and the read below then throws
            // into its catch, leaving ret as the short cached value.
            inputStream = BaseUtil.getContext().getResources().getAssets().open(fileName);
            BaseUtil.MSDKLogD(TAG, "GetLocalAppConfig, fileName: " + fileName);
        } catch (Throwable e) {
            BaseUtil.MSDKLogE(TAG, "GetLocalAppConfig, fileName: " + fileName + ", open Throwable: " + e.toString());
        }
        try {
            outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;

            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            outputStream.flush();
            // ISO-8859-1 maps each byte to exactly one char, so the asset bytes reach the encoding
            // check and decodeFileString unchanged.
            ret = new String(outputStream.toByteArray(), "ISO-8859-1");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 解码文件内容
        if (BaseUtil.isEncrptConfigFileString(ret)) {
            BaseUtil.MSDKLogD(TAG, "GetLocalAppConfig is base64");
            ret = decodeFileString(ret);
        } else {
            BaseUtil.MSDKLogD(TAG, "GetLocalAppConfig is not base64");
        }

        // Streams are closed only after decoding, and close failures are logged without affecting
        // the returned text.
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (Throwable e) {
                BaseUtil.MSDKLogE(TAG, "GetLocalAppConfig, close, Throwable: " + e.toString());
            }
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Throwable e) {
                BaseUtil.MSDKLogE(TAG, "GetLocalAppConfig, close, Throwable: " + e.toString());
            }
        }

        if (!TextUtils.isEmpty(fileName) && fileName.equals(CONFIG_FILE_NAME)) {
            localAppInfo = ret;
        }

        // Only a non-empty result is cached, so a failed asset read is retried on the next call
        // instead of being stored.
        if (!TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(ret)) {
            setAppStringValue(fileName, ret);
        }
        // Parsing runs on the fresh text too, so the static settings reflect it before the caller
        // sees the return value.
        makeLocalConfig(fileName, ret);
        return ret;
    }

    /**
     * Returns the raw JSON value for a key, such as a String, Integer or nested JSONObject, or
     * null when the key is empty, absent or the text is not JSON. For example,
     * getAppConfig("environment") yields the file's environment string. The "domain" key is
     * answered from domainIPConfig when valid, which overrides the app-info file.
     */
    public static Object getAppConfig(String key) {
        if (TextUtils.isEmpty(key))
            return null;
        if ("domain".equals(key)) {
            if (!TextUtils.isEmpty(getDomainStr())) {
                BaseUtil.MSDKLogD(TAG, "domain is read from domainConfig true");
                return getDomainStr();
            } else {
                BaseUtil.MSDKLogD(TAG, "domain is read from domainConfig false");
            }
        }

        if (TextUtils.isEmpty(localAppInfo)) {
            // GetLocalAppConfig also stores the text in localAppInfo; the assignment here covers
            // the case where the read yields text by another path.
            localAppInfo = GetLocalAppConfig(CONFIG_FILE_NAME);
        }
        try {
            JSONObject jsonObject = new JSONObject(localAppInfo);
            // JSONObject.get throws for a missing key, and the catch below turns that into a null
            // result.
            Object resource = jsonObject.get(key);
            return resource;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Yields the empty string when no domain_ip section has been parsed or the parsed one is not
     * valid, which getAppConfig treats as no override.
     */
    public static String getDomainStr() {
        if (domainIPConfig != null && domainIPConfig.isValid()) {
            return domainIPConfig.getDomain();
        }
        return "";
    }

    /**
     * Reopens the shared preferences on every call, with the multi-process flag. Any failure, such
     * as a null context, is swallowed and gives an empty string.
     */
    private static String getContextSetting(String key) {
        String ret = "";
        Context context = BaseUtil.getContext();
        try {
            preferences = context.getSharedPreferences("MSDK_APP_CONFIG_SHARED_PREFERENCE",
                    Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
            ret = getAppStringValue(key);
            if (!TextUtils.isEmpty(ret)) {
                BaseUtil.MSDKLogD(TAG, "getContextSetting:" + key + "  length " + ret.length());
            }
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * commit writes synchronously before returning. When the handle is not open yet it is opened
     * first; failures are swallowed and the value is lost.
     */
    public static void setAppStringValue(final String key, String value) {
        if (preferences != null) {
            preferences.edit().putString(key, value).commit();
        } else {
            Context context = BaseUtil.getContext();
            try {
                preferences = context.getSharedPreferences("MSDK_APP_CONFIG_SHARED_PREFERENCE",
                        Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
                preferences.edit().putString(key, value).commit();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Unlike setAppStringValue, this never opens the preferences itself, so the value is only
     * stored once another method has opened them.
     */
    public static void setAppBooleanValue(final String key, Boolean value) {

        if (preferences != null) {
            preferences.edit().putBoolean(key, value).commit();

        }

    }

    /**
     * Same rule as setAppBooleanValue: the write is skipped while preferences is null.
     */
    public static void setAppIntValue(final String key, Integer value) {

        if (preferences != null) {
            preferences.edit().putInt(key, value).commit();

        }

    }

    /**
     * Returns the empty string, not null, when the preferences are not open or the key is absent.
     */
    public static String getAppStringValue(final String key) {
        String ret = "";
        if (preferences != null) {

            if (preferences.contains(key)) {

                ret = preferences.getString(key, "");
            }
        }
        return ret;
    }


    /**
     * Follows the same cache-then-asset flow as GetLocalAppConfig for the global config, but
     * parses only the crash section. It does not call checkNewVersionOfPackage, so a cached copy
     * is used as is unless that check already ran in this process. Both methods share one cache
     * key, so whichever runs first fills it for the other.
     */
    public static synchronized String GetLocalAppConfigForCrashlytics() {
        BaseUtil.MSDKLogD(TAG, "GetLocalAppConfigForCrashlytics()");

        String ret = getContextSetting(FILE_MSDK_APP_CONFIG);
        if (!TextUtils.isEmpty(ret) && ret.length() > 10) {
            BaseUtil.MSDKLogD(TAG, "GetLocalAppConfigForCrashlytics 读取到SP缓存：" + FILE_MSDK_APP_CONFIG);
            if (!TextUtils.isEmpty(FILE_MSDK_APP_CONFIG) && FILE_MSDK_APP_CONFIG.equals(CONFIG_FILE_NAME)) {
                localAppInfo = ret;
            }
            makeLocalConfigForCrashlytics(FILE_MSDK_APP_CONFIG, ret);
            return ret;
        }

        InputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;

        try {
            inputStream = BaseUtil.getContext().getResources().getAssets().open(FILE_MSDK_APP_CONFIG);
            BaseUtil.MSDKLogD(TAG, "GetLocalAppConfigForCrashlytics, fileName: " + FILE_MSDK_APP_CONFIG);
        } catch (Throwable e) {
            BaseUtil.MSDKLogE(TAG, "GetLocalAppConfigForCrashlytics, fileName: " + FILE_MSDK_APP_CONFIG + ", open Throwable: " + e.toString());
        }
        try {
            outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;

            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            outputStream.flush();
            ret = new String(outputStream.toByteArray(), "ISO-8859-1");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 解码文件内容
        if (BaseUtil.isEncrptConfigFileString(ret)) {
            BaseUtil.MSDKLogD(TAG, "GetLocalAppConfigForCrashlytics is need decode file string");
            ret = decodeFileString(ret);
        }

        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (Throwable e) {
                BaseUtil.MSDKLogE(TAG, "GetLocalAppConfigForCrashlytics, close, Throwable: " + e.toString());
            }
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Throwable e) {
                BaseUtil.MSDKLogE(TAG, "GetLocalAppConfigForCrashlytics, close, Throwable: " + e.toString());
            }
        }

        if (!TextUtils.isEmpty(FILE_MSDK_APP_CONFIG) && FILE_MSDK_APP_CONFIG.equals(CONFIG_FILE_NAME)) {
            localAppInfo = ret;
        }

        if (!TextUtils.isEmpty(FILE_MSDK_APP_CONFIG) && !TextUtils.isEmpty(ret)) {
            setAppStringValue(FILE_MSDK_APP_CONFIG, ret);
        }
        makeLocalConfigForCrashlytics(FILE_MSDK_APP_CONFIG, ret);
        return ret;
    }


    /**
     * Passes every entry of the crash object to initCrashlytics as a key plus the value's string
     * form; nested objects arrive as their JSON text. An exception partway through stops the
     * remaining entries, and a missing crash section is only logged.
     */
    public static void makeLocalConfigForCrashlytics(String fileName, String retData) {
        try {
            if (FILE_MSDK_APP_CONFIG.equals(fileName)) {
                if (!TextUtils.isEmpty(retData)) {
                    JSONObject jsonObject = new JSONObject(retData);

                    try {
                        // 初始化Crashlytics配置
                        JSONObject jsonCrash = jsonObject.getJSONObject("crash");
                        BaseUtil.MSDKLogD(TAG, "jsonCrash:" + jsonCrash.toString());

                        Map<String, Object> map = JsonUtil.jsonToHashMap(jsonCrash);
                        Iterator<Map.Entry<String, Object>> items = map.entrySet().iterator();
                        while (items.hasNext()) {
                            Map.Entry<String, Object> entry = items.next();

                            String key = entry.getKey();
                            Object value = entry.getValue();
                            initCrashlytics(key, value.toString());
                        }

                    } catch (Exception e) {
                        BaseUtil.MSDKLogE(TAG, "makeLocalConfigForCrashlytics  error:" + e);
                    }


                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Loads the manager class by name, so when it is absent Class.forName throws and the whole
     * call is silently skipped. The instance comes from a static getInstance(), or from the
     * no-argument constructor if that returns null, and then receives init(type, json).
     */
    public static void initCrashlytics(String type, String jsonStr) {
        Class<?> crashlyticsManager = null;
        try {
            crashlyticsManager = Class.forName("com.cynorix.msdk.crashlytics.CrashlyticsManager");
            if (crashlyticsManagerObject == null) {
                //单例对象
                Method methodInstance = crashlyticsManager.getDeclaredMethod("getInstance");
                if (methodInstance != null) {
                    crashlyticsManagerObject = methodInstance.invoke(crashlyticsManager);
                }
                if (crashlyticsManagerObject == null) {
                    crashlyticsManagerObject = crashlyticsManager.newInstance();
                }

            }

            //初始化配置
            if (crashlyticsManagerObject != null) {
                // getMethod finds only a public init(String, String), including inherited ones; it
                // is looked up again on every call, while the instance is cached.
                Method methodInit = crashlyticsManager.getMethod("init", String.class, String.class);
                if (methodInit != null) {
                    methodInit.invoke(crashlyticsManagerObject, type, jsonStr);
                }

            }
        } catch (Throwable e) {
        }
    }


    // 将本地文件转换成JsonObject
    public static void makeLocalConfig(String fileName, String retData) {
        // Acts only for the global config name with non-empty text. Each section is parsed in its
        // own try, so one missing or malformed section does not block the others. If the whole
        // text is not a JSON object, no setting changes. On failure, the login and log-validator
        // sections set their object to null, lists end empty, and most other sections keep earlier
        // or partly filled values.
        try {
            // 2.全局配置
            if (FILE_MSDK_APP_CONFIG.equals(fileName)) {
                if (!TextUtils.isEmpty(retData)) {
                    JSONObject jsonObject = new JSONObject(retData);

                    try {
                        // 2.1.1上报策略
                        JSONObject jsonReportStrategy = jsonObject.getJSONObject("report_strategy");
                        // Assigned in order, so a missing key stops the rest: if only the first
                        // two keys exist, heartbeat and background timeout change while
                        // report_timeout keeps 15.
                        config_heartbeat_interval = jsonReportStrategy.getInt("online_heartbeat_interval");
                        config_background_timeout = jsonReportStrategy.getInt("background_timeout");
                        config_report_timeout = jsonReportStrategy.getInt("report_timeout");
                        config_report_batch_num = jsonReportStrategy.getInt("report_batch_num");
                        config_local_cache_limit = jsonReportStrategy.getInt("local_cache_limit");
                        config_local_cache_batch_num = jsonReportStrategy.getInt("local_cache_batch_num");
                    } catch (Exception e) {
                        BaseUtil.MSDKLogD(TAG, "makeLocalConfig report_strategy error:" + e);
                    }

                    try {
                        // 2.1.2上报链接
                        JSONObject jsonReport = jsonObject.getJSONObject("report");
                        // getString throws when the compact key is missing, so the fallback runs
                        // only for a present-but-empty compact URL; otherwise the host keeps its
                        // previous value.
                        config_report_host = jsonReport.getString("sdk_report_compact_url");
                        if (TextUtils.isEmpty(config_report_host)) {
                            config_report_host = jsonReport.getString("sdk_report_url");
                        }
                        // Reached only after the host lookup succeeds, so a missing compact URL
                        // key also leaves the report key unchanged.
                        config_report_key = jsonReport.getString("sdk_report_key");
                    } catch (Exception e) {
                        BaseUtil.MSDKLogD(TAG, "makeLocalConfig report error:" + e);
                    }

                    try {
                        // 2.2.MSDK日志上报配置
                        JSONObject jsonLogger = jsonObject.getJSONObject("sdk_log_strategy");
                        if (jsonLogger != null) {
                            config_enable_sdk_log_report = jsonLogger.getBoolean("enable_sdk_log_report");
                            config_sdk_log_report_max_filesize = jsonLogger.getInt("sdk_log_report_max_filesize");
                            // The two logging values are also persisted to shared preferences, but
                            // only if the preferences handle is already open at this point.
                            setAppBooleanValue("msdk_xlog_enable_sdk_log_report", config_enable_sdk_log_report);
                            setAppIntValue("msdk_xlog_sdk_log_report_max_filesize", config_sdk_log_report_max_filesize);

                            BaseUtil.MSDKLogD(TAG, "makeLocalConfig jsonLogger config_enable_sdk_log_report=" + config_enable_sdk_log_report + " config_sdk_log_report_max_filesize=" + config_sdk_log_report_max_filesize);
                        }
                    } catch (Exception e) {
                        BaseUtil.MSDKLogD(TAG, "makeLocalConfig sdk_log_strategy error:" + e);
                    }

                    try {
                        // 2.3 ip直连
                        JSONObject jsonIp = jsonObject.getJSONObject("report");
                        // The list is replaced before the array lookup, so a report section
                        // without sdk_report_url_ips leaves an empty list and direct IPs are no
                        // longer offered.
                        ipHosts = new ArrayList<>();
                        JSONArray jsonArray = jsonIp.getJSONArray("sdk_report_url_ips");//数组
                        if (jsonArray != null && jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.getJSONObject(i);
                                String ip = object.getString("ip");
                                String host = object.getString("host");
                                // An entry lacking ip or host ends the loop; entries added before
                                // it are kept.
                                ipHosts.add(new IPHost(ip, host));
                            }
                        }
                    } catch (Exception e) {
                        BaseUtil.MSDKLogD(TAG, "makeLocalConfig sdk_report_url_ips error:" + e);
                    }

                    try {
                        // 2.4 ip直连
                        JSONObject jsonIp = jsonObject.getJSONObject("report");
                        // Same replace-then-fill rule as the IPv4 list, applied independently, so
                        // one list can parse while the other fails.
                        ipv6Hosts = new ArrayList<>();
                        JSONArray jsonArray = jsonIp.getJSONArray("sdk_report_url_ips_v6");//数组
                        if (jsonArray != null && jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.getJSONObject(i);
                                String ip = object.getString("ip");
                                String host = object.getString("host");
                                ipv6Hosts.add(new IPv6Host(ip, host));
                            }
                        }

                    } catch (Exception e) {
                        BaseUtil.MSDKLogD(TAG, "makeLocalConfig sdk_report_url_ips_v6 error:" + e);
                    }

                    try {
                        // 2.5.1域名转ipv4
                        JSONObject domain_ip = jsonObject.getJSONObject("domain_ip");
                        String domain = domain_ip.getString("domain");
                        ArrayList<IPHost> ipHostArrayList = new ArrayList<>();

                        JSONArray jsonArray = domain_ip.getJSONArray("ips");//数组
                        if (jsonArray != null && jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.getJSONObject(i);
                                String ip = object.getString("ip");
                                String host = object.getString("host");
                                ipHostArrayList.add(new IPHost(ip, host));
                            }
                        }
                        domainIPConfig = new DomainIPConfig();
                        domainIPConfig.setDomain(domain);
                        domainIPConfig.setIPs(ipHostArrayList);
                    } catch (Exception e) {
                        BaseUtil.MSDKLogD(TAG, "makeLocalConfig domain_ip error:" + e);
                    }

                    try {
                        // 2.5.2域名转ipv6
                        JSONObject domain_ip = jsonObject.getJSONObject("domain_ip");
                        String domain = domain_ip.getString("domain");
                        ArrayList<IPv6Host> ipv6HostArrayList = new ArrayList<>();

                        JSONArray jsonArray = domain_ip.getJSONArray("ips_v6");//数组
                        if (jsonArray != null && jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.getJSONObject(i);
                                String ip = object.getString("ip");
                                String host = object.getString("host");
                                ipv6HostArrayList.add(new IPv6Host(ip, host));
                            }
                        }
                        // Parsed separately from the IPv4 block, so a missing ips_v6 array leaves
                        // domainIPv6Config unchanged even when the IPv4 config was updated.
                        domainIPv6Config = new DomainIPv6Config();
                        domainIPv6Config.setDomain(domain);
                        domainIPv6Config.setIPs(ipv6HostArrayList);
                    } catch (Exception e) {
                        BaseUtil.MSDKLogD(TAG, "makeLocalConfig ipsv6 error:" + e);
                    }

                    try {
                        // 2.6ping探测
                        JSONObject ping_probe = jsonObject.getJSONObject("ping_probe");
                        // Each probe needs target, type and host; the config object is published
                        // only after the whole list parses.
                        ArrayList<PingProbe> pingProbes = new ArrayList<>();
                        JSONArray jsonArray = ping_probe.getJSONArray("list");//数组
                        if (jsonArray != null && jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.getJSONObject(i);
                                String target = object.getString("target");
                                String type = object.getString("type");
                                String host = object.getString("host");
                                PingProbe pingProbe = new PingProbe(target, type, host);
                                pingProbes.add(pingProbe);
                            }
                        }
                        pingProbeConfig = new PingProbeConfig();
                        pingProbeConfig.setPingProbes(pingProbes);
                    } catch (Exception e) {
                        BaseUtil.MSDKLogD(TAG, "makeLocalConfig ipsv6 error:" + e);
                    }

                    // 3：AI Help 配置解析
                    try {
                        JSONObject aiHelpJson = jsonObject.getJSONObject("ai_help");
                        // The object is created before its keys are read, so a missing key still
                        // replaces the old config with a partly filled one.
                        aiHelpConfig = new AIHelpConfig();
                        aiHelpConfig.setAIHelpAppKey(aiHelpJson.getString("app_key"));
                        aiHelpConfig.setAIHelpAppDomain(aiHelpJson.getString("app_domain"));
                        aiHelpConfig.setAIHelpAppID(aiHelpJson.getString("app_id"));
                        BaseUtil.MSDKLogD(TAG, "makeLocalConfig aihelp:" + aiHelpConfig.toString());
                    } catch (Exception e) {
                        BaseUtil.MSDKLogD(TAG, "makeLocalConfig aihelp error:" + e);
                    }

                    // 4：TikTok 配置解析
                    try {
                        // For every login entry, any failure sets the field to null, so its getter
                        // returning null means that login method is not configured.
                        JSONObject tikTokConfigJson = jsonObject.getJSONObject("login").getJSONObject("tiktok");
                        String tiktok_login_client_key = tikTokConfigJson.getString("client_key");
                        String tiktok_login_redirect_uri = tikTokConfigJson.getString("redirect_uri");
                        tikTokConfig = new TikTokConfig(tiktok_login_client_key, tiktok_login_redirect_uri);
                    } catch (Exception e) {
                        tikTokConfig = null;
                        BaseUtil.MSDKLogD(TAG, "makeLocalConfig tiktok error:" + e);
                    }

                    // 5：Discord 配置解析
                    try {
                        JSONObject discordConfigJson = jsonObject.getJSONObject("login").getJSONObject("discord");
                        String discord_login_auth_uri = discordConfigJson.getString("auth_uri");
                        discordConfig = new DiscordConfig(discord_login_auth_uri);
                    } catch (Exception e) {
                        discordConfig = null;
                        BaseUtil.MSDKLogD(TAG, "makeLocalConfig discordConfig error:" + e);
                    }

                    // 6：Kakao 配置解析
                    try {
                        JSONObject kakaoConfigJson = jsonObject.getJSONObject("login").getJSONObject("kakao");
                        String kakao_login_native_app_key = kakaoConfigJson.getString("native_app_key");
                        kakaoConfig = new KakaoConfig(kakao_login_native_app_key);
                    } catch (Exception e) {
                        kakaoConfig = null;
                        BaseUtil.MSDKLogD(TAG, "makeLocalConfig kakaoConfig error:" + e);
                    }

                    // 7: facebookWeb 配置解析
                    try {
                        JSONObject facebookWebConfigJson = jsonObject.getJSONObject("login").getJSONObject("facebook");
                        String facebook_web_base_url = facebookWebConfigJson.getString("base_url");
                        String facebook_web_redirect_uri = facebookWebConfigJson.getString("redirect_uri");
                        String facebook_web_client_id = facebookWebConfigJson.getString("client_id");
                        // The object is built only after all three strings are read, so a partial
                        // entry is never published.
                        facebookWebConfig = new FacebookWebConfig();
                        facebookWebConfig.setFacebookWebAuthUri(facebook_web_base_url);
                        facebookWebConfig.setFacebookWebRedirectUri(facebook_web_redirect_uri);
                        facebookWebConfig.setFacebookWebClientID(facebook_web_client_id);
                    } catch (Exception e) {
                        facebookWebConfig = null;
                        BaseUtil.MSDKLogD(TAG, "makeLocalConfig facebookWebConfig error:" + e);
                    }

                    // 8: googlePlayWeb 配置解析
                    try {
                        JSONObject googlePlayWebConfigJson = jsonObject.getJSONObject("login").getJSONObject("google");
                        String googleplay_web_base_url = googlePlayWebConfigJson.getString("base_url");
                        String googleplay_web_redirect_uri = googlePlayWebConfigJson.getString("redirect_uri");
                        String googleplay_web_client_id = googlePlayWebConfigJson.getString("client_id");
                        googlePlayWebConfig = new GooglePlayWebConfig();
                        googlePlayWebConfig.setGPWebAuthUri(googleplay_web_base_url);
                        googlePlayWebConfig.setGPWebRedirectUri(googleplay_web_redirect_uri);
                        googlePlayWebConfig.setGPWebClientID(googleplay_web_client_id);
                    } catch (Exception e) {
                        googlePlayWebConfig = null;
                        BaseUtil.MSDKLogD(TAG, "makeLocalConfig googlePlayWebConfig error:" + e);
                    }

                    // 9: awsLog 配置解析
                    try {
                        // All three keys are required; a missing key or section sets awsLogConfig
                        // to null.
                        JSONObject awsLogJson = jsonObject.getJSONObject("log_validator_strategy");
                        boolean enable_log_validator = awsLogJson.getBoolean("enable_log_validator");
                        String log_validator_url = awsLogJson.getString("log_validator_url");
                        String secret_key = awsLogJson.getString("secret_key");

                        awsLogConfig = new AwsLogConfig(enable_log_validator, log_validator_url, secret_key);

                    } catch (Throwable e) {
                        awsLogConfig = null;
                        BaseUtil.MSDKLogD(TAG, "makeLocalConfig awsLog error" + e.getMessage());
                    }
                    // 10: awsLog 配置解析
                    try {
                        JSONObject awsLogJson = jsonObject.getJSONObject("log_validator_strategy");
                        boolean enable_log_validator = awsLogJson.getBoolean("enable_log_validator");
                        String log_validator_url = awsLogJson.getString("log_validator_url");
                        String secret_key = awsLogJson.getString("secret_key");

                        awsLogConfig = new AwsLogConfig(enable_log_validator, log_validator_url, secret_key);

                    } catch (Throwable e) {
                        awsLogConfig = null;
                        BaseUtil.MSDKLogD(TAG, "makeLocalConfig awsLog error" + e.getMessage());
                    }

                    // 11 eventLog 配置解析
                    try {
                        JSONObject jsonObjectReport = jsonObject.getJSONObject("report");
                        // Replaced before reading, so a missing disable_event array means no event
                        // is disabled; non-string array values are turned into text by getString.
                        config_report_disable_events = new ArrayList<>();
                        JSONArray jsonArray = jsonObjectReport.getJSONArray("disable_event");//数组
                        if (jsonArray != null && jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                String eventName = jsonArray.getString(i);
                                config_report_disable_events.add(eventName);
                            }
                        }
                    } catch (Throwable e) {
                        BaseUtil.MSDKLogD(TAG, "makeLocalConfig disable_events error" + e.getMessage());
                    }

                    // AbTest配置解析
                    try {
                        JSONObject jsonObjectAbInfo = jsonObject.getJSONObject("ab_info");
                        // Created before the six keys are read, so a missing key leaves a partly
                        // filled object that replaces the previous one.
                        abTestConfig = new ABTestConfig();
                        abTestConfig.setAbtID(jsonObjectAbInfo.getInt("eid"));
                        abTestConfig.setAbtSubID(jsonObjectAbInfo.getString("subid"));
                        abTestConfig.setAbtStatus(jsonObjectAbInfo.getInt("status"));
                        abTestConfig.setAbtStartTime(jsonObjectAbInfo.getInt("st"));
                        abTestConfig.setAbtDays(jsonObjectAbInfo.getInt("days"));
                        abTestConfig.setAbtEndTime(jsonObjectAbInfo.getInt("et"));
                    } catch (Throwable e) {
                        BaseUtil.MSDKLogD(TAG, "makeLocalConfig ab_info error" + e.getMessage());
                    }

                    // 12 webView 配置解析
                    try {
                        JSONObject jsonObjectWebContainer = jsonObject.getJSONObject("web_container");
                        // The list is filled before the switch key is read, so a missing
                        // white_domains_switch still updates the list but keeps the old switch
                        // value.
                        config_webview_white_domains = new ArrayList<>();
                        JSONArray jsonArray1 = jsonObjectWebContainer.getJSONArray("white_domains");//数组
                        if (jsonArray1 != null && jsonArray1.length() > 0) {
                            for (int i = 0; i < jsonArray1.length(); i++) {
                                String domain_list = jsonArray1.getString(i);
                                config_webview_white_domains.add(domain_list);
                            }
                        }
                        webview_switch = jsonObjectWebContainer.getInt("white_domains_switch");
                    } catch (Throwable e) {
                        BaseUtil.MSDKLogD(TAG, "makeLocalConfig webView_white_domain error" + e.getMessage());
                    }

                    // 13 ParallelRequest 配置解析
                    try {
                        JSONObject jsonObjectParallelRequest = jsonObject.getJSONObject("parallel_request");
                        // The version is set on the new object before the policy is read, and
                        // targets are attached only at the end, so any failure leaves a config
                        // without targets.
                        parallelRequestConfig = new ParallelRequestConfig();
                        parallelRequestConfig.setParallelVersion(jsonObjectParallelRequest.getString("version"));
                        JSONObject jsonObjectPolicy = jsonObjectParallelRequest.getJSONObject("policy");
                        parallelRequestConfig.setParallelIntervalTime(jsonObjectPolicy.getInt("interval_time"));
                        parallelRequestConfig.setParallelHeartBeatTime(jsonObjectPolicy.getInt("heartbeat_time"));
                        JSONArray jsonArray1 = jsonObjectPolicy.getJSONArray("list");
                        ArrayList<ParallelTarget> targets = new ArrayList<>();
                        if (jsonArray1 != null && jsonArray1.length() > 0) {
                            for (int i = 0; i < jsonArray1.length(); i++) {
                                JSONObject jsonObjectList = jsonArray1.getJSONObject(i);
                                String host = jsonObjectList.getString("host");
                                String type = jsonObjectList.getString("type");
                                // Collects one entry's targets:
                                // {"host":"h","type":"t","target":["a","b"]} becomes
                                // ParallelTarget("h", ["a","b"], "t"); note the constructor takes
                                // host, list, then type.
                                ArrayList<String> tList = new ArrayList<>();
                                JSONArray jsonArray2 = jsonObjectList.getJSONArray("target");
                                if (jsonArray2 != null && jsonArray2.length() > 0) {
                                    for (int j = 0; j < jsonArray2.length(); j++) {
                                        String target = jsonArray2.getString(j);
                                        tList.add(target);
                                    }
                                }
                                ParallelTarget parallelTarget = new ParallelTarget(host, tList, type);
                                targets.add(parallelTarget);
                            }
                        }
                        parallelRequestConfig.setParallelTargets(targets);
                    } catch (Throwable e) {
                        BaseUtil.MSDKLogD(TAG, "makeLocalConfig parallel_request error" + e.getMessage());
                    }

                    // 14 ATS配置相关
                    try {
                        JSONObject atsJson = jsonObject.getJSONObject("account_cache");
                        // Fields are assigned directly one by one, so a missing key leaves the new
                        // object partly filled.
                        atsConfig = new ATSConfig();
                        atsConfig.atsPublicKey = atsJson.getString("public_key");
                        atsConfig.atsRefreshTime = atsJson.getInt("refresh_time");
                        atsConfig.atsStatus = atsJson.getInt("status");

                    } catch (Throwable e) {
                        BaseUtil.MSDKLogD(TAG, "makeLocalConfig account_cache error" + e.getMessage());
                    }

                    // 15美国天石数据合规配置
                    try {
                        JSONObject complianceJson = jsonObject.getJSONObject("data_compliance");
                        // Reads the switch plus master and backup domains; isUsSkyStoneEnable
                        // later relies on this object's isValid.
                        usSkyStoneConfig = new UsSkyStoneConfig();
                        usSkyStoneConfig.setSwitch(complianceJson.getInt("switch"));
                        usSkyStoneConfig.setSkyStoneUrl(complianceJson.getString("domain_master"));
                        usSkyStoneConfig.setSkyStoneUrlBK(complianceJson.getString("domain_backup"));

                    } catch (Throwable e) {
                        BaseUtil.MSDKLogD(TAG, "makeLocalConfig UsSkyStoneConfig error" + e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            // Reached when the text is not a JSON object; in that case no setting has been
            // changed.
            BaseUtil.MSDKLogE(TAG, "makeLocalConfig error " + e.toString());
        }
    }

    /**
     * Picks index currentTimeMillis % size, which varies the choice between calls without extra
     * state; for example, 3 entries at time 1000 give index 1. Returns null when the list is null
     * or empty, or on any exception.
     */
    public static IPHost getIPHostForReport() {
        try {
            if (ipHosts != null && ipHosts.size() > 0) {
                long time = System.currentTimeMillis();
                return ipHosts.get((int) (time % ipHosts.size()));
            }
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Same time-based pick as getIPHostForReport, over the IPv6 list.
     */
    public static IPv6Host getIPv6HostForReport() {
        try {
            if (ipv6Hosts != null && ipv6Hosts.size() > 0) {
                long time = System.currentTimeMillis();
                return ipv6Hosts.get((int) (time % ipv6Hosts.size()));
            }
        } catch (Exception e) {

        }
        return null;
    }

    public static AIHelpConfig getAiHelpConfig() {
        return aiHelpConfig;
    }

    public static TikTokConfig getTikTokConfig() {
        return tikTokConfig;
    }

    public static DomainIPConfig getDomainIPConfig() {
        return domainIPConfig;
    }

    public static DomainIPv6Config getDomainIPv6Config() {
        return domainIPv6Config;
    }

    public static PingProbeConfig getPingProbeConfig() {
        return pingProbeConfig;
    }

    public static DiscordConfig getDiscordConfig() {
        return discordConfig;
    }

    public static KakaoConfig getKakaoConfig() {
        return kakaoConfig;
    }

    public static FacebookWebConfig getFacebookWebConfig() {
        return facebookWebConfig;
    }

    public static GooglePlayWebConfig getGooglePlayWebConfig() {
        return googlePlayWebConfig;
    }

    public static AwsLogConfig getAwsLogConfig() {
        return awsLogConfig;
    }

    public static ABTestConfig getAbTestConfig() {
        return abTestConfig;
    }

    public static ATSConfig getATSConfig() {
        return atsConfig;
    }

    /**
     * True only when an ATS section was parsed and that object's own isValid check passes.
     */
    public static boolean isATSValid() {
        if (getATSConfig() != null && getATSConfig().isValid())
            return true;
        else
            return false;
    }


    public static UsSkyStoneConfig getUsSkyStoneConfig() {
        return usSkyStoneConfig;
    }

    /**
     * False whenever no data_compliance section has been parsed; otherwise the object's isValid
     * decides.
     */
    public static boolean isUsSkyStoneEnable() {
        if (usSkyStoneConfig != null)
            return usSkyStoneConfig.isValid();
        return false;
    }


    public static ParallelRequestConfig getParallelRequestConfig() {
        return parallelRequestConfig;
    }

    /**
     * True only when the parallel_request section produced a config that reports itself valid.
     */
    public static boolean isEnableParallelRequest() {
        if (parallelRequestConfig != null && parallelRequestConfig.isValid()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the current number as decimal text, so the default gives "300".
     */
    public static String getBackgroundTimeout() {
        String resource = String.valueOf(config_background_timeout);
        return resource;

    }

    /**
     * Runs the full GetLocalAppConfig path, which includes the version check and re-parses the
     * whole global config, overwriting the static settings on each call.
     */
    public static String getMSDKAppConfig() {
        return GetLocalAppConfig(FILE_MSDK_APP_CONFIG);
    }

    /**
     * Only the exact value "prod" counts as production and turns BaseUtil logging off. Any other
     * value, including a missing key, turns logging on. A non-string value throws during the cast,
     * leaving isEvnProd and logging unchanged; the environment line goes straight to
     * android.util.Log.
     */
    public static void checkMSDKEnvironment() {
        try {
            String environment = (String) getAppConfig("environment");
            boolean isProd = "prod".equals(environment) ? true : false;
            isEvnProd = isProd;
            BaseUtil.setShowLog(!isProd);
            Log.w(TAG, "Environment is " + environment);
        } catch (Exception e) {

        }

    }

    /**
     * Clears the flag before doing any work, so the check is not repeated in this process even if
     * it fails. It also opens the preferences handle that GetLocalAppConfig relies on.
     */
    public static void checkNewVersionOfPackage() {
        if (isFirstLunch) {
            isFirstLunch = false;

            String oldString = "";
            String nowString = "";
            Context context = BaseUtil.getContext();

            try {
                preferences = context.getSharedPreferences("MSDK_APP_CONFIG_SHARED_PREFERENCE",
                        Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
            } catch (Exception e) {
                BaseUtil.MSDKLogD(TAG, "checkNewVersionOfPackage:" + e);
            }

            // Reads an empty string when the preferences could not be opened or no version was
            // stored yet.
            oldString = getAppStringValue(KEY_APP_VERSION);

            nowString = getAppVersionName();

            BaseUtil.MSDKLogD(TAG, "First Lunch Check Version");
            // Any difference, including the empty stored value on a first install, blanks both
            // cached files, which then fail the length test and force assets to be read again.
            if (!oldString.equals(nowString)) {
                setAppStringValue(CONFIG_FILE_NAME, "");
                setAppStringValue(FILE_MSDK_APP_CONFIG, "");

                // The new version is stored after the caches are cleared, so the next launch of
                // the same build takes the same-version branch.
                setAppStringValue(KEY_APP_VERSION, nowString);

                BaseUtil.MSDKLogD(TAG, "Now Is New Version");
            } else {
                BaseUtil.MSDKLogD(TAG, "Now Is Same Version");
            }

        }

    }

    /**
     * Yields the empty string when the package lookup fails; otherwise the manifest's versionName,
     * which PackageInfo may leave null.
     */
    public static String getAppVersionName() {
        String versionName = "";
        Context context = BaseUtil.getContext();
        try {
            PackageManager pm = context.getApplicationContext().getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            BaseUtil.MSDKLogE(TAG, e.getMessage());
        }
        return versionName;
    }

    /**
     * 立即应用SP中缓存的MSDKApp-Config.json配置
     * 包括disable_event、report_strategy、event、ab_info
     */
    public static void configActionImmediately() {
        // Uses only the cached global config, never the assets, and does nothing unless that cache
        // holds more than 10 characters. Unlike makeLocalConfig, a failed ab_info parse here
        // clears abTestConfig.
        BaseUtil.MSDKLogD(TAG, "configActionImmediately " + FILE_MSDK_APP_CONFIG + "立即生效！");
        String ret = getContextSetting(FILE_MSDK_APP_CONFIG);
        if (!TextUtils.isEmpty(ret) && ret.length() > 10) {
            BaseUtil.MSDKLogD(TAG, "configActionImmediately 读取成功");
            try {
                JSONObject jsonObject = new JSONObject(ret);
                // 立即更新disable event 配置
                try {
                    JSONObject jsonObjectReport = jsonObject.getJSONObject("report");
                    config_report_disable_events = new ArrayList<>();
                    JSONArray jsonArray = jsonObjectReport.getJSONArray("disable_event");//数组
                    if (jsonArray != null && jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String eventName = jsonArray.getString(i);
                            config_report_disable_events.add(eventName);
                        }
                    }
                    BaseUtil.MSDKLogD(TAG, "configActionImmediately disable_event 配置生效成功!");
                } catch (Throwable e) {
                    BaseUtil.MSDKLogD(TAG, "configActionImmediately disable_event 配置生效失败!" + e.getMessage());
                }

                // 修改report_strategy中的属性
                try {
                    // 2.1上报策略
                    JSONObject jsonReportStrategy = jsonObject.getJSONObject("report_strategy");
                    // Heartbeat interval and local_cache_limit are not re-applied here; only
                    // makeLocalConfig changes them.
                    config_background_timeout = jsonReportStrategy.getInt("background_timeout");
                    config_report_timeout = jsonReportStrategy.getInt("report_timeout");
                    config_report_batch_num = jsonReportStrategy.getInt("report_batch_num");
                    config_local_cache_batch_num = jsonReportStrategy.getInt("local_cache_batch_num");
                    BaseUtil.MSDKLogD(TAG, "configActionImmediately background_timeout: " + config_background_timeout);
                    BaseUtil.MSDKLogD(TAG, "configActionImmediately report_timeout " + config_report_timeout);
                    BaseUtil.MSDKLogD(TAG, "configActionImmediately report_batch_num " + config_report_batch_num);
                    BaseUtil.MSDKLogD(TAG, "configActionImmediately local_cache_batch_num  " + config_local_cache_batch_num);
                } catch (Exception e) {
                    BaseUtil.MSDKLogD(TAG, "makeLocalConfig report_strategy error:" + e);
                }

                // 修改 event中的配置
                try {
                    JSONObject jsonEvent = jsonObject.getJSONObject("event");
                    // The event section goes to native code as JSON text and is not kept in any
                    // Java field.
                    nativeSetConfigEvent(jsonEvent.toString());
                    BaseUtil.MSDKLogD(TAG, "configActionImmediately event nativeSetConfigEvent ");
                } catch (Exception e) {
                    BaseUtil.MSDKLogD(TAG, "makeLocalConfig event error:" + e);
                }

                // AbTest配置解析
                try {
                    JSONObject jsonObjectAbInfo = jsonObject.getJSONObject("ab_info");
                    abTestConfig = new ABTestConfig();
                    abTestConfig.setAbtID(jsonObjectAbInfo.getInt("eid"));
                    abTestConfig.setAbtSubID(jsonObjectAbInfo.getString("subid"));
                    abTestConfig.setAbtStatus(jsonObjectAbInfo.getInt("status"));
                    abTestConfig.setAbtStartTime(jsonObjectAbInfo.getInt("st"));
                    abTestConfig.setAbtDays(jsonObjectAbInfo.getInt("days"));
                    abTestConfig.setAbtEndTime(jsonObjectAbInfo.getInt("et"));
                } catch (Throwable e) {
                    // Clearing on failure means getAbTestConfig returns null after a bad or
                    // missing ab_info here.
                    abTestConfig = null;
                    BaseUtil.MSDKLogD(TAG, "makeLocalConfig ab_info error" + e.getMessage());
                }

            } catch (Exception e) {

            }
        }
    }

    /**
     * Implemented in native code through JNI; the library providing it has to be loaded before
     * configActionImmediately reaches its event step.
     */
    private static native void nativeSetConfigEvent(String jsonEvent);


    /**
     * 对base64编码的信息中每6位字符作处理
     *
     * @param src 6位：a、b、c、d、e、f
     */
    public static String decodeFileString(String src) {
        // Rebuilds Base64 text by swapping the first and last character of each full 6-character
        // group, leaving the middle four and any shorter tail unchanged, and then decodes it. For
        // example, "ABCDEFGH" becomes "FBCDEAGH" before decoding. The bytes become a String in the
        // platform default charset. Any exception, such as invalid Base64, returns src unchanged.
        try {
            BaseUtil.MSDKLogD(TAG, "decodeFileString src length:" + src.length());
            StringBuilder sb = new StringBuilder();
            int srcLen = src.length();
            // Integer division counts full groups only; a length of 14 gives 2 groups and a
            // remainder of 2.
            int groupCount = srcLen / 6;
            int offset = 0;
            for (int i = 0; i < groupCount; i++) {
                offset = i * 6;
                String subSrc = src.substring(offset, offset + 6);
                char a = subSrc.charAt(5);
                String b = subSrc.substring(1, 5);
                char c = subSrc.charAt(0);
                sb.append(a).append(b).append(c);
            }
            if ((srcLen % 6) != 0) {
                // The leftover characters past the last full group are copied as they are, with no
                // swap.
                sb.append(src.substring(srcLen - (srcLen % 6), srcLen));
            }
            String baseString = sb.toString();
            // Base64.DEFAULT accepts line breaks in the input, so wrapped text decodes too.
            String out = new String(Base64.decode(baseString, Base64.DEFAULT));
            BaseUtil.MSDKLogD(TAG, "decodeFileString out length:" + out.length());
            return out;
        } catch (Exception e) {
        }
        return src;
    }

    /**
     * 设置adjust_deepLink
     */
    public static void setAdjustDeepLink(String data) {
        // Stored without checks; null or empty values read back as "" through getAdjustDeepLink.
        adjustDeepLink = data;
        BaseUtil.MSDKLogD(TAG, "set adjust_deep_link: " + adjustDeepLink);
    }

    /**
     * 获取adjust-SDK获取到的deep_link数据
     */
    public static String getAdjustDeepLink() {
        // Null and empty are both reported as the empty string, so callers never receive null.
        if (TextUtils.isEmpty(adjustDeepLink)) {
            BaseUtil.MSDKLogD(TAG, "get adjust_deep_link is empty");
            return "";
        }
        BaseUtil.MSDKLogD(TAG, "get adjust_deep_link: " + adjustDeepLink);
        return adjustDeepLink;
    }

    public static String getMSDKSDKVersion() {
        return SDK_VERSION;
    }
}
