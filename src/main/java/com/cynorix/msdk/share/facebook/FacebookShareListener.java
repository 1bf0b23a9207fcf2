/*
 * Callbacks that report a Facebook share's success, its cancellation, or an error code with a
 * message.
 */
package com.cynorix.msdk.share.facebook;

public interface FacebookShareListener {
    void onShareSuccess();
    void onShareCancel();
    void onShareError(int errorCode, String errorMsg);
}
