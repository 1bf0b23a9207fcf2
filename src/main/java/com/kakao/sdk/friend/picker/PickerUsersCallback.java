/*
 * Forwards the result of a picker users request to the caller's callback as PickerUsers, leaving
 * the error unchanged.
 */
package com.kakao.sdk.friend.picker;

import com.kakao.sdk.friend.network.model.PickerUsers;
import com.kakao.sdk.network.ApiCallback;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class PickerUsersCallback extends ApiCallback {
    public final Function2<PickerUsers, Throwable, Unit> callback;

    public PickerUsersCallback(Function2<? super PickerUsers, ? super Throwable, Unit> callback) {
        super(false);
        this.callback = (Function2<PickerUsers, Throwable, Unit>) callback;
    }

    @Override
    public final void onComplete(Object result, Throwable error) {
        // A null result stays null, while any other type fails the cast with ClassCastException
        // before the callback is reached.
        final PickerUsers users = (PickerUsers) result;
        callback.invoke(users, error);
    }
}
