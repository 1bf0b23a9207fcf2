/*
 * Runs Android runtime-permission and write-settings requests and reports the outcome to callbacks
 * as "name|code" strings. A lazily created singleton keeps the pending activity and callbacks in
 * fields, so a new request replaces any callback that is still waiting. A request checks a
 * ";"-separated list and asks the system for the first permission not yet granted, or reports
 * success at once if all are granted. The host activity must forward its
 * onRequestPermissionsResult and onActivityResult calls to the static methods here, which complete
 * the pending callback. Success and failure clear that callback; a rationale notice does not.
 */
package com.weltara.sdk.permission;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.weltara.sdk.Utile;

/**
 * Request runtime permissions
 */
public class Permission {
    private static final String TAG = "Permission";
    /**
     * onRequestPermissionsResult ignores result callbacks that carry any other request code.
     */
    private static final int kPERMISSION_REQUEST_CODE = 10001;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 99001;// request write settings(equivalent a special permission)

    private boolean mIsSDKINTBelow23Required = false;
    /**
     * When true, a permission that needs a rationale is reported to the callback instead of being
     * requested, and the caller continues with requestPermissionsAfterShowRationale.
     */
    private boolean mShouldShowRationale = false;
    private Activity mActivity = null;
    private RequestCallback mRequestCallback = null;
    private SettingsCallback mSettingsCallback = null;
    /**
     * Static so the static result handlers can reach the pending request; they do nothing until
     * getInstance has run once.
     */
    private static Permission mPermission = null;

    private Permission() {
    }

    /**
     * Created on the first call and shared afterwards, so every caller works with the same pending
     * callbacks.
     */
    public static Permission getInstance() {
        if (mPermission == null) {
            mPermission = new Permission();
        }
        return mPermission;
    }

    public void setSDKINTBelow23Required(boolean required) {
        mIsSDKINTBelow23Required = required;
    }

    public void setShowRationale(boolean required) {
        mShouldShowRationale = required;
    }

