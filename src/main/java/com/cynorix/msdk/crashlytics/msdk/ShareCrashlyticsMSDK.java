/*
 * Installs itself as the process-wide uncaught-exception handler and turns each crash into a JSON
 * event. SendUncaughtException builds a string map, trims it to the size limit, passes the trimmed
 * map to the notify listener and posts the JSON through reflection. uncaughtException wraps that
 * in a catch-all before forwarding the crash, so a failure while reporting never stops the earlier
 * handler from running. The context, debug flag, listener and did belong to the base class.
 */
package com.cynorix.msdk.crashlytics.msdk;

import android.content.Context;
import android.util.Log;

import com.cynorix.msdk.crashlytics.base.CrashlyticsBase;
import com.cynorix.msdk.crashlytics.base.CrashlyticsType;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * The SDK's own crash reporting, loaded by CrashlyticsManager for the "msdk" entry of the config's
 * crash section. It becomes the default uncaught-exception handler: each crash is told to the
 * notify listener, sent as a "__crash_event__" through MSDKManager.trackEvent, and then handed on
 * to the handler that was installed before.
 */
public class ShareCrashlyticsMSDK extends CrashlyticsBase implements Thread.UncaughtExceptionHandler {
    private final String TAG = "ShareCrashlyticsMSDK";

    /**
     * The event name the crash is reported under.
     */
    public static final String CRASH_EVENT = "__crash_event__";

    /**
     * The stack is first cut to this length; the event is then trimmed to stay under the data
     * report's 5120-character limit.
     */
    private static final int MAX_STACK_LENGTH = 4096;

    /**
     * The data report's limit on the length of the serialized event.
     */
    private static final int MAX_EVENT_LENGTH = 5120;

    private static ShareCrashlyticsMSDK mInstance;

    /**
     * The default handler found at installation; null when there was none. Every crash is passed
     * on to it after reporting.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler = null;
    private boolean mInstalled = false;
    /**
     * Holds the caller's own map, not a copy, so later changes to that map show up in the next
     * crash report's user_info.
     */
    private HashMap<String, Object> mUserInfo = null;

    private ShareCrashlyticsMSDK() {}

    public static ShareCrashlyticsMSDK getInstance() {
        if (mInstance == null) {
            synchronized (ShareCrashlyticsMSDK.class) {
                if (mInstance == null) {
                    mInstance = new ShareCrashlyticsMSDK();
                }
            }
        }
        return mInstance;
    }

    @Override
    public String getSDKVersion() {
        try {
            Class<?> clazz = Class.forName("com.cynorix.msdk.core.config.AppConfigManager");
            return String.valueOf(clazz.getMethod("getMSDKSDKVersion").invoke(null));
        } catch (Throwable e) {
            return "";
        }
    }

