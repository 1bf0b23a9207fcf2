package com.cynorix.msdk.account.bean;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * toJson writes the keys resultCode and resultMessage, and drops a null message.
 */
public class MSDKNormalCallbackResult implements Serializable, IToJson {
    public int resultCode;
    public String resultMessage;

    @Override
    public String toString() {
        return "MSDKNormalCallbackResult{" +
                "resultCode=" + resultCode +
                ", resultMessage='" + resultMessage + '\'' +
                '}';
    }

    @Override
    public String toJson() {
        return new Gson().toJson(this);
    }
}
