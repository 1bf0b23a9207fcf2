package com.cynorix.msdk.account.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The IDs come from open_id and union_id, with underscores, and display_name fills
 * InfoDisplayName.
 */
public class MSDKInfoTiktok implements Serializable {
    @SerializedName(value = "InfoDisplayName", alternate = {"display_name"})
    public String InfoDisplayName;

    @SerializedName(value = "InfoOpenID", alternate = {"open_id"})
    public String InfoOpenID;

    @SerializedName(value = "InfoUnionID", alternate = {"union_id"})
    public String InfoUnionID;

    @Override
    public String toString() {
        return "MSDKInfoTiktok{" +
                "InfoDisplayName='" + InfoDisplayName + '\'' +
                ", InfoOpenID='" + InfoOpenID + '\'' +
                ", InfoUnionID='" + InfoUnionID + '\'' +
                '}';
    }
}
