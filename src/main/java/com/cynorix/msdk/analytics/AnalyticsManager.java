/*
 * Registers attribution providers by enum type and routes user info, events, lifecycle calls and
 * broadcasts to them from a single shared instance. Each provider class is found by reflection
 * from the type's name and class name. init caches the provider's getInstance result in
 * mAnalytics, and later calls read that map. applyAnalytics, onReceive and the two consent setters
 * reach providers by reflection without needing init. Providers report results through one
 * forwarding listener that fans out to registered Java listeners and, when native listening is on,
 * to the native library loaded in the constructor.
 */
package com.cynorix.msdk.analytics;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.cynorix.msdk.analytics.base.AnalyticsBase;
import com.cynorix.msdk.analytics.base.AnalyticsType;
import com.cynorix.msdk.analytics.base.IAnalyticsListener;
import com.cynorix.msdk.tools.ContextUtil;
import com.cynorix.msdk.tools.JsonUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Every public method acts on the one instance handed out by getInstance, because the constructor
 * is private.
 */
public class AnalyticsManager {
    private static final String TAG = "AnalyticsManager";
    /**
     * Gates most error logs, and init also pushes it to each provider, so setDebug must come
     * before init for a provider to receive it.
     */
    private boolean mDebug = false;
    private static AnalyticsManager mInstance = null;
    private Context mContext = null;
    /**
     * The single forwarding listener given to every provider; initListener builds it lazily, so it
     * exists only once some provider accepts a listener.
     */
    private IAnalyticsListener mAnalyticsListener = null;

    /**
     * Provider instances keyed by AnalyticsType.getName(); an entry is added before the provider's
     * own init runs, and no method here removes entries.
     */
    private Map<String, AnalyticsBase> mAnalytics = null;
    /**
     * Created lazily on the first addListener; insertion order is the order in which callbacks are
     * delivered.
     */
    private List<IAnalyticsListener> mAnalyticsListeners = null;
    /**
     * When true, each provider callback is also forwarded to nativeOnEventCallback after the Java
     * listeners have run.
     */
    private boolean mIsNativeListen = false;
    /**
     * JSON user info kept only when setUserInfo is called before any provider is registered; init
     * replays it after each later registration.
     */
    private String customInfo = "";
    /**
     * Cached thread pool used only by the three-argument trackEvent, so those events run off the
     * caller's thread and in no guaranteed order.
     */
    private ExecutorService analyticsTask ;

    private AnalyticsManager() {
        try {
            // Loads the native library behind nativeTrackEvent and nativeOnEventCallback; if
            // loading fails only this log records it, and later native calls throw
            // UnsatisfiedLinkError, which trackEvent and nativeOnEvent catch.
            System.loadLibrary("MSDK");
        } catch (Throwable t) {
            Log.e(TAG, "loadLibrary, MSDK, Throwable: " + t.toString());
        }

        if (mAnalytics == null) {
            mAnalytics = new HashMap<>();
        }
        analyticsTask = Executors.newCachedThreadPool();
    }

    public static AnalyticsManager getInstance() {
        if (mInstance == null) {
            mInstance = new AnalyticsManager();
        }
        return mInstance;
    }

    /**
     * 设置是否开启调试日志
     *
     * @param debug false-关闭， true-开启
     */
    public void setDebug(boolean debug) {
        // Affects only later logs and later init calls; providers already registered keep the
        // debug value they were given.
        mDebug = debug;
    }

    /**
     * 添加监听者
     *
     * @param listener
     */
    public void addListener(IAnalyticsListener listener) {
        if (listener == null) {
            return;
        }
        // The list is created only here, so until the first non-null listener is added, callbacks
        // reach no Java listener.
        if (mAnalyticsListeners == null) {
            mAnalyticsListeners = new ArrayList<>();
        } else {
            // Duplicates are detected with equals, so adding the same listener twice still
            // delivers each callback to it once.
            if (mAnalyticsListeners.contains(listener)) {
                return;
            }
        }
        try {
            mAnalyticsListeners.add(listener);
        } catch (Throwable t) {
            if (mDebug) {
                Log.e(TAG, "addListener, Throwable: " + t.toString());
            }
        }
    }

