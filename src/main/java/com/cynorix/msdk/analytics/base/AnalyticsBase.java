/*
 * Holds the state every analytics channel shares: a debug flag, a context and a listener for
 * results. Subclasses must provide init, getSDKVersion and trackEvent, where trackEvent sends one
 * event by its token with its parameters. The setters only store values; nothing here checks that
 * init ran before trackEvent.
 */
package com.cynorix.msdk.analytics.base;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

/**
 * Base for each channel class that AnalyticsManager loads by reflection. init, getSDKVersion and
 * trackEvent are required, and the other hooks default to doing nothing.
 */
public abstract class AnalyticsBase {
    private boolean mDebug = false;
    private Context mContext = null;
    /**
     * Protected so subclasses can report through it directly; it stays null until setListener, so
     * check it before calling.
     */
    protected IAnalyticsListener mAnalyticsListener = null;

    /**
     * A public no-argument constructor is needed for reflective creation, so subclasses must keep
     * one too.
     */
    public AnalyticsBase() {

    }

    public void setListener(IAnalyticsListener listener) {
        mAnalyticsListener = listener;
    }

    public void setDebug(boolean debug) {
        mDebug = debug;
    }

    public boolean isDebug() {
        return mDebug;
    }

    /**
     * getContext returns the last value set here, or null before any call.
     */
    public void setContext(Context ctx) {
        mContext = ctx;
    }

    public Context getContext() {
        return mContext;
    }

    public abstract void init(Context context, HashMap<String, Object> parameters);

    public abstract String getSDKVersion();

    public abstract void trackEvent(String eventToken, HashMap<String, Object> parameters);

    /**
     * Default no-op, so channels that ignore user info need not override it.
     */
    public void setUserInfo(HashMap<String, Object> userInfo) {}

    public void onReceive(Context context, Intent intent) {}

    public void resume() {}

    public void pause() {}

    public void destroy() {}
}
