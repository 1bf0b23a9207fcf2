/*
 * Job service that posts the same kind of local notification as the alarm service, but reads its
 * values from the job's PersistableBundle extras. onStartJob defers the work by one second on a
 * Handler. The deferred task then checks the foreground state and the extras, optionally fetches a
 * picture through PushNotifacationManager.GetImage, and posts with the platform
 * Notification.Builder on the channel from PushNotification. Returning true keeps the job running
 * until jobFinished is called in the deferred task.
 */
package com.privotix.unityplugin;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.PersistableBundle;
import android.widget.RemoteViews;

import com.weltara.sdk.Utile;

import java.util.List;

public class PushNotifacationJobService extends JobService {

    private static final String TAG = "PushNotifacationJobService";
    /**
     * Static and shared by all instances. It holds the body of the last notification built here.
     */
    private static String notifacationText = "";

    public PushNotifacationJobService() {
        super();
    }

    /**
     * Same test as the alarm service: true only for a process named the package, or the package
     * plus the ":UnityKillsMe" suffix, at foreground importance. Unlike there, no exception is
     * caught here, so one would reach the caller's catch block.
     */
    public boolean isAppOnForeground(String packageName) {

        ActivityManager activityManager = (ActivityManager)
                getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return false;
        }

        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            } else if (appProcess.processName.equals(packageName + ":UnityKillsMe") && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    private void resetNotifacation() {
        notifacationText = "";
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        resetNotifacation();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        // The Handler binds to the looper of the thread calling onStartJob, which the platform
        // invokes on the main thread, so the deferred task runs there 1000 ms later.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    final Context context = getApplicationContext();
                    if (context == null) {
                        return;
                    }
                    
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notificationManager == null) {
                        return;
                    }

                    final String packageName = context.getPackageName();
                    if (isAppOnForeground(packageName)) {
                        return;
                    }

                    // Same checks as the alarm service: no bundle, an empty title or an empty body
                    // ends the task, and a missing name becomes "defaultName".
                    PersistableBundle bundle = params.getExtras();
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
                    // The image lookup runs only when at least one picture address is set. A null
                    // bitmap falls back to a text-only notification.
                    if (picAddr.isEmpty() && picAddrLocal.isEmpty()) {
                        DoSendNotification(context, notificationManager, packageName, finalName, title, body, null);
                    } else {
                        PushNotifacationManager.GetImage(picAddrLocal, picAddr, new PushNotifacationManager.ImageResult() {
                            @Override
                            public void OnImageResult(Bitmap bitmap) {
                                if (bitmap != null) {
                                    DoSendNotification(context, notificationManager, packageName, finalName, title, body, bitmap);
                                } else {
                                    DoSendNotification(context, notificationManager, packageName, finalName, title, body, null);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    if (Utile.isDebug()) {
                        Utile.LogDebug(TAG, "onStartJob Exception " + e);
                    }
                    e.printStackTrace();
                } finally {
                    // Reached on every path, including the early returns. Passing false means
                    // the job is not rescheduled.
                    jobFinished(params, false);
                }
            }
        }, 1000);
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "onStartJob");
        }
        // True tells the scheduler the work continues asynchronously, so the job stays active
        // until jobFinished runs in the posted task.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "onStopJob");
        }
        // False asks the scheduler not to retry the job if the system stops it before jobFinished.
        return false;
    }

    private void DoSendNotification(Context context, NotificationManager notificationManager, String packageName, String name, String title, String body, Bitmap bitmap) {
        // The first lookup uses the packageName argument and the fallback uses the context's own
        // package. A result of 0 means the named drawable was not found.
        int smallIcon = context.getResources().getIdentifier("not", "drawable", packageName);
        if (smallIcon == 0) {
            smallIcon = context.getResources().getIdentifier("ic_stat_onesignal_default", "drawable", context.getPackageName());
        }
        String channelId = PushNotification.getChannelId(context);
        PendingIntent pendingIntent = PushNotification.getHandleNotificationPendingIntent(context, name);
        int notificationId = PushNotification.incNotifacationId();
        notifacationText = body;
        // The channel id goes both to the constructor and to setChannelId. That constructor exists
        // only from API level 26, so this path needs that level or newer.
        Notification.Builder mBuilder = new Notification.Builder(context, channelId)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(notifacationText)
                .setTicker(title)
                .setSmallIcon(smallIcon)
                .setGroup("_NOTIFACATIONS_")
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setChannelId(channelId);
        // Only a bitmap adds a custom content view with the title, body, small icon and background
        // image. Otherwise the notification shows the plain title and body, without the big-text
        // style the alarm service adds.
        if (bitmap != null) {
            RemoteViews bigView = new RemoteViews(getPackageName(), com.weltara.sdk.R.layout.remoteviews);
            bigView.setTextViewText(com.weltara.sdk.R.id.title, title);
            bigView.setTextViewText(com.weltara.sdk.R.id.text, notifacationText);
            bigView.setImageViewResource(com.weltara.sdk.R.id.image, smallIcon);
            bigView.setImageViewBitmap(com.weltara.sdk.R.id.bg, bitmap);

            mBuilder.setCustomContentView(bigView);
        }

        // A repeated id from PushNotification replaces the notification already shown with that
        // id.
        notificationManager.notify(notificationId, mBuilder.build());
    }
}
