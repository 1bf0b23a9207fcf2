package com.cynorix.msdk.account.bean;

import com.google.gson.Gson;

import java.io.Serializable;

public class MSDKCDStatusResult implements Serializable, IToJson {
    /**
     * These are static and not final. Gson skips static fields, so toJson carries resultAction but
     * none of these, while toString prints them.
     */
    public static int ACTION_REQUEST_STATUS = 0;
    public static int ACTION_REQUEST_CD = 1;
    public static int ACTION_CANCEL_CD = 2;

    /**
     * Takes the value of ACTION_REQUEST_STATUS at the time of construction.
     */
    public int resultAction = ACTION_REQUEST_STATUS;
    public int resultCode;
    public String resultMessage;

    public MSDKCDStatus msdkAccountCDStatus;

    @Override
    public String toString() {
        return "MSDKCDStatusResult{" +
                "ACTION_REQUEST_STATUS=" + ACTION_REQUEST_STATUS +
                ", ACTION_REQUEST_CD=" + ACTION_REQUEST_CD +
                ", ACTION_CANCEL_CD=" + ACTION_CANCEL_CD +
                ", resultAction=" + resultAction +
                ", resultCode=" + resultCode +
                ", resultMessage='" + resultMessage + '\'' +
                ", msdkAccountCDStatus=" + msdkAccountCDStatus +
                '}';
    }


    @Override
    public String toJson() {
        return new Gson().toJson(this);
    }
}
