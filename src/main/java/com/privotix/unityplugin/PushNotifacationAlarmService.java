/*
 * Intent-driven service that posts a local notification from the extras of each incoming intent
 * unless the app is in the foreground. onHandleIntent reads a name, title, body and two optional
 * picture addresses. With no picture it posts at once; otherwise it asks
 * PushNotifacationManager.GetImage for a bitmap and posts from that callback, with or without the
 * image. DoSendNotification builds the notification around a PendingIntent supplied by
 * PushNotification. The static notifacationText is cleared on each start command and set to the
 * body just before building.
 */
package com.privotix.unityplugin;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.weltara.sdk.Utile;

import java.util.List;

public class PushNotifacationAlarmService extends IntentService {
    static final String TAG = "PushNotifacationAlarmService";
    /**
     * Static, so it is shared by every instance of this service in the process. It holds the body
     * of the last notification built.
     */
    private static String notifacationText = "";

    public PushNotifacationAlarmService() {
        super("PushNotifacationAlarmService");
    }

    /**
     * Runs on the main thread for each start request, before the intent is queued for
     * onHandleIntent on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        resetNotifacation();
        return super.onStartCommand(intent, flags, startId);
    }

    private void resetNotifacation() {
        notifacationText = "";
    }

    /**
     * Returns true only when a process named exactly the package, or the package followed by the
     * ":UnityKillsMe" suffix, reports foreground importance. Any failure is logged in debug builds
     * and treated as not in the foreground.
     */
    public boolean isAppOnForeground(String packageName) {

        try {
            ActivityManager activityManager = (ActivityManager
                    ) getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null) {
                return false;
            }

            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                    .getRunningAppProcesses();
            if (appProcesses == null) {
                return false;
            }

            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.processName.equals(packageName)
                        && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                } else if (appProcess.processName.equals(packageName + ":UnityKillsMe")
                        && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "isAppOnForeground, Throwable: " + e.toString());
            }
        }
        return false;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each missing piece ends the handling silently: a null context or manager, the app in the
        // foreground, no extras, or an empty title or body. A missing name falls back to
        // "defaultName".
        if (intent == null) {
            return;
        }
        try {
            final Context context = getApplicationContext();
            if (context == null) {
                return;
            }
            
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                return;
            }

            String packageName = context.getPackageName();
            if (isAppOnForeground(packageName)) {
                return;
            }

            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                return;
            }

            String name = bundle.getString("name");
            name = name == null ? "defaultName" : name;
            final String finalName = name;

            String title = bundle.getString("title");
            if (title == null || title.isEmpty()) {
                return;
            }

            String body = bundle.getString("body");
            if (body == null || body.isEmpty()) {
                return;
            }

            String picAddr = bundle.getString("pic_addr", "");
            String picAddrLocal = bundle.getString("pic_addr_local", "");
            Utile.LogDebug(TAG, picAddr);
            Utile.LogDebug(TAG, picAddrLocal);
            // Both picture fields default to empty strings, so the image lookup is skipped only
            // when both are empty. Even then a null bitmap from the lookup still yields a
            // text-only notification.
            if (picAddr.isEmpty() && picAddrLocal.isEmpty()) {
                DoSendNotification(context, notificationManager, finalName, title, body, null);
            } else {
                // The callback may run after onHandleIntent has returned, so the values it uses
                // are captured as finals.
                PushNotifacationManager.GetImage(picAddrLocal, picAddr, new PushNotifacationManager.ImageResult() {
                    @Override
                    public void OnImageResult(Bitmap bitmap) {
                        if (bitmap != null) {
                            DoSendNotification(context, notificationManager, finalName, title, body, bitmap);
                        } else {
                            DoSendNotification(context, notificationManager, finalName, title, body, null);
                        }
                    }
                });
            }

        } catch (Exception e) {
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "onHandleIntent Exception " + e);
            }
            e.printStackTrace();
        }
    }

    private void DoSendNotification(Context context, NotificationManager notificationManager, String name, String title, String body, Bitmap bitmap) {
        int notificationId = PushNotification.incNotifacationId();
        notifacationText = body;
        // getIdentifier returns 0 when no drawable of that name exists in the package, which
        // triggers the lookup of a second drawable name.
        int smallIcon = context.getResources().getIdentifier("not", "drawable", context.getPackageName());
        if (smallIcon == 0) {
            smallIcon = context.getResources().getIdentifier("ic_stat_onesignal_default", "drawable", context.getPackageName());
        }

        PendingIntent pendingIntent = PushNotification.getHandleNotificationPendingIntent(context, name);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, PushNotification.getChannelId(context));
        notificationBuilder
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(notifacationText)
                .setTicker(title)
                .setSmallIcon(smallIcon)
                .setGroup("_NOTIFACATIONS_")
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);

        Notification notification = notificationBuilder.build();
        // With a bitmap, a custom RemoteViews layout shows the title, the body, the small icon and
        // the bitmap as background. Without one, the body is shown as expandable big text. The
        // builder is rebuilt in each branch so the final notification includes these changes.
        if (bitmap != null) {
            RemoteViews myView = new RemoteViews(getPackageName(), com.weltara.sdk.R.layout.remoteviews);
            myView.setTextViewText(com.weltara.sdk.R.id.title, title);
            myView.setTextViewText(com.weltara.sdk.R.id.text, notifacationText);
            myView.setImageViewResource(com.weltara.sdk.R.id.image, smallIcon);
            myView.setImageViewBitmap(com.weltara.sdk.R.id.bg, bitmap);

            notificationBuilder.setContent(myView);

            notification = notificationBuilder.build();
        } else {
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(notifacationText));
            notification = notificationBuilder.build();
        }
        
        // A repeated id from PushNotification replaces the notification already shown with that
        // id.
        notificationManager.notify(notificationId, notification);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
