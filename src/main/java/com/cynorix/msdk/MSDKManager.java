/*
 * Acts as the single Java-side entry point of an SDK that a Unity game drives: it loads the native
 * libraries, runs a two-phase startup, forwards events and user data to native code and to
 * DataReportManager, and sends JSON results back to the Unity object named by
 * MSDK_UNITY_GB_MANAGER through UnityBridge.UnitySendMessage. init() prepares tracing, data
 * reporting, networking, the DID manager, the native layer and XLog. It then runs initPart2() at
 * once, or, when device IDs still need the SkyStone post, runs it from a main-looper Handler after
 * that post succeeds. initPart2() starts pings, the delayed config download, heartbeat, push, DID
 * lookup and AI help, then sets isInited and replays any push click buffered before that point.
 * Optional purchase, push and AI help modules are reached by reflection, and their failures are
 * swallowed. Push click items and deep links are persisted so later reads can fetch them once and
 * clear them.
 */
package com.cynorix.msdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.cynorix.msdk.bean.InitAccountResult;
import com.cynorix.msdk.bean.MSDKDidAccount;
import com.cynorix.msdk.bean.ModuleInitResult;
import com.cynorix.msdk.bean.PushItemResult;
import com.cynorix.msdk.bean.PushResult;
import com.cynorix.msdk.core.config.AIHelpConfig;
import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.datareport.DataReportManager;
import com.cynorix.msdk.core.heartbeat.HeartbeatManager;
import com.cynorix.msdk.core.network.AWSLogCallback;
import com.cynorix.msdk.core.network.NetworkCheckManager;
import com.cynorix.msdk.core.network.NetworkManager;
import com.cynorix.msdk.core.network.NetworkPingUtils;
import com.cynorix.msdk.core.network.SkyStoneManager;
import com.cynorix.msdk.core.platform.ShareDeviceUtils;
import com.cynorix.msdk.core.trace.MSDKTrace;
import com.cynorix.msdk.core.util.BaseUtil;
import com.cynorix.msdk.core.util.CallbackInfoHelper;
import com.cynorix.msdk.core.util.FileUtil;
import com.cynorix.msdk.core.xlog.XLogger;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Reached through getInstance(); every field below is instance state shared by the Unity-facing
 * calls, the background threads and the Handler.
 */
public class MSDKManager {
    private static final String TAG = "[MSDK]MSDKManager_Android";

    // unity class and method name
    private static final String MSDK_UNITY_GB_MANAGER = "MSDKManager";
    /**
     * Method names on the Unity object MSDK_UNITY_GB_MANAGER; UnitySendMessage resolves them by
     * string, so renaming one here or on the Unity side silently drops that callback.
     */
    private static final String MSDK_UNITY_METHOD_MODULE_INIT = "OnCallbackModuleInit";
    private static final String MSDK_UNITY_METHOD_PING_RESULT = "CallBackPingResult";
    private static final String MSDK_UNITY_METHOD_PUSH_CLICK = "OnCallbackPushModule";
    private static final String MSDK_UNITY_METHOD_GET_DID_ACCOUNT = "OnCallbackInitDidAccount";
    private static final String MSDK_UNITY_METHOD_PARALLEL_DID_ACCOUNT = "OnCallbackRequestDidAccount";

    /**
     * handleAdjustDeeplink persists an intent's data string only when this text appears anywhere
     * in it, as a plain substring match.
     */
    private static final String ADJUST_SCHEME_KEY = "adj_t";

    /**
     * Becomes true after the first setUserInfo call whose native and Java updates both succeed, so
     * retryPurchase runs at most once per process.
     */
    private boolean isSetUserInfo = false;
    /**
     * Created by initHandler on the main looper; the SkyStone callbacks on background threads post
     * to it, so initHandler has to run before either SkyStone post starts.
     */
    private Handler mHandler;
    /**
     * Set by initWithAccount before init(); lazyGetDID and isNeedLazyGetDid read it to decide
     * whether account ID and token are also required.
     */
    public boolean isInitDidAccount = false;
    /**
     * Set at the end of initPart2; until then PerformIntent buffers push clicks instead of
     * reporting them.
     */
    private boolean isInited = false;
    /**
     * Buffered push click from PerformIntent before init completes; checkPushClickEvent reports it
     * once and then sets all three fields to null.
     */
    private String push_event_desc = "";
    private String task_id = "";
    private String custom_extend = "";

    /**
     * The holder class is initialised on the first getInstance call, and the JVM's class
     * initialisation runs the constructor exactly once, even across threads.
     */
    private static class MSDKManagerHolder {
        private static MSDKManager INSTANCE = new MSDKManager();
    }

    /**
     * Library load failures are only logged, so construction never throws; later native calls then
     * fail with UnsatisfiedLinkError, which the calling methods catch as Throwable.
     */
    private MSDKManager() {
        try {
            // These two share one try, so if c++_shared fails marsxlog is not attempted; MSDK is
            // loaded in its own try and is tried either way.
            System.loadLibrary("c++_shared");
            System.loadLibrary("marsxlog");
        } catch (Throwable e) {
            BaseUtil.MSDKLogE(TAG, "loadLibrary, XLog'so, Throwable: " + e.toString());
        }

        try {
            System.loadLibrary("MSDK");
        } catch (Throwable e) {
            BaseUtil.MSDKLogE(TAG, "loadLibrary, MufSDK, Throwable: " + e.toString());
        }
    }

    public static MSDKManager getInstance() {
        return MSDKManagerHolder.INSTANCE;
    }

    /**
     * The flag must be set before init() because lazyGetDID, reached inside initPart2, reads it.
     */
    public void initWithAccount() {
        isInitDidAccount = true;
        init();
    }

