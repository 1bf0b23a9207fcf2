/*
 * Singleton that turns a map of strings into a scheduled local notification. It keeps a
 * preferences-backed set of scheduled names so that all of them can be cancelled later. Scheduling
 * and cancelling both take the job id or PendingIntent request code from name.hashCode(), which is
 * how a new schedule replaces an old one of the same name. init must run first to supply a
 * context, and until then the scheduling and removal methods return without effect. The launch
 * fields are plain state for the activities to set and read.
 */
package com.privotix.unityplugin;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.weltara.sdk.Utile;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The plug-in's local notifications. Each one is scheduled under its name: from API 26 on as a job
 * for PushNotifacationJobService, below as an alarm for PushNotifacationAlarmService; the service
 * posts it when it is due, unless the game is in front. A tap opens the launcher with the
 * notification's name in the "NotificationClickReceiver-bundle" extra, which the activities hand to
 * setLaunchNotification.
 */
public class PushNotification {
    private static final String TAG = "PushNotification";
    private static final String PREFERENCES = "PushNotification";
    private static final String KEY_NAMES = "scheduled_names";
    private static final String INTENT_BUNDLE = "NotificationClickReceiver-bundle";

    /** Seeded from the clock, so a new process does not reuse the ids of notifications still shown. */
    private static final AtomicInteger mNotifacationId = new AtomicInteger((int) (System.currentTimeMillis() / 1000 % 100000000));

    /**
     * Created lazily under the class lock; the instance fields themselves are not synchronised.
     */
    private static PushNotification mInstance = null;

    private Context mContext = null;
    private String mLaunchNotification = "";
    private String mLaunchExtras = "";

    public static synchronized PushNotification getInstance() {
        if (mInstance == null) {
            mInstance = new PushNotification();
        }
        return mInstance;
    }

    /** Keeps the application context for scheduling, and makes sure the channel exists. */
    public void init(Context context) {
        mContext = context.getApplicationContext();
        // Creating the channel here means it exists before any service posts to it.
        getChannelId(mContext);
    }

