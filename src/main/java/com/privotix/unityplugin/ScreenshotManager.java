/*
 * Exposes static entry points that Unity calls to configure and drive the single
 * ScreenshotListener, and relays its results back to a Unity GameObject through UnitySendMessage.
 * SetCallback names the target object and may supply the copy path; StartListen then registers
 * with UnityPlayer.currentActivity and forwards Media-change text to the object's
 * OnMediaContentChanged method and screenshot results to its OnScreenshot method. Messages are
 * sent only while Utile.isAppInForeground reports true and a non-empty object name is set.
 */
package com.privotix.unityplugin;

import com.weltara.sdk.Utile;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

import org.json.JSONObject;

/**
 * 截图管理器,监听截图
 */
public final class ScreenshotManager {
    private static final String TAG = "ScreenshotManager";
    /**
     * 是否开启debug日志
     */
    private static boolean mDebug = false;

    /**
     * Unity的GameObject名称
     */
    private static String mGameObjectName = "";

    /**
     * 设置是否开启Debug日志
     * 
     * @param enabled true表示打开,false表示关闭
     */
    public static void SetDebug(boolean enabled) {
        mDebug = enabled;

        ScreenshotListener.getInstance().setDebug(enabled);
    }

    /**
     * 参数设置
     * 
     * @param gameObjectName 当前GameObject名称
     * @param parametersJson 参数Json格式
     * 
     * <pre>
     *    {
     *       "savePath" : 截图文件拷贝保存路径
     *    }
     * </pre>
     */
    public static void SetCallback(String gameObjectName, String parametersJson) {
        // A null name keeps the previous one, so a later call can change the copy path without
        // renaming the target.
        if (gameObjectName != null) {
            mGameObjectName = gameObjectName;
        }

        try {
            JSONObject jsToMap = new JSONObject(parametersJson);
            Map<String, Object> jsonValues = Utils.jsonToMap(jsToMap);

            // A missing savePath leaves the copy path untouched; a non-string value fails the cast
            // and, like invalid JSON, is caught and only logged.
            if (jsonValues.containsKey("savePath")) {
                String savePath = (String) jsonValues.get("savePath");
                ScreenshotListener.getInstance().setCopyFilePath(savePath);
            }
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogWarn(TAG, "SetCallback, exception: " + e.toString());
            }
        }

        if (mDebug) {
            Utile.LogDebug(TAG, "SetCallback, gameObjectName: " + mGameObjectName + ", parametersJson: " + parametersJson);
        }
    }

    /**
     * 添加截屏文件过滤关键字-小写后的文件路径包含某个关键字时,就会产生截图事件
     * 
     * @param keyword 要添加的关键字(如果为null或者空字符串,则无效)
     */
    public static void AddKeyword(String keyword) {
        ScreenshotListener.getInstance().addKeyword(keyword);
    }

    /**
     * 移除截屏文件过滤关键字-移除之前已经设置的关键字
     * 
     * @param keyword 要移除的关键字(如果为null或者空字符串,则无效)
     */
    public static void RemoveKeyword(String keyword) {
        ScreenshotListener.getInstance().removeKeyword(keyword);
    }

    /**
     * 开始监听截屏
     * 
     * @param parametersJson 参数Json格式(仅输出到日志)
     */
    public static void StartListen(String parametersJson) {
        if (mDebug) {
            Utile.LogDebug(TAG, "StartListen, parametersJson: " + parametersJson);
        }

        // Both callbacks run on the listener's worker thread, or on whatever thread calls Redo.
        ScreenshotListener.getInstance().startListen(UnityPlayer.currentActivity,
            new ScreenshotListener.MediaContentChangedCallback() {
                @Override
                public void onNotify(String value) {
                    if (mDebug) {
                        Utile.LogDebug(TAG, "startListen, MediaContentChangedCallback: " + value);
                    }

                    // Messages are skipped when the activity is not in the foreground or
                    // SetCallback has not set a name; the OnScreenshot branch below applies the
                    // same test.
                    if (Utile.isAppInForeground(UnityPlayer.currentActivity, UnityPlayer.currentActivity.getPackageName())
                            && mGameObjectName != null && !mGameObjectName.isEmpty()) {
                        UnityPlayer.UnitySendMessage(mGameObjectName, "OnMediaContentChanged", value);
                    }
                }
            },
            new ScreenshotListener.ScreenshotCallback() {
                @Override
                public void onNotify(String filePath) {
                    if (mDebug) {
                        Utile.LogDebug(TAG, "startListen, ScreenshotCallback: " + filePath);
                    }

                    if (Utile.isAppInForeground(UnityPlayer.currentActivity, UnityPlayer.currentActivity.getPackageName())
                            && mGameObjectName != null && !mGameObjectName.isEmpty()) {
                        UnityPlayer.UnitySendMessage(mGameObjectName, "OnScreenshot", filePath);
                    }
                }
            });
    }

    /**
     * 停止监听截图事件
     */
    public static void StopListen() {
        if (mDebug) {
            Utile.LogDebug(TAG, "StopListen");
        }

        ScreenshotListener.getInstance().stopListen();
    }

    /**
     * 获取最近一次截屏回调的值
     */
    public static String GetFilePath() {
        // Returns the fixed marker from the last detected screenshot, or an empty string before
        // any.
        return ScreenshotListener.getInstance().getFilePath();
    }

    /**
     * 重新处理最近一次通知的uri
     */
    public static void Redo() {
        // The media query runs synchronously on the calling thread.
        ScreenshotListener.getInstance().redo();
    }
}
