/*
 * Reports a local push outcome: result text on success, an integer code on failure.
 */
package com.cynorix.msdk.localpush.callback;

public interface ILocalPushCallback {
    public void onSuccess(String resultInfo);
    public void onFail(int resultCode);
}
