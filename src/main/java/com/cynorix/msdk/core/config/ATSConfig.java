/*
 * Settings for account token signing: whether the feature is on, how many seconds before expiry a
 * token should be refreshed, and the public key that AccountTokenSign uses to verify signatures.
 */
package com.cynorix.msdk.core.config;

import com.cynorix.msdk.core.util.BaseUtil;

/**
 * 账号票据签名相关
 */
public class ATSConfig {
    public int atsStatus;
    public int atsRefreshTime;
    public String atsPublicKey;

    /**
     * 功能是否可用
     */
    public  boolean isValid(){
        // Only a status of exactly 1 turns the feature on.
        return 1 == atsStatus;
    }

    /**
     * 验证票据签名是否需要开始刷新
     * @param expireTime 票据过期时间
     */
    public  boolean isNeedRefresh(int expireTime){
        try {
            int nt = (int) (System.currentTimeMillis() / 1000);
            // Seconds left before expiry. With expiry 1000 and a clock of 900 this gives 100, so a
            // refresh time of 300 means a refresh is due; an already expired token gives a
            // negative value and returns false.
            int ct = expireTime - nt;
            BaseUtil.MSDKLogD("loopAccountSign","et:"+expireTime +" nt:"+nt +" ct="+ct+" rt="+atsRefreshTime);
            if(ct>=0){
                return ct  <= atsRefreshTime;
            }
        } catch (Exception e) {}
        return false;
    }

    @Override
    public String toString() {
        return "ATSConfig{" +
                "publicKey='" + atsPublicKey + '\'' +
                ", refreshTime='" + atsRefreshTime + '\'' +
                ", status=" + atsStatus +
                '}';
    }
}
