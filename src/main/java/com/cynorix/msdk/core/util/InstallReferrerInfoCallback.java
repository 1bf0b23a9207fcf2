/*
 * Receives the install referrer read: a JSON string on success, or a bare failure signal.
 */
package com.cynorix.msdk.core.util;

/**
 * Outcome of InstallReferrerUtil.startConnection: exactly one method is called per connection.
 */
public interface InstallReferrerInfoCallback {

    void onInstallReferrerReadSuccess(String stInstallReferrerJson);

    void onInstallReferrerReadFailed();
}
