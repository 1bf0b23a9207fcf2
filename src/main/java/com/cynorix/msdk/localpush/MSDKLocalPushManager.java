/*
 * Schedules local notifications through AlarmTimer, keeps each one as Gson JSON in a
 * SharedPreferences file keyed by its identifier, and reports results either to a Java callback
 * or, in the overloads without one, as JSON messages to a Unity object. init should run first: it
 * registers the alarm receiver, opens the preference files and loads the stored cap. Every add
 * path runs in the same order: refuse with 1002 when the stored count has reached the cap, then
 * refuse with 1001 when exact alarms are not allowed, then store the model, schedule it and report
 * success. Removal cancels the alarm by its stored alarm id before deleting the entry, and listing
 * and lookups read that same file back.
 */
package com.cynorix.msdk.localpush;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.cynorix.msdk.UnityBridge;
import com.cynorix.msdk.core.util.BaseUtil;
import com.cynorix.msdk.localpush.callback.ILocalPushCallback;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class MSDKLocalPushManager {
    private static final String TAG = "MSDKLocalPushManager";

    /**
     * Unity game object and its two methods that receive the JSON built by
     * generateUnityCallbackJson and getLocalNotifications.
     */
    private static final String MSDK_UNITY_LOCAL_PUSH = "MSDKPushMgr";
    private static final String MSDK_UNITY_METHOD_PUSH_CALLBACK = "OnCallbackPush";
    private static final String MSDK_UNITY_METHOD_PUSH_LIST = "OnCallbackPushItems";

    /**
     * Codes passed to onFail; generateUnityCallbackJson turns 1002 into the "failed out of range"
     * text.
     */
    private static final int MSDK_LOCALPUSH_PERMISSION_DENIED = 1001; //alarm permission denied
    private static final int MSDK_LOCALPUSH_OUT_OF_RANGE = 1002; //out of range

    /**
     * Registered in init for ALARM_EVENT broadcasts, not exported, so only this app's broadcasts
     * reach it.
     */
    private AlarmReceiver receiver;

    /**
     * notificationSp holds one entry per identifier; its entry count is what
     * calculateNotificationCount compares against notificationLimit.
     */
    SharedPreferences countSp;
    SharedPreferences maxCountSp;
    SharedPreferences notificationSp;
    int notificationCount = 0;
    /**
     * Starts at 50, then is replaced in init by the persisted value and at runtime by
     * setLocalPushLimit.
     */
    int notificationLimit = PushConstant.NOTIFICATION_LIMIT_DEFAULT;

    //将唯一构造函数声明为private,从而避免外部构造实例
    private MSDKLocalPushManager() {
    }

    //定义一个静态内部类,内部类在装载的时候不会初始化,而是在使用的时候才会装载
    private static class SingletonHolder {
        /**
         * The JVM initialises this holder class once, so concurrent first calls to getInstance
         * still get a single instance.
         */
        private static MSDKLocalPushManager INSTANCE = new MSDKLocalPushManager();
    }

    public static MSDKLocalPushManager getInstance() {
        //返回SingletonHolder.INSTANCE
        return SingletonHolder.INSTANCE;
    }

    /**
     * Any Throwable is swallowed, so a failure part-way leaves the later preference fields null;
     * with notificationSp null the cap check passes, nothing is stored and lookups return "".
     */
    public void init() {
        try {
            receiver = new AlarmReceiver();
            IntentFilter f = new IntentFilter(PushConstant.ALARM_EVENT);
            BaseUtil.getContext().registerReceiver(receiver, f, Context.RECEIVER_NOT_EXPORTED);
            countSp = BaseUtil.getContext().getSharedPreferences(PushConstant.NOTIFICATION_COUNT_SP, Context.MODE_PRIVATE);
            // notificationCount is only loaded here and not updated by the add or remove paths.
            notificationCount = countSp.getInt(PushConstant.NOTIFICATION_COUNT_KEY, 0);
            notificationSp = BaseUtil.getContext().getSharedPreferences(PushConstant.NOTIFICATION_SP, Context.MODE_PRIVATE);
            maxCountSp = BaseUtil.getContext().getSharedPreferences(PushConstant.NOTIFICATION_LIMIT, Context.MODE_PRIVATE);
            if (maxCountSp != null) {
                // Reading the cap back here makes a limit set by setLocalPushLimit survive app
                // restarts.
                notificationLimit = maxCountSp.getInt(PushConstant.NOTIFICATION_LIMIT_KEY, PushConstant.NOTIFICATION_LIMIT_DEFAULT);
            }
        } catch (Throwable t) {
            // ignore
        }
    }

    /**
     * 设置Android本地推送存储的数量上限
     *
     * @param limit 数量上限
     */
    public void setLocalPushLimit(int limit) {
        // The in-memory cap changes even when the preferences are unavailable; since the check
        // uses >=, a limit of 0 refuses every add.
        notificationLimit = limit;
        if (maxCountSp != null) {
            maxCountSp.edit().putInt(PushConstant.NOTIFICATION_LIMIT_KEY, limit).apply();
        }
    }

    /**
     * When no entry exists for id, getString returns "" and Gson parses that to null, so "" is
     * returned.
     */
    public String getExternalParam(String id) {
        String externalParam = "";
        if (notificationSp != null) {
            String model = notificationSp.getString(id, "");
            Gson gson = new Gson();
            LocalPushModel pushModel = gson.fromJson(model, LocalPushModel.class);
            if (pushModel != null) {
                externalParam = pushModel.getExternalParam();
            }
        }
        return externalParam;
    }

    /**
     * Storing happens before scheduling, and a repeated id overwrites its stored entry, so the
     * count does not grow for it.
     */
    public void addLocalNotification(String title, String content, int delay, String id, String externalParam, ILocalPushCallback callback) {
        // True means the store is already at or above the cap.
        if (calculateNotificationCount()) {
            if (callback != null) callback.onFail(MSDK_LOCALPUSH_OUT_OF_RANGE);
            return;
        }
        // Checked only after the cap, so a full store reports 1002 even when permission is also
        // missing.
        if (!hasPermission()) {
            if (callback != null) {
                callback.onFail(MSDK_LOCALPUSH_PERMISSION_DENIED);
            }
            return;
        }
        LocalPushModel pushModel = bindNotification(title, content, id, externalParam);
        AlarmTimer.setAlarmTimer(BaseUtil.getContext(), pushModel.getAlarmId(), delay, pushModel);
        if (callback != null) {
            callback.onSuccess(id);
        }
    }


    /**
     * Unity-facing wrapper: success sends code 0 with "success"; failure sends the code, with the
     * text swapped to "failed out of range" for 1002.
     */
    public void addLocalNotification(final String title, final String content, final int delay, final String id, final String externalParam) {
        addLocalNotification(title, content, delay, id, externalParam, new ILocalPushCallback() {
            @Override
            public void onSuccess(String id) {
                UnityBridge.UnitySendMessage(MSDK_UNITY_LOCAL_PUSH, MSDK_UNITY_METHOD_PUSH_CALLBACK, generateUnityCallbackJson(0, id, "success"));
            }

            @Override
            public void onFail(int result) {
                UnityBridge.UnitySendMessage(MSDK_UNITY_LOCAL_PUSH, MSDK_UNITY_METHOD_PUSH_CALLBACK, generateUnityCallbackJson(result, id, "failed permission denied"));
            }
        });

    }


    /**
     * date must be non-null, since the log line dereferences it before any check runs.
     */
    public void addLocalNotification(final String title, final String content, Calendar date, final String id, final String externalParam, ILocalPushCallback callback) {
        Log.i(TAG, "addLocalNotification: " + date.getTimeZone().getDisplayName());
        if (calculateNotificationCount()) {
            if (callback != null) callback.onFail(MSDK_LOCALPUSH_OUT_OF_RANGE);
            return;
        }
        if (!hasPermission()) {
            if (callback != null) {
                callback.onFail(MSDK_LOCALPUSH_PERMISSION_DENIED);
            }
            return;
        }
        LocalPushModel pushModel = bindNotification(title, content, id, externalParam);
        AlarmTimer.setAlarmTimer(BaseUtil.getContext(), pushModel.getAlarmId(), date, pushModel);
        if (callback != null) {
            callback.onSuccess(id);
        }
    }


    public void addLocalNotification(final String title, final String content, Calendar date, final String id, final String externalParam) {
        addLocalNotification(title, content, date, id, externalParam, new ILocalPushCallback() {
            @Override
            public void onSuccess(String id) {
                UnityBridge.UnitySendMessage(MSDK_UNITY_LOCAL_PUSH, MSDK_UNITY_METHOD_PUSH_CALLBACK, generateUnityCallbackJson(0, id, "success"));
            }

            @Override
            public void onFail(int result) {
                UnityBridge.UnitySendMessage(MSDK_UNITY_LOCAL_PUSH, MSDK_UNITY_METHOD_PUSH_CALLBACK, generateUnityCallbackJson(result, id, "failed permission denied"));
            }
        });
    }


    /**
     * Same order as the one-shot delay variant; only the AlarmTimer call differs, setting a
     * repeating timer.
     */
    public void addRepeatLocalNotification(final String title, final String content, int delay, final String id, final String externalParam, ILocalPushCallback callback) {
        if (calculateNotificationCount()) {
            if (callback != null) callback.onFail(MSDK_LOCALPUSH_OUT_OF_RANGE);
            return;
        }
        if (!hasPermission()) {
            if (callback != null) {
                callback.onFail(MSDK_LOCALPUSH_PERMISSION_DENIED);
            }
            return;
        }
        LocalPushModel pushModel = bindNotification(title, content, id, externalParam);
        AlarmTimer.setRepeatTimer(BaseUtil.getContext(), pushModel.getAlarmId(), delay, pushModel);
        if (callback != null) {
            callback.onSuccess(id);
        }
    }


    public void addRepeatLocalNotification(final String title, final String content, int delay, final String id, final String externalParam) {
        addRepeatLocalNotification(title, content, delay, id, externalParam, new ILocalPushCallback() {
            @Override
            public void onSuccess(String id) {
                UnityBridge.UnitySendMessage(MSDK_UNITY_LOCAL_PUSH, MSDK_UNITY_METHOD_PUSH_CALLBACK, generateUnityCallbackJson(0, id, "success"));
            }

            @Override
            public void onFail(int result) {
                UnityBridge.UnitySendMessage(MSDK_UNITY_LOCAL_PUSH, MSDK_UNITY_METHOD_PUSH_CALLBACK, generateUnityCallbackJson(result, id, "failed permission denied"));
            }
        });
    }


    /**
     * The day, week and month repeat variants below share this flow and differ only in which
     * AlarmTimer method schedules the alarm.
     */
    public void addRepeatDayLocalNotification(final String title, final String content, Calendar date, final String id, final String externalParam, ILocalPushCallback callback) {
        if (calculateNotificationCount()) {
            if (callback != null) callback.onFail(MSDK_LOCALPUSH_OUT_OF_RANGE);
            return;
        }
        if (!hasPermission()) {
            if (callback != null) {
                callback.onFail(MSDK_LOCALPUSH_PERMISSION_DENIED);
            }
            return;
        }
        LocalPushModel pushModel = bindNotification(title, content, id, externalParam);
        AlarmTimer.setDayRepeatTimer(BaseUtil.getContext(), pushModel.getAlarmId(), date, pushModel);
        if (callback != null) {
            callback.onSuccess(id);
        }
    }


    public void addRepeatDayLocalNotification(final String title, final String content, Calendar date, final String id, final String externalParam) {
        addRepeatDayLocalNotification(title, content, date, id, externalParam, new ILocalPushCallback() {
            @Override
            public void onSuccess(String id) {
                UnityBridge.UnitySendMessage(MSDK_UNITY_LOCAL_PUSH, MSDK_UNITY_METHOD_PUSH_CALLBACK, generateUnityCallbackJson(0, id, "success"));
            }

            @Override
            public void onFail(int result) {
                UnityBridge.UnitySendMessage(MSDK_UNITY_LOCAL_PUSH, MSDK_UNITY_METHOD_PUSH_CALLBACK, generateUnityCallbackJson(result, id, "failed permission denied"));
            }
        });
    }


    public void addRepeatWeekLocalNotification(final String title, final String content, Calendar date, final String id, final String externalParam, ILocalPushCallback callback) {
        if (calculateNotificationCount()) {

            if (callback != null) callback.onFail(MSDK_LOCALPUSH_OUT_OF_RANGE);
            return;
        }
        if (!hasPermission()) {
            if (callback != null) {
                callback.onFail(MSDK_LOCALPUSH_PERMISSION_DENIED);
            }
            return;
        }
        LocalPushModel pushModel = bindNotification(title, content, id, externalParam);
        AlarmTimer.setWeekRepeatTimer(BaseUtil.getContext(), pushModel.getAlarmId(), date, pushModel);
        if (callback != null) {
            callback.onSuccess(id);
        }


    }


    public void addRepeatWeekLocalNotification(final String title, final String content, Calendar date, final String id, final String externalParam) {
        addRepeatWeekLocalNotification(title, content, date, id, externalParam, new ILocalPushCallback() {
            @Override
            public void onSuccess(String id) {
                UnityBridge.UnitySendMessage(MSDK_UNITY_LOCAL_PUSH, MSDK_UNITY_METHOD_PUSH_CALLBACK, generateUnityCallbackJson(0, id, "success"));
            }

            @Override
            public void onFail(int result) {
                UnityBridge.UnitySendMessage(MSDK_UNITY_LOCAL_PUSH, MSDK_UNITY_METHOD_PUSH_CALLBACK, generateUnityCallbackJson(result, id, "failed permission denied"));
            }
        });
    }


    public void addRepeatMonthLocalNotification(final String title, final String content, Calendar date, final String id, final String externalParam, ILocalPushCallback callback) {
        if (calculateNotificationCount()) {
            if (callback != null) callback.onFail(MSDK_LOCALPUSH_OUT_OF_RANGE);
            return;
        }
        if (!hasPermission()) {
            if (callback != null) {
                callback.onFail(MSDK_LOCALPUSH_PERMISSION_DENIED);
            }
            return;
        }
        LocalPushModel pushModel = bindNotification(title, content, id, externalParam);
        AlarmTimer.setMonthRepeatTimer(BaseUtil.getContext(), pushModel.getAlarmId(), date, pushModel);
        if (callback != null) {
            callback.onSuccess(id);
        }
    }


    public void addRepeatMonthLocalNotification(final String title, final String content, Calendar date, final String id, final String externalParam) {
        addRepeatMonthLocalNotification(title, content, date, id, externalParam, new ILocalPushCallback() {
            @Override
            public void onSuccess(String id) {
                UnityBridge.UnitySendMessage(MSDK_UNITY_LOCAL_PUSH, MSDK_UNITY_METHOD_PUSH_CALLBACK, generateUnityCallbackJson(0, id, "success"));
            }

            @Override
            public void onFail(int result) {
                UnityBridge.UnitySendMessage(MSDK_UNITY_LOCAL_PUSH, MSDK_UNITY_METHOD_PUSH_CALLBACK, generateUnityCallbackJson(result, id, "failed permission denied"));
            }
        });
    }


    /**
     * Fills a Calendar from the current time, so year, month and milliseconds stay current; for
     * example weekOfMonth 2 with Calendar.MONDAY resolves to the Monday of this month's second
     * week.
     */
    public void addRepeatMonthLocalNotification(final String title, final String content, int weekOfMonth, int dayOfWeek, int hour, int min, int sec, final String id, final String externalParam, ILocalPushCallback callback) {
        Calendar date = Calendar.getInstance();
        date.set(Calendar.WEEK_OF_MONTH, weekOfMonth);//第几周
        date.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        date.set(Calendar.HOUR_OF_DAY, hour);
        date.set(Calendar.MINUTE, min);
        date.set(Calendar.SECOND, sec);
        addRepeatMonthLocalNotification(title, content, date, id, externalParam, callback);
    }


    /**
     * Calendar is lenient by default, so a dayOfMonth past the month's end rolls forward, e.g. 31
     * in a 30-day month becomes the 1st of the next month.
     */
    public void addRepeatMonthLocalNotification(final String title, final String content, int dayOfMonth, int hour, int min, int sec, final String id, final String externalParam, ILocalPushCallback callback) {
        Calendar date = Calendar.getInstance();
        date.set(Calendar.HOUR_OF_DAY, hour);
        date.set(Calendar.MINUTE, min);
        date.set(Calendar.SECOND, sec);
        date.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        addRepeatMonthLocalNotification(title, content, date, id, externalParam, callback);
    }


    /**
     * Reports every stored entry to Unity with resultCode 0, error "success" and an empty
     * identifier; when notificationSp is null, no message is sent at all.
     */
    public void getLocalNotifications() {
        if (notificationSp != null) {
            List<LocalPushModel> pushItems = new ArrayList<>();
            Map<String, ?> allEntries = notificationSp.getAll();
            for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                // Each value is read back as a String because bindNotification only ever writes
                // JSON strings.
                String model = notificationSp.getString(entry.getKey(), "");
                Gson gson = new Gson();
                LocalPushModel pushModel = gson.fromJson(model, LocalPushModel.class);
                Log.i(TAG, "removeLocalNotification: " + pushModel.getAlarmId());
                pushItems.add(pushModel);
            }
            PushResult result = new PushResult();
            result.error = "success";
            result.identifier = "";
            result.pushItems = pushItems;
            String jsonStr = result.toJson();
            Log.i(TAG, "getLocalNotifications: " + jsonStr);
            UnityBridge.UnitySendMessage(MSDK_UNITY_LOCAL_PUSH, MSDK_UNITY_METHOD_PUSH_LIST, jsonStr);
        }
    }


    /**
     * Re-opens the preference file, so this works even if init failed; an unknown id parses to
     * null and nothing is cancelled or removed.
     */
    public void removeLocalNotification(String id) {
        try {
            notificationSp = BaseUtil.getContext().getSharedPreferences(PushConstant.NOTIFICATION_SP, Context.MODE_PRIVATE);
            String model = notificationSp.getString(id, "");
            Gson gson = new Gson();
            LocalPushModel pushModel = gson.fromJson(model, LocalPushModel.class);
            if (pushModel != null) {
                // Cancelling before removal keeps the alarm id reachable; the removal then frees
                // one slot under the cap.
                AlarmTimer.cancelTimer(BaseUtil.getContext(), pushModel.getAlarmId());
                // 清除数据
                notificationSp.edit().remove(id).apply();
            }

        } catch (Throwable t) {
            // ignore
        }

    }


    /**
     * Cancels each stored alarm, then clears the whole file; entries that parse to null are
     * cleared without any cancel.
     */
    public void removeLocalNotification() {
        try {
            notificationSp = BaseUtil.getContext().getSharedPreferences(PushConstant.NOTIFICATION_SP, Context.MODE_PRIVATE);
            Map<String, ?> allEntries = notificationSp.getAll();
            for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                String model = notificationSp.getString(entry.getKey(), "");
                Gson gson = new Gson();
                LocalPushModel pushModel = gson.fromJson(model, LocalPushModel.class);

                if (pushModel != null) {
                    AlarmTimer.cancelTimer(BaseUtil.getContext(), pushModel.getAlarmId());
                }

            }
            // clear数据
            notificationSp.edit().clear().apply();
        } catch (Throwable t) {
            // ignore
        }
    }

    /**
     * query sp by taskId as key and get pushExt
     *
     * @param taskId
     */
    public String getLocalPushExt(String taskId) {
        // Like getExternalParam, but a null or empty taskId returns "" without touching the
        // preferences.
        String externalParam = "";
        if (!TextUtils.isEmpty(taskId) && notificationSp != null) {
            String model = notificationSp.getString(taskId, "");
            Gson gson = new Gson();
            LocalPushModel pushModel = gson.fromJson(model, LocalPushModel.class);
            if (pushModel != null) {
                externalParam = pushModel.getExternalParam();
            }
        }
        return externalParam;
    }

    /**
     * When notificationSp is null the model is still returned and scheduled but never stored, so
     * it is neither counted, listed, nor removable by id.
     */
    private LocalPushModel bindNotification(String title, String content, String identifier, String externalParam) {
        LocalPushModel pushModel = new LocalPushModel(title, content, identifier, externalParam);
        String value = pushModel.toJson();
        Log.i(TAG, "bindNotification: " + value);
        if (notificationSp != null) {
            //以id为key将推送信息存入sp中
            notificationSp.edit().putString(identifier, value).apply();
        }
        return pushModel;
    }


    private boolean calculateNotificationCount() {
        // Counts every key in the file; e.g. with a limit of 50 and 50 entries stored this returns
        // true and the add fails with 1002.
        return notificationSp != null && notificationSp.getAll().size() >= notificationLimit;
    }

    private String generateUnityCallbackJson(int resultCode, String identifier, String error) {
        PushResult result = new PushResult();
        result.resultCode = resultCode;
        result.error = resultCode == MSDK_LOCALPUSH_OUT_OF_RANGE ? "failed out of range" : error;
        result.identifier = identifier;
        String jsonStr = result.toJson();
        Log.i(TAG, "getLocalNotifications: " + jsonStr);
        return jsonStr;
    }

    /**
     * Before API 31 exact alarms need no user grant, so this returns true; from 31 on it asks
     * AlarmManager.
     */
    public boolean hasPermission() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 31) {
            AlarmManager alarmMgr = (AlarmManager) BaseUtil.getContext().getSystemService(Context.ALARM_SERVICE);
            if (alarmMgr.canScheduleExactAlarms()) {
                BaseUtil.MSDKLogD(TAG, "alarm permission allowed");
                result = true;
            } else {
                Log.i(TAG, "alarm permission not allowed");
                result = false;
            }
        }
        return result;
    }

    /**
     * Opens the system screen where the user grants exact alarms; this does nothing below API 31
     * and needs a default activity.
     */
    public void requestPermission() {
        if (Build.VERSION.SDK_INT >= 31) {
            Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
            BaseUtil.getDefaultActivity().startActivity(intent);
        }
    }

    public void requestPermission(String title, String message, String posTitle, String negTitle) {
        final Activity activity = BaseUtil.getDefaultActivity();
        // The dialog is built and shown on the UI thread, because this may be called from another
        // thread such as Unity's.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(posTitle, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Below API 31 the positive button only closes the dialog,
                                    // since no grant is needed there.
                                    if (Build.VERSION.SDK_INT >= 31) {
                                        Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                                        BaseUtil.getDefaultActivity().startActivity(intent);
                                    }
                                } catch (Throwable t) {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                }
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            }
                        })
                        .setNegativeButton(negTitle, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            }
                        })
                        .show();
            }
        });

    }
}
