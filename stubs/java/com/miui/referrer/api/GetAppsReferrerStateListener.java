// Stands for Xiaomi's GetApps install-referrer client library (com.miui.referrer, not served by
// the registry), which AppsFlyer uses when it is present: the listener AppsFlyer hands to
// startConnection.
package com.miui.referrer.api;

public interface GetAppsReferrerStateListener {
    void onGetAppsReferrerSetupFinished(int responseCode);

    void onGetAppsServiceDisconnected();
}
