package com.cynorix.msdk.account.bean;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * These fields have no SerializedName, so the JSON keys are the field names, and Gson leaves null
 * fields out.
 */
public class MSDKBindingResult implements Serializable, IToJson {
    public String thirdParty;
    public int resultCode;
    public String resultMessage;
    public boolean isBinding;
    public MSDKInfoApple accountInfoApple;
    public MSDKInfoFB accountInfoFB;
    public MSDKInfoGP accountInfoGP;
   public MSDKInfoTiktok accountInfoTiktok;
    public MSDKInfoDiscord accountInfoDiscord;
    public MSDKTPInfo accountTPInfo;


    @Override
    public String toJson() {
        return new Gson().toJson(this);
    }
}
