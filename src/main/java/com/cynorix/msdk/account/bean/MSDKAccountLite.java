package com.cynorix.msdk.account.bean;

import com.cynorix.msdk.DidManager;
import com.cynorix.msdk.account.request.MSDKBaseResp;
import com.cynorix.msdk.core.bean.AccountTokenSign;
import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.platform.ShareDeviceUtils;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Response that also carries the ID token. Unlike MSDKAccount, account_id, the info_ fields,
 * id_token and expire_time are read only under their snake_case key.
 */
public class MSDKAccountLite extends MSDKBaseResp implements Serializable {
    @SerializedName("account_id")
    public String accountID;
    @SerializedName("info_apple")
    public MSDKInfoApple accountInfoApple;
    @SerializedName("info_facebook")
    public MSDKInfoFB accountInfoFB;
    @SerializedName("info_google")
    public MSDKInfoGP accountInfoGP;
    @SerializedName("info_tiktok")
    public MSDKInfoTiktok accountInfoTiktok;
    @SerializedName("info_discord")
    public MSDKInfoDiscord accountInfoDiscord;

    @SerializedName("id_token")
    public String accountToken;
    @SerializedName(value = "accountTokenSign", alternate = {"id_token_sign"})
    public String accountTokenSign;
    /**
     * Stays 0 when expire_time is absent, and is passed unchanged into AccountTokenSign.
     */
    @SerializedName("expire_time")
    public int accountTokenExpireTime;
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

    @SerializedName(value = "accountTPInfo", alternate = {"third_party_user_info"})
    public MSDKTPInfo accountTPInfo;
    @SerializedName(value = "accountTPInfos", alternate = {"third_party_user_infos"})
    public MSDKTPInfo[] accountTPInfos;

    @Override
    public String toString() {
        return "MSDKAccountLite{" +
                "accountID='" + accountID + '\'' +
                ", accountToken='" + accountToken + '\'' +
                ", accountTokenSign='" + accountTokenSign + '\'' +
                ", accountInfoApple=" + accountInfoApple +
                ", accountInfoFB=" + accountInfoFB +
                ", accountInfoGP=" + accountInfoGP +
                ", accountInfoTiktok=" + accountInfoTiktok +
                ", accountInfoDiscord=" + accountInfoDiscord +
                ", accountCRTimes=" + accountCRTimes +
                ", accountCDLeft=" + accountCDLeft +
                ", accountRefundTotalPrice=" + accountRefundTotalPrice +
                ", accountRefundTotalNum=" + accountRefundTotalNum +
                ", accountTPInfo=" + accountTPInfo +
                ", accountTPInfos=" + Arrays.toString(accountTPInfos) +
                '}';
    }

    /**
     * Parses the JSON and then records the account as current. Any exception, including one from
     * the storage calls, makes this return null, even if earlier calls already ran. Null or empty
     * input makes Gson return null, so the first field access throws and null comes back.
     */
    public static MSDKAccountLite convertToObject(String rawJson) {
        MSDKAccountLite resultObject = null;
        try {
            resultObject = new Gson().fromJson(rawJson, MSDKAccountLite.class);

            //save data
            if (AppConfigManager.isATSValid()) {
                // Reached only when AppConfigManager.isATSValid() is true. The ID, token, sign and
                // expiry are saved together as one AccountTokenSign.
                int accountTokenExpireTime = resultObject.accountTokenExpireTime;
                String accountID = resultObject.accountID;
                String accountToken = resultObject.accountToken;
                String accountTokenSign = resultObject.accountTokenSign;
                AccountTokenSign accountTokenSign1 = new AccountTokenSign(accountID, accountToken, accountTokenSign, accountTokenExpireTime);
                ShareDeviceUtils.getInstance().saveATSJson(accountTokenSign1);
            }
            // These calls run whether or not the sign was saved, so every successful parse passes
            // the ID and token to DidManager and ShareDeviceUtils.
            DidManager.getInstance().setAIDToken(resultObject.accountID, resultObject.accountToken);

            ShareDeviceUtils.getInstance().setCurrentAccountID(resultObject.accountID);
            ShareDeviceUtils.getInstance().setCurrentAccountToken(resultObject.accountToken);


            return resultObject;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Parses only. Unlike convertToObject, it saves nothing and sets no current account, and it
     * returns null in the same cases.
     */
    public static MSDKAccountLite convertToObjectClean(String rawJson) {
        MSDKAccountLite resultObject = null;
        try {
            resultObject = new Gson().fromJson(rawJson, MSDKAccountLite.class);
            return resultObject;
        } catch (Exception ex) {
            return null;
        }
    }

}
