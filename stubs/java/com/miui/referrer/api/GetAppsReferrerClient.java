// Stands for Xiaomi's GetApps install-referrer client library (com.miui.referrer, not served by
// the registry), which AppsFlyer uses when it is present. The referrer service lives in the
// GetApps store app; this host has no way to bind it, so a connection always ends with
// onGetAppsServiceDisconnected and the client never becomes ready.
package com.miui.referrer.api;

import android.content.Context;

public class GetAppsReferrerClient {
    /** Kotlin's companion object of the library: GetAppsReferrerClient.Companion.newBuilder(context). */
    public static final Companion Companion = new Companion();

    public static final class Companion {
        public Builder newBuilder(Context context) {
            return new Builder(context);
        }
    }

    public static final class Builder {
        Builder(Context context) {
        }

        public GetAppsReferrerClient build() {
            return new GetAppsReferrerClient();
        }
    }

    private boolean ready = false;

    public void startConnection(GetAppsReferrerStateListener listener) {
        ready = false;
        listener.onGetAppsServiceDisconnected();
    }

    public boolean isReady() {
        return ready;
    }

    public GetAppsReferrerDetails getInstallReferrer() {
        throw new IllegalStateException("not connected to the GetApps referrer service");
    }

    public void endConnection() {
        ready = false;
    }
}
