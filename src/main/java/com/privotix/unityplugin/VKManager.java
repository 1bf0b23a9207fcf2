package com.privotix.unityplugin;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;
import com.weltara.sdk.Utile;

import org.json.JSONObject;

/**
 * VK login of the plug-in's social module. The VK SDK is not part of this build and nothing in this
 * tree starts its login, which the game asks for with request code RC_VK_LOGIN. MobaGameUnityActivity
 * hands it every activity result first: that request's result goes to Unity's "VKManager" object as
 * OnLoginResult, {"resultCode":..., <the result's extras as strings>}, and true tells the activity
 * the result is handled; any other result gives false.
 */
public class VKManager {
    private static final String TAG = "VKManager";
    private static final int RC_VK_LOGIN = 282;

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != RC_VK_LOGIN) {
            return false;
        }
        JSONObject result = new JSONObject();
        try {
            result.put("resultCode", resultCode);
            Bundle extras = data == null ? null : data.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    result.put(key, String.valueOf(extras.get(key)));
                }
            }
        } catch (Throwable e) {
            if (Utile.isDebug()) Utile.LogError(TAG, "onActivityResult, Throwable: " + e.toString());
        }
        UnityPlayer.UnitySendMessage("VKManager", "OnLoginResult", result.toString());
        return true;
    }
}
