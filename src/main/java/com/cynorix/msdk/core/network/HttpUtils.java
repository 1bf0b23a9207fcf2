/*
 * Builds OkHttp request pieces: headers from a map, query-string URLs, and encrypted octet-stream
 * bodies. The map-based body path merges caller parameters with a device, app and account profile
 * from generateCommonParams. It can then sign a sorted, URL-encoded key=value string through
 * nativeSignature, serializes everything with MapToJson and encrypts the JSON with EncryptUtils
 * before wrapping the bytes in a RequestBody. Both body builders return null on empty input or on
 * any thrown error, so callers must handle a null body.
 */
package com.cynorix.msdk.core.network;

import android.text.TextUtils;

import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.platform.ShareDeviceUtils;
import com.cynorix.msdk.core.util.BaseUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import okio.BufferedSink;

import org.json.JSONObject;

public class HttpUtils {
    private static final String TAG = "HttpUtils";

    /**
     * Uses addHeader, so a key already on the builder gains another value instead of being
     * replaced. Entries with null values are skipped, and the same builder is returned for
     * chaining.
     */
    public static Request.Builder appendHeaders(Request.Builder builder, Map<String, String> headers) {
        if (headers != null && !headers.isEmpty()) {
            for (String key : headers.keySet()) {
                String val = headers.get(key);
                if (val != null) {
                    builder.addHeader(key, val);
                }
            }
        }

        return builder;
    }