    /**
     * Schedules the notification the map describes, replacing one of the same name: "name" (its
     * key, "defaultName" when missing), "title" and "body" (both needed when it is shown), "delay"
     * in seconds from now, "repeat" ("true": again every day), and optional "pic_addr" (a picture's
     * url) and "pic_addr_local" (a picture file). All entries travel to the service as they are.
     * Does nothing before init.
     */
    public void createPushNotifacation(HashMap<String, String> metaData) {
        if (mContext == null || metaData == null) {
            if (Utile.isDebug()) Utile.LogWarn(TAG, "createPushNotifacation, not initialised or no data");
            return;
        }
        String name = metaData.get("name");
        if (name == null || name.isEmpty()) {
            name = "defaultName";
        }
        // A missing, blank or non-numeric delay makes trim or parseLong throw and leaves 0, so the
        // notification is due now. A negative delay is clamped to 0, and "90" gives 90000 ms.
        long delayMs = 0;
        try {
            delayMs = Math.max(0, Long.parseLong(metaData.get("delay").trim())) * 1000;
        } catch (Throwable e) {
            if (Utile.isDebug()) Utile.LogWarn(TAG, "createPushNotifacation, no valid delay for " + name + ", due now");
        }
        // Only a case-insensitive "true" repeats; any other value, or a missing key, makes a
        // one-shot notification.
        boolean repeat = "true".equalsIgnoreCase(metaData.get("repeat"));

        // Cancelling first drops an earlier schedule of the same name, because both use the same
        // id or request code.
        cancel(name);
        if (Build.VERSION.SDK_INT >= 26) {
            PersistableBundle extras = new PersistableBundle();
            for (Map.Entry<String, String> entry : metaData.entrySet()) {
                extras.putString(entry.getKey(), entry.getValue());
            }
            // Written after the copy so the defaulted name wins over a missing or empty "name"
            // entry.
            extras.putString("name", name);
            // The job id is name.hashCode(), so names with equal hash codes map to the same job.
            JobInfo.Builder builder = new JobInfo.Builder(name.hashCode(), new ComponentName(mContext, PushNotifacationJobService.class))
                    .setExtras(extras);
            if (repeat) {
                // A periodic job can not also wait for a delay: it first runs within the first day.
                builder.setPeriodic(AlarmManager.INTERVAL_DAY);
            } else {
                // The override deadline makes the job run one minute after the delay at the
                // latest. A 90 s delay gives a window of 90 to 150 s from now.
                builder.setMinimumLatency(delayMs).setOverrideDeadline(delayMs + 60 * 1000);
            }
            ((JobScheduler) mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(builder.build());
        } else {
            // Alarms take a wall-clock time, hence RTC_WAKEUP with now plus the delay, which wakes
            // the device when the alarm is due.
            long triggerAt = System.currentTimeMillis() + delayMs;
            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingIntent = alarmIntent(name, metaData);
            if (repeat) {
                // Repeats every day from the first trigger, and that first firing honours the
                // delay, unlike the periodic job.
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerAt, AlarmManager.INTERVAL_DAY, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
            }
        }

        Set<String> names = scheduledNames();
        names.add(name);
        preferences().edit().putStringSet(KEY_NAMES, names).apply();
        if (Utile.isDebug()) Utile.LogDebug(TAG, "createPushNotifacation, " + name + " in " + delayMs + " ms, repeat: " + repeat);
    }

    /** Cancels the scheduled notification of that name. */
    public void removePushNotifacation(String name) {
        if (mContext == null || name == null) {
            return;
        }
        cancel(name);
        Set<String> names = scheduledNames();
        names.remove(name);
        preferences().edit().putStringSet(KEY_NAMES, names).apply();
    }

    /** Cancels every scheduled notification and removes those shown. */
    public void removeAllNotifacation() {
        if (mContext == null) {
            return;
        }
        // Cancels by the recorded names, because neither scheduler is asked for its own list here.
        for (String name : scheduledNames()) {
            cancel(name);
        }
        // Removing the key, rather than writing an empty set, leaves scheduledNames to fall back
        // to its empty default.
        preferences().edit().remove(KEY_NAMES).apply();
        ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    /** The name of the notification whose tap started the game ("" when none). */
    public void setLaunchNotification(String name) {
        // null is kept as "", so getLaunchNotification never returns null.
        mLaunchNotification = name == null ? "" : name;
    }

    public String getLaunchNotification() {
        return mLaunchNotification;
    }

    /** The launch intent's extras as one JSON object ("" when none). */
    public void setLaunchExtras(String extras) {
        mLaunchExtras = extras == null ? "" : extras;
    }

    public String getLaunchExtras() {
        return mLaunchExtras;
    }

    public static int incNotifacationId() {
        return mNotifacationId.incrementAndGet();
    }

    /** Opens the launcher with the notification's name in the "NotificationClickReceiver-bundle" extra. */
    public static PendingIntent getHandleNotificationPendingIntent(Context context, String name) {
        Intent intent = new Intent(context, MobaGameMainActivityWithExtractor.class);
        // NEW_TASK is needed to start an activity from a context that is not an activity.
        // SINGLE_TOP reuses the launcher when it is already on top instead of stacking a copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Bundle bundle = new Bundle();
        bundle.putString("name", name);
        intent.putExtra(INTENT_BUNDLE, bundle);
        // The request code is name.hashCode(), so each name gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one with that code.
        return PendingIntent.getActivity(context, name.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** The id of the channel the notifications are posted on; from API 26 on it is made when missing. */
    public static String getChannelId(Context context) {
        String channelId = context.getString(com.weltara.sdk.muf_res.R.string.notification_channelid);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only when it is missing, so later calls keep the existing
            // channel and any changes the user made to it.
            if (notificationManager.getNotificationChannel(channelId) == null) {
                String channelName = context.getString(com.weltara.sdk.muf_res.R.string.app_name);
                notificationManager.createNotificationChannel(new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
        return channelId;
    }

    private void cancel(String name) {
        // Cancelling must use the same id as scheduling did, or for alarms an equal PendingIntent.
        // The intent is rebuilt with the same component and request code, and extras do not count
        // in that match.
        if (Build.VERSION.SDK_INT >= 26) {
            ((JobScheduler) mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(name.hashCode());
        } else {
            ((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE)).cancel(alarmIntent(name, null));
        }
    }

    private PendingIntent alarmIntent(String name, HashMap<String, String> metaData) {
        Intent intent = new Intent(mContext, PushNotifacationAlarmService.class);
        if (metaData != null) {
            for (Map.Entry<String, String> entry : metaData.entrySet()) {
                intent.putExtra(entry.getKey(), entry.getValue());
            }
        }
        intent.putExtra("name", name);
        // With request code name.hashCode() and FLAG_UPDATE_CURRENT, a pending alarm of the same
        // name gets the new map's extras.
        return PendingIntent.getService(mContext, name.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private SharedPreferences preferences() {
        return mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private Set<String> scheduledNames() {
        // Copied into a new set because the set that getStringSet returns must not be modified.
        // Callers edit the copy and write it back.
        return new HashSet<String>(preferences().getStringSet(KEY_NAMES, new HashSet<String>()));
    }
}
