package com.cynorix.msdk.account.bean;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Account record parsed from a response. Each field reads either its camelCase name or its
 * snake_case alternate, and Gson writes only the camelCase name.
 */
public class MSDKAccount implements Serializable {
    /**
     * If the JSON holds both names for one field, Gson keeps the value it reads last. Int fields
     * stay 0 when neither key is present.
     */
    @SerializedName(value = "accountID", alternate = {"account_id"})
    public String accountID;
    @SerializedName(value = "accountAppID", alternate = {"app_id"})
    public int accountAppID;
    @SerializedName(value = "accountRegionID", alternate = {"region_id"})
    public int accountRegionID;
    @SerializedName(value = "accountStoreID", alternate = {"store_id"})
    public int accountStoreID;
    @SerializedName(value = "accountCreateTime", alternate = {"create_time"})
    public int accountCreateTime;
    @SerializedName(value = "accountCDState", alternate = {"cancelation_state"})
    public int accountCDState;
    @SerializedName(value = "accountCRTimes", alternate = {"cancelation_revoke_times"})
    public int accountCRTimes;
    @SerializedName(value = "accountCDLeft", alternate = {"cancelation_cooling_period_left"})
    public int accountCDLeft;
    @SerializedName(value = "accountRefundTotalPrice", alternate = {"refund_malicious_total_price"})
    public int accountRefundTotalPrice;
    @SerializedName(value = "accountRefundTotalNum", alternate = {"refund_malicious_total_num"})
    public int accountRefundTotalNum;
    @SerializedName(value = "accountInfoApple", alternate = {"info_apple"})
    public MSDKInfoApple accountInfoApple;
    @SerializedName(value = "accountInfoFB", alternate = {"info_facebook"})
    public MSDKInfoFB accountInfoFB;
    @SerializedName(value = "accountInfoGP", alternate = {"info_google"})
    public MSDKInfoGP accountInfoGP;
    @SerializedName(value = "accountInfoTiktok", alternate = {"info_tiktok"})
    public MSDKInfoTiktok accountInfoTiktok;
    @SerializedName(value = "accountInfoDiscord", alternate = {"info_discord"})
    public MSDKInfoDiscord accountInfoDiscord;

    /**
     * Stays null, not empty, when neither key is present.
     */
    @SerializedName(value = "accountTPInfos", alternate = {"third_party_user_infos"})
    public MSDKTPInfo[] accountTPInfos;

    @Override
    public String toString() {
        // Arrays.toString prints the array's contents, and prints "null" for a missing array.
        return "MSDKAccount{" +
                "accountID='" + accountID + '\'' +
                ", accountAppID=" + accountAppID +
                ", accountRegionID=" + accountRegionID +
                ", accountStoreID=" + accountStoreID +
                ", accountCreateTime=" + accountCreateTime +
                ", accountCDState=" + accountCDState +
                ", accountCRTimes=" + accountCRTimes +
                ", accountCDLeft=" + accountCDLeft +
                ", accountRefundTotalPrice=" + accountRefundTotalPrice +
                ", accountRefundTotalNum=" + accountRefundTotalNum +
                ", accountInfoApple=" + accountInfoApple +
                ", accountInfoFB=" + accountInfoFB +
                ", accountInfoGP=" + accountInfoGP +
                ", accountInfoTiktok=" + accountInfoTiktok +
                ", accountInfoDiscord=" + accountInfoDiscord +
                ", accountTPInfos=" + Arrays.toString(accountTPInfos) +
                '}';
    }

    /**
     * Returns null on malformed JSON or mismatched types. It also returns null for null or empty
     * input, because Gson yields null there.
     */
    public static MSDKAccount convertToObject(String rawJson) {

        MSDKAccount resultObject = null;
        try {
            resultObject = new Gson().fromJson(rawJson, MSDKAccount.class);
            return resultObject;
        } catch (Exception ex) {
            return null;
        }
    }

}
