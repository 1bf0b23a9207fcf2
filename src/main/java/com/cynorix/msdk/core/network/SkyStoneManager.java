/*
 * Sends the app id, device id, Android ID and one more device identifier as JSON to a configured
 * encrypt endpoint, then stores the encrypted values that come back. A single lazily built
 * instance holds one OkHttp client. Each post method checks the US SkyStone config, builds the URL
 * from the configured base plus the encrypt path, and queues an asynchronous POST. Items in the
 * response are sent by their data_type to setters that save the encrypted value in SPHelp storage,
 * keyed by the raw identifier, and also in a cache field on ShareDeviceUtils. Outcomes reach the
 * caller through AWSLogCallback, and skyStonePost also logs XLogger events.
 */
package com.cynorix.msdk.core.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.config.SPHelp;
import com.cynorix.msdk.core.platform.ShareDeviceUtils;
import com.cynorix.msdk.core.util.BaseUtil;
import com.cynorix.msdk.core.xlog.CustomLog;
import com.cynorix.msdk.core.xlog.XLogger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class SkyStoneManager {
    /**
     * Name of the SharedPreferences file the constructor opens.
     */
    public final static String SKY_STONE = "SKY_STONE";
    private static final String TAG = "[MSDK]MSDK_SkyStoneManager";
    /**
     * Rewritten from config on every post; each request copies the value into its builder before
     * the call is queued.
     */
    private String SKY_STONE_URL = "" ;
    /**
     * Appended to the configured base URL, so a base of B becomes B/compliance/encrypt.
     */
    private String ENCRYPT_PATH = "/compliance/encrypt";

    private SharedPreferences preferences;

    private OkHttpClient client;

    /**
     * Runs once, on the first getInstance, so BaseUtil.getContext() must already return a context
     * by then or class initialization fails.
     */
    private SkyStoneManager() {
        client = new OkHttpClient();
        preferences = BaseUtil.getContext()
                .getSharedPreferences(SKY_STONE, Context.MODE_MULTI_PROCESS);
    }

    /**
     * The JVM initializes this holder class only on first access, which creates a single instance
     * even with concurrent callers.
     */
    private static class SingleHolder {
        private static SkyStoneManager INSTANCE = new SkyStoneManager();
    }


    public static SkyStoneManager getInstance() {
        return SkyStoneManager.SingleHolder.INSTANCE;
    }

    /**
     * With isRetry true the backup URL is used only when the config marks it valid, otherwise the
     * primary URL. The callback is called without a null check on the config and response paths,
     * so callers pass a non-null one.
     */
    public void skyStonePost(String appId, String did, String androidId, String aSId, AWSLogCallback callback, boolean isRetry) {
        try {
            // Start time for the latency reported on success.
            long RequestTimeStart = System.currentTimeMillis();
            Log.i(TAG, "skyStonePost:appID=" + appId + " did=" + did + " androidID" + androidId + " adid=" + aSId + " isRetry=" + isRetry);
            // A disabled config fails at once on the calling thread and sends no request.
            if (!AppConfigManager.isUsSkyStoneEnable()) {
                Log.e(TAG, "skyStonePost failed: us config error");
                callback.onFailed();
                return;
            }
            SKY_STONE_URL = AppConfigManager.getUsSkyStoneConfig().getSkyStoneUrl() + ENCRYPT_PATH;

            if (isRetry && AppConfigManager.getUsSkyStoneConfig().isBackupValid()) {
                SKY_STONE_URL = AppConfigManager.getUsSkyStoneConfig().getSkyStoneUrlBK() + ENCRYPT_PATH;
            }


            // The app id is sent with "00" appended, so "1001" is sent as "100100".
            String requestBodyJson = generateRequestBodyJson(appId + "00", did, androidId, aSId);
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestBodyJson);
            BaseUtil.MSDKLogD(TAG, "requestBody: " + requestBodyJson);

            Request request = HttpUtils.appendHeaders(new Request.Builder(), getHeaders(requestBodyJson))
                    .post(body)
                    .url(SKY_STONE_URL)
                    .build();

            // enqueue returns at once, and the callbacks below run later on an OkHttp worker
            // thread, not on the caller's thread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    BaseUtil.MSDKLogD(TAG, "onFailure: " + e.getMessage());
                    if (null != callback) {
                        callback.onFailed();
                        XLogger.d(new CustomLog("us_encrypt", "failed"));
                        XLogger.d(new CustomLog("us_encrypt_error", e.getMessage()));
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // The body is read before the status is checked, so error bodies are
                        // logged as well; string() uses up the body.
                        String json = response.body().string();
                        BaseUtil.MSDKLogD(TAG, "onResponse: " + json);
                        int code = response.code();
                        // Any status but 200, including other 2xx codes, counts as a failure.
                        if (code != 200) {
                            callback.onFailed();
                            XLogger.d(new CustomLog("us_encrypt", "failed"));
                            XLogger.d(new CustomLog("us_encrypt_error", "httpCode=" + code));
                            return;
                        }
                        JSONObject responseJson = new JSONObject(json);
                        // A missing or non-integer "code" throws and lands in the catch below,
                        // which reports a failure.
                        int responseCode = responseJson.getInt("code");

                        if (responseCode == 0) {
                            // Errors while reading data are swallowed here, so success is still
                            // reported even if nothing was stored.
                            try {
                                JSONObject data = responseJson.getJSONObject("data");
                                JSONArray datas = data.getJSONArray("datas");
                                for (int i = 0; i < datas.length(); i++) {
                                    JSONObject item = datas.getJSONObject(i);
                                    String enc = item.getString("enc");
                                    int dataType = item.getInt("data_type");
                                    // Items tagged 6 go to the Android ID setter and items tagged
                                    // 11 to the ADID setter; other tags are skipped.
                                    if (dataType == 6) {
                                        setSkyStoneAndroidID(enc);
                                    } else if (dataType == 11) {
                                        setSkyStoneADID(enc);
                                    }
                                }
                            } catch (Exception ignored) {

                            }

                            callback.onSuccess();
                            long RequestTimeEnd = System.currentTimeMillis();
                            // Elapsed milliseconds: a start of 1000 and an end of 1350 logs
                            // "success:350".
                            long RequestTime = RequestTimeEnd - RequestTimeStart;
                            XLogger.d(new CustomLog("us_encrypt", "success:" + RequestTime));
                        } else {
                            callback.onFailed();
                            XLogger.d(new CustomLog("us_encrypt", "failed"));
                            XLogger.d(new CustomLog("us_encrypt_error", "responseCode=" + responseCode));
                        }
                    } catch (Throwable throwable) {
                        callback.onFailed();
                        XLogger.d(new CustomLog("us_encrypt", "failed"));
                        XLogger.d(new CustomLog("us_encrypt_error", "throwable=" + throwable));
                    }
                }
            });
        } catch (Throwable throwable) {
            callback.onFailed();
            XLogger.d(new CustomLog("us_encrypt", "failed"));
            XLogger.d(new CustomLog("us_encrypt_error", "throwable=" + throwable));

        }
    }
    /**
     * Works like skyStonePost but always uses the primary URL, stores tag 11 through the ASID
     * setter and logs no XLogger events. Exceptions thrown here or while reading the response are
     * caught without calling the callback.
     */
    public void skyStonePostASID(String appId, String did, String androidId, String aSId, AWSLogCallback callback) {
        try {
            Log.i(TAG, "skyStonePostASID:appID=" + appId + " did=" + did + " androidID" + androidId + " asid=" + aSId);
            if (!AppConfigManager.isUsSkyStoneEnable()) {
                Log.e(TAG, "skyStonePostASID failed: us config error");
                callback.onFailed();
                return;
            }
            SKY_STONE_URL = AppConfigManager.getUsSkyStoneConfig().getSkyStoneUrl() + ENCRYPT_PATH;
            String requestBodyJson = generateRequestBodyJson(appId + "00", did, androidId, aSId);
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestBodyJson);
            BaseUtil.MSDKLogD(TAG, "requestBody: " + requestBodyJson);

            Request request = HttpUtils.appendHeaders(new Request.Builder(), getHeaders(requestBodyJson))
                    .post(body)
                    .url(SKY_STONE_URL)
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    BaseUtil.MSDKLogD(TAG, "onFailure: " + e.getMessage());
                    if (null != callback) {
                        callback.onFailed();
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        String json = response.body().string();
                        BaseUtil.MSDKLogD(TAG, "onResponse: " + json);

                        int code = response.code();
                        if (code != 200) {
                            callback.onFailed();
                            return;
                        }

                        JSONObject responseJson = new JSONObject(json);
                        int responseCode = responseJson.getInt("code");
                        if (responseCode == 0) {
                            try {
                                JSONObject data = responseJson.getJSONObject("data");
                                JSONArray datas = data.getJSONArray("datas");
                                for (int i = 0; i < datas.length(); i++) {
                                    JSONObject item = datas.getJSONObject(i);
                                    String enc = item.getString("enc");
                                    int dataType = item.getInt("data_type");
                                    if (dataType == 6) {
                                        setSkyStoneAndroidID(enc);
                                    } else if (dataType == 11) {
                                        setSkyStoneASID(enc);
                                    }
                                }
                            } catch (Exception ignored) {

                            }
                            // Reached even when the data block could not be read, as in
                            // skyStonePost.
                            callback.onSuccess();
                        } else {
                            callback.onFailed();
                        }
                    } catch (Throwable ignored) {
                    }

                }
            });
        } catch (Throwable throwable) {
        }
    }

    /**
     * The storage key is the Android ID read at save time. The cache field lets readers of
     * ShareDeviceUtils see the value without going to storage.
     */
    private void setSkyStoneAndroidID(String value) {
        Log.d(TAG, "SAVE SKY STONE AndroidID_US=" + value + ",AndroidID:" + ShareDeviceUtils.getInstance().GetAndroidId());
        SPHelp.getInstance(BaseUtil.getContext()).setStringValue(ShareDeviceUtils.getInstance().GetAndroidId(), value);
        ShareDeviceUtils.getInstance().AndroidIDSkyStoneCache = value;
    }

    /**
     * Keyed by the current GetGoogleAdId value and mirrored into ADIDSkyStoneCache.
     */
    private void setSkyStoneADID(String value) {
        Log.d(TAG, "SAVE SKY STONE ADID_US=" + value + ",ADID:" + ShareDeviceUtils.getInstance().GetGoogleAdId());
        SPHelp.getInstance(BaseUtil.getContext()).setStringValue(ShareDeviceUtils.getInstance().GetGoogleAdId(), value);
        ShareDeviceUtils.getInstance().ADIDSkyStoneCache = value;
    }

    /**
     * Keyed by the current GetGoogleAsId value and mirrored into ASIDSkyStoneCache.
     */
    private void setSkyStoneASID(String value) {
        Log.d(TAG, "SAVE SKY STONE ASID_US=" + value + ",ASID:" + ShareDeviceUtils.getInstance().GetGoogleAsId());
        SPHelp.getInstance(BaseUtil.getContext()).setStringValue(ShareDeviceUtils.getInstance().GetGoogleAsId(), value);
        ShareDeviceUtils.getInstance().ASIDSkyStoneCache = value;
    }

    /**
     * Returns a new map holding only the JSON Content-Type, which HttpUtils.appendHeaders puts on
     * the request builder.
     */
    private Map<String, String> getHeaders(String requestBodyJson) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=UTF-8");
        return headers;
    }

    /**
     * Fills a fixed template by plain text replacement. The "datas" field is a JSON-encoded
     * string, not an array: app id "A00", did "D", aSId "X" and androidId "Y" give
     * {"app_id":"A00","did":"D","datas":"[{\"raw\":\"X\",\"data_type\":11},{\"raw\":\"Y\",\"data_type\":6}]"}.
     */
    private String generateRequestBodyJson(String appId, String did,
                                           String androidId, String aSId) {
        String jsonStr = "";
        try {
            jsonStr = "{" +
                    "\"app_id\":\"_APPID_\"," +
                    "\"did\":\"_DID_\"," +
                    "\"datas\":\"[{\\\"raw\\\":\\\"_AXID_\\\",\\\"data_type\\\":11},{\\\"raw\\\":\\\"_ANDROID_ID_\\\",\\\"data_type\\\":6}]\"" +
                    "}";

            jsonStr = jsonStr.replace("_APPID_", appId).replace("_DID_", did)
                    .replace("_AXID_", aSId).replace("_ANDROID_ID_", androidId);

            BaseUtil.MSDKLogD(TAG, "generateRequestBody PARAMS: " + jsonStr);
        } catch (Throwable ignored) {
            // A null argument makes String.replace throw, so the method returns "" and the caller
            // still posts that empty body.
            jsonStr = "";
        }
        return jsonStr;

    }

    private Map<String, Object> generateCommonParams() {
        Map<String, Object> params = new HashMap<>();

        return params;
    }
}
