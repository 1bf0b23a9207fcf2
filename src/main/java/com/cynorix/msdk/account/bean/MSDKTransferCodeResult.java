package com.cynorix.msdk.account.bean;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * A null msdkAccountTransferCode is left out of the JSON.
 */
public class MSDKTransferCodeResult implements Serializable, IToJson {
    public int resultCode;
    public String resultMessage;
    public MSDKAccountTransferCode msdkAccountTransferCode;

    @Override
    public String toJson() {
        return new Gson().toJson(this);
    }
}
