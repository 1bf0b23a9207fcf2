/*
 * Implements Kotlin's two-argument function type, so it can be passed wherever a (status, error)
 * lambda is expected, and reports back through the calling activity.
 */
package com.kakao.sdk.cert.callback;

import android.os.Bundle;
import android.os.ResultReceiver;

import com.kakao.sdk.cert.CertServiceHandlerActivity;
import com.kakao.sdk.cert.model.SignStatusInfo;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Ends the sign status request: the status goes to the activity's receiver as its result, an error
 * goes to the same receiver under the error code, and the activity finishes either way.
 */
public final class ActivityCallback implements Function2<SignStatusInfo, Throwable, Unit> {
    public final CertServiceHandlerActivity activity;

    public ActivityCallback(CertServiceHandlerActivity activity) {
        this.activity = activity;
    }

    @Override
    @SuppressWarnings("deprecation")
    public Unit invoke(SignStatusInfo statusInfo, Throwable error) {
        // A null error counts as success even when statusInfo is null as well.
        if (error == null) {
            CertServiceHandlerActivity.Companion.sendResult(activity, statusInfo);
        } else {
            // The receiver sits in the bundle the activity was started with.
            Bundle bundle = activity.getIntent().getBundleExtra("key.bundle");
            ResultReceiver receiver = bundle == null ? null : (ResultReceiver) bundle.getParcelable("key.result.receiver");
            // Without the bundle or the receiver the error is dropped silently; the activity still
            // finishes below.
            if (receiver != null) {
                Bundle data = new Bundle();
                // A Throwable is Serializable, so the whole exception, its cause included, travels
                // in the result bundle.
                data.putSerializable(CertServiceHandlerActivity.KEY_EXCEPTION, error);
                receiver.send(CertServiceHandlerActivity.RESULT_ERROR, data);
            }
        }
        activity.finish();
        // Function2 must return a value; Unit.INSTANCE is the Kotlin unit value the interface
        // declares.
        return Unit.INSTANCE;
    }
}
