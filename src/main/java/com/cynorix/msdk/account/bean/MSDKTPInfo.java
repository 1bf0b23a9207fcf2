package com.cynorix.msdk.account.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One third-party entry per platform. InfoPlatform is an int and stays 0 when platform is missing.
 */
public class MSDKTPInfo implements Serializable {
    @SerializedName(value = "InfoPlatform", alternate = {"platform"})
    public int InfoPlatform;
    /**
     * Written as InfoOpenId, with a lower-case d, unlike the InfoOpenID keys of the other info
     * types.
     */
    @SerializedName(value = "InfoOpenId", alternate = {"open_id"})
    public String InfoOpenId;
    @SerializedName(value = "InfoUserName", alternate = {"username"})
    public String InfoUserName;
    @SerializedName(value = "InfoEmail", alternate = {"email"})
    public String InfoEmail;
    @SerializedName(value = "InfoAvatar", alternate = {"avatar"})
    public String InfoAvatar;
    /**
     * Both times are ints, taken as given and left 0 when absent.
     */
    @SerializedName(value = "InfoLastAuthTime", alternate = {"last_authorization_time"})
    public int InfoLastAuthTime;
    @SerializedName(value = "InfoCreateTime", alternate = {"create_time"})
    public int InfoCreateTime;


    @Override
    public String toString() {
        return "MSDKTPInfo{" +
                "InfoPlatform='" + InfoPlatform + '\'' +
                ", InfoOpenId='" + InfoOpenId + '\'' +
                ", InfoUserName='" + InfoUserName + '\'' +
                ", InfoEmail='" + InfoEmail + '\'' +
                ", InfoAvatar='" + InfoAvatar + '\'' +
                ", InfoLastAuthTime=" + InfoLastAuthTime +
                ", InfoCreateTime=" + InfoCreateTime +
                '}';
    }
}