    /**
     * Returns null when params is null or empty, or when anything below throws, including a native
     * library that is not loaded for the signature step. The caller's params map is modified in
     * place: common parameters and, when signing, the signature key are added to it.
     */
    public static RequestBody generateRequestBody(Map<String, Object> params, List<String> uncheckedFiled, boolean signature, boolean encode, String encodeKey, String signKey) {
        RequestBody requestBody = null;
        try {
            byte[] data = null;

            Map<String, Object> commParams = generateCommonParams();
            Map<String, String> commParamsUrl = new HashMap<>();

            if (params != null && !params.isEmpty()) {
                if (commParams != null && !commParams.isEmpty()) {
                    // putAll lets common parameters overwrite caller values that share a key; for
                    // example, a caller's app_id is replaced by the configured one.
                    params.putAll(commParams);
                }

                // Only String values, URL-encoded in UTF-8, are copied into commParamsUrl. This
                // map is the only input to the signature base string, so numbers and other types
                // take no part in signing.
                for (String _key : params.keySet()) {
                    if (encode) {
                        if (params.get(_key) instanceof String) { //只有 string 类型值进行 urlencode
                            commParamsUrl.put(_key, URLEncoder.encode(String.valueOf(params.get(_key)), "UTF-8"));
                        }
                    }
                }

                String jsonString;
                if (signature) {
                    StringBuilder sb = new StringBuilder();
                    // TreeMap orders keys lexicographically, so the base string is deterministic;
                    // for example, {b:"2", a:"x y"} gives a=x+y&b=2. Keys listed in uncheckedFiled
                    // are left out of it.
                    Map<String, String> treeMap = new TreeMap<>();
                    for (String _key : commParamsUrl.keySet()) {
                        if (uncheckedFiled != null && uncheckedFiled.size() > 0) {
                            if (uncheckedFiled.contains(_key)) {
                                continue;
                            }
                        }
                        treeMap.put(_key, String.valueOf(commParamsUrl.get(_key)));
                    }

                    for (String _key : treeMap.keySet()) {
                        sb.append(_key).append("=").append(treeMap.get(_key)).append("&");
                    }
                    // Drops the trailing & appended after the last pair.
                    sb.deleteCharAt(sb.length() - 1);

                    // The signature is computed before it is added to params, so it is never part
                    // of its own base string but is included in the encrypted JSON.
                    params.put("signature", nativeSignature(signKey, sb.toString()));
                    jsonString = MapToJson(params);
                    data = EncryptUtils.encrypt(jsonString, encodeKey);
                } else {
                    jsonString = MapToJson(params);
                    data = EncryptUtils.encrypt(jsonString, encodeKey);
                }

                BaseUtil.MSDKLogD(TAG, "generateRequestBody: " + jsonString);

                final byte[] out = data;
                // The body writes the precomputed ciphertext, so its content is fixed when the
                // request is built. Errors while writing are printed and swallowed rather than
                // rethrown to OkHttp.
                requestBody = new RequestBody() {

                    @Override
                    public MediaType contentType() {
                        return MediaType.parse("application/octet-stream");
                    }

                    @Override
                    public void writeTo(BufferedSink bufferedSink) throws IOException {
                        try {
                            bufferedSink.write(out);
                            bufferedSink.flush();
                            bufferedSink.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                };
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return requestBody;
    }

    /**
     * Encrypts an already serialized string, using signKey as the EncryptUtils key, and wraps it
     * the same way as the map overload. Returns null for null or empty input or on any thrown
     * error.
     */
    public static RequestBody generateRequestBody(String originString, String signKey) {
        RequestBody requestBody = null;
        try {
            byte[] data = null;

            if (!TextUtils.isEmpty(originString)) {
                data = EncryptUtils.encrypt(originString, signKey);
                BaseUtil.MSDKLogD(TAG, "generateRequestBody: " + originString);

                final byte[] out = data;
                requestBody = new RequestBody() {

                    @Override
                    public MediaType contentType() {
                        return MediaType.parse("application/octet-stream");
                    }

                    @Override
                    public void writeTo(BufferedSink bufferedSink) throws IOException {
                        try {
                            bufferedSink.write(out);
                            bufferedSink.flush();
                            bufferedSink.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                };
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return requestBody;
    }

    public static String generateRequestUrl(Map<String, Object> params, String schema, String urlPath) {
        StringBuilder sb = new StringBuilder();
        if (TextUtils.isEmpty(schema)) {
            return "";
        }

        if (params != null) {
            sb.append(schema).append(urlPath).append("?");
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                String value = String.valueOf(entry.getValue());
                try {
                    value = URLEncoder.encode(value, "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                sb.append(entry.getKey()).append("=").append(value).append("&");
            }
        }

        return sb.toString();
    }

    /**
     * Null values become empty strings, and a key whose put fails is logged and skipped while the
     * rest are kept. A null or empty map gives an empty string, never null.
     */
    private static String MapToJson(Map<String, Object> localParams) {
        String jsonStr = "";
        try {
            if (localParams != null && !localParams.isEmpty()) {
                JSONObject jsonObject = new JSONObject();
                Iterator<String> iterator = localParams.keySet().iterator();
                while (iterator.hasNext()) {
                    try {
                        String key = String.valueOf(iterator.next());
                        Object value = localParams.get(key);
                        if (value == null) {
                            value = "";
                        }
                        jsonObject.put(key, value);
                    } catch (Throwable e) {
                        BaseUtil.MSDKLogE("JsonUtil", "MapToJson, JSONString  Throwable: " + e.toString());
                    }
                }
                jsonStr = jsonObject.toString();
            }
        } catch (Throwable e) {
            BaseUtil.MSDKLogE("JsonUtil", "MapToJson, Throwable: " + e.toString());
        }
        return jsonStr != null ? jsonStr : "";
    }

    /**
     * Collects the device, app and account profile sent with every map-based body. The inner try
     * keeps a failure in the account lookups from dropping the other fields. A failure in the
     * outer block still returns whatever keys were added before it.
     */
    private static Map<String, Object> generateCommonParams() {
        Map<String, Object> params = new HashMap<>();
        try {
            params.put("android_id", ShareDeviceUtils.getInstance().GetAndroidIDCacheMayEmpty());
            params.put("app_id", AppConfigManager.getAppConfig("app_id"));
            params.put("app_name", AppConfigManager.getAppConfig("app_name"));
            params.put("app_version", ShareDeviceUtils.getInstance().GetAppVersion());
            params.put("brand", ShareDeviceUtils.getInstance().GetBrand());
            params.put("build_serial", ShareDeviceUtils.getInstance().GetSerial());
            params.put("carrier", ShareDeviceUtils.getInstance().GetCarrier());
            params.put("did", NetworkManager.getInstance().getDid());

            try {
                params.put("account_id", ShareDeviceUtils.getInstance().getCurrentAccountID());
                params.put("id_token", ShareDeviceUtils.getInstance().getCurrentAccountToken());
                // id_token_sign is present only when an ATS object exists.
                if (ShareDeviceUtils.getInstance().getATSObject() != null) {
                    params.put("id_token_sign", ShareDeviceUtils.getInstance().getATSObject().getAccountTokenSign());
                }
            } catch (Exception e) {
                BaseUtil.MSDKLogD(TAG, "ATS is empty!");
            }

            params.put("drm_id", ShareDeviceUtils.getInstance().GetDrmId());
            params.put("proxy_type", ShareDeviceUtils.getInstance().GetProxyStatus());
            params.put("gps_adid", ShareDeviceUtils.getInstance().GetGoogleAdidCache());
            params.put("gps_asid", ShareDeviceUtils.getInstance().GetGoogleAsidCache());
            // idfa and idfv are always sent as empty strings.
            params.put("idfa", "");
            params.put("idfv", "");
            params.put("imei", ShareDeviceUtils.getInstance().GetIMEI());
            params.put("is_emulator", ShareDeviceUtils.getInstance().GetEmulatorType());
            params.put("mac", ShareDeviceUtils.getInstance().GetMac());
            params.put("manufacturer", ShareDeviceUtils.getInstance().GetManufacture());
            params.put("model", ShareDeviceUtils.getInstance().GetDeviceModel());
            params.put("network_type", ShareDeviceUtils.getInstance().GetNetworkType());
            params.put("oaid", ShareDeviceUtils.getInstance().GetOaid());
            params.put("os", ShareDeviceUtils.getInstance().GetOs());
            params.put("os_version", ShareDeviceUtils.getInstance().GetOsVersion());
            params.put("package_name", AppConfigManager.getAppConfig("package_name"));
            params.put("region_id", AppConfigManager.getAppConfig("region_id"));
            params.put("sdk_version", "1.3.0.42");
            params.put("store_id", AppConfigManager.getAppConfig("store_id"));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Implemented in native code. If its library is not loaded, calling it throws
     * UnsatisfiedLinkError, which generateRequestBody catches and turns into a null body.
     */
    private static native String nativeSignature(String secret, String orig);
}
