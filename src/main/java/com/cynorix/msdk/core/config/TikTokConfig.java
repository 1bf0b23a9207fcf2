/*
 * Pairs the login plugin's client key and redirect URI, both set by the constructor and read
 * through public, non-final fields.
 */
package com.cynorix.msdk.core.config;

/**
 * TikTok插件配置
 */
public class TikTokConfig {
    public String clientKey; // TikTok的client_key
    public String redirectUri; // TikTok登录的redirect_uri

    public TikTokConfig(String clientKey, String redirectUri) {
        this.clientKey = clientKey;
        this.redirectUri = redirectUri;
    }
}
