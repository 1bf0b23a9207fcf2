/*
 * Turns a notification tap into opening the app. It looks up the package's launch intent and
 * starts it, then finishes, so this activity never stays on screen.
 */
package com.bytedance.hades.downloader.impl.notification;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Target of a download notification's click: opens the app at its launch activity (bringing an
 * existing task forward) and closes itself at once.
 */
public class NotificationClickActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any failure here is only printed, so finish below still runs and the activity cannot
        // linger.
        try {
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            // Null when the package declares no launcher activity; then nothing starts and the tap
            // only closes this activity.
            if (launchIntent != null) {
                // These two flags bring an existing task of the app to the front instead of
                // stacking a second launch activity on top of this one.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                startActivity(launchIntent);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        finish();
    }
}
