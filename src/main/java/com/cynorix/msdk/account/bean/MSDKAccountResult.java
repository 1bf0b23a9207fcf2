package com.cynorix.msdk.account.bean;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * Gson leaves null fields out, so a null msdkAccount produces no key.
 */
public class MSDKAccountResult implements Serializable, IToJson {
    public int resultCode;
    public String resultMessage;
    public MSDKAccount msdkAccount;

    @Override
    public String toJson() {
        return new Gson().toJson(this);
    }
}
