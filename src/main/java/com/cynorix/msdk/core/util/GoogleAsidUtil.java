/*
 * Starts an app set id read on Play services and routes the task's success, failure and cancel
 * outcomes one-to-one onto the callback.
 */
package com.cynorix.msdk.core.util;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.Task;

public class GoogleAsidUtil extends BaseUtil {
    private static final String TAG = "GoogleAsidUtil";

    /**
     * Asks Play services for the app set id. The answer comes back asynchronously through the
     * callback; a failure to start the read is reported as a failed read.
     */
    public static void getPlayAsid(final GoogleAsidReadCallback callback) {
        try {
            Task<AppSetIdInfo> task = AppSet.getClient(getContext()).getAppSetIdInfo();
            // Listeners added without an executor run on the main thread, even when the task has
            // already finished by the time they are attached.
            task.addOnSuccessListener(info -> callback.onGoogleAsidReadSuccess(info.getId()));
            task.addOnFailureListener(callback::onGoogleAsidReadFailed);
            task.addOnCanceledListener(callback::onGoogleAsidReadCancel);
        } catch (Exception e) {
            MSDKLogE(TAG, "getPlayAsid: " + e);
            callback.onGoogleAsidReadFailed(e);
        }
    }
}
