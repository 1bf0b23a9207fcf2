/*
 * Holds an account id, a login token, the token's signature and its expiry in seconds, and decides
 * whether the token can still be accepted. isValid requires all four values, an expiry not yet
 * passed, and a signature that verifies against the public key from the ATS config. isValidLite
 * runs the same checks but lets an object with no signature pass. checkTokenSign rebuilds the
 * signed text from the token and expiry and asks BaseUtil to verify it. toJson and toString both
 * return the Gson form of the public fields.
 */
package com.cynorix.msdk.core.bean;

import android.text.TextUtils;

import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.util.BaseUtil;
import com.google.gson.Gson;

import java.io.Serializable;

public class AccountTokenSign implements Serializable {

    public String accountID;//用户id
    public String accountToken;// 账号登录票据
    public String accountTokenSign;// 账号登录票据签名
    /**
     * Expiry as Unix time in seconds, compared with the current clock; zero is treated as missing.
     */
    public int accountTokenTime;// 账号登录票据最后有效期

    public AccountTokenSign(String accountID, String accountToken, String accountTokenSign, int accountTokenTime) {
        this.accountID = accountID;
        this.accountToken = accountToken;
        this.accountTokenSign = accountTokenSign;
        this.accountTokenTime = accountTokenTime;
    }

    public String getAccountID() {
        return accountID;
    }

    public void setAccountID(String accountID) {
        this.accountID = accountID;
    }

    public String getAccountToken() {
        return accountToken;
    }

    public void setAccountToken(String accountToken) {
        this.accountToken = accountToken;
    }

    public String getAccountTokenSign() {
        return accountTokenSign;
    }

    public void setAccountTokenSign(String accountTokenSign) {
        this.accountTokenSign = accountTokenSign;
    }

    public int getAccountTokenTime() {
        return accountTokenTime;
    }

    public void setAccountTokenTime(int accountTokenTime) {
        this.accountTokenTime = accountTokenTime;
    }

    /**
     * 验证票据签名，无签名时视为有效
     */
    public boolean isValidLite() {
        // With no signature there is nothing to verify, so the object passes. Every other case
        // goes through the same checks as isValid.
        if(TextUtils.isEmpty(accountTokenSign)){
            return true;
        }
        if (TextUtils.isEmpty(accountID)
                || TextUtils.isEmpty(accountToken)
                || TextUtils.isEmpty(accountTokenSign)
                || accountTokenTime == 0) {
            return false;
        }
        // Current time in whole seconds, cast to int to match accountTokenTime. With an expiry of
        // 5000, a clock of 5000 still passes and 5001 fails.
        int nt = (int) (System.currentTimeMillis() / 1000);
        BaseUtil.MSDKLogD("checkTokenSign","nt:"+nt +" et"+accountTokenTime);
        if (nt > accountTokenTime) {
            return false;
        }
        if (!checkTokenSign()) {
            return false;
        }
        return true;
    }

    /**
     * 验证票据签名
     */
    public boolean isValid() {

        // All four values must be present, and a zero expiry counts as missing.
        if (TextUtils.isEmpty(accountID)
                || TextUtils.isEmpty(accountToken)
                || TextUtils.isEmpty(accountTokenSign)
                || accountTokenTime == 0) {
            return false;
        }
        int nt = (int) (System.currentTimeMillis() / 1000);
        BaseUtil.MSDKLogD("checkTokenSign","nt:"+nt +" et"+accountTokenTime);
        // Only a time strictly after the expiry fails, so the token is still accepted during its
        // last second.
        if (nt > accountTokenTime) {
            return false;
        }
        if (!checkTokenSign()) {
            return false;
        }
        return true;
    }

    /**
     * 校验签名
     */
    public boolean checkTokenSign() {
        boolean isValidRecovered = false;
        try {
            // The signed text is the token, a pipe and the expiry: token abc with expiry 12345
            // gives abc|12345, so changing either value breaks verification.
            String originSign = accountToken + "|" + accountTokenTime;
            isValidRecovered = BaseUtil.isValidRecovered(originSign, accountTokenSign, AppConfigManager.getATSConfig().atsPublicKey);
            BaseUtil.MSDKLogD("checkTokenSign","isValidRecovered _0:"+isValidRecovered);
        } catch (Exception e) {
            // Any exception raised while fetching the ATS config or verifying counts as an invalid
            // signature.
            isValidRecovered = false;
            BaseUtil.MSDKLogD("checkTokenSign","isValidRecovered _2:"+isValidRecovered);
        }
        return isValidRecovered;
    }

    public String toJson(){
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    @Override
    public String toString(){
        return toJson();
    }
}
