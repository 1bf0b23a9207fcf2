/*
 * Holds a switch and two domains. The validity checks combine them, so a domain counts only while
 * the switch is 1. Any other switch value, including the default 0, turns both checks off. Null
 * and empty domains both count as unset.
 */
package com.cynorix.msdk.core.config;

import android.text.TextUtils;

/**
 * 美国天石数据合规配置 (data_compliance): the switch and the primary and backup domains.
 */
public class UsSkyStoneConfig {
    private int skyStoneSwitch; // 1 为开启
    private String skyStoneUrl; // 主域名
    private String skyStoneUrlBK; // 备用域名

    public void setSwitch(int skyStoneSwitch) {
        this.skyStoneSwitch = skyStoneSwitch;
    }

    public void setSkyStoneUrl(String skyStoneUrl) {
        this.skyStoneUrl = skyStoneUrl;
    }

    public String getSkyStoneUrl() {
        return skyStoneUrl;
    }

    public void setSkyStoneUrlBK(String skyStoneUrlBK) {
        this.skyStoneUrlBK = skyStoneUrlBK;
    }

    public String getSkyStoneUrlBK() {
        return skyStoneUrlBK;
    }

    /**
     * 功能开启且主域名已配置
     */
    public boolean isValid() {
        // Example: switch 1 with an empty main domain gives false, and switch 0 with a main domain
        // set also gives false.
        return 1 == skyStoneSwitch && !TextUtils.isEmpty(skyStoneUrl);
    }

    /**
     * 功能开启且备用域名已配置
     */
    public boolean isBackupValid() {
        return 1 == skyStoneSwitch && !TextUtils.isEmpty(skyStoneUrlBK);
    }
}
