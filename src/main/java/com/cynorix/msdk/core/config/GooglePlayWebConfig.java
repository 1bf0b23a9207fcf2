/*
 * Holds the authorisation URI, client id and redirect URI for Google Play web login.
 */
package com.cynorix.msdk.core.config;

import android.text.TextUtils;

/**
 * google_play_Web插件配置
 */

public class GooglePlayWebConfig {

    public GooglePlayWebConfig() {
    }

    private String gpWebAuthUri; // gp认证登录的Uri
    private String gpWebClientID; // gp认证登录的ClientID
    private String gpWebRedirectUri; // gp认证登录的RedirectUri

    /**
     * Valid only when all three values are set and non-empty; an instance from the empty
     * constructor fails until every setter has been given a value.
     */
    public boolean isValid(){
        return !TextUtils.isEmpty(gpWebAuthUri) && !TextUtils.isEmpty(gpWebClientID) && !TextUtils.isEmpty(gpWebRedirectUri);
    }

    public String getGPWebAuthUri() {
        return gpWebAuthUri;
    }

    public void setGPWebAuthUri(String gpWebAuthUri) {
        this.gpWebAuthUri = gpWebAuthUri;
    }

    /**
     * The getter is named getGPClientID while the setter is setGPWebClientID; both read and write
     * gpWebClientID.
     */
    public String getGPClientID() {
        return gpWebClientID;
    }

    public void setGPWebClientID(String gpWebClientID) {
        this.gpWebClientID = gpWebClientID;
    }

    public String getGPWebRedirectUri() {
        return gpWebRedirectUri;
    }

    public void setGPWebRedirectUri(String gpWebRedirectUri) {
        this.gpWebRedirectUri = gpWebRedirectUri;
    }
}
