/*
 * Loads the native MSDK library and acts as a single process-wide front for several
 * crash-reporting providers. Callers pick a provider by its CrashlyticsType, or by its name plus a
 * JSON parameter string. init loads the provider class by reflection, gives it the debug flag and
 * a forwarding listener, and runs its init between trace start and end calls. Only after that does
 * it store the provider in a map keyed by the type name. setUserInfo, setDid and
 * sendUncaughtException fan out over that map, so they reach only providers whose init returned
 * normally. Two helpers throw test exceptions on the main thread or on a new thread.
 */
package com.cynorix.msdk.crashlytics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.cynorix.msdk.crashlytics.base.CrashlyticsBase;
import com.cynorix.msdk.crashlytics.base.CrashlyticsType;
import com.cynorix.msdk.tools.ActivityUtil;
import com.cynorix.msdk.tools.ContextUtil;
import com.cynorix.msdk.tools.JsonUtil;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 *
 *  将加入MSDK中的平台api进行java层的统一，并管理生命周期
 */
@SuppressLint("LongLogTag")
@SuppressWarnings("unused")
public class CrashlyticsManager {
    private final String TAG = "CrashlyticsManager";

    private static CrashlyticsManager mInstance = null;

    /**
     * Gates every diagnostic log in this class and is passed to each provider through setDebug
     * during init.
     */
    private boolean mDebug = false;

    /**
     * Context handed to each provider's init. It is the host activity current at construction, or
     * the application context if that was null when init runs.
     */
    private Context mContext = null;

    /**
     * Registered providers keyed by CrashlyticsType name, such as "bugly". A key appears only
     * after that provider's init returned normally, and while present it blocks re-initialising
     * the same type.
     */
    private Map<String, CrashlyticsBase> mCrashlytics = null;

    private Map<String, String> mConfigs = null;

    /**
     * Caller's listener. Providers receive a wrapper that reads this field at event time, so
     * setting or replacing it after init still takes effect.
     */
    private CrashlyticsBase.NotifyListener mNotifyListener = null;

    /**
     * Raised by the string-based init before its arguments are checked, so even a rejected call
     * sets it.
     */
    private boolean isInited = false;

    public interface ReportCallback {
         void onCallback(String name, HashMap<String, String> params);
    }

    /**
     * A failure to load the native library is logged and swallowed, so the manager is still built
     * without it.
     */
    private CrashlyticsManager() {
        try {
            System.loadLibrary("MSDK");
        }
        catch (Throwable e) {
            Log.e(TAG, "loadLibrary, MSDK, Throwable: " + e.toString());
        }


        if (mCrashlytics == null) {
            mCrashlytics = new HashMap<String, CrashlyticsBase>();
        }

        // The result may be null if no activity is current; init then falls back to the
        // application context.
        if (mContext == null) {
            // 获取MSDK宿主Activity
            mContext = (Context) ActivityUtil.getInstance().getCurrentActivity();
        }
    }

    /**
     * Creates the instance on first call, so the constructor, and with it the native library load,
     * runs once per created instance.
     */
    public static CrashlyticsManager getInstance() {
        if (mInstance == null) {
            mInstance = new CrashlyticsManager();
        }
        return mInstance;
    }

    public void setNotifyListener(CrashlyticsBase.NotifyListener l) {
        mNotifyListener = l;
    }

    /**
     * Entry point that takes a provider name and a JSON object string. The name is lowercased and
     * matched against the enum constants, so "Bugly" selects bugly. An unknown name makes valueOf
     * throw, and the call is dropped. The JSON is flattened to a map through JsonUtil and passed
     * to the typed init. Empty or malformed input only produces a log line, and only in debug
     * mode.
     */
    public void init(String type, String parametersJsonStr) {
        // MSDK初始化标志
        if (!isInited) {
            isInited = true;
        }

        if (type == null || TextUtils.isEmpty(type)) {
            if (mDebug) {
                Log.e(TAG, "init, crashlyticsType is null or empty");
            }
            return;
        }

        if (parametersJsonStr == null || TextUtils.isEmpty(parametersJsonStr)) {
            if (mDebug) {
                Log.e(TAG, "init, parametersJsonStr is null or empty");
            }
            return;
        }


        try {
            JSONObject jsonObject = new JSONObject(parametersJsonStr);
            HashMap<String, Object> parameters = JsonUtil.jsonToHashMap(jsonObject);
            init(Enum.valueOf(CrashlyticsType.class, type.toLowerCase()), parameters);
        }
        catch (Throwable e) {
            if (mDebug) {
                Log.e(TAG, "init, Throwable: " + e.toString());
            }

        }
    }

