/*
 * Turns the install referrer client's listener-based connection into a single callback. The client
 * is built per call and lives only inside its listener. Every path that gets a setup answer ends
 * the connection through endConnection before notifying the callback. endConnection swallows its
 * own errors, so cleanup never keeps the callback from being called.
 */
package com.cynorix.msdk.core.util;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import org.json.JSONObject;

public class InstallReferrerUtil extends BaseUtil {
    private static final String TAG = "InstallReferrerUtil";

    /**
     * Connects to the Play Store's install referrer service and reads the referrer once. On
     * success the details go to the callback as JSON (install_referrer,
     * referrer_click_timestamp_seconds, install_begin_timestamp_seconds, google_play_instant);
     * any other setup answer, a lost connection before the answer or an error is a failed read.
     * The connection is closed after the answer.
     */
    public static void startConnection(final InstallReferrerInfoCallback callback) {
        try {
            final InstallReferrerClient client = InstallReferrerClient.newBuilder(getContext()).build();
            client.startConnection(new InstallReferrerStateListener() {
                // Set as soon as setup finishes, so a disconnect that follows a handled answer
                // does not report a second failure.
                private boolean answered = false;

                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    answered = true;
                    // Every code other than OK, for example when the service is unavailable, is
                    // reported as a plain failure; only the debug log keeps the code itself.
                    if (responseCode != InstallReferrerClient.InstallReferrerResponse.OK) {
                        MSDKLogD(TAG, "onInstallReferrerSetupFinished: " + responseCode);
                        endConnection(client);
                        callback.onInstallReferrerReadFailed();
                        return;
                    }
                    String json;
                    try {
                        ReferrerDetails details = client.getInstallReferrer();
                        JSONObject object = new JSONObject();
                        // JSONObject.put with a null value removes the key, so a null referrer
                        // string leaves install_referrer out of the JSON instead of writing null.
                        object.put("install_referrer", details.getInstallReferrer());
                        // The two timestamps go in as JSON numbers in seconds, and
                        // google_play_instant goes in as a boolean.
                        object.put("referrer_click_timestamp_seconds", details.getReferrerClickTimestampSeconds());
                        object.put("install_begin_timestamp_seconds", details.getInstallBeginTimestampSeconds());
                        object.put("google_play_instant", details.getGooglePlayInstantParam());
                        json = object.toString();
                    } catch (Throwable e) {
                        MSDKLogE(TAG, "getInstallReferrer: " + e);
                        endConnection(client);
                        callback.onInstallReferrerReadFailed();
                        return;
                    }
                    endConnection(client);
                    callback.onInstallReferrerReadSuccess(json);
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                    // A disconnect before any setup answer is the only failure path that does not
                    // call endConnection.
                    if (!answered) {
                        answered = true;
                        callback.onInstallReferrerReadFailed();
                    }
                }
            });
        } catch (Throwable e) {
            MSDKLogE(TAG, "startConnection: " + e);
            callback.onInstallReferrerReadFailed();
        }
    }

    private static void endConnection(InstallReferrerClient client) {
        try {
            client.endConnection();
        } catch (Throwable e) {
            MSDKLogE(TAG, "endConnection: " + e);
        }
    }
}
