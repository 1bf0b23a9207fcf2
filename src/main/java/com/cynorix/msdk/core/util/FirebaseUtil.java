/*
 * Two lookups find Firebase classes by name and invoke their methods; a missing library shows up
 * as a caught exception that is only logged at debug level. The installation id arrives later on a
 * success listener. getFirebaseIdCache therefore stays "" until getFirebaseId has been called and
 * its task has finished. A failed task also leaves it "", since no failure listener is attached.
 * The app id is read synchronously on each call.
 */
package com.cynorix.msdk.core.util;

import com.google.android.gms.tasks.Task;

import java.lang.reflect.Method;

/**
 * Firebase ids, read through reflection so the SDK runs without Firebase in the app. Until a
 * read succeeds, the caches hold "".
 */
public class FirebaseUtil extends BaseUtil {
    private static final String TAG = "FirebaseUtil";

    /**
     * volatile, so a value set on the listener's thread is seen by threads calling the cache
     * getters.
     */
    private static volatile String firebaseIdCache = "";
    private static volatile String firebaseAppIdCache = "";

    /**
     * Starts the read of the Firebase installation id; the cache is filled when it arrives.
     */
    @SuppressWarnings("unchecked")
    public static void getFirebaseId() {
        try {
            Class<?> clazz = Class.forName("com.google.firebase.installations.FirebaseInstallations");
            Object installations = clazz.getMethod("getInstance").invoke(null);
            Task<String> task = (Task<String>) clazz.getMethod("getId").invoke(installations);
            task.addOnSuccessListener(id -> {
                if (id != null) {
                    firebaseIdCache = id;
                }
            });
        } catch (Throwable e) {
            MSDKLogD(TAG, "getFirebaseId: " + e);
        }
    }

    /**
     * Reads the Firebase application id of the default app into the cache and returns it; "" when
     * there is no Firebase app.
     */
    public static String getFirebaseAppId() {
        try {
            Class<?> clazz = Class.forName("com.google.firebase.FirebaseApp");
            Object app = clazz.getMethod("getInstance").invoke(null);
            Object options = clazz.getMethod("getOptions").invoke(app);
            Method getApplicationId = options.getClass().getMethod("getApplicationId");
            String appId = (String) getApplicationId.invoke(options);
            if (appId != null) {
                firebaseAppIdCache = appId;
            }
        } catch (Throwable e) {
            MSDKLogD(TAG, "getFirebaseAppId: " + e);
        }
        // After a failed lookup this returns the value cached by an earlier success, not
        // necessarily "".
        return firebaseAppIdCache;
    }

    public static String getFirebaseIdCache() {
        return firebaseIdCache;
    }

    public static String getFirebaseAppIdCache() {
        return firebaseAppIdCache;
    }
}
