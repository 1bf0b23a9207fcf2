/*
 * Passes the outcome of a sign status request straight to the caller's two-argument callback, with
 * no caching or changes.
 */
package com.kakao.sdk.cert.callback;

import com.kakao.sdk.cert.model.SignStatusInfo;
import com.kakao.sdk.network.ApiCallback;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class SignStatusCallback extends ApiCallback<SignStatusInfo> {
    public final Function2<SignStatusInfo, Throwable, Unit> callback;

    public SignStatusCallback(Function2<? super SignStatusInfo, ? super Throwable, Unit> callback) {
        super(false);
        // The cast only narrows the wildcard types; the same function object is kept and invoked
        // with a SignStatusInfo and a Throwable.
        this.callback = (Function2<SignStatusInfo, Throwable, Unit>) callback;
    }

    @Override
    public final void onComplete(SignStatusInfo result, Throwable error) {
        // The callback can get a null status together with the error.
        callback.invoke(result, error);
    }
}
