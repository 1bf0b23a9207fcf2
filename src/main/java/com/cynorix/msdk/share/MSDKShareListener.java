package com.cynorix.msdk.share;

/**
 * Failure codes seen in the manager: -1 when the app is not installed, 301 when an exception is
 * caught, and otherwise the platform's own code.
 */
public interface MSDKShareListener {
    /**
     * 分享成功的回调
     */
    void onShareSuccess();

    /**
     * 分享失败的回调
     *
     * @param code  错误码
     * @param msg   错误信息
     */
    void onShareFailed(int code, String msg);

    /**
     * 分享取消的回调
     */
    void onShareCancel();
}
