package com.cynorix.msdk.account.bean;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Transfer code parsed from a response. Each field reads the camelCase name or the snake_case
 * alternate, and the ints stay 0 when absent.
 */
public class MSDKAccountTransferCode implements Serializable {
    @SerializedName(value = "transferCode", alternate = {"transfer_code"})
    public String transferCode;
    @SerializedName(value = "transferCodeStatus", alternate = {"code_status"})
    public int transferCodeStatus;
    @SerializedName(value = "transferCodeExpirationTime", alternate = {"expiration_time"})
    public int transferCodeExpirationTime;

    @Override
    public String toString() {
        return "MSDKTransferCode{" +
                "transferCode='" + transferCode + '\'' +
                ", transferCodeStatus='" + transferCodeStatus + '\'' +
                ", transferCodeExpirationTime='" + transferCodeExpirationTime + '\'' +
                '}';
    }

    /**
     * Returns null on malformed JSON and on null or empty input.
     */
    public static MSDKAccountTransferCode convertToObject(String rawJson) {

        MSDKAccountTransferCode resultObject = null;
        try {
            resultObject = new Gson().fromJson(rawJson, MSDKAccountTransferCode.class);
            return resultObject;
        } catch (Exception ex) {
            return null;
        }
    }

}
