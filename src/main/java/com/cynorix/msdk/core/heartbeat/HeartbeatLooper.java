/*
 * Runs a repeating heartbeat on the main thread. startLoop schedules mTask after one interval, and
 * each run reposts itself until stopLoop removes it. Each run does these steps in order: the
 * native heartbeat, a re-upload of failed data reports, a retry of stored AWS logs, then
 * reflective calls to loopAccountSign and loopAiHelp on two optional manager classes. The manager
 * objects found by reflection are cached in static fields, so every HeartbeatLooper instance
 * shares them.
 */
package com.cynorix.msdk.core.heartbeat;

import android.os.Handler;
import android.os.Looper;

import com.cynorix.msdk.core.datareport.DataReportManager;
import com.cynorix.msdk.core.network.AWSNetworkManager;
import com.cynorix.msdk.core.util.BaseUtil;

import java.lang.reflect.Method;

public class HeartbeatLooper {
    /**
     * Used directly as milliseconds by postDelayed until setTimeInterval replaces it with seconds
     * times 1000.
     */
    private static final long TIME_INTERVAL_DEFAULT = 60;

    private static final String TAG = "HeartbeatLooper";

    private Handler mHandler;
    private long timeInterval;
    /**
     * Filled on the first successful lookup and kept for the life of the process, so later ticks
     * skip getInstance and only look up the method.
     */
    private static Object didManagerObject = null;
    private static Object aiHelpManagerObject = null;

    {
        timeInterval = TIME_INTERVAL_DEFAULT;
        // Binds to the main Looper, so every heartbeat runs on the main thread whichever thread
        // builds this object.
        mHandler = new Handler(Looper.getMainLooper());
    }

    //定时任务
    private Runnable mTask = new Runnable() {
        @Override
        public void run() {
            // The repost is the last step inside this try, so a throw from any earlier step skips
            // it and heartbeats stop until startLoop is called again.
            try {
                BaseUtil.MSDKLogD(TAG, "on heartbeat");
                HeartbeatLooper.nativeOnHeartbeat();
                // 补传失败原因为http请求失败的上报
                DataReportManager.getInstance().reUploadData();
                //上报aws日志
                AWSNetworkManager.getInstance().retry();
                //心跳特定处理
                loopAccountSign();
                loopAiHelp();
                //重复遍历任务
                mHandler.postDelayed(this, timeInterval);
            }catch (Throwable e){
                e.printStackTrace();
            }
        }
    };

    /**
     * For example, 30 becomes 30000 ms. A loop that is already running picks up the new value at
     * its next repost.
     */
    public void setTimeInterval(long second) {
        BaseUtil.MSDKLogD(TAG, "setTimeInterval: " + second);
        // 传入的单位为秒，需要转毫秒
        timeInterval = second * 1000;
    }

    //开始定时器
    public void startLoop() {
        BaseUtil.MSDKLogD(TAG, "startLoop: ");
        // The first heartbeat fires after one interval, not at once. Each call posts another copy
        // of mTask.
        mHandler.postDelayed(mTask, timeInterval);
    }

    //关闭定时器
    public void stopLoop() {
        BaseUtil.MSDKLogD(TAG, "stopLoop: ");
        // Removes every pending post of mTask, so no further heartbeat fires unless startLoop is
        // called again.
        mHandler.removeCallbacks(mTask);
    }

    /**
     * If the class or either method is absent, the exception is swallowed and the tick carries on.
     * When getInstance yields null, a fresh instance from the no-arg constructor is cached
     * instead.
     */
    public void loopAccountSign() {
        try {
            Class clazzDidManager = Class.forName("com.cynorix.msdk.DidManager");
            if(didManagerObject == null) {
                Method methodGetInstance = clazzDidManager.getDeclaredMethod("getInstance");
                if (methodGetInstance != null) {
                    didManagerObject = methodGetInstance.invoke(clazzDidManager);
                }
                if (didManagerObject == null) {
                    didManagerObject = clazzDidManager.newInstance();
                }
            }
            if(didManagerObject != null) {
                Method methodLoopAccountSign = clazzDidManager.getMethod("loopAccountSign");
                if(methodLoopAccountSign != null) {
                    methodLoopAccountSign.invoke(didManagerObject);
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Uses the same lookup-and-cache pattern as loopAccountSign, against a different class and a
     * method named loopAiHelp.
     */
    public void loopAiHelp() {
        try {
            Class clazzAiHelpManager = Class.forName("com.cynorix.msdk.elva.MSDKElvaManager");
            if(aiHelpManagerObject == null) {
                Method methodGetInstance = clazzAiHelpManager.getDeclaredMethod("getInstance");
                if (methodGetInstance != null) {
                    aiHelpManagerObject = methodGetInstance.invoke(clazzAiHelpManager);
                }
                if (aiHelpManagerObject == null) {
                    aiHelpManagerObject = clazzAiHelpManager.newInstance();
                }
            }
            if(aiHelpManagerObject != null) {
                Method methodLoopAiHelp = clazzAiHelpManager.getMethod("loopAiHelp");
                if(methodLoopAiHelp != null) {
                    methodLoopAiHelp.invoke(aiHelpManagerObject);
                }
            }
        } catch (Throwable e) {
        }
    }

    private static native void nativeOnHeartbeat();
}
