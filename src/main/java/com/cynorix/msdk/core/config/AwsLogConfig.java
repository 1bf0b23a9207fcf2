/*
 * Holds the on/off switch, endpoint URL and signing key for remote log upload. The constructor
 * sets all three, and the setters can change them later without validation.
 */
package com.cynorix.msdk.core.config;

public class AwsLogConfig {

    private boolean enableLog;
    private String logUrl;
    private String signKey;

    public AwsLogConfig(boolean enableLog, String logUrl, String signKey) {
        this.enableLog = enableLog;
        this.logUrl = logUrl;
        this.signKey = signKey;
    }

    public void setEnableLog(boolean enableLog) {
        this.enableLog = enableLog;
    }

    public void setLogUrl(String logUrl) {
        this.logUrl = logUrl;
    }

    public void setSignKey(String signKey) {
        this.signKey = signKey;
    }

    public String getLogUrl() {
        return logUrl;
    }

    public String getSignKey() {
        return signKey;
    }

    public boolean isEnableLog() {
        return enableLog;
    }

    /**
     * enableLog is printed unquoted and the URL and key in single quotes.
     */
    @Override
    public String toString() {
        return "AwsLogConfig{" +
                "enableLog=" + enableLog +
                ", logUrl='" + logUrl + '\'' +
                ", signKey='" + signKey + '\'' +
                '}';
    }

}