    /**
     * When the SkyStone post is still needed, this rebuilds the Handler and reposts; a later
     * success sends message 1, which runs initPart2 again.
     */
    public void requestParallel() {
        BaseUtil.MSDKLogD(TAG, "requestParallel");
        if (isNeedUsSkyStone() == true) {
            initHandler();
            startUSSkyStoneEncrypt();
        } else {
            DidManager.getInstance().startParallelRetry();
        }
    }

    /**
     * Order matters here: trace, data report and network are set up before DidManager.init and
     * nativeInit, and the config environment check and XLog come before the SkyStone decision.
     */
    public void init() {
        try {
            Log.d(TAG, "MSDK>>>>INIT>>>>>");
            DidManager.getInstance().initParallelRequest();
            MSDKTrace.getInstance().initTraceLog();
            DataReportManager.getInstance().init();
            initNetwork();
            DidManager.getInstance().init();
            nativeInit();
            AppConfigManager.checkMSDKEnvironment();
            initXLog();

            // isNeedUsSkyStone also updates isNeedEncrptUsSkyStone as a side effect, so it is
            // evaluated here and not cached.
            if (isNeedUsSkyStone() == true) {
                initHandler();
                startUSSkyStoneEncrypt();
            } else {
                initPart2();
            }

        } catch (Throwable e) {
            // Any Throwable here ends startup; initPart2 is not reached and isInited stays false,
            // so push clicks keep being buffered.
            BaseUtil.MSDKLogE(TAG, "MSDK init, Throwable " + e.toString());
        }
    }

    /**
     * In-memory copy of the last saved push item; loadPushItemClicked prefers it over the
     * persisted value.
     */
    private String lastPushItem = "";
    /**
     * Written by isNeedUsSkyStone and by the SkyStone callbacks; true while the device ID post is
     * still outstanding or has failed.
     */
    public boolean isNeedEncrptUsSkyStone = false;
    /**
     * Holds the last value read by getAdjustDeepLink; clearDeepLinkCache clears the file but not
     * this field.
     */
    public String deepLinkCache = "";

    /**
     * Three cases: feature off or either ID empty returns false and clears the flag; IDs present
     * with a valid stored SkyStone param returns false and leaves the flag as it was; IDs present
     * without it returns true and sets the flag.
     */
    public boolean isNeedUsSkyStone() {
        // 开关开启 & 必要参数就绪
        if (AppConfigManager.isUsSkyStoneEnable()
                && !TextUtils.isEmpty(ShareDeviceUtils.getInstance().GetAndroidId())
                && !TextUtils.isEmpty(ShareDeviceUtils.getInstance().GetGoogleAdId())) {
            // 如果此前Device ID加密已经成功
            if (ShareDeviceUtils.getInstance().isValidSkyStoneParam()) {
                Log.d(TAG, "isNeedUsSkyStone skyStone param is ready!");
                return false;
            } else {
                Log.d(TAG, "isNeedUsSkyStone true");
                isNeedEncrptUsSkyStone = true;
                return true;
            }
        } else {
            isNeedEncrptUsSkyStone = false;
            Log.d(TAG, "isNeedUsSkyStone is false");
            return false;
        }
    }

