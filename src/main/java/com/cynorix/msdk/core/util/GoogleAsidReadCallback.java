/*
 * Receives the three outcomes of an app set id read: the id, an exception, or cancellation.
 */
package com.cynorix.msdk.core.util;

/**
 * Outcome of GoogleAsidUtil.getPlayAsid: exactly one method is called per read.
 */
public interface GoogleAsidReadCallback {

    void onGoogleAsidReadSuccess(String asId);

    void onGoogleAsidReadFailed(Exception exception);

    void onGoogleAsidReadCancel();
}