    @Override
    public void init(Context context, HashMap<String, Object> params) {
        setContext(context);

        try {
            // Only "0" or "false" disables it, as for the other providers.
            if (params != null && params.containsKey("Enabled")) {
                String enabled = String.valueOf(params.get("Enabled"));
                // The comparison is exact, so "False" or "FALSE" leave reporting enabled; an
                // exception while reading params also falls through to installation.
                if (enabled.equals("0") || enabled.equals("false")) {
                    if (isDebug()) {
                        Log.w(TAG, "init, Enabled: " + enabled);
                    }
                    return;
                }
            }
        } catch (Throwable e) {}

        // The handler is installed once; the one found then is kept to hand each crash on to.
        synchronized (this) {
            if (!mInstalled) {
                Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
                // Skipping itself prevents forwarding a crash back into this same handler, which
                // would recurse.
                mDefaultHandler = current == this ? null : current;
                Thread.setDefaultUncaughtExceptionHandler(this);
                mInstalled = true;
            }
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            SendUncaughtException(thread, ex);
        } catch (Throwable e) {
            Log.e(TAG, "uncaughtException, Throwable: " + e.toString());
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * Tells the listener and sends the crash event. Also reached through
     * CrashlyticsManager.sendUncaughtException for exceptions the game reports itself.
     */
    @Override
    public void SendUncaughtException(Thread thread, Throwable ex) {
        if (ex == null) {
            return;
        }
        HashMap<String, String> extras = new HashMap<String, String>();
        // All values are strings: a null message becomes the text "null" through String.valueOf,
        // and a null thread gives an empty name.
        extras.put("thread", thread == null ? "" : thread.getName());
        extras.put("exception", ex.getClass().getName());
        extras.put("message", String.valueOf(ex.getMessage()));
        String stack = Log.getStackTraceString(ex);
        if (stack.length() > MAX_STACK_LENGTH) {
            stack = stack.substring(0, MAX_STACK_LENGTH);
        }
        extras.put("stack", stack);
        extras.put("did", mDid == null ? "" : mDid);
        if (mUserInfo != null) {
            // user_info is nested as a JSON string, so it is escaped again inside eventDesc and
            // takes more characters there than in its own text.
            extras.put("user_info", new JSONObject(mUserInfo).toString());
        }
        String eventDesc = new JSONObject(extras).toString();
        // The trimming order sets the priority: the stack shrinks first, then the message, then
        // user_info. thread, exception and did are never cut, so the event can still exceed the
        // limit if those alone are too long.
        eventDesc = fitEvent(extras, "stack", eventDesc);
        eventDesc = fitEvent(extras, "message", eventDesc);
        eventDesc = fitEvent(extras, "user_info", eventDesc);

        if (mNotifyListener != null) {
            try {
                // The listener gets extras after trimming, because fitEvent writes each shortened
                // value back into the map.
                mNotifyListener.onHandleException(CrashlyticsType.msdk, extras);
            } catch (Throwable e) {
                if (isDebug()) {
                    Log.e(TAG, "onHandleException, Throwable: " + e.toString());
                }
            }
        }

        postToMSDKTrackEvent(CRASH_EVENT, eventDesc);
    }

    private static String fitEvent(HashMap<String, String> extras, String key, String eventDesc) {
        String value = extras.get(key);
        // Each pass cuts the value by the current overshoot and rebuilds the JSON. Every value
        // character takes at least one JSON character, so one pass is enough unless the value is
        // shorter than the overshoot; then the value is emptied and the next key is tried.
        // Example: a 5300-character event is 180 over, so a 4096-character stack drops to 3916.
        while (eventDesc.length() > MAX_EVENT_LENGTH && value != null && value.length() > 0) {
            int over = eventDesc.length() - MAX_EVENT_LENGTH;
            value = value.substring(0, Math.max(0, value.length() - over));
            extras.put(key, value);
            eventDesc = new JSONObject(extras).toString();
        }
        return eventDesc;
    }

    @Override
    public void setUserInfo(HashMap<String, Object> userInfo) {
        mUserInfo = userInfo;
    }

    @Override
    public void setDid(String did) {
        mDid = did;
    }

    /**
     * MSDKManager is looked up by reflection so this module has no compile-time dependency on it.
     */
    private void postToMSDKTrackEvent(String eventName, String eventDesc) {
        try {
            Class<?> msdkClass = Class.forName("com.cynorix.msdk.MSDKManager");
            Method getInstance = msdkClass.getDeclaredMethod("getInstance");
            Object msdkObj = getInstance.invoke(null);
            Method trackEvent = msdkClass.getMethod("trackEvent", String.class, String.class);
            // On any failure, for example when MSDKManager is absent, the error is logged and the
            // event is dropped; the crash still reaches the earlier handler.
            trackEvent.invoke(msdkObj, eventName, eventDesc);
        } catch (Throwable e) {
            Log.e(TAG, "postToMSDKTrackEvent, Throwable: " + e.toString());
        }
    }
}
