/*
 * Maps each supported analytics backend to a numeric id, a lowercase name, a class name and a
 * trace name, which callers read through plain getters.
 */
package com.cynorix.msdk.analytics.base;

public enum AnalyticsType {
    adjust(1, "adjust", "ShareAdjust", "MSDKInitAnalyticsAdjust"),
    appsflyer(2, "appsflyer", "ShareAppsflyer", "MSDKInitAnalyticsAppsflyer"),
    facebookads(3, "facebookads", "ShareFacebookAds", "MSDKInitAnalyticsFacebookAds"),
    firebase(4, "firebase", "ShareFirebase", "MSDKInitAnalyticsFirebase");

    private int mType;
    private String mName;
    private String mTraceName;
    private String mClazzName;

    /**
     * The constructor takes the class name third and the trace name fourth, so for adjust
     * "ShareAdjust" becomes mClazzName and "MSDKInitAnalyticsAdjust" becomes mTraceName.
     */
    private AnalyticsType(int type, String name, String clazzName, String traceName) {
        this.mType = type;
        this.mName = name;
        this.mClazzName = clazzName;
        this.mTraceName = traceName;
    }

    public int getType() {
        return mType;
    }

    public String getName() {
        return mName;
    }

    public String getTraceName() {
        return mTraceName;
    }

    public String getClazzName() {
        return mClazzName;
    }
}
