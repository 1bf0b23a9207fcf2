/*
 * Exercises the plug-in's local push: a push described by a string map is scheduled as a
 * JobScheduler job by PushNotifacationManager.AddPush, shown when the job service or the alarm
 * service runs, and removed through intents the launcher activity handles. Whether a notification
 * appears depends on the app's process importance, which each test sets through the
 * ActivityManager shadow before running a service. PushNotification is initialised with the
 * application in setUp, before any push is added or shown.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** The plug-in's own push: scheduled through PushNotifacationManager.AddPush, shown by its services. */
@RunWith(RobolectricTestRunner.class)
public class PushNotifacationTest {
    private Application app;
    private NotificationManager notifications;
    private JobScheduler jobs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // the launcher sets it up when it starts
        PushNotification.getInstance().init(app);
    }

    /**
     * delay is in seconds, as the 600 that becomes a 600000 ms minimum latency below shows.
     */
    private static HashMap<String, String> push(String name, String delay) {
        HashMap<String, String> map = new HashMap<>();
        map.put("name", name);
        map.put("title", "Moba");
        map.put("body", "Your energy is full");
        map.put("delay", delay);
        map.put("repeat", "false");
        return map;
    }

    /**
     * Makes this package the only running process, with the given importance, to place the game in
     * front or in the background.
     */
    private void appImportance(int importance) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        info.importance = importance;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
    }

    /** Runs the scheduled job the way JobScheduler does once it is due. */
    private PushNotifacationJobService runJob(JobInfo job) {
        PushNotifacationJobService service = Robolectric.buildService(PushNotifacationJobService.class).create().get();
        // The job id and extras are copied from the scheduled JobInfo so the service sees what
        // AddPush stored; the remaining arguments are null or false.
        JobParameters params = new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null);
        // true means the job's work goes on after onStartJob returns; idling the main looper for a
        // second lets that work and its finish run.
        assertTrue(service.onStartJob(params));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return service;
    }

    @Test
    public void jobShowsThePushInTheBackgroundAndItsTapOpensTheLauncher() {
        PushNotifacationManager.AddPush(push("daily", "600"));
        List<JobInfo> pending = jobs.getAllPendingJobs();
        assertEquals(1, pending.size());
        // 600 seconds as milliseconds.
        assertEquals(600 * 1000L, pending.get(0).getMinLatencyMillis());

        appImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        // With the app cached in the background, the job posts its notification and reports itself
        // finished.
        assertTrue(shadowOf(runJob(pending.get(0))).getIsJobFinished());

        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        assertEquals("moba_local_push", n.getChannelId());
        assertEquals("Your energy is full", n.extras.getString(Notification.EXTRA_TEXT));

        // getSavedIntent gives the intent the PendingIntent wraps, so the tap target is checked
        // without sending it.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MobaGameMainActivityWithExtractor.class.getName(), tap.getComponent().getClassName());
        // the launcher hands the tapped push's name on to the game
        MobaGameMainActivity.SendTag2ActivityWithIntent(Robolectric.buildActivity(MobaGameMainActivity.class).get(), 400, MobaGameUnityActivity.class, tap);
        // getLaunchNotification returns the name the push was added under, carried through the
        // tapped intent.
        assertEquals("daily", PushNotification.getInstance().getLaunchNotification());
    }

    @Test
    public void jobShowsNothingWhileTheGameIsInFront() {
        // A zero delay with the game in front: the job runs but posts nothing.
        PushNotifacationManager.AddPush(push("daily", "0"));
        appImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        runJob(jobs.getAllPendingJobs().get(0));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void alarmServiceShowsThePushOnTheChannel() {
        appImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        Intent alarm = new Intent(app, PushNotifacationAlarmService.class);
        // The alarm carries the push as plain string extras, one per map key.
        for (java.util.Map.Entry<String, String> e : push("weekly", "0").entrySet()) {
            alarm.putExtra(e.getKey(), e.getValue());
        }
        PushNotifacationAlarmService service = Robolectric.buildService(PushNotifacationAlarmService.class, alarm).create().get();
        // onHandleIntent is called directly on the test thread, so the notification is posted
        // before the asserts run.
        service.onHandleIntent(alarm);

        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("moba_local_push", shown.get(0).getChannelId());
        assertEquals("Moba", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void gameRemovesPushesOneByOneAndAll() {
        PushNotifacationManager.AddPush(push("daily", "600"));
        PushNotifacationManager.AddPush(push("weekly", "6000"));
        assertEquals(2, jobs.getAllPendingJobs().size());
        // A notification posted by hand shows that removing all also cancels shown notifications,
        // not only pending jobs.
        notifications.notify(1, new Notification.Builder(app, "moba_local_push").setSmallIcon(android.R.drawable.ic_dialog_info).build());

        MobaGameMainActivity launcher = Robolectric.buildActivity(MobaGameMainActivity.class).get();
        // Tag 30002 removes one push named by PushName; tag 30003 below removes them all.
        Intent remove = new Intent().putExtra("__ACTIVITY_TAG_", 30002).putExtra("PushName", "daily");
        launcher.PushNoticationProcess(remove);
        assertEquals(1, jobs.getAllPendingJobs().size());
        // Job ids are the push names' hashCode, so the job left is the weekly one.
        assertEquals("weekly".hashCode(), jobs.getAllPendingJobs().get(0).getId());

        launcher.PushNoticationProcess(new Intent().putExtra("__ACTIVITY_TAG_", 30003));
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
