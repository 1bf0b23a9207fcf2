package com.cynorix.msdk.account.bean;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MSDKInfoFriendResult implements Serializable, IToJson {
    public String thirdParty;
    public int resultCode;
    public String resultMessage;

    /**
     * Read from either friends or list, but toJson writes it back only as friends.
     */
    @SerializedName(value = "friends", alternate = {"list"})
    public MSDKInfoFriend[] friends;

    @Override
    public String toJson() {
        return new Gson().toJson(this);
    }


    /**
     * Returns null on malformed JSON and on null or empty input.
     */
    public static MSDKInfoFriendResult convertToObject(String rawJson) {
        MSDKInfoFriendResult resultObject = null;
        try {
            resultObject = new Gson().fromJson(rawJson, MSDKInfoFriendResult.class);
            return resultObject;
        } catch (Exception ex) {
            return null;
        }
    }
}
