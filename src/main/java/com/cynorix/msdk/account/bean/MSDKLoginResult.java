package com.cynorix.msdk.account.bean;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * Gson's default settings leave null fields out of the JSON.
 */
public class MSDKLoginResult implements Serializable, IToJson {

    public int resultCode;
    public String thirdParty;
    public String resultMessage;

    /**
     * There is no SerializedName, so toJson writes this key as accoundID, and readers of the JSON
     * must use that spelling.
     */
    public String accoundID;
    public String accountToken;
    public String accountTokenSign;
    public int accountAppID;
    public int accountRegionID;
    public int accountStoreID;
    public int accountCreateTime;
    public int accountCDState;
    public int accountCRTimes;
    public int accountCDLeft;
    public int accountRefundTotalPrice;
    public int accountRefundTotalNum;

    public MSDKInfoApple accountInfoApple;
    public MSDKInfoFB accountInfoFB;
    public MSDKInfoGP accountInfoGP;
   public MSDKInfoTiktok accountInfoTiktok;
       public MSDKInfoDiscord accountInfoDiscord;
    public MSDKTPInfo[] accountTPInfos;

    @Override
    public String toJson() {
        return new Gson().toJson(this);
    }
}
