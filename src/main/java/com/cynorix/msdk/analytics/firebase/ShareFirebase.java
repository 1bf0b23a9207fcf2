/*
 * Sends events and consent settings to Firebase Analytics through a lazily created singleton. init
 * stores the context, checks an enable switch and gets the FirebaseAnalytics instance, then
 * requests the app instance id asynchronously. When the id arrives it is kept in a static field
 * and passed by reflection to a ShareDeviceUtils class in the core platform package. trackEvent
 * and setFirebaseDma both use mFirebaseAnalytics, so init must run first. Revenue and currency
 * become Firebase's standard VALUE and CURRENCY params, and other parameters are sent as strings.
 */
package com.cynorix.msdk.analytics.firebase;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.cynorix.msdk.analytics.base.AnalyticsBase;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.reflect.Method;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Set;

public class ShareFirebase extends AnalyticsBase {

    private static final String TAG = "ShareFirebase";
    /**
     * Because the field is volatile, the double-checked locking in getInstance hands other threads
     * a fully built instance.
     */
    private static volatile ShareFirebase mInstance;
    /**
     * Holds the empty string until the asynchronous callback started in init fires; being static,
     * it is shared by every caller.
     */
    private static String mFirebaseAppInstanceId = "";
    /**
     * The target of the reflective setter, resolved on the first call and reused afterwards.
     */
    private static Object classObject;
    /**
     * Assigned only in init and null before it runs.
     */
    FirebaseAnalytics mFirebaseAnalytics;

    private ShareFirebase() {

    }

    public static ShareFirebase getInstance() {
        if (mInstance == null) {
            synchronized (ShareFirebase.class) {
                if (mInstance == null) {
                    mInstance = new ShareFirebase();
                }
            }
        }
        return mInstance;
    }

    /**
     * Sets whether collection of analytics data is enabled for this app.
     *
     * @param enabled
     */
    public void applyAnalytics(final Context context, boolean enabled) {
        // Calls FirebaseAnalytics.getInstance directly, so it does not depend on init having run.
        FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(enabled);
    }

