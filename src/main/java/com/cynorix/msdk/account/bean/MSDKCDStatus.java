package com.cynorix.msdk.account.bean;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Only the keys state and period_left are read, with no alternates, and toJson writes the same two
 * keys.
 */
public class MSDKCDStatus implements Serializable, IToJson {
    @SerializedName(value = "state")
    public int state;
    /**
     * Stays 0 when the key is missing, because Gson keeps the initializer set by the no-argument
     * constructor.
     */
    @SerializedName(value = "period_left")
    public int period_left = 0;

    public static MSDKCDStatus convertToObject(String rawJson) {
        MSDKCDStatus resultObject = null;
        try {
            resultObject = new Gson().fromJson(rawJson, MSDKCDStatus.class);
            return resultObject;
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "MSDKCDStatus{" +
                "state=" + state +
                ", period_left=" + period_left +
                '}';
    }

    @Override
    public String toJson() {
        return new Gson().toJson(this);
    }
}
