/*
 * Static bridge between Unity and a permission helper. The request and settings methods forward to
 * the Permission singleton or to PermissionUtil, and each asynchronous result goes back to one
 * GameObject through UnitySendMessage. Success, failure and rationale results map to three fixed
 * method names, with the result string as the payload. The write-settings request reuses the
 * success and failure routes by encoding its boolean as a permission result string.
 */
package com.privotix.unityplugin;

import android.app.Activity;

import com.weltara.sdk.Utile;
import com.weltara.sdk.permission.Permission;
import com.weltara.sdk.permission.PermissionUtil;
import com.unity3d.player.UnityPlayer;

public class PermissionManager
{
    private static final String TAG = "PermissionManager";

    /**
     * Unity GameObject that receives every result. The three strings below are the method names
     * called on it.
     */
    private static final String PERMISSION_GAMEOBJECT_NAME = "PermissionManagerPlugin";
    private static final String PERMISSION_REQUEST_SUCCESS = "RequestSuccess";
    private static final String PERMISSION_REQUEST_FAILED = "RequestFailed";
    private static final String PERMISSION_REQUEST_SHOW_RATIONALE = "ShowRationale";

    public static void SetSDKINTBelow23Required(boolean isRequired)
    {
        Permission.getInstance().setSDKINTBelow23Required(isRequired);
    }

    public static void SetShowRationale(boolean show)
    {
        Permission.getInstance().setShowRationale(show);
    }

    /**
     * The permissions string is passed through unchanged. The callback may fire later, and each of
     * its three outcomes goes to its own Unity method.
     */
    public static void RequestUserPermissions(Activity activity, String permissions)
    {
        Permission.getInstance().requestUserPermissions(activity, permissions, new Permission.RequestCallback()
        {
            @Override
            public void onSuccess(String permissionResults)
            {
                OnRequestSuccess(permissionResults);
            }

            @Override
            public void onFailed(String permissionResults)
            {
                OnRequestFailed(permissionResults);
            }

            @Override
            public void onShowRequestPermissionRationale(String permissionResults)
            {
                OnRequestShowPermissionRationale(permissionResults);
            }
        });
    }

    public static void RequestPermissionsAfterShowRationale(Activity activity, String permissions)
    {
        Permission.getInstance().requestPermissionsAfterShowRationale(activity, permissions);
    }

    public static boolean IsPermissionGranted(Activity activity, String permissions)
    {
        return PermissionUtil.isPermissionGranted(activity, permissions);
    }

    public static void LaunchNotificationSetting(Activity activity)
	{
		PermissionUtil.LaunchNotificationSetting(activity);	
	}

    /**
     * The result arrives through onWriteResult and is converted into the same message format as
     * runtime permission results.
     */
    public static void RequestWriteSettingPermission(Activity act)
    {
        Permission.getInstance().requestWriteSettings(act, new Permission.SettingsCallback()
        {
            @Override
            public void onWriteResult(boolean isGranted)
            {
                OnRequestWriteSettingsResult(isGranted);
            }
        });
    }

    private static void OnRequestSuccess(String permissionResults)
    {
        // A null result is sent as an empty string, so the Unity handler always receives a string.
        if (permissionResults == null)
        {
            permissionResults = "";
        }
        if (Utile.isDebug())
        {
            Utile.LogDebug(TAG, "OnRequestSuccess, permissionResults:" + permissionResults);
        }

        UnityPlayer.UnitySendMessage(PERMISSION_GAMEOBJECT_NAME, PERMISSION_REQUEST_SUCCESS, permissionResults);
    }

    private static void OnRequestFailed(String permissionResults)
    {
        if (permissionResults == null)
        {
            permissionResults = "";
        }
        if (Utile.isDebug())
        {
            Utile.LogWarn(TAG, "OnRequestFailed, permissionResults:" + permissionResults);
        }
        UnityPlayer.UnitySendMessage(PERMISSION_GAMEOBJECT_NAME, PERMISSION_REQUEST_FAILED, permissionResults);
    }

    private static void OnRequestShowPermissionRationale(String permissionResults)
    {
        if (permissionResults == null)
        {
            permissionResults = "";
        }
        if (Utile.isDebug())
        {
            Utile.LogWarn(TAG, "OnRequestShowPermissionRationale, permissionResults:" + permissionResults);
        }
        UnityPlayer.UnitySendMessage(PERMISSION_GAMEOBJECT_NAME, PERMISSION_REQUEST_SHOW_RATIONALE, permissionResults);
    }

    private static void OnRequestWriteSettingsResult(boolean isGranted)
    {
        // Encodes the result as a permission|code pair. Granted gives
        // "android.permission.WRITE_SETTINGS|0" and goes to RequestSuccess; denied gives
        // "android.permission.WRITE_SETTINGS|-1" and goes to RequestFailed.
        int code = isGranted ? 0 : -1;
        String result = "android.permission.WRITE_SETTINGS|" + code;

        if (Utile.isDebug())
        {
            Utile.LogWarn(TAG, "OnRequestWriteSettingsResult, permissionResults:" + result);
        }
        if(isGranted)
        {
            OnRequestSuccess(result);
        }
        else
        {
            OnRequestFailed(result);
        }

    }

}