    @Override
    public void init(Context context, HashMap<String, Object> parameters) {
        // Unlike the Facebook backend, an empty map passes this check and init goes on.
        if (parameters == null) {
            if (isDebug()) {
                Log.e(TAG, "init, parameters is null");
            }
            return;
        }

        setContext(context);

        try {
            // Only the exact strings "0" or "false" disable this backend; other values and read
            // failures let init go on.
            if (parameters.containsKey("Enabled")) {
                String switcher = parameters.get("Enabled").toString();
                if (switcher.equals("0") || switcher.equals("false")) {
                    if (isDebug()) {
                        Log.w(TAG, "init, Enabled: " + switcher);
                    }
                    return;
                }
            }
        } catch (Throwable e) {
        }

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        // The id arrives later through a callback, so getFirebaseAppInstanceId returns the empty
        // string until then.
        mFirebaseAnalytics.getAppInstanceId().addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String s) {
                if (isDebug()){
                    Log.i(TAG, "mFirebaseAppInstanceId: " + s);
                }
                setFirebaseAppInstanceId(s);
            }
        });
    }

    @Override
    public String getSDKVersion() {
        return "";
    }

    @Override
    public void trackEvent(String eventToken, HashMap<String, Object> parameters) {
        // A null parameters map, or a call made before init, throws a NullPointerException inside
        // this try, and the event is dropped with only a debug log.
        try {
            if (isDebug()) {
                Log.i(TAG, "trackEvent: " + eventToken);
            }
            Bundle bundle = new Bundle();

            if (parameters.containsKey("revenue")) {
                String revenue = parameters.get("revenue").toString();
                try {
                    // For example, {"revenue":"4.99","currency":"USD","level":3} yields VALUE
                    // 4.99, CURRENCY "USD" and level "3", while a revenue of "abc" falls back to
                    // VALUE 0.0.
                    bundle.putDouble(FirebaseAnalytics.Param.VALUE, Double.parseDouble(revenue));
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    bundle.putDouble(FirebaseAnalytics.Param.VALUE, Double.parseDouble("0"));
                }
                // Removing the key changes the caller's map and stops revenue from being sent
                // again as a string below.
                parameters.remove("revenue");
            }

            if (parameters.containsKey("currency")) {
                String currency = parameters.get("currency").toString();
                bundle.putString(FirebaseAnalytics.Param.CURRENCY, currency);
                parameters.remove("currency");
            }

            Set<String> keys = parameters.keySet();
            for (String key : keys) {
                // String.valueOf turns a null value into the text "null" instead of throwing.
                bundle.putString(key, String.valueOf(parameters.get(key)));
            }
            if (isDebug()) {
                Log.i(TAG, "trackEvent: " + bundle.toString());
            }
            mFirebaseAnalytics.logEvent(eventToken, bundle);
        } catch (Throwable e) {
            if (isDebug()) {
                Log.e(TAG, "Firebase track event error: " + e.toString());
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

    }

    public static String getFirebaseAppInstanceId() {
        return mFirebaseAppInstanceId;
    }

    /**
     * Called from the init callback; it stores the id and then forwards it to the device utilities
     * class.
     */
    public static void setFirebaseAppInstanceId(String appInstanceId) {
        ShareFirebase.mFirebaseAppInstanceId = appInstanceId;

        setClassInvokeShareDeviceUtils(mFirebaseAppInstanceId);
    }

    public static void setClassInvokeShareDeviceUtils(String appInstanceId) {
        try {
            //通过反射调用ShareDeviceUtils.java中的方法
            Class cls = Class.forName("com.cynorix.msdk.core.platform.ShareDeviceUtils");

            if (null == classObject) {
                //有的通过getDeclaredMethod("getInstance")使用单例，有的则使用newInstance， 所以这里需要处理一下
                Method getInstanceMethod = cls.getDeclaredMethod("getInstance");
                if (null != getInstanceMethod) {
                    // For a static getInstance the receiver argument is ignored, so passing the
                    // Class object works. A null result falls through to newInstance, which needs
                    // an accessible no-argument constructor.
                    classObject = getInstanceMethod.invoke(cls);
                }
                if (null == classObject) {
                    classObject = cls.newInstance();
                }
            }

            //通过setFirebaseAppInstanceID设置Firebase实例ID的值
            if (null != classObject) {
                // getMethod finds only public methods, inherited ones included, that take a single
                // String.
                Method methodFunction = cls.getMethod("setFirebaseAppInstanceID", String.class);
                if (null != methodFunction) {
                    methodFunction.invoke(classObject, appInstanceId);
                }
            }
        } catch (Throwable throwable) {
            // This is logged whatever the debug flag says, unlike the other error paths.
            Log.e(TAG, "setClassInvokeShareDeviceUtils:" + throwable.getMessage());
            throwable.printStackTrace();
        }
    }

    /**
     * @param analyticsStorage 设置Google Analytics的存储状态
     * @param adStorage        设置Google Ads的存储状态
     * @param adUserData       设置用户数据的收集状态
     * @param adPersonalization    设置广告个性化服务的状态
     */
    public void setFirebaseDma(String analyticsStorage, String adStorage, String adUserData, String adPersonalization) {
        EnumMap<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> map = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
        // Only the exact string "1" grants a consent type, and null, empty or any other value
        // denies it. For example, ("1","0",null,"1") grants analytics storage and ad
        // personalization and denies ad storage and ad user data.
        map.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, TextUtils.isEmpty(analyticsStorage) || !analyticsStorage.equals("1") ? FirebaseAnalytics.ConsentStatus.DENIED: FirebaseAnalytics.ConsentStatus.GRANTED);
        map.put(FirebaseAnalytics.ConsentType.AD_STORAGE, TextUtils.isEmpty(adStorage) || !adStorage.equals("1") ? FirebaseAnalytics.ConsentStatus.DENIED: FirebaseAnalytics.ConsentStatus.GRANTED);
        map.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, TextUtils.isEmpty(adUserData) || !adUserData.equals("1") ? FirebaseAnalytics.ConsentStatus.DENIED: FirebaseAnalytics.ConsentStatus.GRANTED);
        map.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, TextUtils.isEmpty(adPersonalization) || !adPersonalization.equals("1")? FirebaseAnalytics.ConsentStatus.DENIED : FirebaseAnalytics.ConsentStatus.GRANTED);
        // This call is not wrapped in a try, so calling it before init throws a
        // NullPointerException to the caller.
        mFirebaseAnalytics.setConsent(map);
    }

}
