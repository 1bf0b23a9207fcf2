package com.cynorix.msdk.account.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Reads nick_name and openid or the camelCase names. Here openid has no underscore, unlike open_id
 * in the Discord and Tiktok types.
 */
public class MSDKInfoApple implements Serializable {
    @SerializedName(value = "InfoNickName", alternate = {"nick_name"})
    public String InfoNickName;

    @SerializedName(value = "InfoOpenID", alternate = {"openid"})
    public String InfoOpenID;

    @Override
    public String toString() {
        return "MSDKInfoApple{" +
                "InfoNickName='" + InfoNickName + '\'' +
                ", InfoOpenID='" + InfoOpenID + '\'' +
                '}';
    }
}
