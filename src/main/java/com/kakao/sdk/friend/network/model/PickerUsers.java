package com.kakao.sdk.friend.network.model;

/**
 * The users picked in the friend picker, as the server answers them.
 */
public final class PickerUsers {
}
