/*
 * Collects log entries and posts them as signed JSON to the configured log URL. addEvent either
 * replaces the single in-memory entry in logs or adds the entry to a set in SharedPreferences that
 * holds at most 20 strings. The heartbeat calls retry, which loads that stored set into logs and
 * posts it. A successful post clears both logs and the preferences file. awsPost builds the body
 * from device and app parameters plus the logs array, then signs it into the X-Content-Secret
 * header.
 */
package com.cynorix.msdk.core.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.config.AwsLogConfig;
import com.cynorix.msdk.core.platform.ShareDeviceUtils;
import com.cynorix.msdk.core.util.BaseUtil;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class AWSNetworkManager {

    private static final String TAG = "AWSNetworkManager";

    private OkHttpClient client = new OkHttpClient();

    /**
     * Shared by addEvent, retry and generateRequestBodyJson, so whatever it holds when awsPost
     * runs is what gets sent.
     */
    private ArrayList<JSONObject> logs = new ArrayList<>();

    private static final int RETRY_COUNT = 5;

    public static final String AWS_LOG = "AWS_LOG";

    private SharedPreferences preferences;

    /**
     * Starts at RETRY_COUNT, and retry decrements it on every call, whether or not anything is
     * sent.
     */
    private int retryCount;

    private AwsLogConfig logConfig;

    public static AWSNetworkManager getInstance(){
        return SingleHolder.INSTANCE;
    }

    private AWSNetworkManager(){
        // Read once here. awsPost checks only this stored value, so it returns early for the whole
        // life of the singleton if this is null.
        logConfig = AppConfigManager.getAwsLogConfig();
        preferences = BaseUtil.getContext().getSharedPreferences(AWS_LOG, Context.MODE_MULTI_PROCESS);
        retryCount = RETRY_COUNT;
    }
    
    /**
     * The signed string is the timestamp, a newline, then the body hash from
     * AWSEncryptUtil.hashSHA256. It is HMAC-SHA256'd with the key and Base64-encoded. The same
     * body string must be used for signing and sending, or the signature will not match.
     */
    private String sign(String body, String timestamp, String key){
        String now = timestamp + "\n" + AWSEncryptUtil.hashSHA256(body);
        byte[] signBytes = AWSEncryptUtil.hmacSHA256(now, key);
        return AWSEncryptUtil.base64Encode(signBytes);
    }

    public void awsPost(AWSLogCallback callback){
        try {
            // When logging is disabled, awsPost returns at once and no callback is invoked.
            if (logConfig == null || !logConfig.isEnableLog()) {
                return;
            }

            String bodyJson = generateRequestBodyJson();
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), bodyJson);


            BaseUtil.MSDKLogD(TAG, "awsPost: " + bodyJson);

            // The headers are computed from the same bodyJson string that becomes the request
            // body.
            okhttp3.Request request = HttpUtils.appendHeaders(new okhttp3.Request.Builder(), getHeaders(bodyJson))
                    .post(body)
                    .url(logConfig.getLogUrl())
                    .build();

            // enqueue returns at once. OkHttp runs these callbacks on its own worker thread, not
            // on the caller's thread.
            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    BaseUtil.MSDKLogD(TAG, "onFailure: " + e.getMessage());
                    if (callback != null) {
                        callback.onFailed();
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        String result = response.body().string();
                        BaseUtil.MSDKLogD(TAG, "onResponse: " + result);
                        // The callback is not null-checked on this path. A non-200 status, or a
                        // JSON code other than 0, counts as failure.
                        if (response.code() != 200) {
                            callback.onFailed();
                            return;
                        }
                        JSONObject jsonObject = new JSONObject(result);
                        // getInt throws when "code" is missing or is not a number. The catch below
                        // then ends the call without invoking either callback.
                        int code = jsonObject.getInt("code");
                        if (code == 0) {
                            callback.onSuccess();
                        } else {
                            callback.onFailed();
                        }
                    } catch (Throwable t) {

                    }
                }
            });
        } catch (Throwable t) {

        }
    }

    private Map<String,String> getHeaders(String body){
        Map<String,String> headers = new HashMap<>();
        // The timestamp is in seconds. For example, 1700000000123 ms becomes 1700000000, and the
        // header reads "timestamp=1700000000;;sign=<base64>".
        long timestamp = System.currentTimeMillis()/1000;
        String sign = sign(body, String.valueOf(timestamp), logConfig.getSignKey());
        StringBuilder builder = new StringBuilder();
        builder.append("timestamp=").append(timestamp)
                .append(";;sign=").append(sign);
        headers.put("X-Content-Secret", builder.toString());
        return headers;
    }

    private String generateRequestBodyJson(){
        Map<String, Object> commonParams = generateCommonParams();
        JSONObject result = new JSONObject(commonParams);
        try{
            JSONArray logs_t = new JSONArray();
            // Sends every entry currently in logs. If logs is empty, the body carries "logs": [].
            for(JSONObject log : logs){
                logs_t.put(log);
            }
            result.putOpt("logs", logs_t);
            BaseUtil.MSDKLogD(TAG, "generateRequestBody: " + result.toString());
        } catch(Throwable e){

        }
        return result.toString();
    }
    
    /**
     * A getter that throws stops filling at that point, and the map is returned with only the keys
     * added before it.
     */
    private Map<String, Object> generateCommonParams(){
        Map<String, Object> params = new HashMap<>();

        try {
            params.put("env", AppConfigManager.getAppConfig("environment"));
            params.put("app_id", AppConfigManager.getAppConfig("app_id"));
            params.put("app_name", AppConfigManager.getAppConfig("app_name"));
            params.put("app_version", ShareDeviceUtils.getInstance().GetAppVersion());
            params.put("package_name", AppConfigManager.getAppConfig("package_name"));
            params.put("store", AppConfigManager.getAppConfig("store"));
            params.put("sdk_version", "1.3.0.42");
            params.put("os", ShareDeviceUtils.getInstance().GetOs());
            params.put("os_version", ShareDeviceUtils.getInstance().GetOsVersion());
            params.put("system_language", ShareDeviceUtils.getInstance().GetSystemLanguage());
            params.put("brand", ShareDeviceUtils.getInstance().GetBrand());
            params.put("model", ShareDeviceUtils.getInstance().GetDeviceModel());
            params.put("screen_height", ShareDeviceUtils.getInstance().GetScreenHeight());
            params.put("screen_width", ShareDeviceUtils.getInstance().GetScreenWidth());
            params.put("system_memory", ShareDeviceUtils.getInstance().GetSystemMemory());
            params.put("system_disk", ShareDeviceUtils.getInstance().GetSystemDisk());
            params.put("cpu_type", ShareDeviceUtils.getInstance().GetCpuType());
            params.put("cpu_cores", ShareDeviceUtils.getInstance().GetCpuCores());
            params.put("is_emulator", ShareDeviceUtils.getInstance().GetEmulatorType());
            params.put("zone_offset", ShareDeviceUtils.getInstance().GetZoneOffset());
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return params;
    }

    public Map<String, Object> generateLogDetail(String logMsg){
        Map<String,Object> params = new HashMap<>();

        try{
            // The checks run in order and the first match wins. For example, a message containing
            // both "getDid" and "account-id" gets aws_upload_did. A message that matches none of
            // them has no log_id key at all.
            if(!TextUtils.isEmpty(logMsg) && logMsg.contains("getDid")){
                params.put("log_id", "aws_upload_did");
            } else if(!TextUtils.isEmpty(logMsg) && logMsg.contains("account-id")){
                params.put("log_id", "aws_upload_account_id");
            } else if(!TextUtils.isEmpty(logMsg) && logMsg.contains("get-did-and-aid")){
                params.put("log_id", "aws_upload_did_and_aid");
            }

            params.put("log_level", "d");
            // The time is in milliseconds, unlike the seconds used in the signing timestamp.
            params.put("log_time", System.currentTimeMillis());
            params.put("did", NetworkManager.getInstance().getDid());
            params.put("idfa", "");
            params.put("idfv", "");
            params.put("android_id", ShareDeviceUtils.getInstance().GetAndroidIDCacheMayEmpty());
            params.put("gps_adid", ShareDeviceUtils.getInstance().GetGoogleAdidCache());
            params.put("gps_asid", ShareDeviceUtils.getInstance().GetGoogleAsidCache());
            params.put("drm_id", ShareDeviceUtils.getInstance().GetDrmId());
            params.put("network_type", ShareDeviceUtils.getInstance().GetNetworkType());
            params.put("proxy_type", ShareDeviceUtils.getInstance().GetProxyStatus());
            params.put("carrier", ShareDeviceUtils.getInstance().GetCarrier());
            params.put("oaid", ShareDeviceUtils.getInstance().GetOaid());
            params.put("log_msg", logMsg);
        } catch (Throwable e){
            e.printStackTrace();
        }

        return params;
    }

    /**
     * With retry true, the JSON string is stored as-is without parsing. With retry false, it must
     * parse as a JSON object.
     */
    public void addEvent(String json, boolean retry){
        try {
            if (retry){
                if (preferences != null){
                    Set<String> existLogs = preferences.getStringSet("aws_log", new HashSet<String>());
                    Set<String> storeLogs = new HashSet<>(existLogs);
                    // Capped at 20 entries. Identical strings count once, since it is a set.
                    if (existLogs.size() >= 20){
                        return;
                    }
                    storeLogs.add(json);
                    // Writes storeLogs over the stored set. The stored set then holds the entries
                    // already stored plus this one.
                    preferences.edit().putStringSet("aws_log",storeLogs).apply();
                }
            } else {
                // logs is cleared before parsing, so invalid JSON leaves it empty rather than
                // unchanged.
                logs.clear();
                JSONObject log = new JSONObject(json);
                logs.add(log);
            }
        } catch (Throwable e){
            e.printStackTrace();
        }
    }

    public void retry(){
        // The post-decrement lets values 5, 4, 3, 2 and 1 through, so only the first five calls
        // proceed.
        if(retryCount-- <= 0){
            return;
        }
        try {
            if (preferences != null) {
                // The previous contents of logs are dropped here, so only the stored entries are
                // sent.
                logs.clear();
                final Set<String> set = preferences.getStringSet("aws_log", new HashSet<String>());
                if (set.isEmpty()) {
                    return;
                }
                for(String s : set){
                    // new JSONObject throws on a stored string that is not a JSON object. The
                    // catch then ends retry before awsPost, leaving logs partly filled.
                    JSONObject json = new JSONObject(s);
                    logs.add(json);
                }

                awsPost(new AWSLogCallback() {
                    @Override
                    public void onSuccess() {
                        logs.clear();
                        set.clear();
                        // clear() empties the whole AWS_LOG preferences file, not only the aws_log
                        // key. This runs on OkHttp's thread after the response.
                        preferences.edit().clear().apply();
                    }

                    @Override
                    public void onFailed() {

                    }
                });
            }
        } catch (Throwable e){
            e.printStackTrace();
        }
    }

    /**
     * Looks up the manager by reflection on each call, with no cache, falling back to the no-arg
     * constructor when getInstance yields null. Lookup failures and invocation failures are logged
     * separately.
     */
    public void postToMSDKTrackAttributionEvent(String eventName, String source) {
        try {
            Class clazzMSDKManager = Class.forName("com.cynorix.msdk.MSDKManager");
            Method methodGetInstance = clazzMSDKManager.getDeclaredMethod("getInstance");
            Object objectMSDKManager = null;
            if(methodGetInstance != null) {
                objectMSDKManager = methodGetInstance.invoke(clazzMSDKManager);
            }
            if(objectMSDKManager == null) {
                objectMSDKManager = clazzMSDKManager.newInstance();
            }
            try {
                Method mEvent = clazzMSDKManager.getMethod("trackAttributionEvent", String.class, String.class);
                if (mEvent != null) {
                    mEvent.invoke(objectMSDKManager, eventName, source);
                }
            } catch (Throwable t) {
                BaseUtil.MSDKLogE(TAG, "postToMSDKTrackAttributionEvent Throwable: " + t.toString());
            }
        } catch (Throwable e) {
            BaseUtil.MSDKLogE(TAG, "postToMSDKTrackAttributionEvent: " + e.toString());
        }
    }

    private static class SingleHolder {
        private static AWSNetworkManager INSTANCE = new AWSNetworkManager();
    }
}
