/*
 * Holds the current player's account, role, zone, level, creation time, diamond count, language,
 * creation country and client version as strings in one process-wide singleton. The nested holder
 * class creates the instance the first time getInstance runs, and class initialization makes that
 * creation happen once. The batch methods setUserInfo and setUserInfo2 merge values: a null or
 * empty argument leaves the stored value as it was, so a partial update never blanks a field. The
 * single-field setters assign whatever they receive. None of the fields is synchronized.
 */
package com.cynorix.msdk;

import android.text.TextUtils;

import com.cynorix.msdk.core.util.BaseUtil;

public class MSDKUserInfoManager {
    /**
     * Every field starts as an empty string, so getters return "" until a value arrives, unless a
     * single-field setter later stores null.
     */
    private String accountId = "";
    private String roleId = "";
    private String zoneId = "";
    private String level = "";
    private String userCreateTime = "";
    private String currentDiamond = "";
    private String gameLanguage = "";
    private String userCreateCountry = "";
    private String clientVersion = "";

    private static String TAG = "MSDKUserInfoManager";

    /**
     * The private constructor forces all access through getInstance.
     */
    private MSDKUserInfoManager() {};

    public static MSDKUserInfoManager getInstance() {
        return MSDKUserInfoHolder.INSTANCE;
    }

    /**
     * This class is loaded only when getInstance first reads INSTANCE, which gives lazy creation
     * without locking.
     */
    private static class MSDKUserInfoHolder {
        private static MSDKUserInfoManager INSTANCE = new MSDKUserInfoManager();
    }

    /**
     * Does not touch userCreateCountry or clientVersion. For example, setUserInfo("a1", null, "",
     * "5", null, null, null) changes only accountId and level.
     */
    public void setUserInfo(String accountId,
                            String roleId,
                            String zoneId,
                            String level,
                            String userCreateTime,
                            String currentDiamond,
                            String gameLanguage) {

        if (!TextUtils.isEmpty(accountId)) {
            this.accountId = accountId;
        }
        if (!TextUtils.isEmpty(roleId)) {
            this.roleId = roleId;
        }
        if (!TextUtils.isEmpty(zoneId)) {
            this.zoneId = zoneId;
        }
        if (!TextUtils.isEmpty(level)) {
            this.level = level;
        }
        if (!TextUtils.isEmpty(userCreateTime)) {
            this.userCreateTime = userCreateTime;
        }
        if (!TextUtils.isEmpty(currentDiamond)) {
            this.currentDiamond = currentDiamond;
        }
        if (!TextUtils.isEmpty(gameLanguage)) {
            this.gameLanguage = gameLanguage;
        }
    }

    /**
     * Applies the same merge rule as setUserInfo and adds userCreateCountry, which is logged at
     * debug level only when it is actually applied.
     */
    public void setUserInfo2(String accountId,
                            String roleId,
                            String zoneId,
                            String level,
                            String userCreateTime,
                            String currentDiamond,
                            String gameLanguage,
                            String userCreateCountry) {

        if (!TextUtils.isEmpty(accountId)) {
            this.accountId = accountId;
        }
        if (!TextUtils.isEmpty(roleId)) {
            this.roleId = roleId;
        }
        if (!TextUtils.isEmpty(zoneId)) {
            this.zoneId = zoneId;
        }
        if (!TextUtils.isEmpty(level)) {
            this.level = level;
        }
        if (!TextUtils.isEmpty(userCreateTime)) {
            this.userCreateTime = userCreateTime;
        }
        if (!TextUtils.isEmpty(currentDiamond)) {
            this.currentDiamond = currentDiamond;
        }
        if (!TextUtils.isEmpty(gameLanguage)) {
            this.gameLanguage = gameLanguage;
        }
        if (!TextUtils.isEmpty(userCreateCountry)) {
            this.userCreateCountry = userCreateCountry;
            BaseUtil.MSDKLogD(TAG, "userCreateCountry:" + userCreateCountry);
        }
    }

    public String getAccountId() {
        return accountId;
    }

    /**
     * Unlike the batch methods, this setter and the other single-field setters store null or empty
     * values as given.
     */
    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getZoneId() {
        return zoneId;
    }

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getUserCreateTime() {
        return userCreateTime;
    }

    public void setUserCreateTime(String userCreateTime) {
        this.userCreateTime = userCreateTime;
    }

    public String getCurrentDiamond() {
        return currentDiamond;
    }

    public void setCurrentDiamond(String currentDiamond) {
        this.currentDiamond = currentDiamond;
    }

    public String getGameLanguage() {
        return gameLanguage;
    }

    public void setGameLanguage(String gameLanguage) {
        this.gameLanguage = gameLanguage;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    /**
     * Only this setter ever assigns clientVersion; neither batch method does.
     */
    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public String getUserCreateCountry(){
        return userCreateCountry;
    }

    public void setUserCreateCountry(String userCreateCountry){
        this.userCreateCountry = userCreateCountry;
    }

}
