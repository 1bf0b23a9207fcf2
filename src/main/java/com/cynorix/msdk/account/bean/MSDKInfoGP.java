package com.cynorix.msdk.account.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The ID key is openid, without an underscore. Missing keys leave the fields null.
 */
public class MSDKInfoGP implements Serializable {
    @SerializedName(value = "InfoEmail", alternate = {"email"})
    public String InfoEmail;

    @SerializedName(value = "InfoOpenID", alternate = {"openid"})
    public String InfoOpenID;

    @Override
    public String toString() {
        return "MSDKInfoGP{" +
                "InfoEmail='" + InfoEmail + '\'' +
                ", InfoOpenID='" + InfoOpenID + '\'' +
                '}';
    }
}