    /**
     * 移除监听者
     *
     * @param listener
     */
    public void removeListener(IAnalyticsListener listener) {
        if (listener == null) {
            return;
        }
        // Before any addListener there is no list and nothing to remove, so the call returns
        // quietly.
        if (mAnalyticsListeners == null) {
            return;
        }
        try {
            mAnalyticsListeners.remove(listener);
        } catch (Throwable t) {
            if (mDebug) {
                Log.e(TAG, "removeListener, Throwable: " + t.toString());
            }
        }
    }

    /**
     * 设置是否将回调转发到 native 层
     *
     * @param isListen
     */
    public void setNativeListen(boolean isListen) {
        if (mDebug) {
            Log.d(TAG, "setNativeListen, isListen: " + isListen);
        }
        // nativeOnEvent reads this on every callback, so the change also applies to providers that
        // are already registered.
        mIsNativeListen = isListen;
    }

    /**
     * 初始化归因统计
     *
     * @param analyticsType
     * @param parametersJsonStr
     */
    public void init(String analyticsType, String parametersJsonStr) {
        // String entry point: the type name and a JSON object string are both required, and either
        // one empty returns with only a debug log.
        if (TextUtils.isEmpty(analyticsType)) {
            if (mDebug) {
                Log.e(TAG, "init, analyticsType is null or empty");
            }
            return;
        }
        if (TextUtils.isEmpty(parametersJsonStr)) {
            if (mDebug) {
                Log.e(TAG, "init, parametersJsonStr is null or empty");
            }
            return;
        }
        try {
            // Text that is not a JSON object, such as "[1]", throws here and is caught below, so
            // nothing is registered.
            JSONObject parameters = new JSONObject(parametersJsonStr);
            HashMap<String, Object> value = JsonUtil.jsonToHashMap(parameters);
            // The type name is lowercased before Enum.valueOf, so "XYZ" and "xyz" both look up a
            // constant named xyz; a name with no matching constant throws
            // IllegalArgumentException, which is logged.
            init(Enum.valueOf(AnalyticsType.class, analyticsType.toLowerCase()), value);
        } catch (Throwable t) {
            if (mDebug) {
                Log.e(TAG, "init, Throwable: " + t.toString());
            }
        }
    }

