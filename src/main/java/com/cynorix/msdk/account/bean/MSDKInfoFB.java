package com.cynorix.msdk.account.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The avatar is read from the picture key. The ID is read from openid, without an underscore.
 */
public class MSDKInfoFB implements Serializable {
    @SerializedName(value = "InfoEmail", alternate = {"email"})
    public String InfoEmail;

    @SerializedName(value = "InfoOpenID", alternate = {"openid"})
    public String InfoOpenID;

    @SerializedName(value = "InfoAvatar", alternate = {"picture"})
    public String InfoAvatar;

    @SerializedName(value = "InfoShortName", alternate = {"short_name"})
    public String InfoShortName;

    @Override
    public String toString() {
        return "MSDKInfoFB{" +
                "InfoEmail='" + InfoEmail + '\'' +
                ", InfoOpenID='" + InfoOpenID + '\'' +
                ", InfoAvatar='" + InfoAvatar + '\'' +
                ", InfoShortName='" + InfoShortName + '\'' +
                '}';
    }
}
