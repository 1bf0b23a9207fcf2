/*
 * Turns each alarm broadcast built by AlarmTimer into a high-priority notification. Tapping it
 * opens the app's default activity, carrying the task identifier and external parameter. Extras
 * set by AlarmTimer decide what follows. oneTimePush drops the stored entry through
 * MSDKLocalPushManager. monthly re-arms the same alarm one month later through
 * AlarmTimer.setMonthRepeatTimer, because monthly alarms are scheduled one shot at a time.
 */
package com.cynorix.msdk.localpush;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.cynorix.msdk.core.util.BaseUtil;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {
    private static final String TAG = "AlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive: title: " + intent.getStringExtra("title") + " body: " + intent.getStringExtra("body"));
        final String title = intent.getStringExtra("title");
        final String body = intent.getStringExtra("body");
        // Defaults to 0 when the extra is absent. The same value is the PendingIntent request code
        // and the notification id, so a second alarm with the same id replaces the notification
        // still shown.
        final int id = intent.getIntExtra("id", 0);
        final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists does not add a second one, so the channel is
        // ensured here before every notify.
        NotificationChannel notificationChannel = new NotificationChannel("msdk_channel_id", "msdk_channel_name", NotificationManager.IMPORTANCE_HIGH);
        mNotificationManager.createNotificationChannel(notificationChannel);
        String identifier = intent.getStringExtra("identifier");
        String externalParam = intent.getStringExtra("externalParam");
        //点击事件广播激活初始activity
        Intent startIntent = new Intent(context, BaseUtil.getDefaultActivity().getClass());
        startIntent.putExtra("msdk_task_id", identifier);
        startIntent.putExtra("msdk_custom_extend", externalParam);
        startIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Extras do not distinguish PendingIntents, so each notification's id is its request
        // code: with FLAG_UPDATE_CURRENT it opens with its own task id and extension.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, startIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification n = new NotificationCompat.Builder(context, "msdk_channel_id")
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(getIcon(context))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        mNotificationManager.notify(id, n);
        // Only single-fire alarms carry this flag. Repeating ones keep their stored entry so they
        // can fire again.
        if (intent.getBooleanExtra("oneTimePush", false)) {
            if (!TextUtils.isEmpty(identifier)) {
                MSDKLocalPushManager.getInstance().removeLocalNotification(identifier);
            }
        }
        boolean isMonthRepeat = intent.getBooleanExtra("monthly", false);
        if (isMonthRepeat) {
            // alarmId defaults to 0 if absent. Reusing it as the request code makes the new alarm
            // replace the one that just fired.
            int alarmId = intent.getIntExtra("alarmId", 0);
            Calendar calendar = Calendar.getInstance();
            // The next date counts from the moment of delivery, not from the scheduled time.
            // Calendar clamps the day: delivery on Jan 31 gives Feb 28 or 29, and the month after
            // that keeps that later day.
            calendar.add(Calendar.MONTH, 1);
            // The model is rebuilt from the received extras so the next month shows the same
            // title, body, identifier and external parameter.
            AlarmTimer.setMonthRepeatTimer(context, alarmId, calendar, new LocalPushModel(title, body, identifier, externalParam));
        }
    }

    /**
     * Returns the application icon resource, or 0 if the package lookup fails.
     */
    private int getIcon(Context context) {
        PackageManager pm = context.getPackageManager();
        int appIcon = 0;
        try {
            appIcon = pm.getPackageInfo(context.getPackageName(), 0).applicationInfo.icon;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appIcon;
    }

}
