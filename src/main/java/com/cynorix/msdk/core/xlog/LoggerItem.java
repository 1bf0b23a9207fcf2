/*
 * Builds one log record. The message is normalised to JSON, and toString wraps the full record in
 * __MSDK_L_STA__ and __MSDK_L_END__ markers. The record combines the id, level and message with
 * device identifiers, network state and a timestamp, all read from ShareDeviceUtils and
 * NetworkManager each time toString runs. Two calls can therefore give different output.
 */
package com.cynorix.msdk.core.xlog;

import android.text.TextUtils;

import com.cynorix.msdk.core.network.NetworkManager;
import com.cynorix.msdk.core.platform.ShareDeviceUtils;
import com.cynorix.msdk.core.util.BaseUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class LoggerItem {
    public static final String LEVEL_E = "e";
    public static final String LEVEL_W = "w";
    public static final String LEVEL_D = "d";

    public String logID;
    public String logMsg;
    public String logLevel;
    private String traceParent;


    /**
     * Stores the message as given with level "d". Unlike the three-argument constructor, it does
     * not wrap plain text in JSON.
     */
    public LoggerItem(String logID, String logMsg) {
        this.logID = logID;
        this.logMsg = logMsg;
        this.logLevel = LEVEL_D;
    }

    public LoggerItem(String logID, String logMsg, String logLevel) {
        this.logID = logID;
        // Plain text is wrapped: "hello" becomes {"content":"hello"}, while text already shaped
        // like JSON is kept as is.
        if (isJsonType(logMsg)) {
            this.logMsg = logMsg;
        } else {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("content", logMsg);
            this.logMsg = MapToJson2(map);
        }
        this.logLevel = logLevel;
    }

    /**
     * The value is written as trace_parent in toString only when it is non-empty.
     */
    public void setTraceParent(String tp) {
        // 设置链路追踪 id
        traceParent = tp;
    }

    @Override
    public String toString() {

        HashMap hashMap = new HashMap();
        hashMap.put("log_id", logID);
        hashMap.put("func_name", "");
        hashMap.put("did", NetworkManager.getInstance().getDid());
        hashMap.put("log_level", logLevel);
        // Stamped when toString runs, not when the item is constructed.
        hashMap.put("log_time", System.currentTimeMillis());
        hashMap.put("android_id", ShareDeviceUtils.getInstance().GetAndroidIDCacheMayEmpty());
        hashMap.put("log_msg", logMsg);
        hashMap.put("idfa", "");
        hashMap.put("idfv", "");
        hashMap.put("gps_asid", ShareDeviceUtils.getInstance().GetGoogleAsidCache());
        hashMap.put("oaid", ShareDeviceUtils.getInstance().GetOaid());
        hashMap.put("firebase_instance_id", ShareDeviceUtils.getInstance().GetFirebaseId());
        hashMap.put("drm_id", ShareDeviceUtils.getInstance().GetDrmId());
        hashMap.put("proxy_type", Integer.valueOf(ShareDeviceUtils.getInstance().GetProxyStatus()));
        hashMap.put("network_type", ShareDeviceUtils.getInstance().GetNetworkType());
        hashMap.put("file_name", "");
        hashMap.put("carrier", ShareDeviceUtils.getInstance().GetCarrier());
        hashMap.put("gps_adid", ShareDeviceUtils.getInstance().GetGoogleAdidCache());
        hashMap.put("mac", ShareDeviceUtils.getInstance().GetMac());
        if (!TextUtils.isEmpty(traceParent)) hashMap.put("trace_parent", traceParent);
        // The markers bracket each JSON record so it can be picked out of surrounding text.
        return "__MSDK_L_STA__" + MapToJson2(hashMap) + "__MSDK_L_END__";
    }

    /**
     * A null or empty map gives an empty string. A key whose put throws is logged and skipped
     * while the others are kept. Entries with null values are dropped, because org.json removes a
     * key when it is put with null.
     */
    public static String MapToJson2(HashMap<String, Object> map) {
        String jsonStr;
        try {
            if (map == null || map.isEmpty()) {
                jsonStr = "";
            } else {
                JSONObject jsonObject = new JSONObject();
                Iterator<String> it = map.keySet().iterator();
                while (it.hasNext()) {
                    try {
                        String key = String.valueOf(it.next());
                        Object o = map.get(key);
                        //Object to jsonObject
                        jsonObject.put(key, o);
                    } catch (Throwable e) {
                        BaseUtil.MSDKLogE("JsonUtil", "MapToJson, JSONString  Throwable: " + e.toString());
                    }
                }
                jsonStr = jsonObject.toString();
            }
        } catch (Throwable e) {
            jsonStr = "";
            BaseUtil.MSDKLogE("JsonUtil", "MapToJson, Throwable: " + e.toString());
        }

        if (null != jsonStr) return jsonStr;
        else return "";
    }

    /**
     * Checks only that the trimmed text starts and ends with matching brace or bracket characters,
     * not that it parses. For example, "{x}" passes and is kept unwrapped. Null or empty text
     * returns false.
     */
    public static boolean isJsonType(String log_msg) {
        if (!TextUtils.isEmpty(log_msg)) {
            String trim = log_msg.trim();
            return (trim.startsWith("{") && trim.endsWith("}"))
                    || (trim.startsWith("[") && trim.endsWith("]"));
        }
        return false;
    }


}
