/*
 * Names and defaults shared by the local-push code: preference file names and keys, the broadcast
 * action the alarm receiver listens for, and the default cap of 50 stored notifications.
 */
package com.cynorix.msdk.localpush;

public class PushConstant {
    public static final String NOTIFICATION_SP = "msdk_notification_sharedPreference";
    public static final String NOTIFICATION_ID_SP = "msdk_notification_id_sharedPreference";
    public static final String NOTIFICATION_COUNT_KEY = "msdk_notification_count_key";
    public static final String NOTIFICATION_COUNT_SP = "msdk_notification_cnt_sharedPreference";
    public static final String NOTIFICATION_LIMIT = "msdk_notification_limit_sharedPreference";
    public static final String NOTIFICATION_LIMIT_KEY = "notification_limit_key";
    public static final String ALARM_EVENT = "com.cynorix.msdk.localpush.AlarmReceiver";
    public static final int NOTIFICATION_LIMIT_DEFAULT = 50;
}
