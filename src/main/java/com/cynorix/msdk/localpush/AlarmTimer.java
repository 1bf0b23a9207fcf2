/*
 * Schedules and cancels local-push alarms with AlarmManager. Every method builds an intent with
 * the same action, copies the LocalPushModel fields into extras, and wraps it in a broadcast
 * PendingIntent whose request code is alarmId. Because extras do not tell PendingIntents apart, a
 * later call with the same alarmId updates the extras and replaces the scheduled alarm.
 * cancelTimer rebuilds a matching PendingIntent to remove it. One-shot and monthly alarms use
 * exact timing that still fires in doze. Daily and weekly alarms repeat inside AlarmManager, and
 * AlarmReceiver re-arms monthly ones after each fire.
 */
package com.cynorix.msdk.localpush;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;

public class AlarmTimer {
    private static final String TAG = "AlarmTimer";

    /**
     * 设置闹钟-单次定时器
     *
     * @param context
     * @param alarmId     闹钟ID
     * @param fireSeconds 时间
     */
    public static void setAlarmTimer(Context context, int alarmId, int fireSeconds, LocalPushModel model) {
        Intent alarmIntent = new Intent("com.cynorix.msdk.localpush.AlarmReceiver");
        // With a null model the intent has no extras, so the receiver sees null title and body and
        // falls back to id 0.
        if (model != null) {
            alarmIntent.putExtra("title", model.getTitle());
            alarmIntent.putExtra("body", model.getBody());
            alarmIntent.putExtra("id", alarmId);
            alarmIntent.putExtra("oneTimePush", true);
            alarmIntent.putExtra("identifier", model.getIdentifier());
            alarmIntent.putExtra("externalParam", model.getExternalParam());
        }
        // FLAG_UPDATE_CURRENT overwrites the extras of an existing PendingIntent with this request
        // code. FLAG_IMMUTABLE stops the receiver side from changing them.
        PendingIntent sender = PendingIntent.getBroadcast(context, alarmId, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        //设置了具体时间
        calendar.add(Calendar.SECOND, fireSeconds);
        //setExactAndAllowWhileIdle方法、setAlarmClock在Android6.0以上，在闹钟被设置在doze模式下也会被激活。
        if (am != null) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
        }
    }

