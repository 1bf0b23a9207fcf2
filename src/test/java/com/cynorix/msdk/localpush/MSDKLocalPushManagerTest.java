/*
 * Robolectric tests that drive the local push manager the way the game does and check three
 * things: the alarms it leaves in the shadow AlarmManager, the notifications the fired alarms
 * post, and the JSON it sends to the Unity object MSDKPushMgr. Every test shares the one singleton
 * manager, which setUp re-initialises after setting the default activity, allowing exact alarms
 * and clearing the recorded Unity messages. Results arrive as OnCallbackPush messages and lists as
 * OnCallbackPushItems, and last() reads both. Firing an alarm only takes effect once the main
 * looper is idled, so every firing test idles it before inspecting notifications.
 */
package com.cynorix.msdk.localpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.cynorix.msdk.MSDKManager;
import com.cynorix.msdk.SdkRun;
import com.cynorix.msdk.core.util.BaseUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MSDKLocalPushManagerTest {
    /**
     * The same singleton instance the game uses, so each test relies on setUp calling init on it
     * again rather than on a fresh object.
     */
    private final MSDKLocalPushManager push = MSDKLocalPushManager.getInstance();
    private Activity activity;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The default activity must be set before init, because the manager reaches the system
        // through it and the tap test expects notifications to open this activity's class.
        BaseUtil.setDefaultActivity(activity);
        // Exact alarms are allowed by default so scheduling goes ahead;
        // deniedExactAlarmsAreRefusedAndSettingsRequested turns this off to reach the refusal
        // path.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // Clearing the recorded messages makes last() see only what the current test produced.
        UnityPlayer.clearMessages();
        push.init();
    }

    /** Last message the Unity object MSDKPushMgr got through the given method. */
    private static JsonObject last(String method) {
        List<String[]> messages = UnityPlayer.getMessages();
        // The very last message of any kind is taken, so a later message to another object or
        // method fails the asserts below rather than being skipped; with no messages at all the
        // index is -1 and get throws.
        String[] m = messages.get(messages.size() - 1);
        assertEquals("MSDKPushMgr", m[0]);
        assertEquals(method, m[1]);
        // Element 0 is the Unity object, element 1 the method and element 2 the JSON payload.
        return JsonParser.parseString(m[2]).getAsJsonObject();
    }

    private static void assertResult(int code, String id, String error) {
        JsonObject r = last("OnCallbackPush");
        assertEquals(code, r.get("resultCode").getAsInt());
        assertEquals(id, r.get("identifier").getAsString());
        assertEquals(error, r.get("error").getAsString());
    }

    /**
     * Shifts the current time by whole hours, so inHours(-1) is an hour ago and inHours(2) two
     * hours from now.
     */
    private static Calendar inHours(int hours) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR_OF_DAY, hours);
        return c;
    }

    @Test
    public void oneShotByDelaySetsAnExactAlarmAndReportsSuccess() {
        long now = System.currentTimeMillis();
        push.addLocalNotification("T", "B", 60, "a", "ext");
        assertResult(0, "a", "success");
        ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertTrue(alarm.isAllowWhileIdle());
        // The delay is in seconds, so 60 becomes 60_000 ms after now; the 2_000 ms tolerance
        // covers the time between reading now and scheduling the alarm.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - now - 60_000) < 2_000);
    }

    @Test
    public void oneShotByDateFiresAtThatDate() {
        Calendar date = inHours(2);
        push.addLocalNotification("T", "B", date, "a", "ext");
        assertResult(0, "a", "success");
        // A date-based one-shot is scheduled at exactly the given millis, with no rounding.
        assertEquals(date.getTimeInMillis(), alarms.getScheduledAlarms().get(0).getTriggerAtMs());
    }

    @Test
    public void repeatUsesTheDelayAsInterval() {
        push.addRepeatLocalNotification("T", "B", 120, "r", "");
        assertResult(0, "r", "success");
        // The delay doubles as the repeat interval, so 120 seconds becomes an interval of 120_000
        // ms.
        assertEquals(120_000L, alarms.getScheduledAlarms().get(0).getIntervalMs());
    }

    @Test
    public void dailyPastTimeStartsTomorrow() {
        Calendar date = inHours(-1);
        // A daily time already past is pushed one day on: an hour ago plus INTERVAL_DAY makes the
        // first firing 23 hours from now.
        long first = date.getTimeInMillis() + AlarmManager.INTERVAL_DAY;
        push.addRepeatDayLocalNotification("T", "B", date, "d", "");
        assertResult(0, "d", "success");
        ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(first, alarm.getTriggerAtMs());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
    }

    @Test
    public void weeklyRepeatsEverySevenDays() {
        push.addRepeatWeekLocalNotification("T", "B", inHours(3), "w", "");
        assertResult(0, "w", "success");
        // The weekly interval is 7 times INTERVAL_DAY, 604_800_000 ms.
        assertEquals(AlarmManager.INTERVAL_DAY * 7, alarms.getScheduledAlarms().get(0).getIntervalMs());
    }

    @Test
    public void monthlyFiresAndReArmsForNextMonth() {
        Calendar date = inHours(-1);
        // The clone keeps date unchanged for the call below while next moves one calendar month; a
        // monthly time already past starts one month later, not one day later.
        Calendar next = (Calendar) date.clone();
        next.add(Calendar.MONTH, 1);
        push.addRepeatMonthLocalNotification("M", "B", date, "m", "");
        assertResult(0, "m", "success");
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(next.getTimeInMillis(), alarm.getTriggerAtMs());

        alarms.fireAlarm(alarm);
        // The fired broadcast is handled on the main looper, so the notification and the re-arm
        // exist only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
        long reArmed = alarms.peekNextScheduledAlarm().getTriggerAtMs();
        // Months last 28 to 31 days, so the test only checks that the next alarm is more than 27
        // days away rather than comparing exact millis.
        assertTrue(reArmed > System.currentTimeMillis() + 27 * AlarmManager.INTERVAL_DAY);
    }

    @Test
    public void twoMonthlyPushesShowTwoNotificationsThatOpenTheirOwnTasks() {
        push.addRepeatMonthLocalNotification("M1", "B", inHours(1), "m1", "e1");
        push.addRepeatMonthLocalNotification("M2", "B", inHours(2), "m2", "e2");
        // A copy is iterated because firing a monthly alarm schedules its next one, which changes
        // the shadow's list.
        for (ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            alarms.fireAlarm(alarm);
        }
        shadowOf(Looper.getMainLooper()).idle();
        Set<String> tasks = new HashSet<>();
        for (Notification n : shadowOf(notifications()).getAllNotifications()) {
            Intent opened = shadowOf(n.contentIntent).getSavedIntent();
            // Each notification's content intent must keep its own task id and extend; if the two
            // pending intents shared extras, the set would hold one entry instead of two.
            tasks.add(opened.getStringExtra("msdk_task_id") + " " + opened.getStringExtra("msdk_custom_extend"));
        }
        assertEquals(new HashSet<>(Arrays.asList("m1 e1", "m2 e2")), tasks);
    }

    @Test
    public void overTheLimitIsRefusedAsOutOfRange() {
        // With a limit of 1, the second add is refused with code 1002 and "failed out of range",
        // and only the first alarm exists.
        push.setLocalPushLimit(1);
        push.addLocalNotification("T", "B", 60, "a", "");
        push.addLocalNotification("T", "B", 60, "b", "");
        assertResult(1002, "b", "failed out of range");
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    /** Without a callback the limit must still hold: nothing stored, no alarm. */
    @Test
    public void overTheLimitWithoutCallbackStoresNothing() {
        push.setLocalPushLimit(1);
        push.addLocalNotification("T", "B", 60, "a", "");
        // The six-argument overload passes a null callback; even then b's extend is not stored, so
        // getExternalParam returns the empty string used for unknown ids.
        push.addLocalNotification("T", "B", 60, "b", "eb", null);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals("", push.getExternalParam("b"));
    }

    @Test
    public void deniedExactAlarmsAreRefusedAndSettingsRequested() {
        // With exact alarms denied, the add reports 1001 "failed permission denied" and schedules
        // nothing; requestPermission then opens the system screen for granting exact alarms.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        push.addLocalNotification("T", "B", 60, "a", "");
        assertResult(1001, "a", "failed permission denied");
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        push.requestPermission();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void listSendsEveryStoredItem() {
        push.addLocalNotification("T1", "B1", 60, "a", "ea");
        push.addRepeatLocalNotification("T2", "B2", 60, "b", "eb");
        push.getLocalNotifications();
        JsonArray items = last("OnCallbackPushItems").getAsJsonArray("pushItems");
        assertEquals(2, items.size());
        String ids = items.get(0).getAsJsonObject().get("identifier").getAsString()
                + items.get(1).getAsJsonObject().get("identifier").getAsString();
        // The list's order is not fixed, so either order of the two ids passes.
        assertTrue(ids.equals("ab") || ids.equals("ba"));
    }

    @Test
    public void removingOneCancelsOnlyItsAlarm() {
        push.addLocalNotification("T", "B", 60, "a", "ea");
        push.addLocalNotification("T", "B", 90, "b", "eb");
        // Removing by id cancels only that alarm and drops its stored extend, leaving b's "eb"
        // readable.
        push.removeLocalNotification("a");
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals("", push.getExternalParam("a"));
        assertEquals("eb", push.getExternalParam("b"));
    }

    @Test
    public void removingAllCancelsEveryAlarm() {
        push.addLocalNotification("T", "B", 60, "a", "");
        push.addRepeatLocalNotification("T", "B", 60, "b", "");
        // The no-argument overload cancels every alarm and empties the stored list, which then
        // reports zero items.
        push.removeLocalNotification();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        push.getLocalNotifications();
        assertEquals(0, last("OnCallbackPushItems").getAsJsonArray("pushItems").size());
    }

    @Test
    public void firedOneShotPostsItsNotificationAndDropsTheRecord() {
        push.addLocalNotification("Title", "Body", 60, "a", "ea");
        // peekNextScheduledAlarm returns the earliest alarm, here the only one; once a one-shot
        // has fired its record is dropped, so its extend reads back as empty.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> posted = shadowOf(notifications()).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Title", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("", push.getExternalParam("a"));
    }

    /** The tap opens the game's activity, which hands its extras to PerformIntent. */
    @Test
    public void tappingTheFiredNotificationReachesPerformIntent() throws Exception {
        // The SDK is started and its did awaited before scheduling, and init runs again afterwards
        // so the push manager is set up after the SDK start.
        SdkRun.start(false);
        SdkRun.last("OnCallbackModuleInit");
        SdkRun.until("did", () -> !MSDKManager.getInstance().getDid().isEmpty());
        push.init();
        push.addLocalNotification("Title", "Body", 60, "a", "ea");
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = shadowOf(notifications()).getAllNotifications().get(0);
        Intent opened = shadowOf(n.contentIntent).getSavedIntent();
        // The tap targets the activity that setUp made the default.
        assertEquals(activity.getClass().getName(), opened.getComponent().getClassName());

        // PerformIntent gets the tapped intent's extras and reports the click as
        // OnCallbackPushModule, with the task id and custom extend taken from them.
        MSDKManager.getInstance().PerformIntent(opened.getExtras());
        JSONObject click = SdkRun.last("OnCallbackPushModule").getJSONObject("result");
        assertEquals("a", click.getString("taskID"));
        assertEquals("ea", click.getString("customExtend"));
    }

    @Test
    public void externalParamIsReadBackById() {
        // The extend string is stored and returned verbatim; JSON text is not parsed or
        // reformatted.
        push.addLocalNotification("T", "B", 60, "a", "{\"k\":1}");
        assertEquals("{\"k\":1}", push.getExternalParam("a"));
        assertEquals("", push.getExternalParam("unknown"));
    }

    private NotificationManager notifications() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
