/*
 * Lists the supported crash-reporting providers, each with a numeric code, a lowercase name, the
 * provider's simple class name and the trace label for its init. The manager uses the name both as
 * its map key and as the package segment of the class it loads. The constant name, mName and that
 * package must therefore agree.
 */
package com.cynorix.msdk.crashlytics.base;

public enum CrashlyticsType {

    bugly(1,"bugly","ShareCrashlyticsBugly",CrashlyticsBase.CRASHLYTICS_BUGLY),

    firebase(2,"firebase","ShareCrashlyticsFirebase",CrashlyticsBase.CRASHLYTICS_FIREBASE),

    msdk(3,"msdk","ShareCrashlyticsMSDK","MSDKInitCrashlyticsMSDK"),

    gpm(4,"gpm","ShareCrashlyticsGPM",CrashlyticsBase.CRASHLYTICS_GPM);


    private int mType;
    private String mName;
    private String mClazzName ;
    private String mTraceName ;

    CrashlyticsType(int type, String name, String clazzName, String traceName) {
        mType = type;
        mName = name;
        mClazzName = clazzName;
        mTraceName = traceName;
    }

    public int getType() {
        return mType;
    }

    public String getName() {
        return mName;
    }

    public String getClazzName () {
        return mClazzName;
    }

    public String getTraceName () {
        return mTraceName;
    }

}
