/*
 * Abstract base for crash-reporting providers that the manager loads by reflection. It stores the
 * debug flag, context, notify listener and device id for subclasses. Subclasses must supply init,
 * getSDKVersion and SendUncaughtException, while setUserInfo and setDid default to doing nothing.
 * NotifyListener lets a provider report handled exceptions and ANRs back, tagged with its type.
 */
package com.cynorix.msdk.crashlytics.base;

import android.content.Context;

import java.util.HashMap;

public abstract class CrashlyticsBase {
    public interface NotifyListener {
        public void onHandleException(CrashlyticsType crashlyticsType, HashMap<String, String> extras);
        public void onHandleANR(CrashlyticsType crashlyticsType, HashMap<String, String> extras);
    }

    /**
     * Trace labels used when timing provider init, referenced by the matching CrashlyticsType
     * constants.
     */
    public static final String CRASHLYTICS_BUGLY = "MSDKInitCrashlyticsBugly";
    public static final String CRASHLYTICS_FIREBASE = "MSDKInitCrashlyticsFirebase";
    public static final String CRASHLYTICS_GPM = "MSDKInitCrashlyticsGPM";

    private boolean mDebug = false;
    private Context mContext = null;
    protected NotifyListener mNotifyListener = null;
    public String mDid ;

    public CrashlyticsBase() {

    }

    public void setDebug(boolean debug) {
        mDebug = debug;
    }

    public void setContext(Context ctx) {
        mContext = ctx;
    }

    public boolean isDebug() {
        return mDebug;
    }

    public Context getContext() {
        return mContext;
    }

    public void setNotifyListener(NotifyListener l) {
        mNotifyListener = l;
    }

    public abstract void init(Context context, HashMap<String, Object> params);
    public void setUserInfo(HashMap<String, Object> userInfo){}
    public abstract String getSDKVersion();

    public abstract void SendUncaughtException(Thread thread, Throwable ex);

    public void setDid(String did){

    }
}
