/*
 * A mutable holder for three strings with paired getters and setters; nothing is validated, so
 * each field stays null until it is set.
 */
package com.cynorix.msdk.core.xlog;

/**
 * Answer of the presign request: where the log file goes (presign_url), under which key, and the
 * client address the server saw.
 */
public class AWSUploadItem {
    private String client_ip;
    private String object_key;
    private String presign_url;

    public String getClient_ip() {
        return client_ip;
    }

    public void setClient_ip(String client_ip) {
        this.client_ip = client_ip;
    }

    public String getObject_key() {
        return object_key;
    }

    public void setObject_key(String object_key) {
        this.object_key = object_key;
    }

    public String getPresign_url() {
        return presign_url;
    }

    public void setPresign_url(String presign_url) {
        this.presign_url = presign_url;
    }

    /**
     * Prints all three values in full, presign_url included, so a log line carrying this object
     * carries the whole upload URL.
     */
    @Override
    public String toString() {
        return "AWSUploadItem{" +
                "client_ip='" + client_ip + '\'' +
                ", object_key='" + object_key + '\'' +
                ", presign_url='" + presign_url + '\'' +
                '}';
    }
}