    /**
     * 初始化归因统计
     *
     * @param analyticsType : 归因统计枚举类型
     * @param parameters
     */
    public void init(AnalyticsType analyticsType, HashMap<String, Object> parameters) {
        if (analyticsType == null) {
            if (mDebug) {
                Log.e(TAG, "init, analyticsType is null");
            }
            return;
        }

        // The application context is fetched once and kept for all later init and applyAnalytics
        // calls.
        if (mContext == null) {
            mContext = ContextUtil.getApplicationContext();
        }

        // type keys mAnalytics and forms the package path, while traceName only labels the trace
        // calls around the provider's init.
        String type = analyticsType.getName();
        String traceName = analyticsType.getTraceName();
        // Each type registers only once; a second init for the same type returns here and its new
        // parameters are not passed on.
        if (mAnalytics.containsKey(type)) {
            if (mDebug) {
                Log.w(TAG, "init, type: " + type + " is inited");
            }
            return;
        }
        String clazzName = analyticsType.getClazzName();
        try {
            // The class name is built from the type's name and class name. A type named "adjust"
            // with class name "ShareAdjust" resolves to
            // com.cynorix.msdk.analytics.adjust.ShareAdjust, the class that setAdjustDMA loads
            // directly.
            Class clazz = Class.forName("com.cynorix.msdk.analytics." + type + "." + clazzName);
            // The provider comes from its static getInstance, invoked with the class as receiver,
            // which a static call ignores; newInstance is the fallback when that returns null.
            Method method = clazz.getDeclaredMethod("getInstance");
            Object obj = null;
            if (method != null) {
                obj = method.invoke(clazz);
            }
            if (obj == null) {
                obj = clazz.newInstance();
            }
            // The provider is stored before its setup and init run, so a failure in any later step
            // still leaves the type registered and makes later init calls for it return early.
            mAnalytics.put(type, (AnalyticsBase) obj);
            // Replays user info stored while no provider existed; customInfo is never cleared, so
            // each later init sends it again to every registered provider.
            if (!TextUtils.isEmpty(customInfo)){
                setUserInfo(customInfo);
            }
            try {
                // 设置是否开启调试日志
                Method methodSetDebug = clazz.getMethod("setDebug", new Class[]{boolean.class});
                // getMethod finds only public methods, including inherited ones; a provider
                // without setDebug throws NoSuchMethodException, which is logged, and setup
                // continues.
                if (methodSetDebug != null) {
                    methodSetDebug.invoke(obj, mDebug);
                }
            } catch (Throwable t) {
                if (mDebug) {
                    Log.e(TAG, "init, setDebug, Throwable: " + t.toString());
                }
            }
            try {
                // 设置监听器
                Method methodSetListener = clazz.getMethod("setListener", new Class[]{IAnalyticsListener.class});
                if (methodSetListener != null) {
                    // The forwarding listener is built when the first provider accepts one and is
                    // then handed to every later provider.
                    initListener();
                    methodSetListener.invoke(obj, mAnalyticsListener);
                }
            } catch (Throwable t) {
                if (mDebug) {
                    Log.e(TAG, "init, setListener, Throwable: " + t.toString());
                }
            }

            // 打印MSDKTrace, start
            startTraceLog(traceName);
            // 初始化
            Method methodInit = clazz.getDeclaredMethod("init", new Class[]{Context.class, HashMap.class});
            // init must be declared on the provider class itself with exactly (Context, HashMap),
            // because getDeclaredMethod ignores inherited methods; any failure here skips
            // endTraceLog and is dropped by the empty catch.
            methodInit.invoke(obj, mContext, parameters);
            // 打印MSDKTrace, end
            endTraceLog(traceName);
        } catch (Throwable t) {

        }
    }

    /**
     * 激活归因统计
     *
     * @param analyticsType
     * @param isApplyAnalytics
     */
    public void applyAnalytics(String analyticsType, boolean isApplyAnalytics) {
        if (TextUtils.isEmpty(analyticsType)) {
            if (mDebug) {
                Log.e(TAG, "init, analyticsType is null or empty");
            }
            return;
        }
        try {
            // Uses the same lowercased Enum.valueOf lookup as the string init, so an unknown name
            // is caught and logged in debug.
            applyAnalytics(Enum.valueOf(AnalyticsType.class, analyticsType.toLowerCase()), isApplyAnalytics);
        } catch (Throwable t) {
            if (mDebug) {
                Log.e(TAG, "init, Throwable: " + t.toString());
            }
        }
    }

    /**
     * 激活归因统计
     *
     * @param analyticsType : 归因统计枚举类型
     * @param isApplyAnalytics
     */
    public void applyAnalytics(AnalyticsType analyticsType, boolean isApplyAnalytics) {
        if (analyticsType == null) {
            if (mDebug) {
                Log.e(TAG, "init, analyticsType is null");
            }
            return;
        }

        if (mContext == null) {
            mContext = ContextUtil.getApplicationContext();
        }

        // Unlike trackEvent, this does not read mAnalytics: the provider is resolved by
        // reflection, so it can be called before or without init for that type.
        String type = analyticsType.getName();
        String clazzName = analyticsType.getClazzName();
        try {
            Class clazz = Class.forName("com.cynorix.msdk.analytics." + type + "." + clazzName);
            Method method = clazz.getDeclaredMethod("getInstance");
            Object obj = null;
            if (method != null) {
                obj = method.invoke(clazz);
            }
            if (obj == null) {
                obj = clazz.newInstance();
            }
            // The provider must declare applyAnalytics(Context, boolean) itself; a missing class
            // or method ends in the empty catch below without a log.
            Method methodInit = clazz.getDeclaredMethod("applyAnalytics", new Class[]{Context.class, boolean.class});
            methodInit.invoke(obj, mContext, isApplyAnalytics ? true : false);
        } catch (Throwable t) {

        }
    }

