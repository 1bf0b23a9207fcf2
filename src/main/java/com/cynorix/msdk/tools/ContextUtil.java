/*
 * Static helpers that obtain the process Application without a Context argument and report
 * external storage state and paths. Every method catches any Throwable, logs it, and falls back to
 * null, false or an empty string. Callers must check results rather than expect exceptions.
 */
package com.cynorix.msdk.tools;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.lang.reflect.Method;

public class ContextUtil {

    /**
     * Reflectively calls the framework's static ActivityThread.currentActivityThread() and then
     * getApplication() on that instance; any failure yields null.
     */
    public static Application getApplication() {
        Application application = null;
        try {
            Class atClass = Class.forName("android.app.ActivityThread");
            Method currentActivityThreadMethod = atClass.getMethod("currentActivityThread");
            Object object = currentActivityThreadMethod.invoke(null, new Object[0]);
            Method getApplicationMethod = atClass.getMethod("getApplication");
            application = (Application)getApplicationMethod.invoke(object, new Object[0]);
        } catch (Throwable e) {
            Log.e("ContextUtil", "getApplication, Throwable: " + e.toString());
        }
        return application;
    }

    public static Context getApplicationContext() {
        Context context = null;
        try {
            // When getApplication returned null, the resulting NullPointerException is caught
            // here, so this method also returns null.
            context = getApplication().getApplicationContext();
        } catch (Throwable e) {
            Log.e("ContextUtil", "getApplicationContext, Throwable: " + e.toString());
        }
        return context;
    }


    public static boolean isExternalStorageReadOnly() {
        try {
            String state = Environment.getExternalStorageState();
            // True only for the mounted-read-only state; a writable mount returns false here.
            if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                return true;
            }
        } catch (Throwable e) {
            Log.e("ContextUtil", "isExternalStorageReadOnly, Throwable: " + e.toString());
        }
        return false;
    }

    public static boolean isExternalStorageAvailable() {
        try {
            String state = Environment.getExternalStorageState();
            // True only for a read-write mount; a read-only mount counts as unavailable.
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                return true;
            }
        } catch (Throwable e) {
            Log.e("ContextUtil", "isExternalStorageAvailable, Throwable: " + e.toString());
        }
        return false;
    }

    public static String getExternalStoragePath() {
        String externalStoragePath = "";
        try {
            // Returns an empty string if the directory cannot be resolved.
            externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        } catch (Throwable e) {
            Log.e("ContextUtil", "isExternalStorageAvailable, Throwable: " + e.toString());
        }
        return externalStoragePath;
    }

    public static String getDownloadCachePath() {
        String downloadCachePath = "";
        try {
            downloadCachePath = Environment.getDownloadCacheDirectory().getAbsolutePath();
        } catch (Throwable e) {
            Log.e("ContextUtil", "isExternalStorageAvailable, Throwable: " + e.toString());
        }
        return downloadCachePath;
    }
}