    /**
     * Loads and starts one provider. A null type or an empty parameter map is rejected, and a type
     * already in mCrashlytics is skipped, so repeat calls do nothing. Any exception during loading
     * or provider init is caught and printed in debug mode. It leaves the type unregistered, so a
     * later call can try again.
     */
    public void init(CrashlyticsType crashlyticsType, HashMap<String, Object> parameters) {
        if (crashlyticsType == null) {
            if (mDebug) {
                Log.e(TAG, "init, crashlyticsType is null");
            }
            return;
        }

        if (parameters == null || parameters.isEmpty()) {
            if (mDebug) {
                Log.e(TAG, "init, parameters is null or empty");
            }
            return;
        }

        try {
            // Falls back to the application context when no activity was available at
            // construction.
            if (mContext == null) {
                mContext = ContextUtil.getApplicationContext();
            }

            String type = crashlyticsType.getName();
            String traceName = crashlyticsType.getTraceName();

            if (mCrashlytics.containsKey(type)) {
                if (mDebug) {
                    Log.w(TAG, "init, type: " + type + " is inited");
                }
                return;
            }

            String clazzName = crashlyticsType.getClazzName();
            // The package segment is the type name, e.g. bugly gives
            // com.cynorix.msdk.crashlytics.bugly.ShareCrashlyticsBugly.
            Class clazz = Class.forName("com.cynorix.msdk.crashlytics." +type+ "." +clazzName);
            Object instance = null;
            // getDeclaredMethod looks only at methods declared by the provider class itself, so
            // getInstance must be declared there. If it is absent, the call throws and the outer
            // catch abandons this provider.
            Method getInstanceMethod = clazz.getDeclaredMethod("getInstance");
            if (getInstanceMethod != null) {
                instance = getInstanceMethod.invoke(clazz);
            }
            // If getInstance yields null, the provider is built through its no-argument
            // constructor.
            if (instance == null) {
                instance = clazz.newInstance();
            }

            // setDebug is optional. getMethod also finds the public method inherited from
            // CrashlyticsBase, and any failure here is ignored.
            try {
                Method method = clazz.getMethod("setDebug", boolean.class);
                if (method != null) {
                    method.invoke(instance, mDebug);
                }
            }
            catch (Throwable e) {

            }

            try {
                Method method = clazz.getMethod("setNotifyListener", CrashlyticsBase.NotifyListener.class);
                if (method != null) {
                    // The provider gets a wrapper rather than the caller's listener, so the
                    // listener can be null now or changed later. Events that arrive while it is
                    // null are dropped.
                    method.invoke(instance, new CrashlyticsBase.NotifyListener() {
                        @Override
                        public void onHandleException(CrashlyticsType crashlyticsType, HashMap<String, String> extras) {
                            if (mNotifyListener != null) {
                                mNotifyListener.onHandleException(crashlyticsType, extras);
                            }
                        }

                        @Override
                        public void onHandleANR(CrashlyticsType crashlyticsType, HashMap<String, String> extras) {
                            if (mNotifyListener != null) {
                                mNotifyListener.onHandleANR(crashlyticsType, extras);
                            }
                        }
                    });
                }
            }
            catch (Throwable e) {
                if (mDebug) {
                    Log.e(TAG, "init, setNotifyListener, Throwable: " + e.toString());
                }
            }

            // The trace brackets only the provider's own init call, under the type's trace name,
            // e.g. MSDKInitCrashlyticsBugly for bugly.
            startTraceLog(traceName);
            // init must be declared on the provider class itself with exactly (Context, HashMap).
            // An exception thrown inside it arrives wrapped by invoke and is caught below, which
            // skips endTraceLog and registration.
            Method method = clazz.getDeclaredMethod("init", Context.class, HashMap.class);
            method.invoke(instance, mContext, parameters);
            endTraceLog(traceName);

            // The provider is registered only after its init returned. The class must extend
            // CrashlyticsBase; otherwise this cast throws and the provider is not kept.
            mCrashlytics.put(type, (CrashlyticsBase) instance);

        }
        catch (Throwable e) {
            if (mDebug) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Parses the JSON once and passes the same map to every registered provider. Each provider
     * call has its own catch, so one failing provider does not stop the rest. Malformed JSON
     * aborts before any provider is called.
     */
    public void setUserInfo(String userInfoJsonStr) {
        if (userInfoJsonStr == null || TextUtils.isEmpty(userInfoJsonStr)) {
            if (mDebug) {
                Log.e(TAG, "setUserinfo, parameters is null or empty");
            }
            return;
        }

        if (mCrashlytics != null) {
            try {
                JSONObject jsonObject = new JSONObject(userInfoJsonStr);
                HashMap<String, Object> userInfo = JsonUtil.jsonToHashMap(jsonObject);
                Iterator<CrashlyticsBase> iterator = mCrashlytics.values().iterator();
                while (iterator.hasNext()) {
                    CrashlyticsBase crashlyticsBase = iterator.next();
                    if (crashlyticsBase != null) {
                        try {
                            crashlyticsBase.setUserInfo(userInfo);
                        }
                        catch (Throwable e) {

                        }
                    }
                }
            }
            catch (Throwable e) {
                if (mDebug) {
                    Log.e(TAG, "setUserinfo, Throwable: " + e.toString());
                }
            }

        }
    }

    /**
     * Sends the device id to every registered provider. A single try surrounds the whole loop, so
     * an exception from one provider skips those after it in map iteration order.
     */
    public void setDid(String did) {
        if (TextUtils.isEmpty(did)) {
            return;
        }

        if(mCrashlytics == null){
            return;
        }
        try {
            Iterator<CrashlyticsBase> iterator = mCrashlytics.values().iterator();
            while (iterator.hasNext()) {
                CrashlyticsBase crashlyticsBase = iterator.next();
                if (crashlyticsBase != null) {
                    crashlyticsBase.setDid(did);
                }
            }
        }
        catch (Throwable e) {

        }
    }

    /**
     * Reports whether a provider of that name finished init. The name is lowercased first, so
     * "GPM" and "gpm" both match the gpm key.
     */
    public boolean isAvailable(String type) {
        if (type == null || TextUtils.isEmpty(type)) {
            return false;
        }

        try {
            type = type.toLowerCase();
            if (mCrashlytics.containsKey(type)) {
                return true;
            }
        }
        catch (Throwable e) {
            if (mDebug) {
                Log.e(TAG, "isAvailable, Throwable: " + e.toString());
            }

        }

        return false;
    }

    /**
     * Forwards an exception to every registered provider, using the calling thread when none is
     * given. Each provider call has its own catch. With no providers registered, nothing happens.
     */
    public void sendUncaughtException(Thread thread, Throwable ex) {

        if (thread == null) {
            thread = Thread.currentThread();
        }
        if (mCrashlytics != null && mCrashlytics.size()>0) {
            for (CrashlyticsBase crashlyticsBase:mCrashlytics.values()){
                try {
                    crashlyticsBase.SendUncaughtException(thread,ex);
                }catch (Throwable e){
                    if (mDebug) {
                        Log.e(TAG, "sendUncaughtException, Throwable: " + e.toString());
                    }
                }

            }


        }
    }

    /**
     * Test helper that posts a task to the UI thread. The task sleeps 500 ms and then throws a
     * RuntimeException carrying the current GMT time, leaving it uncaught on the main thread.
     */
    public void MainThreadThrowable() {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (Throwable e) {
                }
                long startTime = System.currentTimeMillis();
                Date date = new Date(startTime);
                throw new RuntimeException("Test MainThread Exception, " + date.toGMTString());
            }
        };
        com.cynorix.msdk.tools.ActivityUtil.getInstance().runTaskOnUIThread(run);
    }

