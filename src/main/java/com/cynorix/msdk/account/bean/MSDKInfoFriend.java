package com.cynorix.msdk.account.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One friend entry. InfoName reads name, InfoAvatar reads picture, and the ID key is open_id with
 * an underscore.
 */
public class MSDKInfoFriend implements Serializable {
    @SerializedName(value = "InfoOpenID", alternate = {"open_id"})
    public String InfoOpenID;

    @SerializedName(value = "InfoName", alternate = {"name"})
    public String InfoName;

    @SerializedName(value = "InfoAvatar", alternate = {"picture"})
    public String InfoAvatar;

    @Override
    public String toString() {
        return "MSDKInfoFriend{" +
                "InfoOpenID='" + InfoOpenID + '\'' +
                ", InfoName='" + InfoName + '\'' +
                ", InfoAvatar='" + InfoAvatar + '\'' +
                '}';
    }
}
