/*
 * Adapts the AppsFlyer SDK to the AnalyticsBase interface. init reads a dev key from a parameter
 * map and registers a conversion listener that passes conversion and app-open attribution results,
 * as JSON strings, to the listener held by the base class. It then starts the SDK in one of three
 * ways: at once, after a delay, or once a customer user ID arrives. The volatile validateCode
 * records how far startup has got and gates both setUserInfo and trackEvent. setUserInfo cancels
 * any pending delayed start, stores msdk_did as the customer user ID, and starts or completes the
 * session depending on that state. Attribution fields are cached for GetReportData.
 */
package com.cynorix.msdk.analytics.appsflyer;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.SingleInstallBroadcastReceiver;
import com.cynorix.msdk.analytics.base.AnalyticsBase;
import com.cynorix.msdk.analytics.base.AnalyticsType;
import com.cynorix.msdk.analytics.base.IAnalyticsListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ShareAppsflyer extends AnalyticsBase
{
    private final String TAG = "ShareAppsflyer";
    /**
     * Shared instance, created lazily by getInstance under a class-level lock.
     */
    private static ShareAppsflyer mInstance;
    /**
     * Stays null until the first app-open attribution arrives. It is filled only by
     * onAppOpenAttribution and read only by GetReportData.
     */
    private HashMap<String, String> mapReportData = null;
    private volatile int validateCode = -1; // -1: not initialized, 0: initialized, 1: session started, 2: waiting for account id
    /**
     * Empty until setUserInfo supplies msdk_did. If it is already set when init runs, init applies
     * it and starts the session immediately, skipping any delay.
     */
    private String accountID = "";
    private boolean hasUserInformation = false;

    /**
     * handler and initR are non-null only while a delayed start is pending; setUserInfo removes
     * the callback and clears both.
     */
    private Handler handler = null;
    private Runnable initR = null;

    private ShareAppsflyer() {
    }

    public static ShareAppsflyer getInstance() {
        if (mInstance == null) {
            synchronized (ShareAppsflyer.class) {
                if (mInstance == null) {
                    mInstance = new ShareAppsflyer();
                }
            }
        }
        return mInstance;
    }

    @Override
    public String getSDKVersion() {
       return AppsFlyerLib.getInstance().getSdkVersion();
    }

    @Override
    public void init(Context context, HashMap<String, Object> parameters) {
        // A null map returns before setContext, so the other start paths, which call getContext,
        // must not run after this early exit.
        if (parameters == null) {
            if (isDebug()) {
                Log.e(TAG, "init, parameters is null");
            }
            return;
        }

        setContext(context);

        try {
            // Only the exact strings "0" or "false" disable the SDK, and the comparison is
            // case-sensitive, so "False" still initializes. A null value throws inside toString,
            // is swallowed, and init continues.
            if (parameters.containsKey("Enabled")) {
                String enabled = parameters.get("Enabled")
                        .toString();
                if (enabled.equals("0") || enabled.equals("false")) {
                    if (isDebug()) {
                        Log.w(TAG, "init, Enabled: " + enabled);
                    }
                    return;
                }
            }
        } catch (Throwable e) {
            // do nothing
        }

        try {
            String appId = "";
            // The first key present wins even when its value is empty. For example, dev_key ""
            // together with AppId "abc" gives an empty appId, and init returns without starting.
            if(parameters.containsKey("dev_key")) {
                appId = parameters.get("dev_key").toString();
            } else if(parameters.containsKey("AppId")) {
                appId = parameters.get("AppId").toString();
            } else if(parameters.containsKey("app_id")) {
                appId = parameters.get("app_id").toString();
            }

            if (TextUtils.isEmpty(appId)) {
                if (isDebug()) {
                    Log.e(TAG, "init, appId is null or empty");
                }
                return;
            }

            AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
                @Override
                public void onConversionDataFail(String s) {
                    // Failure is reported as {"message": s} through onSessionTrackingFailed.
                    JSONObject resultJson = new JSONObject();

                    try {
                        resultJson.put("message", s);
                    } catch (Throwable e) {
                        if (isDebug()) {
                            Log.e(TAG, "onConversionDataFail, Throwable: " + e.toString());
                        }
                    }

                    mAnalyticsListener.onSessionTrackingFailed(AnalyticsType.appsflyer, resultJson.toString());
                }

                @Override
                public void onConversionDataSuccess(Map<String, Object> map) {
                    JSONObject resultJson = new JSONObject();

                    // Each entry is copied separately, so a put that fails is logged and skipped
                    // while the remaining keys still reach onSessionTrackingSucceeded.
                    for (String key : map.keySet()) {
                        try {
                            resultJson.put(key, map.get(key));
                        } catch (Throwable e) {
                            if (isDebug()) {
                                Log.e(TAG, "onConversionDataSuccess, Throwable: " + e.toString());
                            }
                        }
                    }

                    mAnalyticsListener.onSessionTrackingSucceeded(AnalyticsType.appsflyer, resultJson.toString());
                }

                @Override
                public void onAttributionFailure(String paramString)
                {
                    if (isDebug()) {
                        Log.d(TAG, "onAttributionFailure, paramString :" + paramString);
                    }
                }

                @Override
                public void onAppOpenAttribution(Map<String, String> map) {
                    // Forwards the whole map as JSON and also caches four fields under neutral
                    // names: media_source becomes network, ad_id becomes creative, while campaign
                    // and adgroup keep their names.
                    try {
                        JSONObject resultJson = new JSONObject();

                        for (String key : map.keySet()) {
                            try {
                                resultJson.put(key, map.get(key));
                            } catch (Throwable e) {
                                if (isDebug()) {
                                    Log.e(TAG, "onAppOpenAttribution, key: " + key + ", Throwable: " + e.toString());
                                }
                            }
                        }

                        // Later attributions overwrite only the keys they contain, so a field
                        // missing from a newer map keeps its earlier value.
                        if (mapReportData == null) {
                            mapReportData = new HashMap<>();
                        }

                        if (map.containsKey("media_source")) {
                            mapReportData.put("network", map.get("media_source"));
                        }

                        if (map.containsKey("campaign")) {
                            mapReportData.put("campaign", map.get("campaign"));
                        }

                        if (map.containsKey("adgroup")) {
                            mapReportData.put("adgroup", map.get("adgroup"));
                        }

                        if (map.containsKey("ad_id")) {
                            mapReportData.put("creative", map.get("ad_id"));
                        }

                        mAnalyticsListener.onAttributionChanged(AnalyticsType.appsflyer, resultJson.toString());
                    } catch (Throwable e) {
                        if (isDebug()) {
                            Log.e(TAG, "onAppOpenAttribution, Throwable: " + e.toString());
                        }
                    }
                }
            };

            try {
                // Passes the device ANDROID_ID to AppsFlyer; if this fails, the error is only
                // logged and initialization continues.
                String android_id = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                AppsFlyerLib.getInstance().setAndroidIdData(android_id);
            } catch (Throwable e) {
                if (isDebug()) {
                    Log.e(TAG, "init, setAndroidIdData, Throwable: " + e.toString());
                }
            }

            AppsFlyerLib.getInstance().setDebugLog(isDebug());
            AppsFlyerLib.getInstance().init(appId, conversionListener, context.getApplicationContext());
            // State 0 means the SDK is initialized but not started; setUserInfo treats this as
            // permission to start the session itself.
            validateCode = 0;

            // Handles setUserInfo having been called before init: the stored ID is applied and the
            // session starts with it right away.
            if (!TextUtils.isEmpty(accountID)) {
                AppsFlyerLib.getInstance().setCustomerUserId(accountID);
                if (isDebug()) {
                    Log.d(TAG, "init, account_id found, start Appsflyer");
                }
                startAndLogSession();
                return;
            }

            // 是否有注册登录功能
            if (parameters.containsKey("hasUserInformation")) {
                try {
                    // parseBoolean is true only for "true", in any case. Any other value leaves
                    // the flag false, which leads to an immediate start below.
                    hasUserInformation = Boolean.parseBoolean(
                            parameters.get("hasUserInformation").toString()
                    );
                } catch (Throwable e) {
                    // do nothing
                }
            }

            if (!hasUserInformation) {
                startAndLogSession();
                return;
            }

            // Defaults to 2000 ms when the key is missing or unparsable. For example, "500" gives
            // a 500 ms delay, "abc" gives 2000 ms, and "-1" selects waiting for the customer user
            // ID instead of a timer.
            int delayTime = 2000;
            if (parameters.containsKey("analyticsDelayInitTime")) {
                try {
                    delayTime = Integer.parseInt(parameters.get("analyticsDelayInitTime").toString());
                } catch (Throwable e) {
                    delayTime = 2000;
                }
            } else {
                delayTime = 2000;
            }

            if (delayTime == -1) {
                // 等待setUserInfo传入CustomerUserId后再记录会话
                AppsFlyerLib.getInstance().waitForCustomerUserId(true);
                startAndWaitCustomerId();
            } else {
                // 延迟delayTime毫秒后自动启动SDK，若在此期间调用了setUserInfo，则取消自动启动
                if (handler == null) {
                    // Posts to the main looper, so the delayed startAndLogSession runs on the main
                    // thread. The handler and runnable are created only when none exist yet.
                    handler = new Handler(Looper.getMainLooper());

                    initR = new Runnable() {
                        @Override
                        public void run() {
                            startAndLogSession();
                        }
                    };
                }

                // If setUserInfo runs before the delay expires, it removes this callback;
                // otherwise the session starts without a user ID.
                handler.postDelayed(initR, delayTime);
            }
        } catch (Throwable e) {
            if (isDebug()) {
                Log.e(TAG, "init, Throwable: " + e.toString());
            }
        }
    }

    /**
     * Starts the SDK without logging a session. State 2 tells setUserInfo to finish with
     * setCustomerIdAndLogSession once the ID arrives.
     */
    public void startAndWaitCustomerId() {
        Context appContext = getContext().getApplicationContext();
        AppsFlyerLib.getInstance().start(appContext);
        validateCode = 2;
        if (isDebug()) {
            Log.d(TAG, "ShareAppsflyer, startAndWaitCustomerId");
        }
    }

    /**
     * Starts the SDK and logs a session. State 1 is the only state in which trackEvent sends
     * events and setUserInfo returns early.
     */
    private void startAndLogSession() {
        Context appContext = getContext().getApplicationContext();
        AppsFlyerLib.getInstance().start(appContext);
        AppsFlyerLib.getInstance().logSession(appContext);
        validateCode = 1;
        if (isDebug()) {
            Log.d(TAG, "ShareAppsflyer, startAndLogSession, start");
        }
    }

    @Override
    public void setUserInfo(HashMap<String, Object> parameters) {
        super.setUserInfo(parameters);

        // super.setUserInfo has already received the map before this check, so the base class sees
        // even null or empty input.
        if (parameters == null || parameters.isEmpty()) {
            if (isDebug()) {
                Log.e(TAG, "setUserinfo, parameters is null or empty");
            }
            return;
        }

        // 取消延迟自动启动
        if (handler != null) {
            // Cancels the pending delayed start so that the session starts only through the
            // branches below.
            handler.removeCallbacks(initR);
            initR = null;
            handler = null;
        }

        if (parameters.containsKey("msdk_did")) {
            // The value must be a String; the cast is not guarded by a try block.
            accountID = (String) parameters.get("msdk_did");

            // In state 2 the SDK was started in wait mode, so supplying the ID also logs the
            // session, and the method finishes in state 1.
            if (validateCode == 2) {
                Context appContext = getContext().getApplicationContext();
                // SDK正在等待CustomerUserId，设置ID并记录会话
                AppsFlyerLib.getInstance().setCustomerIdAndLogSession(accountID, appContext);
                validateCode = 1;

                if (isDebug()) {
                    Log.d(TAG, "ShareAppsflyer, setCustomerIdAndLogSession, start Appsflyer");
                }

                return;
            }

            // Outside wait mode, the ID is only registered here; whether a session is started is
            // decided by the state checks that follow.
            AppsFlyerLib.getInstance().setCustomerUserId(accountID);
        }

        // 如果Appsflyer正在运行，则立即返回不做任何处理
        if (validateCode == 1) {
            if (isDebug()) {
                Log.d(TAG, "ShareAppsflyer, setUserInfo, Appsflyer is running");
            }

            return;
        }

        // Before init the ID is only stored; init later applies it through the accountID branch.
        if (validateCode == -1) {
            return;
        }

        // 如果未设置accountID，则直接在此处启动Appsflyer
        if (TextUtils.isEmpty(accountID)) {
            if (isDebug()) {
                Log.d(TAG, "ShareAppsflyer, setUserInfo, no accountID, start Appsflyer");
            }

            startAndLogSession();
            return;
        }

        // 在变更初始化后如果登录成功，并传入accountID，则始终上报，不管accountID有没有改变
        startAndLogSession();
    }


    @Override
    public void trackEvent(String eventToken, HashMap<String, Object> eventValues) {
        // This log is written even when debug is off, and events sent before state 1 are dropped
        // rather than queued.
        if (validateCode != 1) {
            Log.e(TAG, "trackEvent, cannot trackEvent before Appsflyer start");
            return;
        }

        if (TextUtils.isEmpty(eventToken)) {
            if (isDebug()) {
                Log.e(TAG, "trackEvent, eventToken is null or empty");
            }
            return;
        }

        Map<String, Object> eventValueMap = new HashMap<>();

        if (eventValues != null && !eventValues.isEmpty()) {
            // For example, "9.99" becomes af_revenue 9.99. If parsing fails, the key is still
            // removed, so the revenue is dropped rather than passed through under its original
            // name.
            if (eventValues.containsKey("revenue")) {
                try {
                    double revenue = Double.valueOf(eventValues.get("revenue").toString());
                    eventValueMap.put("af_revenue", revenue);
                } catch (Throwable e) {
                    if (isDebug()) {
                        Log.e(TAG, "trackEvent, revenue, Throwable: " + e.toString());
                    }
                }
                // Each recognized key is removed from the caller's map, which changes that map, so
                // the copy loop below sees only unrecognized keys.
                eventValues.remove("revenue");
            }

            if (eventValues.containsKey("currency")) {
                String currency = eventValues.get("currency").toString();
                eventValueMap.put("af_currency", currency);
                eventValues.remove("currency");
            }

            if (eventValues.containsKey("content_id")) {
                String value = eventValues.get("content_id").toString();
                eventValueMap.put("af_content_id", value);
                eventValues.remove("content_id");
            }

            if (eventValues.containsKey("content_type")) {
                String value = eventValues.get("content_type").toString();
                eventValueMap.put("af_content_type", value);
                eventValues.remove("content_type");
            }

            if (eventValues.containsKey("content")) {
                String value = eventValues.get("content").toString();
                eventValueMap.put("af_content", value);
                eventValues.remove("content");
            }

            if (eventValues.containsKey("quantity")) {
                // Quantity is sent as a string, while revenue is converted to a double.
                String value = eventValues.get("quantity").toString();
                eventValueMap.put("af_quantity", value);
                eventValues.remove("quantity");
            }

            if (eventValues.containsKey("receipt_id")) {
                String value = eventValues.get("receipt_id").toString();
                eventValueMap.put("af_receipt_id", value);
                eventValues.remove("receipt_id");
            }

            if (eventValues.containsKey("order_id")) {
                String value = eventValues.get("order_id").toString();
                eventValueMap.put("af_order_id", value);
                eventValues.remove("order_id");
            }

            // Unrecognized keys pass through unchanged. For example, {"revenue":"1.5","level":3}
            // becomes {af_revenue:1.5, level:3}.
            for (String key : eventValues.keySet()) {
                eventValueMap.put(key, eventValues.get(key));
            }
        }

        try {
            // Uses the context saved by init rather than the application context used for starting
            // the SDK.
            AppsFlyerLib.getInstance().logEvent(getContext(), eventToken, eventValueMap);
        } catch (Throwable e) {
            if (isDebug()) {
                Log.e(TAG, "trackEvent, Throwable: " + e.toString());
            }
        }
    }


    @Override
    public void setListener(IAnalyticsListener analyticsListener) {
        super.setListener(analyticsListener);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Each broadcast is handed to a new SingleInstallBroadcastReceiver; any failure is
            // printed and not rethrown.
            SingleInstallBroadcastReceiver singleInstallBroadcastReceiver = new SingleInstallBroadcastReceiver();
            singleInstallBroadcastReceiver.onReceive(context, intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取上报数据
     * @param key 比如：creative,network,campaign
     * @return 对应的值，不存在时返回空字符串
     */
    public String GetReportData(String key)
    {
        // Returns "" when nothing is cached or the key is absent. It can still return null if the
        // attribution map held null for that field.
        if (mapReportData == null || mapReportData.isEmpty() || !mapReportData.containsKey(key))
            return "";

        return mapReportData.get(key);
    }
}
