/*
 * Forwards app events to the Facebook SDK's AppEventsLogger through a lazily created singleton.
 * init reads an enable switch, the app id and the client token from a parameter map, then
 * configures and initializes the SDK and keeps one logger in mAppEventsLogger. trackEvent depends
 * on that logger and returns without logging until init has created it. Events that carry revenue
 * or currency are sent as purchases, and all others as named events with their parameters copied
 * into a Bundle as strings.
 */
package com.cynorix.msdk.analytics.facebookads;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.cynorix.msdk.analytics.base.AnalyticsBase;
import com.cynorix.msdk.analytics.base.IAnalyticsListener;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

public class ShareFacebookAds extends AnalyticsBase {
    private static ShareFacebookAds mInstance;
    private final String TAG = "ShareFacebookAds";
    /**
     * Created once by init and reused; while it is null, trackEvent drops every event.
     */
    private AppEventsLogger mAppEventsLogger = null;

    public ShareFacebookAds() {

    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from each creating an instance.
     */
    public static ShareFacebookAds getInstance() {
        if (mInstance == null) {
            synchronized (ShareFacebookAds.class) {
                if (mInstance == null) {
                    mInstance = new ShareFacebookAds();
                }
            }
        }
        return mInstance;
    }

    @Override
    public String getSDKVersion() {
        return FacebookSdk.getSdkVersion();
    }

    @Override
    public void init(final Context context, HashMap<String, Object> parameters) {
        // A null or empty map ends init before the context is stored, so the SDK stays
        // unconfigured.
        if (parameters == null || parameters.isEmpty()) {
            if (isDebug()) {
                Log.e(TAG, "init, parameters is null or empty");
            }
            return;
        }

        setContext(context);

        try {
            // Only the exact strings "0" or "false" disable this backend, so values such as
            // "False" leave it enabled. An exception while reading the switch, such as from a null
            // value, is swallowed and init carries on.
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

        try {
            String appId = "";
            // "app_id" takes precedence over "AppId" when both are present, and a missing id ends
            // init without touching the SDK.
            if (parameters.containsKey("app_id")) {
                appId = parameters.get("app_id").toString();
            } else if (parameters.containsKey("AppId")) {
                appId = parameters.get("AppId").toString();
            }

            if (TextUtils.isEmpty(appId)) {
                if (isDebug()) {
                    Log.e(TAG, "init, appId is null or empty");
                }
                return;
            }

            String clientToken = "";
            if (parameters.containsKey("client_token")) {
                clientToken = parameters.get("client_token").toString();
            } else if (parameters.containsKey("ClientToken")) {
                clientToken = parameters.get("ClientToken").toString();
            }
            // A missing client token is only logged, and the empty value is still passed to the
            // SDK below.
            if (TextUtils.isEmpty(clientToken)) {
                if (isDebug()) {
                    Log.e(TAG, "init, client token is null or empty");
                }
            }

            FacebookSdk.setApplicationId(appId);
            FacebookSdk.setClientToken(clientToken);
            // These guards stop repeated init calls from initializing the SDK again or replacing
            // the logger, but the app id and token are set again on every call.
            if (!FacebookSdk.isInitialized()) {
                FacebookSdk.sdkInitialize(getContext());
            }
            if (mAppEventsLogger == null) {
                mAppEventsLogger = AppEventsLogger.newLogger(getContext());
            }

        } catch (Throwable throwable) {
            // SDK failures are logged only in debug mode and can leave mAppEventsLogger null.
            if (isDebug()) {
                Log.e(TAG, "init, Throwable: " + throwable.toString());
            }
        }
        if (isDebug()) {
            Log.i(TAG, "init: version:" + FacebookSdk.getSdkVersion());
        }
    }

    @Override
    public void setListener(IAnalyticsListener listener) {
        super.setListener(listener);
    }

    @Override
    public void trackEvent(String eventToken, HashMap<String, Object> parameters) {
        if (TextUtils.isEmpty(eventToken)) {
            if (isDebug()) {
                Log.e(TAG, "trackEvent, eventToken is null or empty");
            }
            return;
        }

        if (null == mAppEventsLogger) {
            return;
        }

        try {
            if (parameters != null && !parameters.isEmpty()) {
                String type = "";
                // Either key on its own marks the event as a purchase; for example
                // {"revenue":"1.99","currency":"USD","sku":"a1"} takes the purchase path.
                if (parameters.containsKey("revenue") || parameters.containsKey("currency")) {
                    type = "Purchase";
                }
                String revenue = "";
                if (parameters.containsKey("revenue")) {
                    revenue = parameters.get("revenue").toString();
                    // Removing the keys changes the caller's map, so revenue and currency are not
                    // copied again into the Bundle below and a caller that reuses the map loses
                    // them.
                    parameters.remove("revenue");
                }
                String currency = "";
                if (parameters.containsKey("currency")) {
                    currency = parameters.get("currency").toString();
                    parameters.remove("currency");
                }
                // If revenue is absent or not numeric, parsing fails and price stays 0, so a
                // currency-only event logs a purchase of 0.
                double price = 0;
                try {
                    price = Double.parseDouble(revenue);
                } catch (Throwable e) {
                    if (isDebug()) {
                        Log.e(TAG, "trackEvent, Throwable: " + e.toString());
                    }
                }

                if (type.equals("Purchase")) {
                    if (isDebug()) {
                        Log.i(TAG, "trackEvent: revenue " + BigDecimal.valueOf(price));
                    }
                    Bundle bundle = new Bundle();
                    for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                        String key = entry.getKey();
                        // A null value throws here, and the outer catch then drops the whole
                        // event.
                        String value = entry.getValue().toString();
                        bundle.putString(key, value);
                        if (isDebug()) {
                            Log.d(TAG, "logEvent, key: " + key + ", value: " + value);
                        }
                    }
                    // This path does not use eventToken, so the example above logs 1.99 USD with
                    // sku=a1. Currency.getInstance throws IllegalArgumentException for a code it
                    // does not recognize, including when only revenue was given, and the outer
                    // catch then drops the event.
                    mAppEventsLogger.logPurchase(BigDecimal.valueOf(price), Currency.getInstance(currency), bundle);
                } else {
                    Bundle bundle = new Bundle();
                    for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                        String key = entry.getKey();
                        String value = entry.getValue().toString();
                        bundle.putString(key, value);
                        if (isDebug()) {
                            Log.d(TAG, "logEvent, key: " + key + ", value: " + value);
                        }
                    }
                    if (bundle.isEmpty()) {
                        mAppEventsLogger.logEvent(eventToken);
                    } else {
                        mAppEventsLogger.logEvent(eventToken, bundle);
                    }
                }
            } else {
                // With null or empty parameters, only the bare event name is logged.
                mAppEventsLogger.logEvent(eventToken);
            }
        } catch (Throwable e) {
            if (isDebug()) {
                Log.e(TAG, "trackEvent, Throwable: " + e.toString());
            }
        }
    }

    /**
     * Broadcasts passed here are ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

    }
}
