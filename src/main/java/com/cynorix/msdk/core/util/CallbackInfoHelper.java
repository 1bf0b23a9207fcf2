/*
 * Creates one helper lazily through a holder class. generateCallbackInfo gathers app config
 * values, device details, the network layer's did and the current user's ids into one JSON object
 * and returns its text. Every value is read at call time and nothing is cached between calls.
 */
package com.cynorix.msdk.core.util;

import com.cynorix.msdk.MSDKUserInfoManager;
import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.network.NetworkManager;
import com.cynorix.msdk.core.platform.ShareDeviceUtils;

import org.json.JSONObject;

/**
 * Builds the callback info the game hands to its own server with a request, so that server can
 * tell which app, device and player the request came from: the app and device identity the SDK
 * sends on its own requests, plus the current user info.
 */
public class CallbackInfoHelper {
    private static final String TAG = "CallbackInfoHelper";

    private CallbackInfoHelper() {
    }

    public static CallbackInfoHelper getInstance() {
        // Holder idiom: the JVM initialises SingletonHolder only on first access, which makes
        // creation lazy and thread-safe without locks.
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        private static final CallbackInfoHelper INSTANCE = new CallbackInfoHelper();
    }

    /**
     * One JSON object as text. Throws when the info cannot be built; the caller reports that.
     */
    public String generateCallbackInfo() throws Exception {
        ShareDeviceUtils device = ShareDeviceUtils.getInstance();
        MSDKUserInfoManager user = MSDKUserInfoManager.getInstance();
        JSONObject info = new JSONObject();
        // A null value from any getter leaves its key out, since JSONObject.put with a null value
        // removes the name.
        info.put("app_id", AppConfigManager.getAppConfig("app_id"));
        info.put("app_name", AppConfigManager.getAppConfig("app_name"));
        info.put("store", AppConfigManager.getAppConfig("store"));
        info.put("package_name", device.GetPackageName());
        info.put("app_version", device.GetAppVersion());
        info.put("sdk_version", AppConfigManager.getMSDKSDKVersion());
        info.put("did", NetworkManager.getInstance().getDid());
        info.put("android_id", device.GetAndroidIDCacheMayEmpty());
        info.put("gps_adid", device.GetGoogleAdidCache());
        info.put("gps_asid", device.GetGoogleAsidCache());
        info.put("os", device.GetOs());
        info.put("os_version", device.GetOsVersion());
        // The user fields hold whatever the user manager has when this runs, so they change as the
        // player's account, role or zone changes.
        info.put("account_id", user.getAccountId());
        info.put("role_id", user.getRoleId());
        info.put("zone_id", user.getZoneId());
        info.put("client_version", user.getClientVersion());
        // Logged only when the log switch is on, and the line includes device and account ids.
        BaseUtil.MSDKLogD(TAG, "generateCallbackInfo: " + info);
        return info.toString();
    }
}
