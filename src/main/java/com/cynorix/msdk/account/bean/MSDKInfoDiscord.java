package com.cynorix.msdk.account.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Reads open_id with an underscore. Every field is a String and stays null when its key is
 * missing.
 */
public class MSDKInfoDiscord implements Serializable {
    @SerializedName(value = "InfoUserName", alternate = {"username"})
    public String InfoUserName;

    @SerializedName(value = "InfoOpenID", alternate = {"open_id"})
    public String InfoOpenID;

    @SerializedName(value = "InfoEmail", alternate = {"email"})
    public String InfoEmail;

    @SerializedName(value = "InfoAvatar", alternate = {"avatar"})
    public String InfoAvatar;

    @Override
    public String toString() {
        return "MSDKInfoDiscord{" +
                "InfoUserName='" + InfoUserName + '\'' +
                ", InfoOpenID='" + InfoOpenID + '\'' +
                ", InfoEmail='" + InfoEmail + '\'' +
                ", InfoAvatar='" + InfoAvatar + '\'' +
                '}';
    }
}
