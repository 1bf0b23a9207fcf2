/*
 * Decides whether the running process is the main one by checking whether its name contains the
 * marker CP_MAIN_PROCESS, and caches the resolved name in a static field. getCurrentProcessName
 * tries three sources in order and keeps the first non-empty one: Application.getProcessName on
 * API 28 and up, a reflective call to ActivityThread.currentProcessName, and finally the
 * ActivityManager entry whose pid matches this process. The context and the logging helpers are
 * inherited from BaseUtil.
 */
package com.cynorix.msdk.core.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.List;

public class ProcessUtil extends BaseUtil {
    private static final String TAG = "ProcessUtil";

    /**
     * Matched as a substring, so any process name containing this text counts as main.
     */
    private static final String CP_MAIN_PROCESS = "UnityKillsMe";

    /**
     * Set only by getCurrentProcessName. An empty or null result leaves it empty, and the next
     * isMainProcess call retries the whole lookup.
     */
    private static String currentProcessName;

    /**
     * Returns false when none of the three sources resolves a name.
     */
    public static boolean isMainProcess() {
        if (TextUtils.isEmpty(currentProcessName)) {
            currentProcessName = getCurrentProcessName();
        }
        MSDKLogD(TAG, "isMainProcess: " + currentProcessName);
        if (!TextUtils.isEmpty(currentProcessName)) {
            return currentProcessName.contains(CP_MAIN_PROCESS);
        }
        return false;
    }

    /**
     * Each fallback assigns its result to the cache field, so a later source only runs when every
     * earlier one produced null or empty.
     */
    private static String getCurrentProcessName() {
        if (!TextUtils.isEmpty(currentProcessName)) {
            return currentProcessName;
        }
        //   Application#getProcessName methods
        currentProcessName = getCurrentProcessNameByApplication();
        if (!TextUtils.isEmpty(currentProcessName)) {
            return currentProcessName;
        }
        //ActivityThread methods
        currentProcessName = getCurrentProcessNameByActivityThread();
        if (!TextUtils.isEmpty(currentProcessName)) {
            return currentProcessName;
        }
        //ActivityManager methods
        currentProcessName = getCurrentProcessNameByAM();
        return currentProcessName;
    }


    /**
     * Returns null when there is no context, no ActivityManager, no process list, no entry
     * matching this pid, or when anything throws.
     */
    public static String getCurrentProcessNameByAM() {
        MSDKLogD(TAG, "getCurrentProcessNameByAM: ");
        if (getContext() == null) {
            return null;
        }

        try {
            int myPid = android.os.Process.myPid();

            ActivityManager manager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
            if (manager == null) {
                return null;
            }
            List<ActivityManager.RunningAppProcessInfo> processInfos = manager.getRunningAppProcesses();
            if (processInfos == null) {
                return null;
            }
            for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
                if (processInfo.pid == myPid) {
                    return processInfo.processName;
                }
            }

            return null;
        } catch (Throwable e) {
            return null;
        }
    }

    public static String getCurrentProcessNameByActivityThread() {
        MSDKLogD(TAG, "getCurrentProcessNameByActivityThread: ");
        String processName = null;
        try {
            // Passing false loads the class without running its static initializer. Because the
            // method is static, invoke takes a null receiver.
            Class<?> local = Class.forName("android.app.ActivityThread", false, Application.class.getClassLoader());
            Method method = local.getDeclaredMethod("currentProcessName");
            method.setAccessible(true);
            Object temp = method.invoke(null);
            // The instanceof check also rejects a null return, so processName stays null.
            if (temp instanceof String) {
                processName = (String) temp;
            }

        } catch (Throwable e) {
        }

        return processName;
    }

    public static String getCurrentProcessNameByApplication() {
        MSDKLogD(TAG, "getCurrentProcessNameByApplication: ");
        // Application.getProcessName exists only from API 28, the P release. Older versions return
        // null so the caller moves on to the next source.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        return null;
    }

}
