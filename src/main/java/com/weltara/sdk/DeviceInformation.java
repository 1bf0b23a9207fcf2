/*
 * Gathers build, CPU, memory, screen and locale facts into one map and sends it once per process
 * as a MUF report. Init is static and synchronized, and its flag makes every call after the first
 * return at once.
 */
package com.weltara.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.Locale;

/**
 * The device's fixed facts for the launch log. Each activity of the game calls Init first thing in
 * onCreate; the first call of the process reports the facts through SDKReportClient.MUFSend under
 * "DeviceInformation", later calls do nothing.
 */
public class DeviceInformation {
    private static final String TAG = "DeviceInformation";

    private static boolean mIsReported = false;

    public static synchronized void Init(Context context, Activity activity) {
        if (mIsReported) {
            return;
        }
        // Set before the facts are gathered, so a call that fails part way is not tried again.
        mIsReported = true;

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("manufacturer", Build.MANUFACTURER);
        params.put("model", Build.MODEL);
        params.put("android", Build.VERSION.RELEASE);
        params.put("sdkInt", String.valueOf(Build.VERSION.SDK_INT));
        params.put("abi", Utile.getABI());
        params.put("cpu", Utile.GetCPU());
        params.put("cores", String.valueOf(Runtime.getRuntime().availableProcessors()));
        // Converts bytes to whole megabytes, truncated: 3,221,225,472 bytes gives 3072, and a
        // failed query gives 0.
        params.put("totalMemMB", String.valueOf(Utile.GetMemoryInfo(activity).totalMem / (1024 * 1024)));
        try {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            params.put("screen", metrics.widthPixels + "x" + metrics.heightPixels);
            params.put("density", String.valueOf(metrics.density));
        } catch (Throwable e) {
            if (Utile.isDebug()) Utile.LogError(TAG, "Init, DisplayMetrics Throwable: " + e.toString());
        }
        params.put("locale", Locale.getDefault().toString());
        // MUFSend consumes this entry: these four keys lead the report and the rest follow sorted.
        params.put("rank", "manufacturer,model,android,sdkInt");
        SDKReportClient.MUFSend("DeviceInformation", params);
    }
}
