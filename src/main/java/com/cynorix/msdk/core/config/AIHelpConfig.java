/*
 * Holds the app key, domain and app id for the AIHelp service as plain mutable properties with no
 * checks, so any of them may be null until set.
 */
package com.cynorix.msdk.core.config;

/**
 * AI_Help配置
 */
public class AIHelpConfig {

    private String AIHelpAppKey; // AIHelpApp的AppKey
    private String AIHelpAppDomain;// AIHelpApp的Domain
    private String AIHelpAppID;// AIHelpApp的ID

    public String getAIHelpAppDomain() {
        return AIHelpAppDomain;
    }

    public void setAIHelpAppDomain(String AIHelpAppDomain) {
        this.AIHelpAppDomain = AIHelpAppDomain;
    }

    public String getAIHelpAppID() {
        return AIHelpAppID;
    }

    public void setAIHelpAppID(String AIHelpAppID) {
        this.AIHelpAppID = AIHelpAppID;
    }

    public String getAIHelpAppKey() {
        return AIHelpAppKey;
    }

    public void setAIHelpAppKey(String AIHelpAppKey) {
        this.AIHelpAppKey = AIHelpAppKey;
    }

    /**
     * Each value is printed between single quotes, so an unset value shows as 'null'.
     */
    @Override
    public String toString() {
        return "AIHelpConfig{" +
                "AIHelpAppKey='" + AIHelpAppKey + '\'' +
                ", AIHelpAppDomain='" + AIHelpAppDomain + '\'' +
                ", AIHelpAppID='" + AIHelpAppID + '\'' +
                '}';
    }

}