    /**
     * Takes an absolute time instead of a delay. AlarmManager fires a time already in the past as
     * soon as possible.
     */
    public static void setAlarmTimer(Context context, int alarmId, Calendar firedDate, LocalPushModel model) {
        Intent alarmIntent = new Intent("com.cynorix.msdk.localpush.AlarmReceiver");
        if (model != null) {
            alarmIntent.putExtra("title", model.getTitle());
            alarmIntent.putExtra("body", model.getBody());
            alarmIntent.putExtra("id", alarmId);
            alarmIntent.putExtra("oneTimePush", true);
            alarmIntent.putExtra("identifier", model.getIdentifier());
            alarmIntent.putExtra("externalParam", model.getExternalParam());
        }
        PendingIntent sender = PendingIntent.getBroadcast(context, alarmId, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Log.i(TAG, "setAlarmTimer: " + firedDate.getTimeInMillis());

        //setExactAndAllowWhileIdle方法、setAlarmClock在Android6.0以上，在闹钟被设置在doze模式下也会被激活。
        if (am != null) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, firedDate.getTimeInMillis(), sender);
        }
    }

    /**
     * 设置闹钟-重复式定时器
     *
     * @param context
     * @param alarmId     闹钟ID
     * @param fireSeconds 时间
     */
    public static void setRepeatTimer(Context context, int alarmId, int fireSeconds, LocalPushModel model) {
        // No oneTimePush extra is set, so the receiver keeps the stored entry after each fire.
        Intent alarmIntent = new Intent("com.cynorix.msdk.localpush.AlarmReceiver");
        if (model != null) {
            alarmIntent.putExtra("title", model.getTitle());
            alarmIntent.putExtra("body", model.getBody());
            alarmIntent.putExtra("id", alarmId);
            alarmIntent.putExtra("identifier", model.getIdentifier());
            alarmIntent.putExtra("externalParam", model.getExternalParam());
        }
        PendingIntent sender = PendingIntent.getBroadcast(context, alarmId, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        //设置了具体时间
        calendar.add(Calendar.SECOND, fireSeconds);
        //setRepeating方法在Android4.4以上是非严格按时进行的
        if (am != null) {
            // The first fire is fireSeconds from now, and the same value sets the period.
            // Multiplying by 1000L keeps the math in long: fireSeconds 3,000,000 gives
            // 3,000,000,000 ms, which would overflow an int.
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), fireSeconds * 1000L, sender);
        }
    }

    /**
     * 每日定时
     *
     * @param context
     * @param alarmId      闹钟ID
     * @param firstDayDate 第一天的时间,如果第一天的时间在当前时间的前面，则从下一天开始，主要是用来获取应该精确到时间哪个小时、哪一分钟
     */
    public static void setDayRepeatTimer(Context context, int alarmId, Calendar firstDayDate, LocalPushModel model) {
        Intent alarmIntent = new Intent("com.cynorix.msdk.localpush.AlarmReceiver");
        if (model != null) {
            alarmIntent.putExtra("title", model.getTitle());
            alarmIntent.putExtra("body", model.getBody());
            alarmIntent.putExtra("id", alarmId);
            alarmIntent.putExtra("identifier", model.getIdentifier());
            alarmIntent.putExtra("externalParam", model.getExternalParam());
        }
        PendingIntent sender = PendingIntent.getBroadcast(context, alarmId, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (firstDayDate != null) {
            // This changes the caller's Calendar. With now at 10:00 and a date of today 08:30, it
            // becomes tomorrow 08:30. Only one day is added, so a date several days back stays in
            // the past and fires at once.
            if (firstDayDate.before(Calendar.getInstance())) {
                //如果第一天的时间在当前时间的前面，则从下一天开始，主要是用来获取应该精确到时间哪个小时、哪一分钟
                firstDayDate.add(Calendar.DAY_OF_YEAR, 1);
            }
        }
        Log.i(TAG, "setDayRepeatTimer: " + firstDayDate.getTimeInMillis());
        //setRepeating方法在Android4.4以上是非严格按时进行的
        if (am != null) {
            // INTERVAL_DAY is 86,400,000 ms, so later fires keep the first fire's time of day.
            am.setRepeating(AlarmManager.RTC_WAKEUP, firstDayDate.getTimeInMillis(), AlarmManager.INTERVAL_DAY, sender);
        }
    }

    /**
     * 每周定时
     *
     * @param context
     * @param alarmId   闹钟ID
     * @param firstWeek 第一周的时间,如果第一天的时间在当前时间的前面，则从下一周开始，主要是用来获取应该精确到时间哪个小时、哪一分钟，周几
     */
    public static void setWeekRepeatTimer(Context context, int alarmId, Calendar firstWeek, LocalPushModel model) {
        Intent alarmIntent = new Intent("com.cynorix.msdk.localpush.AlarmReceiver");
        if (model != null) {
            alarmIntent.putExtra("title", model.getTitle());
            alarmIntent.putExtra("body", model.getBody());
            alarmIntent.putExtra("id", alarmId);
            alarmIntent.putExtra("identifier", model.getIdentifier());
            alarmIntent.putExtra("externalParam", model.getExternalParam());
        }
        PendingIntent sender = PendingIntent.getBroadcast(context, alarmId, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (firstWeek != null) {
            // This adds exactly one week and keeps the weekday and time. A date more than a week
            // back stays in the past.
            if (firstWeek.before(Calendar.getInstance())) {
                //如果第一周的时间在当前时间的前面，则从下周开始，主要是用来获取应该精确到时间哪个小时、哪一分钟
                firstWeek.add(Calendar.DAY_OF_YEAR, 7);
            }
        }
        Log.i(TAG, "setDayRepeatTimer: " + firstWeek.getTimeInMillis());
        //setRepeating方法在Android4.4以上是非严格按时进行的
        if (am != null) {
            // The period is 7 × 86,400,000 = 604,800,000 ms.
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP, firstWeek.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7, sender);
        }
    }

    /**
     * 每月定时
     *
     * @param context
     * @param alarmId    闹钟ID
     * @param firstMonth 第一月的时间,如果第一月的时间在当前时间的前面，则从下个月开始，主要是用来获取应该精确到时间哪个小时、哪一分钟，几号
     */
    public static void setMonthRepeatTimer(Context context, int alarmId, Calendar firstMonth, LocalPushModel model) {
        // Puts "monthly" and "alarmId" as well as "id", and no "oneTimePush". The receiver reads
        // alarmId to re-arm under the same request code, so each next month replaces this alarm.
        Intent alarmIntent = new Intent("com.cynorix.msdk.localpush.AlarmReceiver");
        // With a null model, monthly and alarmId are missing, so the receiver does not re-arm the
        // alarm.
        if (model != null) {
            alarmIntent.putExtra("title", model.getTitle());
            alarmIntent.putExtra("body", model.getBody());
            alarmIntent.putExtra("monthly", true);
            alarmIntent.putExtra("id", alarmId);
            alarmIntent.putExtra("alarmId", alarmId);
            alarmIntent.putExtra("identifier", model.getIdentifier());
            alarmIntent.putExtra("externalParam", model.getExternalParam());
        }
        PendingIntent sender = PendingIntent.getBroadcast(context, alarmId, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (firstMonth != null) {
            // This adds a single month with day clamping. Jan 31 seen on Feb 5 becomes Feb 28 or
            // 29.
            if (firstMonth.before(Calendar.getInstance())) {
                //如果第一月的时间在当前时间的前面，则从下个月开始，主要是用来获取应该精确到时间哪个小时、哪一分钟，几号
                firstMonth.add(Calendar.MONTH, 1);
            }
        }
        Log.i(TAG, "setDayRepeatTimer: " + firstMonth.getTimeInMillis());
        // 单次精确闹钟，触发后由AlarmReceiver设置下个月的闹钟
        if (am != null) {
            // This schedules only one fire. The next month is set when AlarmReceiver handles this
            // broadcast.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, firstMonth.getTimeInMillis(), sender);
        }
    }


    /**
     * 取消闹铃
     *
     * @param context
     * @param alarmId 闹钟ID
     */
    public static void cancelTimer(Context context, int alarmId) {
        // No extras are needed to match. The action and the alarmId request code identify the
        // PendingIntent that the scheduling methods created.
        Intent alarmIntent = new Intent("com.cynorix.msdk.localpush.AlarmReceiver");
        PendingIntent sender = PendingIntent.getBroadcast(context, alarmId, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // This removes any pending alarm matching that PendingIntent. A notification already
        // posted stays on screen.
        am.cancel(sender);
    }

}
