/*
 * Holds the authorisation URI, client id and redirect URI for Facebook web login.
 */
package com.cynorix.msdk.core.config;

import android.text.TextUtils;

/**
 * Facebook_Web插件配置
 */

public class FacebookWebConfig {
    private String facebookWebAuthUri;//web认证登录的Uri
    private String facebookWebClientID;//web认证登录的ID
    private String facebookWebRedirectUri;//web认证登录跳转的Uri

    /**
     * All three must be non-empty. TextUtils.isEmpty treats null and empty alike, so an object
     * whose setters have not all been called with real values is invalid.
     */
    public boolean isValid(){
        return !TextUtils.isEmpty(facebookWebAuthUri) && !TextUtils.isEmpty(facebookWebClientID) && !TextUtils.isEmpty(facebookWebRedirectUri);
    }

    public String getFacebookWebAuthUri() {
        return facebookWebAuthUri;
    }

    public void setFacebookWebAuthUri(String facebookWebAuthUri) {
        this.facebookWebAuthUri = facebookWebAuthUri;
    }

    public String getFacebookWebClientID() {
        return facebookWebClientID;
    }

    public void setFacebookWebClientID(String facebookWebClientID) {
        this.facebookWebClientID = facebookWebClientID;
    }

    public String getFacebookWebRedirectUri() {
        return facebookWebRedirectUri;
    }

    public void setFacebookWebRedirectUri(String facebookWebRedirectUri) {
        this.facebookWebRedirectUri = facebookWebRedirectUri;
    }
}