    /**
     * Static counterpart that throws the same kind of test exception on a newly started background
     * thread after 500 ms.
     */
    public static void threadThrowable() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                try {
                    Thread.sleep(500);
                } catch (Throwable e) {
                }
                long startTime = System.currentTimeMillis();
                Date date = new Date(startTime);
                throw new RuntimeException("Test Thread Exception, " + date.toGMTString());
            }
        };

        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Looks up the MSDKTrace class by name at run time, so every failure, including a missing
     * class, is caught and only logged in debug mode. The instance comes from its getInstance
     * method, or from its no-argument constructor if that returns null.
     */
    public void startTraceLog(String traceName) {
        try {
            Class clazz = Class.forName("com.cynorix.msdk.core.trace.MSDKTrace");
            Object instance = null;
            Method method = clazz.getDeclaredMethod("getInstance");
            if (method != null) {
                instance = method.invoke(clazz);
            }

            if (instance == null) {
                instance = clazz.newInstance();
            }

            try {
                Method m = clazz.getMethod("startTrace", String.class);
                if (m != null) {
                    m.invoke(instance, traceName);
                }
            }
            catch (Throwable e) {
                if (mDebug) {
                    Log.e(TAG, "startTrace, Throwable: " + e.toString());
                }

            }
        }
        catch (Throwable e) {
            if (mDebug) {
                Log.e(TAG, "startTrace, Throwable: " + e.toString());
            }
        }
    }

    /**
     * Mirror of startTraceLog that finds the trace object the same way and calls
     * endTrace(traceName, true) on it.
     */
    public void endTraceLog(String traceName) {
        try {
            Class clazz = Class.forName("com.cynorix.msdk.core.trace.MSDKTrace");
            Object instance = null;
            Method method = clazz.getDeclaredMethod("getInstance");
            if (method != null) {
                instance = method.invoke(clazz);
            }

            if (instance == null) {
                instance = clazz.newInstance();
            }

            try {
                Method m = clazz.getMethod("endTrace", String.class,boolean.class);
                if (m != null) {
                    m.invoke(instance, traceName,true);
                }
            }
            catch (Throwable e) {
                if (mDebug) {
                    Log.e(TAG, "endTrace, Throwable: " + e.toString());
                }

            }
        }
        catch (Throwable e) {
            if (mDebug) {
                Log.e(TAG, "endTrace, Throwable: " + e.toString());
            }
        }
    }
}
