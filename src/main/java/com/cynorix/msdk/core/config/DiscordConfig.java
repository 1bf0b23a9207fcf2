/*
 * Holds the auth URI used for Discord login; it is fixed at construction and has no setter.
 */
package com.cynorix.msdk.core.config;

/**
 * Discord插件配置
 */

public class DiscordConfig {
    private String DiscordAuthUri; // Discord认证登录的Uri

    public DiscordConfig(String uri) {
        this.DiscordAuthUri = uri;
    }

    public String getDiscordAuthUri() {
        return DiscordAuthUri;
    }
}