    /**
     * Request user permissions
     *
     * @param activity    Activity instance
     * @param permissions Permission name list, multiple are separated by ;
     */
    public void requestUserPermissions(Activity activity, String permissions, RequestCallback callback) {
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "RequestUserPermissions, permission: " + permissions);
        }

        // Null is treated as empty, and an empty list fails at once with "|-1", since
        // PERMISSION_DENIED is -1.
        String permissionString = permissions != null ? permissions : "";
        mActivity = activity;
        // Stored before any check so that both the immediate success or failure paths and the
        // later system result can reach it.
        mRequestCallback = callback;

        if (permissionString.isEmpty()) {
            onFailed(permissionString + "|" + PackageManager.PERMISSION_DENIED);
            return;
        }

        requestPermissions(activity, permissionString.split(";"));
    }

    /**
     * Apply user permissions after prompting
     *
     * @param activity   Activity instance
     * @param permission Permission name
     */
    public void requestPermissionsAfterShowRationale(Activity activity, String permission) {
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "RequestPermissionAfterShowRationale, permission: " + permission);
        }

        // Sets no callback of its own; it reports through the one stored by
        // requestUserPermissions, and its system result arrives under kPERMISSION_REQUEST_CODE.
        String permissionString = permission != null ? permission : "";
        if (permissionString.isEmpty()) {
            onFailed(permissionString + "|" + PackageManager.PERMISSION_DENIED);
            return;
        }

        ActivityCompat.requestPermissions(activity, permissionString.split(";"), kPERMISSION_REQUEST_CODE);
    }

    /**
     * Request modify system settings
     *
     * @param activity Activity instance
     * @param callback The callback of granting write settings permission
     */
    public void requestWriteSettings(Activity activity, SettingsCallback callback) {
        mActivity = activity;
        mSettingsCallback = callback;
        // Already allowed, so the callback fires at once without opening the settings screen.
        if (Settings.System.canWrite(activity)) {
            onWriteSettingsResult(true);
        } else {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package URI opens the settings page for this app rather than a general list.
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            try {
                // The outcome is read back in onActivityResult through checkWriteSettings, not
                // taken from this call.
                activity.startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
            } catch (Throwable e) {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "requestWriteSettings, Throwable: " + e.toString());
                }
                // If the settings screen cannot be opened, the request ends as not granted.
                onWriteSettingsResult(false);
            }
        }
    }

    private void requestPermissions(Activity activity, String permissions[]) {
        // Stays true only if every entry is already granted; the first ungranted entry sets it to
        // false and ends the loop.
        boolean allGranted = true;
        try {
            for (int i = 0; i < permissions.length; ++i) {
                String permission = permissions[i];
                boolean isGranted = PermissionUtil.isPermissionGranted(activity, permission);
                if (isGranted) {
                    continue;
                }

                allGranted = false;
                if (PermissionUtil.shouldShowRequestPermissionRationale(activity, permission)) {
                    if (Utile.isDebug()) {
                        Utile.LogDebug(TAG, "requestPermissions, permission: " + permission + ", isGranted: " + isGranted + ", should show request permission rationale");
                    }
                    // With this flag set, the callback gets "name|-1" and nothing is requested
                    // yet.
                    if (mShouldShowRationale) {
                        onShowRequestPermissionRationale(permission + "|" + PackageManager.PERMISSION_DENIED);
                    } else {
                        requestPermissionsAfterShowRationale(activity, permission);
                    }
                } else {
                    if (Utile.isDebug()) {
                        Utile.LogDebug(TAG, "requestPermissions, permission: " + permission + ", isGranted: " + isGranted);
                    }
                    // No explanation needed, we can request the permission.
                    requestPermissionsAfterShowRationale(activity, permission);
                }

                // Stops at the first ungranted permission, so one call requests at most one
                // permission and reports no success here; the outcome comes from
                // onRequestPermissionsResult.
                break;
            }
        } catch (Throwable e) {
            // Failures here are only logged, and only in debug builds.
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "requestPermissions, Throwable: " + e.toString());
            }
        }

        if (allGranted) {
            // Builds "name|0" pairs joined by ";", so {"A","B"} gives "A|0;B|0", since
            // PERMISSION_GRANTED is 0.
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < permissions.length; ++i) {
                if (i > 0) {
                    sb.append(";");
                }
                sb.append(permissions[i]);
                sb.append("|" + PackageManager.PERMISSION_GRANTED);
            }

            String permissionResults = sb.toString();
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "requestPermissions, all granted, permissionResults: " + permissionResults);
            }
            onSuccess(permissionResults);
        }
    }

    private void onSuccess(String permissionResults) {
        String permissionResultsString = permissionResults != null ? permissionResults : "";
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "onSuccess, permissionResults:" + permissionResultsString);
        }
        // The callback fires at most once and is then cleared, so a later stray result reaches no
        // one; the activity reference is dropped too.
        if (mRequestCallback != null) {
            mRequestCallback.onSuccess(permissionResultsString);
            mRequestCallback = null;
        }
        mActivity = null;
    }

    private void onFailed(String permissionResults) {
        String permissionResultsString = permissionResults != null ? permissionResults : "";
        if (Utile.isDebug()) {
            Utile.LogWarn(TAG, "onFailed, permissionResults:" + permissionResultsString);
        }
        if (mRequestCallback != null) {
            mRequestCallback.onFailed(permissionResultsString);
            mRequestCallback = null;
        }
        mActivity = null;
    }

    private void onShowRequestPermissionRationale(String permissionResults) {
        String permissionResultsString = permissionResults != null ? permissionResults : "";
        if (Utile.isDebug()) {
            Utile.LogWarn(TAG, "onShowRequestPermissionRationale, permissionResults:" + permissionResultsString);
        }
        // The callback is kept because the request is still open, and the follow-up
        // requestPermissionsAfterShowRationale reports through it.
        if (mRequestCallback != null) {
            mRequestCallback.onShowRequestPermissionRationale(permissionResultsString);
        }
    }

    private void onWriteSettingsResult(boolean isGranted) {
        // Settings callbacks follow the same once-only rule as permission callbacks.
        if (mSettingsCallback != null) {
            mSettingsCallback.onWriteResult(isGranted);
            mSettingsCallback = null;
        }
        mActivity = null;
    }

    private void checkWriteSettings() {
        // Reads the setting again on return from the settings screen instead of relying on its
        // result code; mActivity was set by requestWriteSettings.
        boolean isGranted = Settings.System.canWrite(mActivity);
        onWriteSettingsResult(isGranted);
    }

    /**
     * The callback method after requesting permission
     *
     * @param requestCode  The request code passed in requestPermissions
     * @param permissions  The requested permissions
     * @param grantResults The grant results for the corresponding permissions.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Must be called from the host activity's own onRequestPermissionsResult; codes from other
        // requests are skipped.
        if (requestCode != kPERMISSION_REQUEST_CODE) {
            return;
        }
        if (mPermission == null) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        // Null arrays end the request with an empty failure string.
        if (permissions == null || grantResults == null) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "onRequestPermissionsResult, requestCode:" + requestCode + ", permissions or grantResults is null");
            }
            mPermission.onFailed("");
            return;
        }

        // For example, {"A","B"} with {0,-1} builds "A|0;B|-1"; this full string is passed on only
        // on success.
        for (int i = 0; i < permissions.length; ++i) {
            if (i > 0) {
                sb.append(";");
            }
            sb.append(permissions[i]);
            sb.append("|");
            sb.append(grantResults[i]);
        }
        String permissionResults = sb.toString();
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "onRequestPermissionsResult, requestCode:" + requestCode + ", permissionResults: " + permissionResults);
        }

        // An empty result array fails with an empty string rather than counting as all granted.
        if (grantResults.length == 0) {
            mPermission.onFailed("");
            return;
        }
        boolean allGranted = true;
        try {
            // Only the first denied entry is reported, on its own.
            for (int i = 0; i < grantResults.length; ++i) {
                int result = grantResults[i];
                if (result == PackageManager.PERMISSION_GRANTED) {
                    continue;
                }
                allGranted = false;
                // Uses the grant index to read permissions, so both arrays must have the same
                // length.
                String permission = permissions[i];
                if (Utile.isDebug()) {
                    Utile.LogWarn(TAG, "onRequestPermissionsResult, permission: " + permission + ", result: " + result + ", was not be granted");
                }
                // With {0,-1} for {"A","B"}, the callback gets "B|-1".
                mPermission.onFailed(permission + "|" + result);
                break;
            }
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "onRequestPermissionsResult, Throwable: " + e.toString());
            }
        }
        if (allGranted) {
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "onRequestPermissionsResult, all granted, permissionResults: " + permissionResults);
            }
            mPermission.onSuccess(permissionResults);
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings code is handled; resultCode and data are ignored because
        // checkWriteSettings reads the setting directly.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (mPermission != null) {
                mPermission.checkWriteSettings();
            }
        }
    }

    public interface RequestCallback {
        // permissionResults format is "android.permission.READ_EXTERNAL_STORAGE|0;android.permission.ACCESS_FINE_LOCATION|0", 0 is the PackageManager.PERMISSION_GRANTED
        void onSuccess(String permissionResults);

        /**
         * Receives the first denied "name|code" pair, "|-1" for an empty request, or "" when the
         * result arrays were null or empty.
         */
        void onFailed(String permissionResults);

        /**
         * Receives "name|-1" for the first ungranted permission that needs a rationale; the
         * callback stays registered for the follow-up request.
         */
        void onShowRequestPermissionRationale(String permissionResults);
    }

    public interface SettingsCallback {
        /**
         * Called at most once per write-settings request with whether the app may now modify
         * system settings.
         */
        void onWriteResult(boolean isGranted);
    }
}
