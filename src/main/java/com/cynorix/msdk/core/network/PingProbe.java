/*
 * Holds one probe from the ping-probe config: the address or domain to reach, its type (domain,
 * ipv4 or ipv6) and the Host header to send.
 */
package com.cynorix.msdk.core.network;

import android.text.TextUtils;

public class  PingProbe {
    public static final String TYPE_DOMAIN = "domain";
    public static final String TYPE_IPV6 = "ipv6";
    public static final String TYPE_IPV4 = "ipv4";
    public String target;
    public String type;
    public String host;

    public PingProbe(String target, String type, String host) {
        this.target = target;
        this.type = type;
        this.host = host;
    }

    // 返回是否是可用的
    public boolean isEnable() {
        if (TextUtils.isEmpty(target)) {
            return false;
        }
        if (TextUtils.isEmpty(type)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "PingProbe{" +
                "target='" + target + '\'' +
                ", type='" + type + '\'' +
                ", host='" + host + '\'' +
                '}';
    }
}