    /**
     * Each call replaces mHandler. Message 1 runs initPart2, 0 starts the one retry, and 2 only
     * logs, so on this path initPart2 runs on the main thread rather than on init's caller.
     */
    public void initHandler() {
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Log.d(TAG, "initHandler handleMessage!" + msg.what);
                if (msg.what == 1) {
                    initPart2();
                } else if(msg.what == 0){
                    retryStartUSSkyStoneEncrypt();
                } else if(msg.what == 2){
                    Log.d(TAG, "initHandler retryStartUSSkyStoneEncrypt failed!");
                }
            }
        };
    }

    /**
     * Second startup phase; it runs directly from init or from the Handler after a successful
     * SkyStone post, and it can run more than once if requestParallel triggers another successful
     * post.
     */
    public void initPart2() {
        Log.d(TAG, "MSDK>>>>InitPart2>>>>>");
        NetworkPingUtils.msdkPing();
        NetworkPingUtils.msdkPingProbes();
        NetworkCheckManager.getInstance().init();
        updateAppConfig();

        startHeartService();

        initPushManager();

        lazyGetDID();
        initAIHelp();
        // Tells Unity the data report module is up, through OnCallbackModuleInit.
        getInstance().postModuleInitResult(MSDK_MODULE_DATA_REPORT, true);
        BaseUtil.MSDKLogD(TAG, "isInited set to true");
        // Set before checkPushClickEvent so that PerformIntent calls from here on report directly
        // instead of buffering.
        isInited = true;
        checkPushClickEvent();
    }

    /**
     * The device ID string is the Android ID followed directly by the Google ad ID, e.g. "abc" and
     * "xyz" give "abcxyz". The final false marks a first attempt; failure sends message 0, which
     * starts the single retry.
     */
    public void startUSSkyStoneEncrypt() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "Sky Stone Post Start... ");
                    String deviceIds = ShareDeviceUtils.getInstance().GetAndroidId() +
                            ShareDeviceUtils.getInstance().GetGoogleAdId();
                    SkyStoneManager.getInstance().skyStonePost(String.valueOf(AppConfigManager.getAppConfig("app_id")), deviceIds,
                            ShareDeviceUtils.getInstance().GetAndroidId(),
                            ShareDeviceUtils.getInstance().GetGoogleAdId(),
                            new AWSLogCallback() {
                                @Override
                                public void onSuccess() {
                                    BaseUtil.MSDKLogD(TAG, "Sky Stone Success");
                                    isNeedEncrptUsSkyStone = false;
                                    // mHandler was set by initHandler before this thread started,
                                    // which every caller in this class does.
                                    mHandler.sendEmptyMessage(1);
                                }

                                @Override
                                public void onFailed() {
                                    BaseUtil.MSDKLogD(TAG, "Sky Stone Failed");
                                    isNeedEncrptUsSkyStone = true;
                                    mHandler.sendEmptyMessage(0); // 重试一次
                                }
                            }, false);
                } catch (Exception e) {
                    // A synchronous exception from skyStonePost sends no message, so neither
                    // initPart2 nor a retry follows.
                    Log.d(TAG, "Sky Stone Post Error:" + e);
                }
            }
        }).start();
    }

    /**
     * Same post with the last argument true; failure now sends message 2, so at most two attempts
     * run and initPart2 is never reached after two failures.
     */
    public void retryStartUSSkyStoneEncrypt() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "Sky Stone Post Start... ");
                    String deviceIds = ShareDeviceUtils.getInstance().GetAndroidId() +
                            ShareDeviceUtils.getInstance().GetGoogleAdId();
                    SkyStoneManager.getInstance().skyStonePost(String.valueOf(AppConfigManager.getAppConfig("app_id")), deviceIds,
                            ShareDeviceUtils.getInstance().GetAndroidId(),
                            ShareDeviceUtils.getInstance().GetGoogleAdId(),
                            new AWSLogCallback() {
                                @Override
                                public void onSuccess() {
                                    BaseUtil.MSDKLogD(TAG, "Sky Stone Success");
                                    isNeedEncrptUsSkyStone = false;
                                    mHandler.sendEmptyMessage(1);
                                }

                                @Override
                                public void onFailed() {
                                    BaseUtil.MSDKLogD(TAG, "Sky Stone Failed");
                                    isNeedEncrptUsSkyStone = true;
                                    mHandler.sendEmptyMessage(2);
                                }
                            }, true);
                } catch (Exception e) {
                    Log.d(TAG, "Sky Stone Post Error:" + e);
                }
            }
        }).start();
    }

    /**
     * Lighter setup than init: it stores the activity, starts trace logging and loads only the
     * local config, without network, native or DID setup.
     */
    public void initForCrashlytics(Activity mainActivivty) {
        BaseUtil.setDefaultActivity(mainActivivty);
        MSDKTrace.getInstance().initTraceLog();
        AppConfigManager.GetLocalAppConfigForCrashlytics();
    }

    /**
     * The activity is stored before init so that initAIHelp, three seconds after initPart2 starts
     * it, finds a default activity; without one AI help is skipped.
     */
    public void init(Activity mainActivivty) {
        BaseUtil.setDefaultActivity(mainActivivty);
        init();
    }

    /**
     * Call when the game paused or resumed.
     */
    public void onApplicationPause(final boolean paused) {
        // Each call starts its own thread, so two quick calls may reach nativeOnApplicationPause
        // in either order.
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    nativeOnApplicationPause(paused);
                }
            }).start();

        } catch (Throwable e) {
            BaseUtil.MSDKLogE(TAG, "onApplicationPause, Throwable: " + e.toString());
        }
    }

    /**
     * Report game events.
     *
     * @param eventName   Game event name, must not be null or empty.
     * @param eventParams The detail content of this event as a JSON string,
     *                    like "{\"key1\":\"value1\", \"key2\":\"value2\"}".
     */
    public void trackEvent(String eventName, String eventParams) {
        // A null or empty name is rejected before reaching DataReportManager; eventParams is
        // passed on unchecked.
        if (TextUtils.isEmpty(eventName)) {
            BaseUtil.MSDKLogE(TAG, "trackEvent eventName is null or empty");
            return;
        }
        try {
            DataReportManager.getInstance().trackEvent(eventName, eventParams);
        } catch (Throwable e) {
            BaseUtil.MSDKLogE(TAG, "MSDKManager trackEvent error, Throwable: " + e.toString());
        }
    }

    /**
     * 是否在游戏未设置用户信息前先记录事件
     * @param enable true 记录
     */
    public void setPreEventEnable(boolean enable) {
        // Per its existing comment, this controls whether events tracked before setUserInfo are
        // recorded.
        DataReportManager.getInstance().setPreEventsEnable(enable);
    }

    /**
     * Asks DataReportManager to send pending records now; failures are logged only.
     */
    public void flushRecords(){
        try {
            BaseUtil.MSDKLogD(TAG, "DataReport flush Records");
            DataReportManager.getInstance().flushRecords();
        }catch (Throwable e){
            BaseUtil.MSDKLogE(TAG, "MSDKManager flushRecords error, Throwable: " + e.toString());
        }
    }

    /**
     * Unlike trackEvent, this goes to the native layer rather than DataReportManager.
     */
    public void trackAttributionEvent(String eventName, String eventParams) {
        if (TextUtils.isEmpty(eventName)) {
            BaseUtil.MSDKLogE(TAG, "trackAttributionEvent eventName is null or empty");
            return;
        }
        try {
            nativeTrackAttributionEvent(eventName, eventParams);
        } catch (Throwable e) {
            BaseUtil.MSDKLogE(TAG, "MSDKManager trackAttributionEvent error, Throwable: " + e.toString());
        }
    }


    /**
     * Returns "" only when ShareDeviceUtils throws; otherwise its value is returned as is.
     */
    public String getDid() {
        String did = "";

        try {
            did = ShareDeviceUtils.getInstance().GetDid();
        } catch (Throwable e) {
            BaseUtil.MSDKLogE(TAG, "MSDKManager getDid error, Throwable: " + e.toString());
        }

        return did;
    }

    public String getInitAccountID() {
        return DidManager.getInstance().getInitAccountID();
    }

    public String getInitAccountToken() {
        return DidManager.getInstance().getInitAccountToken();
    }

    /**
     * A null or empty map does nothing. Keys that are missing become "", so a map holding only
     * accountId sends seven empty strings; only userCreateCountry is also stored on
     * ShareDeviceUtils, and only when its key is present.
     */
    public void setUserInfo(HashMap<String, String> userInfos) {
        if (userInfos != null && !userInfos.isEmpty()) {
            String accountId = "";
            String roleId = "";
            String zoneId = "";
            String level = "";
            String user_create_time = "";
            String currentDiamond = "";
            String gameLanguage = "";
            String userCreateCountry = "";

            if (userInfos.containsKey("accountId")) {
                accountId = userInfos.get("accountId");
            }

            if (userInfos.containsKey("roleId")) {
                roleId = userInfos.get("roleId");
            }

            if (userInfos.containsKey("zoneId")) {
                zoneId = userInfos.get("zoneId");
            }

            if (userInfos.containsKey("level")) {
                level = userInfos.get("level");
            }

            if (userInfos.containsKey("userCreateTime")) {
                user_create_time = userInfos.get("userCreateTime");
            }

            if (userInfos.containsKey("currentDiamond")) {
                currentDiamond = userInfos.get("currentDiamond");
            }

            if (userInfos.containsKey("gameLanguage")) {
                gameLanguage = userInfos.get("gameLanguage");
            }

            if (userInfos.containsKey("userCreateCountry")) {
                userCreateCountry = userInfos.get("userCreateCountry");
                ShareDeviceUtils.getInstance().setUserCreateCountry(userCreateCountry);
            }

            try {
                // Native first, then the Java copy; if the native call throws, neither the Java
                // copy nor retryPurchase runs and isSetUserInfo stays false.
                nativeSetUserDefault2(accountId, roleId, zoneId, level, user_create_time, currentDiamond, gameLanguage, userCreateCountry);
                MSDKUserInfoManager.getInstance().setUserInfo2(accountId, roleId, zoneId, level, user_create_time, currentDiamond, gameLanguage, userCreateCountry);
                BaseUtil.MSDKLogD(TAG, "retryPurchase");
                if (!isSetUserInfo) {
                    retryPurchase();
                    isSetUserInfo = true;
                }
            } catch (Throwable e) {
                BaseUtil.MSDKLogE(TAG, "MSDKManager setUserInfo error, Throwable: " + e.toString());
            }
        }
    }

    // 通过反射调用可选的支付模块重试购买
    private void retryPurchase() {
        // Any Throwable, including ClassNotFoundException when the purchase module is not
        // packaged, is swallowed, so setUserInfo continues either way.
        try {
            Class<?> clazz = Class.forName("com.cynorix.msdk.iap.InAppPurchaseManager");
            Method instanceMethod = clazz.getDeclaredMethod("instance");
            Object instanceObj = null;
            if (instanceMethod != null) {
                // instance() is called with the Class object as receiver, which Method.invoke
                // ignores for a static method.
                instanceObj = instanceMethod.invoke(clazz);
            }

            if (instanceObj != null) {
                Method purchaseMethod = clazz.getMethod("retryPurchase");
                if (purchaseMethod != null) {
                    purchaseMethod.invoke(instanceObj);
                }
            }

        } catch (Throwable e) {
        }
    }

    /**
     * An empty version is rejected; otherwise the native layer is updated before the Java copy,
     * and a native failure skips the Java copy.
     */
    public void updateClientVersion(String clientVersion) {
        if (TextUtils.isEmpty(clientVersion)) {
            BaseUtil.MSDKLogE(TAG, "updateClientVersion clientVersion is null or empty");
            return;
        }

        try {
            nativeUpdateClientVersion(clientVersion);
            MSDKUserInfoManager.getInstance().setClientVersion(clientVersion);
        } catch (Throwable e) {
            BaseUtil.MSDKLogE(TAG, "MSDKManager updateClientVersion error, Throwable: " + e.toString());
        }
    }

    /**
     * If generation throws, callbackInfo stays "", so both attribution events are sent: first the
     * error one, then the empty one; an empty result without an exception sends only the second.
     */
    public String getCallbackInfo() {
        String callbackInfo = "";

        try {
            callbackInfo = CallbackInfoHelper.getInstance().generateCallbackInfo();
        } catch (Throwable e) {
            BaseUtil.MSDKLogE(TAG, "MSDKManager getCallbackInfo error, Throwable: " + e.toString());
            trackAttributionEvent("msdk_callback_info", "{\"msg\":\"native get callback info error\"}");
        }

        if (TextUtils.isEmpty(callbackInfo)) {
            trackAttributionEvent("msdk_callback_info", "{\"msg\":\"callback info is empty\"}");
        }
        return callbackInfo;
    }

    /**
     * Returns "" for a null or empty map. A null value becomes the text "null" through
     * String.valueOf, and an entry that fails is logged and left out without stopping the others.
     */
    private String MapToJson(HashMap<String, String> map) {
        String eventParams = "";
        try {
            if (map != null && !map.isEmpty()) {
                JSONObject obj = new JSONObject();
                try {
                    // 特殊处理排名
                    for (Iterator iter = map.keySet().iterator(); iter.hasNext(); ) {
                        String paramName;
                        String paramValue = "";
                        try {
                            paramName = String.valueOf(iter.next());
                            paramValue = String.valueOf(map.get(paramName));
                            // The exact, case-sensitive key "rank" keeps its raw value; every
                            // other value is URL-encoded.
                            if (!paramName.contentEquals("rank")) {
                                paramValue = URLEncoder.encode(paramValue);
                                if (paramValue != null) {
                                    // URLEncoder writes a space as "+" and a literal plus as
                                    // "%2B", so this turns only spaces into "%20", e.g. "a b+c"
                                    // becomes "a%20b%2Bc".
                                    paramValue = paramValue.replace("+", "%20");
                                }
                            }
                            obj.put(paramName, paramValue);
                        } catch (Throwable e) {
                            BaseUtil.MSDKLogE("JsonUtil", "MapToJson, JSONString  Throwable: " + e.toString());
                        }
                    }

                    eventParams = obj.toString();

                } catch (Throwable e) {
                    BaseUtil.MSDKLogE("JsonUtil", "MapToJson, Throwable: " + e.toString());
                }
            }
        } catch (Throwable e) {
            BaseUtil.MSDKLogE("JsonUtil", "MapToJson, Throwable: " + e.toString());
        }
        return eventParams != null ? eventParams : "";
    }


    /**************** Beginning of Task Manager ****************/
    public void updateAppConfig() {
        // The download starts five seconds after initPart2; an interrupt or any exception,
        // including a missing store_id, ends the thread silently.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(5000);     // delay 5s
                    UpdateLocalAppConfig("MSDKApp-Config.json");

                } catch (Exception ex) {
                }
            }
        }).start();
    }


    /**
     * In account mode with parallel requests it starts the parallel retry and returns. In account
     * mode without them it calls getDidJava when a DID already exists and then also schedules the
     * IP check; outside account mode only the IP check is scheduled.
     */
    public void lazyGetDID() {
        if (isInitDidAccount) {
            if (AppConfigManager.isEnableParallelRequest()) {
                DidManager.getInstance().startParallelRetry();
            } else {
                if (!TextUtils.isEmpty(getDid())) {
                    DidManager.getInstance().getDidJava();
                }
            }
        }
        // 已开启并行请求时不再延迟通过IP获取DID
        if (AppConfigManager.isEnableParallelRequest() && isInitDidAccount) return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // After two seconds isNeedLazyGetDid is checked again, so a DID that arrived
                    // in the meantime skips the IP lookup.
                    Thread.sleep(2000);
                    if (isNeedLazyGetDid()) {
                        BaseUtil.MSDKLogD(TAG, "lazyGetDID From IP");
                        BaseUtil.MSDKLogD(TAG, "isNeedLazyGetDid true");
                        DidManager.getInstance().getDidFromIP();
                    } else {
                        BaseUtil.MSDKLogD(TAG, "lazyGetDID did is " + getDid());
                    }
                } catch (Exception ex) {
                    BaseUtil.MSDKLogE(TAG, "lazyGetDID error " + ex);
                }
            }
        }).start();
    }

    /**
     * Account mode needs DID, account ID and token all non-empty, so a DID with an empty token
     * returns true; otherwise only an empty DID returns true.
     */
    public boolean isNeedLazyGetDid() {
        if (isInitDidAccount && (TextUtils.isEmpty(getDid()) || TextUtils.isEmpty(getInitAccountID()) || TextUtils.isEmpty(getInitAccountToken()))) {
            return true;
        }
        if (!isInitDidAccount && TextUtils.isEmpty(getDid())) {
            return true;
        }

        return false;
    }

    /**
     * The stored version is read under the config name plus "_version", e.g.
     * "MSDKApp-Config.json_version". store_id and region_id must be stored as Integer, since the
     * casts and unboxing throw otherwise.
     */
    public void UpdateLocalAppConfig(String configFileName) {

        XLogger.d("update_config", "start request");
        BaseUtil.MSDKLogD(TAG, "通过本地版本号去请求获取更新配置文件：" + configFileName);

        MSDKTrace.getInstance().startTrace("MSDKGetConfig");

        String VERSION_CONFIG = configFileName + "_version";
        String updateUrl = (String) AppConfigManager.getAppConfig("domain");
        final Map<String, Object> dataMap = new HashMap<>();
        int store_id = (Integer) AppConfigManager.getAppConfig("store_id");
        int region_id = (Integer) AppConfigManager.getAppConfig("region_id");
        String version = AppConfigManager.getAppStringValue(VERSION_CONFIG);
        BaseUtil.MSDKLogD(TAG, "UpdateLocalAppConfig version:" + version);
        dataMap.put("store_id", store_id);
        dataMap.put("region_id", region_id);
        dataMap.put("config_version", version);
        dataMap.put("config_name", configFileName);

        NetworkManager.getInstance().requestPost(dataMap, updateUrl,
                "/config/v1/encrypt-download",
                false, new com.cynorix.msdk.core.network.Callback() {
                    @Override
                    public void onSuccess(int status, String message, String data, String reqId, int time, String traceParent) {
                        XLogger.d("update_config", "success", traceParent);

                        MSDKTrace.getInstance().endTrace("MSDKGetConfig", true);

                        BaseUtil.MSDKLogD(TAG, "data=" + data);

                        // Only status 0 with more than ten characters of data changes anything;
                        // any other response is still reported as a successful check.
                        if (status == 0 && !TextUtils.isEmpty(data) && data.length() > 10) {
                            try {
                                // 判断data是否BASE64加密过
                                if (BaseUtil.isEncrptConfigFileString(data)) {
                                    data = AppConfigManager.decodeFileString(data);
                                    BaseUtil.MSDKLogD(TAG, "is base64 decode success:" + data);
                                } else {
                                    BaseUtil.MSDKLogD(TAG, "is not base64");
                                }
                                // 更新配置
                                AppConfigManager.setAppStringValue(configFileName, data);
                                String newConfigVersion = "";

                                try {
                                    // The raw data is already stored before this parse, so a body
                                    // without "version" still replaces the config; getString
                                    // throws, the version key is left unchanged, and a failure
                                    // event is sent.
                                    JSONObject jsonObject = new JSONObject(data);
                                    newConfigVersion = jsonObject.getString("version");
                                    if (!TextUtils.isEmpty(newConfigVersion)) {
                                        AppConfigManager.setAppStringValue(VERSION_CONFIG, newConfigVersion);
                                    }

                                    trackEventUpdateConfig(true, reqId, message);

                                } catch (Exception e) {
                                    BaseUtil.MSDKLogD(TAG, "UpdateLocalAppConfig version error:" + e.toString());
                                    trackEventUpdateConfig(false, reqId, e.toString());
                                }
                                // Applies the stored config even when the version could not be
                                // parsed; exceptions in the outer try are dropped without an
                                // event.
                                AppConfigManager.configActionImmediately();
                            } catch (Exception ex) {
                            }
                        } else {
                            trackEventUpdateConfig(true, reqId, message);
                        }
                    }

                    @Override
                    public void onFailed(int code, String failedReason, String reqId, String traceParent) {
                        // Network failure reports code 0 with the reason and request ID, and
                        // closes the MSDKGetConfig trace as failed.
                        trackEventUpdateConfig(false, reqId, failedReason);

                        MSDKTrace.getInstance().endTrace("MSDKGetConfig", false);

                        XLogger.e("update_config", "failed:msg:" + failedReason + " reqId:" + reqId, traceParent);
                    }
                });
    }

    /**
     * With all three keys NetworkManager gets the three-argument init; without paymentSignKey it
     * gets the two-argument one; if appName or key is empty no init runs, but the DID and both IP
     * domain setups still do.
     */
    public void initNetwork() {
        try {
            String appName = (String) AppConfigManager.getAppConfig("app_name");
            String key = (String) AppConfigManager.getAppConfig("msdk_key");
            String paymentSignKey = (String) AppConfigManager.getAppConfig("payment_sign_key");

            String did = getDid();

            if (!TextUtils.isEmpty(appName) && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(paymentSignKey)) {
                NetworkManager.getInstance().init(appName, key, paymentSignKey);
            } else if (!TextUtils.isEmpty(appName) && !TextUtils.isEmpty(key)) {
                NetworkManager.getInstance().init(appName, key);
            }

            if (!TextUtils.isEmpty(did)) {
                NetworkManager.getInstance().setDid(did);
            }

            BaseUtil.MSDKLogD(TAG, "MSDKManager initNetwork()");

            // 初始化IP设置
            NetworkManager.getInstance().initIPDomain();

            //IPV6
            NetworkManager.getInstance().initIPv6Domain();
        } catch (Exception e) {
            BaseUtil.MSDKLogE(TAG, "MSDKManager initNetwork error：" + e.toString());
        }
    }


    /**
     * Callers pass the request ID second and the message third, e.g. (false, "r1", "timeout")
     * sends {"config_result_code":0,"config_result_message":"timeout reqID=r1"}; on success the
     * message is "".
     */
    private void trackEventUpdateConfig(boolean resultCode, String resultMessage, String msg) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("config_result_code", resultCode ? 1 : 0);
            obj.put("config_result_message", resultCode ? "" : msg + " reqID=" + resultMessage);
            trackEvent("__get_configuration_event__", obj.toString());
        } catch (Exception e) {
        }
    }
    /**************** End of Task Manager ****************/

    private static Object pushManagerObject = null;
    /**
     * Cached across calls, like pushManagerObject, so the AI help manager is created once per
     * process.
     */
    private static Object aiHelpManagerObject = null;

    private void startHeartService() {
        // The interval is read from AppConfigManager when initPart2 runs, so a config applied
        // later does not change a running heartbeat.
        int running_status_interval = AppConfigManager.config_heartbeat_interval;

        HeartbeatManager.getInstance().startHeartbeat(running_status_interval);
    }

    private void initXLog() {
        XLogger.getInstance().initXLog();
    }

    // 初始化 MSDKPushManager
    public static void initPushManager() {
        // The push manager instance is cached in pushManagerObject, but init() is invoked on every
        // call. newInstance is used only when getInstance exists and returns null; a missing class
        // or method ends the call silently.
        try {
            Class<?> clazz = Class.forName("com.cynorix.msdk.push.MSDKPushManager");
            if (pushManagerObject == null) {
                Method getInstanceMethod = clazz.getDeclaredMethod("getInstance");
                if (getInstanceMethod != null) {
                    pushManagerObject = getInstanceMethod.invoke(clazz);
                }
                if (pushManagerObject == null) {
                    pushManagerObject = clazz.newInstance();
                }
            }
            if (pushManagerObject != null) {
                Method initMethod = clazz.getMethod("init");
                if (initMethod != null) {
                    initMethod.invoke(pushManagerObject);
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * For a non-empty msdk_task_id the click is built into a JSON string, e.g. task "42" with no
     * extras gives {"msdk_task_id": "42","msdk_diy_params":"","msdk_custom_extend":""}. It is then
     * reported now or buffered until init finishes.
     */
    public void PerformIntent(Bundle bundle) {
        if (bundle != null) {
            try {
                String taskID = bundle.getString("msdk_task_id");
                String diyParams = bundle.getString("msdk_diy_params");
                String customExtend = bundle.getString("msdk_custom_extend");
                if (TextUtils.isEmpty(diyParams)) {
                    diyParams = "";
                }
                if (TextUtils.isEmpty(customExtend)) {
                    customExtend = "";
                }
                BaseUtil.MSDKLogD(TAG, "taskID" + taskID + " diyParams=" + diyParams + " customExtend=" + customExtend);
                if (taskID != null && !TextUtils.isEmpty(taskID)) {
                    BaseUtil.MSDKLogD(TAG, "PerformIntent msdk_task_id=" + taskID);
                    String event_desc = "{\"msdk_task_id\": \"" + taskID + "\",\"msdk_diy_params\":\""
                            + diyParams + "\",\"msdk_custom_extend\":\"" + customExtend + "\"}";
                    BaseUtil.MSDKLogD(TAG, "eventDesc=" + event_desc);
                    if (isInited) {
                        BaseUtil.MSDKLogD(TAG, "isInited check: true");
                        pushClickEvent(event_desc);
                        // The custom extend value is sent to Unity as the item's uri.
                        postPushItemClick(taskID, customExtend);
                    } else {
                        BaseUtil.MSDKLogD(TAG, "isInited check: false");
                        push_event_desc = event_desc;
                        task_id = taskID;
                        custom_extend = customExtend;
                        // A buffered click is not sent to Unity through postPushItemClick; Unity
                        // gets it only by calling loadPushItemClicked.
                        savePushItemClicked(taskID, customExtend);
                    }
                }
            } catch (Exception ex) {
            }

        }
    }

    /**
     * Reports the buffered click at most once: the fields are set to null afterwards, and
     * TextUtils.isEmpty treats null as empty, so a second call only logs.
     */
    private void checkPushClickEvent() {
        if (!TextUtils.isEmpty(push_event_desc)) {
            BaseUtil.MSDKLogD(TAG, "checkPushClickEvent true");
            getInstance().trackEvent("__push_click__", push_event_desc);
            // The item is saved again here, so loadPushItemClicked can still return it after the
            // tracking event.
            savePushItemClicked(task_id, custom_extend);
            //等待上报一次后就=null，或者本来就是null
            push_event_desc = null;
            task_id = null;
            custom_extend = null;
        } else {
            BaseUtil.MSDKLogD(TAG, "checkPushClickEvent false");
        }
    }

    private void pushClickEvent(String event_desc) {
        BaseUtil.MSDKLogD(TAG, "pushClickEvent eventDesc=" + event_desc);
        getInstance().trackEvent("__push_click__", event_desc);
    }

    /**
     * Waits three seconds on a background thread, then quietly does nothing if there is no AI help
     * config or no default activity. init is looked up by its exact (Activity, String, String,
     * String) signature and called with key, domain and ID in that order.
     */
    private static void initAIHelp() {
        BaseUtil.MSDKLogD(TAG, "InitAIHelp");
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    Thread.sleep(3000);

                    AIHelpConfig aiHelpConfig = AppConfigManager.getAiHelpConfig();
                    final Activity activity = BaseUtil.getDefaultActivity();

                    if (aiHelpConfig == null) {
                        return;
                    }

                    if (activity == null) {
                        return;
                    }

                    try {
                        Class<?> clazz = Class.forName("com.cynorix.msdk.elva.MSDKElvaManager");
                        if (aiHelpManagerObject == null) {
                            Method getInstanceMethod = clazz.getDeclaredMethod("getInstance");
                            if (getInstanceMethod != null) {
                                aiHelpManagerObject = getInstanceMethod.invoke(clazz);
                            }
                            if (aiHelpManagerObject == null) {
                                aiHelpManagerObject = clazz.newInstance();
                            }
                        }
                        if (aiHelpManagerObject != null) {
                            Method initMethod = clazz.getMethod("init", Activity.class, String.class,
                                    String.class, String.class);
                            if (initMethod != null) {
                                initMethod.invoke(aiHelpManagerObject,BaseUtil.getDefaultActivity(), aiHelpConfig.getAIHelpAppKey(),
                                        aiHelpConfig.getAIHelpAppDomain(), aiHelpConfig.getAIHelpAppID());
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                } catch (Exception ex) {
                }
            }
        }).start();
    }

    /**
     * The module name and result go to Unity through OnCallbackModuleInit as the JSON produced by
     * ModuleInitResult.
     */
    public void postModuleInitResult(String moduleName, boolean result) {
        ModuleInitResult initRet = new ModuleInitResult(moduleName, result);
        String jsonString = initRet.toJson();
        UnityBridge.UnitySendMessage(MSDK_UNITY_GB_MANAGER, MSDK_UNITY_METHOD_MODULE_INIT, jsonString);
    }

    public void postPushItemClick(String itemID, String uri) {
        // Clicks without an item ID are dropped here before anything reaches Unity.
        if (TextUtils.isEmpty(itemID)) return;

        PushItemResult itemInfo = new PushItemResult(itemID, uri);
        PushResult msgResult = new PushResult("CallbackClickPushItem", itemInfo);
        String jsonString = msgResult.toJson();

        BaseUtil.MSDKLogD("postPushItemClick:", jsonString);
        UnityBridge.UnitySendMessage(MSDK_UNITY_GB_MANAGER, MSDK_UNITY_METHOD_PUSH_CLICK, jsonString);
    }

    // MSDK enable/disable log
    public void setMSDKLogEnable(boolean isEnable) {
        BaseUtil.setShowLog(isEnable);
    }

    // save last push item clicked
    public void savePushItemClicked(String itemID, String uri) {
        // Kept both in memory and under LAST_PUSH_ITEM_CLICKED, so the item survives a restart
        // until it is read.
        PushItemResult itemInfo = new PushItemResult(itemID, uri);
        lastPushItem = itemInfo.toJson();
        BaseUtil.MSDKLogE(TAG, "savePushItemClicked:lastPushItem:" + lastPushItem);
        AppConfigManager.setAppStringValue(LAST_PUSH_ITEM_CLICKED, lastPushItem);
    }

    /**
     * Preference key shared by savePushItemClicked and loadPushItemClicked.
     */
    public static String LAST_PUSH_ITEM_CLICKED = "last_push_item_clicked";

    // load last push item clicked
    public String loadPushItemClicked() {
        // Read-once: the in-memory item wins and clears both copies; otherwise the persisted one
        // is returned and cleared; with neither, or on an exception, it returns "", so a second
        // call returns "".
        BaseUtil.MSDKLogE(TAG, "loadPushItemClicked():" + lastPushItem);
        try {
            String item = "";
            if (!TextUtils.isEmpty(lastPushItem)) {
                item = lastPushItem;
                lastPushItem = "";
                AppConfigManager.setAppStringValue(LAST_PUSH_ITEM_CLICKED, "");
                return item;
            } else {
                item = AppConfigManager.getAppStringValue(LAST_PUSH_ITEM_CLICKED);
                if (!TextUtils.isEmpty(item)) {
                    AppConfigManager.setAppStringValue(LAST_PUSH_ITEM_CLICKED, "");
                    return item;
                }
            }
        } catch (Exception ex) {
        }
        return "";
    }

    public void postInitDidAccount(String accountId, String accountToken, String did) {
        // Calls without an account ID are dropped; note the argument order is ID, token, DID,
        // while postDidAccount takes ID, DID, token.
        if (TextUtils.isEmpty(accountId)) return;
        InitAccountResult msgResult = new InitAccountResult(accountId, accountToken, did);
        String jsonString = msgResult.toJson();

        BaseUtil.MSDKLogD("postInitDidAccount:", jsonString);
        UnityBridge.UnitySendMessage(MSDK_UNITY_GB_MANAGER, MSDK_UNITY_METHOD_GET_DID_ACCOUNT, jsonString);
    }

    public void postDidAccount(String accountId, String did, String accountToken) {
        // Unlike postInitDidAccount, this sends even when accountId is empty.
        MSDKDidAccount msgResult = new MSDKDidAccount(accountId, did, accountToken);
        String jsonString = msgResult.toJson();

        BaseUtil.MSDKLogD("postDidAccount:", jsonString);
        UnityBridge.UnitySendMessage(MSDK_UNITY_GB_MANAGER, MSDK_UNITY_METHOD_PARALLEL_DID_ACCOUNT, jsonString);
    }

    // check network
    public void networkCheck(String[] targetHost, int port_type, String tag, NetworkCheckManager.NetworkCheckCallback mscallback) {
        // Results go to the caller's callback; the overload below sends them to Unity instead.
        NetworkCheckManager.getInstance().checkNetworkStatus(targetHost, port_type, tag, mscallback);
    }
    // check network
    public void networkCheck(String[] targetHost, int port_type, String tag) {
        networkCheck(targetHost, port_type, tag, new NetworkCheckManager.NetworkCheckCallback() {
            @Override
            public void onFinished(String message) {
                // The check result text is passed to Unity's CallBackPingResult unchanged.
                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_MANAGER, MSDK_UNITY_METHOD_PING_RESULT, message);
            }
        });
    }

    /**
     * These strings are what Unity receives as module names in OnCallbackModuleInit, so changing a
     * value changes that contract; this class itself posts only the data report one.
     */
    public final static String MSDK_MODULE_DATA_REPORT = "MSDK_MOUDLE_DATA_REPORT";
    public final static String MSDK_MODULE_DATA_GPM = "MSDK_MOUDLE_DATA_GPM";
    public final static String MSDK_MODULE_DATA_AIHELP = "MSDK_MOUDLE_DATA_AIHELP";
    public final static String MSDK_MODULE_ACCOUNT = "MSDK_MOUDLE_ACCOUNT";

    // native function
    private static native void nativeInit();

    // native function
    private static native void nativeOnApplicationPause(boolean paused);

    // native function
    private static native void nativeTracKEvent(String eventName, String eventParams);

    // native function
    private static native void nativeTrackAttributionEvent(String eventName, String eventParams);

    // native function
    private static native String nativeGetDid();

    // native function
    private static native void nativeSetUserDefault(String accountId, String roleId, String zoneId, String level, String user_create_time, String currentDiamond, String gameLanguage);

    /**
     * setUserInfo uses this eight-argument version, which adds the user creation country.
     */
    private static native void nativeSetUserDefault2(String accountId, String roleId, String zoneId, String level, String user_create_time, String currentDiamond, String gameLanguage, String userCreateCountry);

    // native function
    private static native void nativeUpdateClientVersion(String clientVersion);

    // native function
    private static native String nativeGetCallbackInfo();

    /**
     * Writes the data string to the file only when it contains "adj_t"; a null intent or empty
     * data leaves any earlier file untouched.
     */
    public void handleAdjustDeeplink(Intent mIntent) {
        if (mIntent != null) {
            String dataStr = mIntent.getDataString();
            if (!TextUtils.isEmpty(dataStr) && dataStr.contains(ADJUST_SCHEME_KEY)) {
                FileUtil.getInstance().write2File(dataStr);
            }
        }
    }

    public String getAdjustDeepLink() {
        // Reads the file on every call and does not clear it, so the same link returns until
        // clearDeepLinkCache runs.
        deepLinkCache = FileUtil.getInstance().readFromFile();
        return deepLinkCache;
    }

    public void clearDeepLinkCache() {
        // Clears only the file; deepLinkCache keeps its last value until getAdjustDeepLink reads
        // the file again.
        FileUtil.getInstance().clearFile();
    }
}