    /**
     * Parses a JSON object string once into a map and passes it to every registered provider; each
     * provider's setUserInfo runs in its own try, so one failure does not stop the rest.
     */
    public void setUserInfo(String parameters) {
        if (TextUtils.isEmpty(parameters)) {
            if (mDebug) {
                Log.e(TAG, "setUserinfo, parameters is null or empty");
            }
            return;
        }
        if (mAnalytics == null) {
            return;
        }
        // With no provider yet, the raw string is kept in customInfo and replaces any earlier one
        // for init to replay; the loop below then has nothing to visit.
        if (mAnalytics.isEmpty()){
            customInfo = parameters;
        }
        try {
            JSONObject json = new JSONObject(parameters);
            // The same map object goes to every provider, so a provider that changes it affects
            // the providers after it.
            HashMap<String, Object> value = JsonUtil.jsonToHashMap(json);


            Iterator<Map.Entry<String, AnalyticsBase>> iterator = mAnalytics.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, AnalyticsBase> entry = iterator.next();
                AnalyticsBase value1 = entry.getValue();
                if (value1 != null) {
                    try {
                        value1.setUserInfo(value);
                    } catch (Throwable t) {
                    }
                }
            }
        } catch (Throwable t) {
            if (mDebug) {
                Log.e(TAG, "setUserinfo, Throwable: " + t.toString());
            }
        }
    }


    /**
     * Reports whether init registered a provider under the lowercased channel; for example, "XYZ"
     * matches only a key stored as "xyz", and entries remain after destroy.
     */
    public boolean isAvailable(String channel){
        if(TextUtils.isEmpty(channel)) {
            return false;
        }
        String type = channel.toLowerCase();
        return mAnalytics.containsKey(type);
    }


    /**
     * Logs an empty name even when debug is off, then delegates with null parameters, which the
     * next overload turns into "{}".
     */
    public void trackEvent(String eventName) {
        if (TextUtils.isEmpty(eventName)) {
            Log.e(TAG, "trackEvent 1, eventName is null or empty");
            return;
        }
        trackEvent(eventName, null);
    }

    /**
     * Sends the event straight to the native library rather than to any Java provider in
     * mAnalytics.
     */
    public void trackEvent(String eventName, String parameters) {
        if (TextUtils.isEmpty(eventName)) {
            Log.e(TAG, "trackEvent 2, eventName is null or empty");
            return;
        }
        String parametersStr = parameters;
        // A null or empty parameter string becomes "{}", so the native side always receives object
        // text; the string is not parsed or checked here.
        if (TextUtils.isEmpty(parametersStr)) {
            parametersStr = "{}";
        }
        try {
            nativeTrackEvent(eventName, parametersStr);
        } catch (Throwable t) {
            if (mDebug) {
                Log.e(TAG, "trackEvent, nativeTrackEvent, Throwable: " + t.toString());
            }
        }
    }

    /**
     * 记录事件
     *
     * @param analyticsType
     * @param eventToken
     * @param parameters
     */
    public void trackEvent(String analyticsType, String eventToken, String parameters) {
         // The whole body runs on analyticsTask, so this method returns at once and the checks,
         // parsing and dispatch happen on a pool thread; the caller never learns whether the event
         // was delivered.
         analyticsTask.execute(() -> {
        if (TextUtils.isEmpty(analyticsType)) {
            if (mDebug) {
                Log.e(TAG, "trackEvent, analyticsType is null or empty");
            }
            return;
        }
        if (TextUtils.isEmpty(eventToken)) {
            if (mDebug) {
                Log.e(TAG, "trackEvent, eventToken is null or empty");
            }
            return;
        }
        String parametersStr = parameters;
        if (TextUtils.isEmpty(parametersStr)) {
            parametersStr = "{}";
        }
        // Stays null when parsing fails, and the event is then still dispatched with null
        // parameters rather than dropped.
        HashMap<String, Object> parametersHashMap = null;
        try {
            JSONObject parametersJson = new JSONObject(parametersStr);
            parametersHashMap = JsonUtil.jsonToHashMap(parametersJson);
        } catch (Throwable t) {
            if (mDebug) {
                Log.e(TAG, "trackEvent, Throwable: " + t.toString());
            }
        }
        try {
            // parametersHashMap has static type HashMap, so this call resolves to the private map
            // overload and not back to this String overload.
            trackEvent(analyticsType, eventToken, parametersHashMap);
        } catch (Throwable t) {
            if (mDebug) {
                Log.e(TAG, "trackEvent, Throwable: " + t.toString());
            }
        }

        });

    }

    /**
     * 记录事件
     *
     * @param analyticsType
     * @param eventToken
     * @param parameters
     */
    private void trackEvent(String analyticsType, String eventToken, HashMap<String, Object> parameters) {
        if (TextUtils.isEmpty(analyticsType)) {
            if (mDebug) {
                Log.e(TAG, "trackEvent, analyticsType is null or empty");
            }
            return;
        }
        if (TextUtils.isEmpty(eventToken)) {
            if (mDebug) {
                Log.e(TAG, "trackEvent, eventToken is null or empty");
            }
            return;
        }
        try {
            // The type string is lowercased before the lookup, so it must lowercase to the name
            // used at init; an unregistered type is skipped without a log.
            String type = analyticsType.toLowerCase();
            AnalyticsBase analytics = mAnalytics.get(type);
            if (analytics != null) {
                analytics.trackEvent(eventToken, parameters);
            }
        } catch (Throwable t) {
            if (mDebug) {
                Log.e(TAG, "trackEvent, Throwable: " + t.toString());
            }
        }
    }

    /**
     * 接收广播通知
     *
     * @param context
     * @param intent
     */
    public void onReceive(Context context, Intent intent) {
        // Every type in AnalyticsType is visited, whether or not it was initialised, so broadcasts
        // reach providers even before init.
        AnalyticsType[] types = AnalyticsType.values();
        for (AnalyticsType type : types) {
            String t = type.getName();
            String clazzName = type.getClazzName();
            // A missing provider class or a failing getInstance is caught per type, so the loop
            // moves on to the next type.
            try {
                Class clazz = Class.forName("com.cynorix.msdk.analytics." + t + "." + clazzName);
                Method method = clazz.getDeclaredMethod("getInstance");
                Object obj = null;
                if (method != null) {
                    obj = method.invoke(clazz);
                }
                if (obj == null) {
                    obj = clazz.newInstance();
                }

                try {
                    // A provider without a public onReceive(Context, Intent) throws
                    // NoSuchMethodException here, which is logged only in debug, and the remaining
                    // types are still visited.
                    Method methodOnReceive = clazz.getMethod("onReceive", new Class[]{Context.class, Intent.class});
                    if (methodOnReceive != null) {
                        methodOnReceive.invoke(obj, context, intent);
                    }
                } catch (Throwable t1) {
                    if (mDebug) {
                        Log.e(TAG, "onReceive, Throwable: " + t1.toString());
                    }
                }
            } catch (Throwable t2) {
                if (mDebug) {
                    Log.e(TAG, "onReceive, Throwable: " + t2.toString());
                }
            }
        }
    }

    /**
     * true maps to pause and false to resume, and both act only on registered providers.
     */
    public void onApplicationPause(boolean pause) {
        if (pause) {
            pause();
        } else {
            resume();
        }
    }

    /**
     * Delegates to destroy, which leaves mAnalytics unchanged.
     */
    public void onApplicationQuit() {
        destroy();
    }

    public void resume() {
        if (mAnalytics == null) {
            return;
        }
        // Visits providers in HashMap order, which is unspecified; an exception from a provider's
        // resume is not caught here and ends the loop.
        Iterator<Map.Entry<String, AnalyticsBase>> iterator = mAnalytics.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, AnalyticsBase> entry = iterator.next();
            AnalyticsBase value = entry.getValue();
            if (value != null) {
                value.resume();
            }
        }
    }

    public void pause() {
        if (mAnalytics == null) {
            return;
        }
        // The same iteration as resume, calling pause instead, also without a catch around the
        // provider call.
        Iterator<Map.Entry<String, AnalyticsBase>> iterator = mAnalytics.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, AnalyticsBase> entry = iterator.next();
            AnalyticsBase value = entry.getValue();
            if (value != null) {
                value.pause();
            }
        }
    }

    /**
     * Destroys each registered provider but keeps its entry, so isAvailable still returns true for
     * it and a later init for that type returns early without running again.
     */
    public void destroy() {
        if (mAnalytics == null) {
            return;
        }
        Iterator<Map.Entry<String, AnalyticsBase>> iterator = mAnalytics.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, AnalyticsBase> entry = iterator.next();
            AnalyticsBase value = entry.getValue();
            if (value != null) {
                value.destroy();
            }
        }
    }

    /**
     * Builds the shared listener once; each of its five callbacks turns empty data into "{}", then
     * calls every Java listener in list order, each inside its own try so a throwing listener does
     * not stop the rest, and ends with nativeOnEvent.
     */
    private void initListener() {
        if (mAnalyticsListener == null) {
            mAnalyticsListener = new IAnalyticsListener() {
                @Override
                public void onSessionTrackingSucceeded(AnalyticsType type, String data) {
                    String parametersFinal = data;
                    if (TextUtils.isEmpty(parametersFinal)) {
                        parametersFinal = "{}";
                    }
                    if (mAnalyticsListeners != null) {
                        for (int i = 0; i < mAnalyticsListeners.size(); i++) {
                            try {
                                mAnalyticsListeners.get(i).onSessionTrackingSucceeded(type, parametersFinal);
                            } catch (Throwable t) {
                                if (mDebug) {
                                    Log.e(TAG, "onSessionTrackingSucceeded, Throwable: " + t.toString());
                                }
                            }
                        }
                    }
                    // Runs after the Java listeners and passes type.getName() with this method's
                    // own name, so each of the five callbacks sends a distinct callback name to
                    // native code.
                    nativeOnEvent(type.getName(), "onSessionTrackingSucceeded", parametersFinal);
                }

                @Override
                public void onSessionTrackingFailed(AnalyticsType type, String data) {
                    String parametersFinal = data;
                    if (TextUtils.isEmpty(parametersFinal)) {
                        parametersFinal = "{}";
                    }
                    if (mAnalyticsListeners != null) {
                        for (int i = 0; i < mAnalyticsListeners.size(); i++) {
                            try {
                                mAnalyticsListeners.get(i).onSessionTrackingFailed(type, parametersFinal);
                            } catch (Throwable t) {
                                if (mDebug) {
                                    Log.e(TAG, "onSessionTrackingFailed, Throwable: " + t.toString());
                                }
                            }
                        }
                    }
                    nativeOnEvent(type.getName(), "onSessionTrackingFailed", parametersFinal);
                }

                @Override
                public void onEventTrackingSucceeded(AnalyticsType type, String data) {
                    String parametersFinal = data;
                    if (TextUtils.isEmpty(parametersFinal)) {
                        parametersFinal = "{}";
                    }
                    if (mAnalyticsListeners != null) {
                        for (int i = 0; i < mAnalyticsListeners.size(); i++) {
                            try {
                                mAnalyticsListeners.get(i).onEventTrackingSucceeded(type, parametersFinal);
                            } catch (Throwable t) {
                                if (mDebug) {
                                    Log.e(TAG, "onEventTrackingSucceeded, Throwable: " + t.toString());
                                }
                            }
                        }
                    }
                    nativeOnEvent(type.getName(), "onEventTrackingSucceeded", parametersFinal);
                }

                @Override
                public void onEventTrackingFailed(AnalyticsType type, String data) {
                    String parametersFinal = data;
                    if (TextUtils.isEmpty(parametersFinal)) {
                        parametersFinal = "{}";
                    }
                    if (mAnalyticsListeners != null) {
                        for (int i = 0; i < mAnalyticsListeners.size(); i++) {
                            try {
                                mAnalyticsListeners.get(i).onEventTrackingFailed(type, parametersFinal);
                            } catch (Throwable t) {
                                if (mDebug) {
                                    Log.e(TAG, "onEventTrackingFailed, Throwable: " + t.toString());
                                }
                            }
                        }
                    }
                    nativeOnEvent(type.getName(), "onEventTrackingFailed", parametersFinal);
                }

                @Override
                public void onAttributionChanged(AnalyticsType type, String data) {
                    String parametersFinal = data;
                    if (TextUtils.isEmpty(parametersFinal)) {
                        parametersFinal = "{}";
                    }
                    if (mAnalyticsListeners != null) {
                        for (int i = 0; i < mAnalyticsListeners.size(); i++) {
                            try {
                                mAnalyticsListeners.get(i).onAttributionChanged(type, parametersFinal);
                            } catch (Throwable t) {
                                if (mDebug) {
                                    Log.e(TAG, "onAttributionChanged, Throwable: " + t.toString());
                                }
                            }
                        }
                    }
                    nativeOnEvent(type.getName(), "onAttributionChanged", parametersFinal);
                }
            };
        }
    }

    /**
     * Starts a trace named by the type's trace name; the trace class is looked up by name, so
     * without it this only logs in debug. The outer try covers getting the instance, and the inner
     * try covers finding and calling startTrace.
     */
    public void startTraceLog(String traceName) {
        try {
            // 打印MSDKTrace, start
            Class clazzTrace = Class.forName("com.cynorix.msdk.core.trace.MSDKTrace");
            Method methodTrace = clazzTrace.getDeclaredMethod("getInstance");
            Object objTrace = null;
            if (methodTrace != null) {
                objTrace = methodTrace.invoke(clazzTrace);
            }
            if (objTrace == null) {
                objTrace = clazzTrace.newInstance();
            }
            try {
                Method methodStartTrace = clazzTrace.getMethod("startTrace", new Class[]{String.class});
                if (methodStartTrace != null) {
                    methodStartTrace.invoke(objTrace, traceName);
                }
            } catch (Throwable t1) {
                if (mDebug) {
                    Log.e(TAG, "startTrace, Throwable: " + t1.toString());
                }
            }

        } catch (Throwable t2) {
            if (mDebug) {
                Log.e(TAG, "startTrace, Throwable: " + t2.toString());
            }
        }
    }

    /**
     * Mirrors startTraceLog but calls endTrace(String, boolean) with true; init reaches it only
     * when the provider's init returned without throwing.
     */
    public void endTraceLog(String traceName) {
        try {
            // 打印MSDKTrace, end
            Class clazzTrace = Class.forName("com.cynorix.msdk.core.trace.MSDKTrace");
            Method methodTrace = clazzTrace.getDeclaredMethod("getInstance");
            Object objTrace = null;
            if (methodTrace != null) {
                objTrace = methodTrace.invoke(clazzTrace);
            }
            if (objTrace == null) {
                objTrace = clazzTrace.newInstance();
            }
            try {
                Method methodStartTrace = clazzTrace.getMethod("endTrace", new Class[]{String.class, boolean.class});
                if (methodStartTrace != null) {
                    methodStartTrace.invoke(objTrace, traceName, true);
                }
            } catch (Throwable t1) {
                if (mDebug) {
                    Log.e(TAG, "endTrace, Throwable: " + t1.toString());
                }
            }

        } catch (Throwable t2) {
            if (mDebug) {
                Log.e(TAG, "endTrace, Throwable: " + t2.toString());
            }
        }
    }

    private void nativeOnEvent(String analyticsType, String callbackName, String parameters) {
        if (mDebug) {
            Log.d(TAG, "nativeOnEvent, "
                    + "mIsNativeListen :" + mIsNativeListen + ", "
                    + "analyticsType: " + analyticsType + ", "
                    + "callbackName: " + callbackName + ", "
                    + "parameters: " + parameters);
        }
        // The debug log above runs even when forwarding is off; forwarding also needs a non-empty
        // type and callback name, and empty parameters become "{}".
        if (!mIsNativeListen) {
            return;
        }
        if (TextUtils.isEmpty(analyticsType)) {
            return;
        }
        if (TextUtils.isEmpty(callbackName)) {
            return;
        }
        String parametersStr = parameters;
        if (TextUtils.isEmpty(parametersStr)) {
            parametersStr = "{}";
        }
        try {
            // If the native library failed to load this throws UnsatisfiedLinkError, which is
            // caught here, so the Java listeners that already ran are unaffected.
            nativeOnEventCallback(analyticsType, callbackName, parametersStr);
        } catch (Throwable t) {
            if (mDebug) {
                Log.e(TAG, "nativeOnEvent, Throwable: " + t.toString());
            }
        }
    }

    /**
     * Resolves the provider class by its full name instead of through AnalyticsType and passes the
     * three strings unchanged to its public setAdjustDMA; here clazzTrace and objTrace hold that
     * provider, not the trace class.
     */
    public void setAdjustDMA(String adjustDefaultToken, String adjustGDPR, String adjustTFCD) {

        try {
            Class clazzTrace = Class.forName("com.cynorix.msdk.analytics.adjust.ShareAdjust");
            Method methodTrace = clazzTrace.getDeclaredMethod("getInstance");
            Object objTrace = null;
            if (methodTrace != null) {
                objTrace = methodTrace.invoke(clazzTrace);
            }
            if (objTrace == null) {
                objTrace = clazzTrace.newInstance();
            }
            try {
                Method methodStartTrace = clazzTrace.getMethod("setAdjustDMA", new Class[]{String.class,String.class,String.class});
                if (methodStartTrace != null) {
                    methodStartTrace.invoke(objTrace, adjustDefaultToken,  adjustGDPR, adjustTFCD);
                }
            } catch (Throwable t1) {
                if (mDebug) {
                    Log.e(TAG, "setAdjustDMA, Throwable: " + t1.toString());
                }
            }

        } catch (Throwable t2) {
            if (mDebug) {
                Log.e(TAG, "setAdjustDMA, Throwable: " + t2.toString());
            }
        }

    }

    /**
     * The same pattern with four strings, but the method looked up is named setFirebaseDma; the
     * lookup is case-sensitive, so it must match that spelling on the provider class.
     */
    public void setFirebaseDMA(String firebaseGPDR, String firebaseTFCD , String eea, String admob) {

        try {
            Class clazzTrace = Class.forName("com.cynorix.msdk.analytics.firebase.ShareFirebase");
            Method methodTrace = clazzTrace.getDeclaredMethod("getInstance");
            Object objTrace = null;
            if (methodTrace != null) {
                objTrace = methodTrace.invoke(clazzTrace);
            }
            if (objTrace == null) {
                objTrace = clazzTrace.newInstance();
            }
            try {
                Method methodStartTrace = clazzTrace.getMethod("setFirebaseDma", new Class[]{String.class,String.class,String.class,String.class});
                if (methodStartTrace != null) {
                    methodStartTrace.invoke(objTrace, firebaseGPDR, firebaseTFCD ,eea, admob);
                }
            } catch (Throwable t1) {
                if (mDebug) {
                    Log.e(TAG, "setFirebaseDMA, Throwable: " + t1.toString());
                }
            }

        } catch (Throwable t2) {
            if (mDebug) {
                Log.e(TAG, "setFirebaseDMA, Throwable: " + t2.toString());
            }
        }

    }

    /**
     * Static native entry used by the two-argument trackEvent; its implementation comes from the
     * library loaded in the constructor.
     */
    native private static void nativeTrackEvent(String eventName, String parameters);

    /**
     * Receives provider callbacks from nativeOnEvent as the type name, the callback method name
     * and JSON text.
     */
    native private static void nativeOnEventCallback(String analyticsType, String callbackName, String parameters);

}
