/*
 * Maps one domain to a list of IPv6Host entries, the IPv6 counterpart of DomainIPConfig; it starts
 * empty and is therefore invalid.
 */
package com.cynorix.msdk.core.config;

import android.text.TextUtils;

import com.cynorix.msdk.core.network.IPv6Host;

import java.util.ArrayList;

public class DomainIPv6Config {

    private String domain;//域名
    private ArrayList<IPv6Host> ipv6Hosts;//IPv6（支持多个IP）

    public DomainIPv6Config() {
        this.domain = "";
        this.ipv6Hosts = new ArrayList<>();
    }

    public String getDomain() {
        return domain;
    }

    /**
     * Returns the stored list itself, so changes the caller makes show up in this config.
     */
    public ArrayList<IPv6Host> getIPHosts() {
        return ipv6Hosts;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setIPs(ArrayList<IPv6Host> ipHosts) {
        this.ipv6Hosts = ipHosts;
    }

    /**
     * Valid only with a non-empty domain and at least one host; a null list passed to setIPs fails
     * the check.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(domain) && ipv6Hosts != null && ipv6Hosts.size() > 0;
    }
}
