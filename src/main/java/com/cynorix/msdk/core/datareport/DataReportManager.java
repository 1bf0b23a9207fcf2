/*
 * Collects analytics events, stores them in a local database and posts them in batches to a report
 * host. trackEvent and trackEvent2 filter an event by name, then on a worker pool wrap its content
 * into a JSON record with user fields and insert it. Each insert bumps a shared counter; at the
 * batch threshold notifyReport reads stored rows, adds device and app fields, and hands them to
 * sendReport. Rows carry an upload flag, 0 while waiting and 2 while being sent; a successful post
 * deletes them and a failed one sets them back to 0. init must run before any event is tracked,
 * and reUploadData resends cached rows on request.
 */
package com.cynorix.msdk.core.datareport;

import android.text.TextUtils;

import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.datareport.database.MSDKDatabaseHelper;
import com.cynorix.msdk.core.datareport.database.ReportEvent;
import com.cynorix.msdk.core.datareport.database.callbacks.MSDKDatabaseCallback;
import com.cynorix.msdk.core.network.Callback;
import com.cynorix.msdk.core.network.NetworkManager;
import com.cynorix.msdk.core.platform.ShareDeviceUtils;
import com.cynorix.msdk.core.trace.MSDKTrace;
import com.cynorix.msdk.core.util.BaseUtil;
import com.cynorix.msdk.core.xlog.XLogger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataReportManager {
    private static final String TAG = "[MSDK]DataReportManager";

    /**
     * Tag for the XLogger entry written when processSendData cannot reshape a payload.
     */
    private static final String MSDK_DATA_REPORT_ERROR = "msdk_data_report_error";
    /**
     * Event name sent through trackAttribution when a post fails.
     */
    public static final String MSDK_CURL_ERROR = "msdk_curl_error";
    public static final String MSDK_CURL_COUNT = "msdk_curl_count";

    /**
     * Full post address, host plus "?token=" plus key, built in init; if it contains "compact" the
     * payload is reshaped by processSendData before sending.
     */
    private String sendUrl;
    /**
     * 上报
     */
    private int report_batch_num = 5;
    /**
     * Row count at which checkMax prunes the store; init replaces this default with the config
     * value, and 0 or less turns pruning off.
     */
    private int local_cache_limit = 200;
    /**
     * Most rows reUploadData asks getLocalCache for in one pass; also replaced in init.
     */
    private int local_cache_batch_num = 50;
    /**
     * Inserts counted since the last batch report; notifyReport reads it as the batch size and
     * resets it to 0.
     */
    private volatile int currentBatchNum = 0;
    private MSDKDatabaseHelper databaseHelper;
    private ExecutorService dataReportTask;
    private boolean isInited = false;
    /**
     * Static flag raised by sendReport and cleared by its network callbacks; reUploadData does
     * nothing while it is set.
     */
    private static boolean isSending = false;
    /**
     * When false, every name in preEvents is dropped by both trackEvent methods.
     */
    private boolean enablePreEvent = true;

    /**
     * The 24 per-event keys: processSendData keeps these inside each event and moves every other
     * key into the shared common object.
     */
    private String[] eventParamsList = {"event", "event_desc", "event_time", "event_uuid", "session_uuid", "client_version",
            "account_id", "role_id", "zone_id", "level", "user_create_time", "current_diamond", "game_language",
            "network_type", "carrier", "idfa", "idfv", "gps_adid", "gps_asid", "android_id", "did","drm_id","block_id",
            "client_ext"};


    private String[] preEvents = {"__install_event__","__launch_event__","__exit_event__","__online_time__",
            "__get_configuration_event__","__account_login_event__","__account_cancellation_event__",
            "__account_switch_event__","__account_bind_event__","__account_unbind_event__","__adjust_callback__",
            "__push_off_notification__","__push_click__", "__purchase_event__"};

    /**
     * Events that trackEvent posts on their own right after insert, and that notifyReport leaves
     * out of a batch payload.
     */
    private String[] eventsReportImmediately = {"__install_event__", "__launch_event__"};

    private final List<String> preEventsList = Arrays.asList(preEvents);
    private final List<String> immediatelyReportEvents = Arrays.asList(eventsReportImmediately);

    /**
     * Only its key set is used, as a lookup built from eventParamsList; every value stays empty.
     */
    private HashMap<String,String> eventParams;

    /**
     * isInited is false on a new instance, so both checks pass and the MSDKInitDR trace wraps the
     * building of eventParams.
     */
    private DataReportManager() {
        getUserInfoObject = null;
        if (!isInited) {
            MSDKTrace.getInstance().startTrace("MSDKInitDR");
        }
        eventParams = new HashMap<>();
        for (int i = 0; i < eventParamsList.length; i++) {
            eventParams.put(eventParamsList[i],"");
        }
        if (!isInited) {
            isInited = true;
            MSDKTrace.getInstance().endTrace("MSDKInitDR",true);
        }
    }

    /**
     * The JVM creates INSTANCE once, on the first getInstance call, and class initialization makes
     * that creation thread-safe.
     */
    private static class DataReportManagerHolder {
        private static DataReportManager INSTANCE = new DataReportManager();
    }

    public static DataReportManager getInstance() {
        return DataReportManagerHolder.INSTANCE;
    }

    /**
     * Must run before any trackEvent call, since it creates databaseHelper and dataReportTask,
     * both null until then. It loads config, copies the three thresholds over the field defaults
     * and builds sendUrl.
     */
    public void init() {
        BaseUtil.MSDKLogD(TAG, "DataReportManager:init()");
        AppConfigManager.getMSDKAppConfig();
        databaseHelper = new MSDKDatabaseHelper(5);
        report_batch_num = AppConfigManager.config_report_batch_num;
        local_cache_limit = AppConfigManager.config_local_cache_limit;
        local_cache_batch_num = AppConfigManager.config_local_cache_batch_num;
        // Host "h" and key "k" give "h?token=k".
        sendUrl = AppConfigManager.config_report_host + "?token=" + AppConfigManager.config_report_key;
        databaseHelper.updatePending();
        dataReportTask = Executors.newCachedThreadPool();
    }

    /**
     * Rebuilds sendUrl from config only when host or key is empty; otherwise it returns the value
     * set in init or by setSendUrl.
     */
    public String getSendUrl() {
        if (TextUtils.isEmpty(AppConfigManager.config_report_host)
                || TextUtils.isEmpty(AppConfigManager.config_report_key)) {
            sendUrl = AppConfigManager.config_report_host + "?token=" + AppConfigManager.config_report_key;
        }
        return sendUrl;
    }

    /**
     * Overrides the post address; a value containing "compact" switches sendReport to the
     * processSendData layout.
     */
    public void setSendUrl(String sendUrl) {
        BaseUtil.MSDKLogD(TAG, "setSendUrl: " + sendUrl);
        this.sendUrl = sendUrl;
    }

    /**
     * Only logs the value; nothing is stored.
     */
    public void setSendData(String sendData) {
        BaseUtil.MSDKLogD(TAG, "setSendData: " + sendData);
    }

    /**
     * 是否拦截部分sdk初始化生命周期事件，不影响外部对这些事件的调用。
     */
    public void setPreEventsEnable(boolean enable) {
        this.enablePreEvent = enable;
    }

    /**
     * 上报事件
     *
     * @param eventName
     * @param eventContent
     */
    public void trackEvent(final String eventName, String eventContent) {
        // Filtering and the size check run on the caller's thread, while building and storing the
        // record run on dataReportTask. Any exception, including the one from a null
        // dataReportTask before init, is swallowed and the event is lost.
        try {
            if (!enablePreEvent && preEventsList.contains(eventName)){
                return;
            }
            // Config blacklist: a null or empty list lets every name through.
            if (AppConfigManager.config_report_disable_events != null
                    && AppConfigManager.config_report_disable_events.size() > 0) {
                if (AppConfigManager.config_report_disable_events.contains(eventName)) {
                    BaseUtil.MSDKLogD(TAG, "dataReport event in black list:" + eventName);
                    return;
                }
            }
            // Checked here, so oversized content is replaced before it reaches the worker.
            final String formatStr = checkValidReportContent(eventContent);
            dataReportTask.execute(() -> {
                final ReportEvent reportEvent = new ReportEvent();
                // eventTime on the row and event_time inside the JSON come from two separate clock
                // reads, so they can differ slightly.
                reportEvent.eventTime = System.currentTimeMillis();
                // traceId and the event_uuid added in processEvent are two separate
                // GetClientRandomId calls.
                reportEvent.traceId = ShareDeviceUtils.getInstance().GetClientRandomId();
                reportEvent.eventContent = processEvent(eventName, formatStr);
                // 0 marks the row as waiting for a batch.
                reportEvent.upload = 0;
                // The callback receives the new row id; reportImmediately needs it so its later
                // update hits the stored row.
                databaseHelper.insertEvent(reportEvent, id -> {
                    // The class lock keeps the counter bump and threshold check of concurrent
                    // inserts from interleaving.
                    synchronized (DataReportManager.class) {
                        BaseUtil.MSDKLogD(TAG, "insertEvent: " + eventName + "current num:" + currentBatchNum);
                        // Install and launch events are sent as soon as they are stored, but they
                        // still count toward the batch. reportImmediately marks them 2, so the
                        // batch, which reads rows still at 0, does not take them again.
                        if (immediatelyReportEvents.contains(eventName)){
                            reportEvent.id = id;
                            reportImmediately(reportEvent);
                        }
                        currentBatchNum++;
                        // Threshold is report_batch_num - 1: with 5, the 4th insert since the last
                        // reset triggers a batch of size 4, and checkMax then prunes if the store
                        // has grown too large.
                        if (currentBatchNum >= report_batch_num - 1) {
                            // 数据库插入条数达标 上报
                            notifyReport();
                            checkMax();
                        }
                    }
                });
            });
        } catch (Throwable e) {
        }
    }

    public static boolean isSupportTrackEventChars() {
        return true;
    }

    /**
     * Variant taking a char array: conversion and size check run on the worker, there is no
     * immediate path for install or launch events, the counter is updated without the class lock,
     * and a batch fires once the count reaches report_batch_num itself, e.g. on the 5th insert
     * when it is 5.
     */
    public void trackEvent2(final String eventName, final char[] eventContent) {
        try {
            if (!enablePreEvent && preEventsList.contains(eventName)){
                return;
            }
            if (AppConfigManager.config_report_disable_events != null
                    && AppConfigManager.config_report_disable_events.size() > 0) {
                if (AppConfigManager.config_report_disable_events.contains(eventName)) {
                    BaseUtil.MSDKLogD(TAG, "dataReport event in black list:" + eventName);
                    return;
                }
            }
            dataReportTask.execute(() -> {
                BaseUtil.MSDKLogD(TAG, "trackEvent: " + eventName + "current num:" + currentBatchNum);
                final ReportEvent reportEvent = new ReportEvent();
                reportEvent.eventTime = System.currentTimeMillis();
                reportEvent.traceId = ShareDeviceUtils.getInstance().GetClientRandomId();
                // String.valueOf on a char[] builds a string from its characters, not from the
                // array's identity text.
                final String strContent = String.valueOf(eventContent);
                final String formatStr = checkValidReportContent(strContent);
                reportEvent.eventContent = processEvent(eventName, formatStr);
                reportEvent.upload = 0;
                databaseHelper.insertEvent(reportEvent, id -> {
                    currentBatchNum++;
                    if (currentBatchNum >= report_batch_num) {
                        // 数据库插入条数达标 上报
                        notifyReport();
                        checkMax();
                    }
                });
            });
        } catch (Throwable e) {
            BaseUtil.MSDKLogD(TAG, "dataReport trackEvent2 error:" + e);
        }
    }

    /**
     * Null or empty gives an empty string; under 5 * 1024 = 5120 characters the content is kept;
     * longer input becomes a note with its length, e.g. 6000 characters give "Data Length Out Of
     * Limit 6000".
     */
    public String checkValidReportContent(String content) {
        if (TextUtils.isEmpty(content)) {
            return "";
        }
        int contentLen = content.length();
        if (contentLen < 5*1024) {
            return content;
        } else {
            return "Data Length Out Of Limit " + contentLen;
        }
    }

    /**
     * Forces a batch using the current counter as size, without waiting for the threshold.
     */
    public void flushRecords() {
        notifyReport();
    }

    /**
     * 组装event数据
     *
     * @param eventName
     * @param eventDesc
     */
    private String processEvent(String eventName, String eventDesc) {
        // Builds the stored event JSON from name, checked content, time, ids and user fields read
        // through getUserInfo. Device and app fields are not stored here; addCommonParams adds
        // them at send time. On a JSON error the empty initial string is returned.
        String eventJsonInfo = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("event", eventName);
            jsonObject.put("event_desc", eventDesc);
            jsonObject.put("event_time", System.currentTimeMillis());
            jsonObject.put("event_uuid", ShareDeviceUtils.getInstance().GetClientRandomId());
            // install_uuid is not in eventParamsList, so processSendData moves it into the common
            // object, where the first event's value is kept.
            jsonObject.put("install_uuid", nativeGetInstallUUid());
            jsonObject.put("session_uuid", nativeGetSessionUUid());
            // Each name maps to a getter, e.g. "AccountId" calls getAccountId on the user info
            // object.
            jsonObject.put("account_id", getUserInfo("AccountId"));
            jsonObject.put("role_id", getUserInfo("RoleId"));
            jsonObject.put("zone_id", getUserInfo("ZoneId"));
            jsonObject.put("level", getUserInfo("Level"));
            jsonObject.put("user_create_time", getUserInfo("UserCreateTime"));
            jsonObject.put("current_diamond", getUserInfo("CurrentDiamond"));
            jsonObject.put("game_language", getUserInfo("GameLanguage"));
            eventJsonInfo = jsonObject.toString();
            BaseUtil.MSDKLogD(TAG, "processEvent: " + eventJsonInfo);
        } catch (Exception e) {
            BaseUtil.MSDKLogE(TAG, "processEvent: " + e);
        }
        return eventJsonInfo;
    }

    /**
     * 添加事件参数
     *
     * @param oriEvent
     */
    private String addCommonParams(String oriEvent) {
        // Parses a stored event and adds device, app and config fields at send time. Any failure,
        // such as a non-numeric proxy or root status in parseInt, is caught and yields an empty
        // string, which makes the caller's new JSONObject throw, so that event is left out of its
        // payload.
        String commentJsonInfo = "";
        try {
            JSONObject jsonObject = new JSONObject(oriEvent);
            jsonObject.put("zone_offset", ShareDeviceUtils.getInstance().GetZoneOffset());
            jsonObject.put("client_version", getUserInfo("ClientVersion"));
            jsonObject.put("proxy_type", Integer.parseInt(ShareDeviceUtils.getInstance().GetProxyStatus()));
            jsonObject.put("oaid", ShareDeviceUtils.getInstance().GetOaid());
            jsonObject.put("drm_id", ShareDeviceUtils.getInstance().GetDrmId());
            jsonObject.put("did", nativeGetDid());
            jsonObject.put("os", ShareDeviceUtils.getInstance().GetOs());
            jsonObject.put("os_version", ShareDeviceUtils.getInstance().GetOsVersion());
            jsonObject.put("system_language", ShareDeviceUtils.getInstance().GetSystemLanguage());
            jsonObject.put("manufacturer", ShareDeviceUtils.getInstance().GetManufacture());
            jsonObject.put("brand", ShareDeviceUtils.getInstance().GetBrand());
            jsonObject.put("model", ShareDeviceUtils.getInstance().GetDeviceModel());
            jsonObject.put("screen_height", ShareDeviceUtils.getInstance().GetScreenHeight());
            jsonObject.put("screen_width", ShareDeviceUtils.getInstance().GetScreenWidth());
            jsonObject.put("system_memory", ShareDeviceUtils.getInstance().GetSystemMemory());
            jsonObject.put("system_disk", ShareDeviceUtils.getInstance().GetSystemDisk());
            jsonObject.put("cpu_type", ShareDeviceUtils.getInstance().GetCpuType());
            jsonObject.put("cpu_cores", ShareDeviceUtils.getInstance().GetCpuCores());
            jsonObject.put("network_type", ShareDeviceUtils.getInstance().GetNetworkType());
            jsonObject.put("carrier", ShareDeviceUtils.getInstance().GetCarrier());
            jsonObject.put("android_id", ShareDeviceUtils.getInstance().GetAndroidIDCacheMayEmpty());
            jsonObject.put("gps_adid", ShareDeviceUtils.getInstance().GetGoogleAdidCache());
            jsonObject.put("gps_asid", ShareDeviceUtils.getInstance().GetGoogleAsidCache());
            jsonObject.put("is_emulator", ShareDeviceUtils.getInstance().GetEmulatorType());
            jsonObject.put("app_id", AppConfigManager.getAppConfig("app_id"));
            jsonObject.put("app_name", AppConfigManager.getAppConfig("app_name"));
            jsonObject.put("sdk_version", AppConfigManager.getMSDKSDKVersion());
            jsonObject.put("store", AppConfigManager.getAppConfig("store"));
            jsonObject.put("app_name", AppConfigManager.getAppConfig("app_name"));
            jsonObject.put("block_id", "");
            jsonObject.put("is_root",Integer.parseInt(ShareDeviceUtils.getInstance().GetIsRoot()));
            jsonObject.put("firebase_instance_id", ShareDeviceUtils.getInstance().GetFirebaseId());
            jsonObject.put("app_version", ShareDeviceUtils.getInstance().GetAppVersion());
            jsonObject.put("package_name", ShareDeviceUtils.getInstance().GetPackageName());
            Object content = ShareDeviceUtils.getInstance().GetClientExtJsonObject();
            jsonObject.put("client_ext", content);
            jsonObject.put("hardware_info","{}");
            commentJsonInfo = jsonObject.toString();
            BaseUtil.MSDKLogD(TAG, "addCommonParams: " + commentJsonInfo);
        } catch (Exception e) {
            BaseUtil.MSDKLogE(TAG, "addCommonParams: " + e);
        }
        return commentJsonInfo;
    }

    /**
     * 批量上报
     */
    private void notifyReport() {
        // Before init there is no store, so nothing is sent and the counter keeps its value.
        if (databaseHelper == null) {
            return;
        }
        // Read and reset before the query, so inserts that arrive meanwhile count toward the next
        // batch.
        final int size = currentBatchNum;
        currentBatchNum = 0;
        // The callback receives the rows handed back for this size; an empty list sends nothing.
        databaseHelper.reportAndUpdate(size, eventList -> {
            if (eventList.size() > 0) {
                JSONArray jsonArray = new JSONArray();
                BaseUtil.MSDKLogD(TAG, "notifyReport: " + eventList.size());
                for (ReportEvent reportEvent : eventList) {
                    try {
                        JSONObject eventObject = new JSONObject(reportEvent.eventContent);
                        String eventName = eventObject.getString("event");
                        // Immediate events are posted by reportImmediately, which marks them 2
                        // first, so the batch does not read them; this keeps any that were read
                        // before that mark out of the payload.
                        if (!immediatelyReportEvents.contains(eventName)){
                            jsonArray.put(new JSONObject(addCommonParams(reportEvent.eventContent)));
                        }
                        BaseUtil.MSDKLogD(TAG, "onQueryFinish: " + jsonArray.length() + "==========" +
                                jsonArray.toString());
                    } catch (Throwable e) {

                    }
                }
                // The whole eventList is passed, including rows left out of the payload or failing
                // to parse, so a successful post deletes those rows as well.
                sendReport(jsonArray.toString(), eventList);
            }
        });
    }


    /**
     * Sends a given list, used by reUploadData: each row is marked 2 and saved before the post,
     * and null or empty lists or a missing store return at once. The instance lock serializes it
     * with sendReport, which it calls under the same lock.
     */
    public synchronized void notifyReport(List<ReportEvent> events) {
        if (databaseHelper == null) {
            return;
        }
        if (null == events || events.size() <= 0) {
            return;
        }

        JSONArray jsonArray = new JSONArray();
        for (ReportEvent reportEvent : events) {
            try {
                jsonArray.put(new JSONObject(addCommonParams(reportEvent.eventContent)));
                BaseUtil.MSDKLogD(TAG, "onQueryFinish: " + jsonArray.toString());
                // In flight; sendReport's failure path sets it back to 0.
                reportEvent.upload = 2;
                databaseHelper.updateEvent(reportEvent, new MSDKDatabaseCallback.MSDKDatabaseUpdateCallback() {
                    @Override
                    public void onUpdateFinished(int update) {

                    }
                });
            } catch (Throwable e) {
            }
        }

        sendReport(jsonArray.toString(), events);
    }

    /**
     * 立即上报
     *
     * @param reportEvent
     */
    private void reportImmediately(ReportEvent reportEvent) {
        // Wraps the single event in a one-element list so sendReport can delete or reset just this
        // row according to the outcome.
        JSONArray jsonArray = new JSONArray();
        List<ReportEvent> eventList = new ArrayList<>();
        eventList.add(reportEvent);
        try {
            jsonArray.put(new JSONObject(addCommonParams(addCommonParams(reportEvent.eventContent))));
            BaseUtil.MSDKLogD(TAG, "onQueryFinish: " + jsonArray.toString());
            // Set before the post so a failed send can return the row to the waiting state.
            reportEvent.upload = 2;
            databaseHelper.updateEvent(reportEvent, new MSDKDatabaseCallback.MSDKDatabaseUpdateCallback() {
                @Override
                public void onUpdateFinished(int update) {

                }
            });
        } catch (Throwable e) {
        }
        // Sent even when building the JSON failed; the array is then empty and the payload is
        // "[]".
        sendReport(jsonArray.toString(), eventList);
    }


    /**
     * 多余的本地缓存需要及时清除
     */
    private void checkMax() {
        // Runs after each threshold batch; a missing store skips the check.
        if (databaseHelper != null) {
            databaseHelper.getEventSize(new MSDKDatabaseCallback.MSDKDatabaseQuerySizeCallback() {
                @Override
                public void onQueryFinish(final int eventSize) {
                    int local_cache_limit_check = local_cache_limit;
                    // Example: a limit of 200 with 230 rows asks deleteHalfEvents for 100; a limit
                    // of 0 or less never prunes.
                    if (local_cache_limit_check > 0 && local_cache_limit_check <= eventSize) {
                        databaseHelper.deleteHalfEvents(local_cache_limit_check / 2);
                        BaseUtil.MSDKLogD(TAG, "DataReport checkMax() deleteEvent success eventSize="
                                + eventSize);
                    }
                }
            });
        }
    }

    /**
     * Posts content and settles each row by the outcome: success deletes every row in events,
     * while failure resets each to 0 and reports MSDK_CURL_ERROR through trackAttribution. Null
     * events return before anything is sent.
     */
    public synchronized void sendReport(final String content, final List<ReportEvent> events) {
        if (null == events) {
            return;
        }
        // 上报，成功了就删除
        BaseUtil.MSDKLogD(TAG, "sendReport: eventSize=" + events.size());

        // Raised before the config check; only the network callbacks clear it.
        isSending = true;

        // With no host or key configured nothing is posted, and the rows keep whatever flag they
        // already had.
        if (TextUtils.isEmpty(AppConfigManager.config_report_host)
                || TextUtils.isEmpty(AppConfigManager.config_report_key)) {
            BaseUtil.MSDKLogD(TAG, "sendReport failed url：" + sendUrl);
            XLogger.d("run_time_error", "report config load error");

            return;
        }


        String data = content;
        //判断是否是压缩数据
        if (!TextUtils.isEmpty(sendUrl) && sendUrl.contains("compact")) {
            data = processSendData(content);
        }

        NetworkManager.getInstance().requestDataReport(data, sendUrl, "", new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int time, String traceParent) {
                BaseUtil.MSDKLogD(TAG, "onSuccess: " + msg);
                isSending = false;
                if (databaseHelper != null) {
                    for (ReportEvent event : events) {
                        // Each row is deleted on its own; the completion callback does nothing.
                        databaseHelper.deleteEvent(event, () -> {
                        });
                    }
                }
            }

            @Override
            public void onFailed(int errorCode, String errorMessage, String reqId, String traceParent) {
                BaseUtil.MSDKLogW(TAG, "onFailed: " + errorMessage);

                if (databaseHelper != null) {
                    for (ReportEvent event : events) {
                        // Back to 0, the same waiting state a row gets on insert.
                        event.upload = 0;
                        databaseHelper.updateEvent(event, new MSDKDatabaseCallback.MSDKDatabaseUpdateCallback() {
                            @Override
                            public void onUpdateFinished(int i) {
                                BaseUtil.MSDKLogD(TAG, "onUpdateFinished:" + event.toString());
                            }
                        });
                    }
                }
                isSending = false;
                XLogger.d("run_time_error", "send report error:traceParent=" + traceParent + ",reqId=" + reqId);
                // The failure message is forwarded as an attribution event through reflection.
                trackAttribution(MSDK_CURL_ERROR, errorMessage);
            }
        });

    }

    /**
     * Cached target for trackAttribution, shared by all callers; null until the first successful
     * lookup.
     */
    private static Object trackAttributionObject = null;

    /**
     * Calls trackAttributionEvent(name, value) on the manager class by reflection. It first tries
     * a static getInstance, falls back to the no-arg constructor when that yields null, and caches
     * the object. Any failure, such as the class being absent, is logged and the call just
     * returns.
     */
    public static void trackAttribution(String eventName, String eventValue) {
        try {
            Class<?> clazz = Class.forName("com.cynorix.msdk.MSDKManager");
            if (trackAttributionObject == null) {
                Method m = clazz.getDeclaredMethod("getInstance");
                if (m != null) {
                    //调用方法
                    trackAttributionObject = m.invoke(clazz);
                }
                //兼容逻辑，调用getInstance方法失败，
                if (trackAttributionObject == null) {
                    trackAttributionObject = clazz.newInstance();
                }
            }
            // 真使用类的函数
            if (trackAttributionObject != null) {
                //1 获得要调用的方法
                Method method1 = clazz.getMethod("trackAttributionEvent", String.class, String.class);
                //2 调用方法
                if (method1 != null) {
                    method1.invoke(trackAttributionObject, eventName, eventValue);
                }
            }
        } catch (Throwable e) {
            BaseUtil.MSDKLogE(TAG, "trackAttribution: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Per-instance cache of the user info object, set on the first getUserInfo call; the
     * constructor clears it.
     */
    private Object getUserInfoObject = null;

    /**
     * Reads a user field by calling "get" + method on the user info object found by reflection,
     * using the same getInstance-then-constructor fallback. The result goes through
     * String.valueOf, so a null return becomes "null", while any failure leaves the empty initial
     * string.
     */
    public String getUserInfo(String method) {
        String userInfo = "";

        try {
            Class<?> clazz = Class.forName("com.cynorix.msdk.MSDKUserInfoManager");
            if (getUserInfoObject == null) {
                Method m = clazz.getDeclaredMethod("getInstance");

                if (m != null) {
                    //调用方法
                    getUserInfoObject = m.invoke(clazz);
                }
                //兼容逻辑，调用getInstance方法失败，
                if (getUserInfoObject == null) {
                    getUserInfoObject = clazz.newInstance();

                }
            }

            // 真使用类的函数
            if (getUserInfoObject != null) {
                //1 获得要调用的方法
                Method method1 = clazz.getMethod("get" + method);
                //2 调用方法

                if (method1 != null) {
                    userInfo = String.valueOf(method1.invoke(getUserInfoObject));

                }
            }

        } catch (Throwable e) {
        }

        return userInfo;
    }

    private native String nativeBlockId();

    private native String nativeGetInstallUUid();

    private native String nativeGetSessionUUid();

    private native String nativeGetDid();

    /**
     * Reshapes a JSON array of events into {common, events}. Keys named in eventParams stay in
     * each event and are read with getString, so a numeric event_time becomes text; every other
     * key goes once into common, and the first event that has it sets the value. Example: two
     * events both carrying os keep only the first os in common. Empty input or any parse error
     * gives an empty string.
     */
    private String processSendData(String content){
        String reportData = "";
        try {
            if (TextUtils.isEmpty(content)){
                return "";
            }
            JSONObject jsonObject;
            JSONArray jsonArray = new JSONArray(content);
            JSONArray resultArray = new JSONArray();

            HashMap<String,Object> commonMap = new HashMap<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = new JSONObject(jsonArray.get(i).toString());
                Iterator<String> keys = jsonObject.keys();
                HashMap<String,Object> ParamMap = new HashMap<>();
                while (keys.hasNext()){
                    String key = keys.next();
                    if (eventParams.containsKey(key)){
                        ParamMap.put(key, jsonObject.getString(key));
                    } else {
                        if (!commonMap.containsKey(key)){
                            commonMap.put(key, jsonObject.get(key));
                        }
                    }
                }
                resultArray.put(new JSONObject(ParamMap));
            }
            JSONObject resultObject = new JSONObject();
            resultObject.put("common",new JSONObject(commonMap));
            resultObject.put("events",resultArray);
            reportData = resultObject.toString();
        } catch (Throwable e) {
            XLogger.d(MSDK_DATA_REPORT_ERROR, e.getMessage());
        }

        return reportData;
    }

    /**
     * Resends up to local_cache_batch_num cached rows unless a send is in progress; rows are
     * marked 2 here and again in notifyReport(list) before the post.
     */
    public void reUploadData() {
        // 如果当前正在发送直接跳出
        if (isSending) {
            return;
        }

        if (databaseHelper != null) {
            databaseHelper.getLocalCache(local_cache_batch_num, new MSDKDatabaseCallback.MSDKDatabaseQueryCallback() {
                @Override
                public void onQueryFinish(List<ReportEvent> eventList) {
                    for (ReportEvent event : eventList) {
                        event.upload = 2;
                        databaseHelper.updateEvent(event, new MSDKDatabaseCallback.MSDKDatabaseUpdateCallback() {
                            @Override
                            public void onUpdateFinished(int i) {
                            }
                        });
                    }
                    notifyReport(eventList);
                }
            });
        }
    }

    /**
     * Only logs three counts from the store (all rows, not yet uploaded, uploaded); nothing is
     * returned.
     */
    public void getCountOfDataReport() {
        if (databaseHelper != null) {
            databaseHelper.getEventSize(new MSDKDatabaseCallback.MSDKDatabaseQuerySizeCallback() {
                @Override
                public void onQueryFinish(int eventSize) {
                    BaseUtil.MSDKLogD(TAG, "all size = " + eventSize);
                }
            });

            databaseHelper.getEventSizeOfUnUpload(new MSDKDatabaseCallback.MSDKDatabaseQuerySizeCallback() {
                @Override
                public void onQueryFinish(int eventSize) {
                    BaseUtil.MSDKLogD(TAG, "unLoad size = " + eventSize);
                }
            });
            databaseHelper.getEventSizeOfUpLoaded(new MSDKDatabaseCallback.MSDKDatabaseQuerySizeCallback() {
                @Override
                public void onQueryFinish(int eventSize) {
                    BaseUtil.MSDKLogD(TAG, "loaded size = " + eventSize);
                }
            });
        }
    }

}
