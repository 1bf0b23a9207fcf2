/*
 * Callbacks through which ShareTiktok reports a TikTok share's cancel, success or failure.
 */
package com.cynorix.msdk.share.tiktok;

public interface TiktokShareListener {

    /**
     * 分享取消
     */
    void onShareCancel();

    /**
     * 分享成功
     */
    void onShareSuccess();

    /**
     * 分享失败
     */
    void onShareFailed(int errCode, String errMsg);
}
