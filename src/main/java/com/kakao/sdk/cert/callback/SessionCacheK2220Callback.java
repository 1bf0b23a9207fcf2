/*
 * Receives the outcome of a K2220 session request. When a SessionInfo arrives, it is cached in
 * CertSessionManager's in-memory map and saved to appCache as JSON before the session and error go
 * to the caller's callback, so the callback can already read the stored session.
 */
package com.kakao.sdk.cert.callback;

import com.kakao.sdk.auth.model.CertType;
import com.kakao.sdk.cert.CertSessionManager;
import com.kakao.sdk.cert.model.SessionInfo;
import com.kakao.sdk.common.util.KakaoJson;
import com.kakao.sdk.network.ApiCallback;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class SessionCacheK2220Callback extends ApiCallback {
    public final CertSessionManager store;
    public final Function2<SessionInfo, Throwable, Unit> callback;

    public SessionCacheK2220Callback(CertSessionManager store, Function2<? super SessionInfo, ? super Throwable, Unit> callback) {
        super(false);
        this.store = store;
        this.callback = (Function2<SessionInfo, Throwable, Unit>) callback;
    }

    @Override
    public final void onComplete(Object result, Throwable error) {
        // The untyped result is cast here; any value other than a SessionInfo or null throws
        // ClassCastException before the callback runs.
        final SessionInfo session = (SessionInfo) result;
        if (session != null) {
            // Keep the session in memory and persist it as JSON
            store.sessionCache.put(CertType.K2220.getValue(), session);
            store.appCache.putString(
                CertSessionManager.Companion.storageKey(CertType.K2220), KakaoJson.INSTANCE.toJson(session))
                .commit();
        }

        // Runs on every completion, including a null session, and passes the error on unchanged.
        callback.invoke(session, error);
    }
}
