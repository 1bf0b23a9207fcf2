/*
 * Static permission helpers for an Activity: they check a ';'-separated list of runtime
 * permissions, ask whether a rationale should be shown, and send the user to the system screen
 * where notifications are enabled. The methods hold no state and can be called in any order, each
 * working only on the Activity passed in.
 */
package com.weltara.sdk.permission;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.weltara.sdk.Utile;

public class PermissionUtil {
    private static final String TAG = "PermissionUtil";

    /**
     * True when every permission of the list ("a;b", as Permission takes them) is granted. An empty
     * list counts as not granted.
     */
    public static boolean isPermissionGranted(Activity activity, String permissions) {
        if (permissions == null || permissions.isEmpty()) {
            return false;
        }
        // split drops trailing empty strings, so "a;b;" checks only a and b. The first permission
        // not granted ends the loop with false.
        for (String permission : permissions.split(";")) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** True when the user denied the permission before and should be told why it is needed. */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    /**
     * Opens this app's notification settings (from API 26 on), or its app details page, where
     * notifications are switched on below that.
     */
    public static void LaunchNotificationSetting(Activity activity) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= 26) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The details page is addressed by a package: URI rather than by an extra.
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
        }
        try {
            activity.startActivity(intent);
        } catch (Throwable e) {
            // A failed start, for example when no activity handles the intent, is swallowed and
            // logged only in debug builds, so the caller is never told.
            if (Utile.isDebug()) Utile.LogError(TAG, "LaunchNotificationSetting, Throwable: " + e.toString());
        }
    }
}
