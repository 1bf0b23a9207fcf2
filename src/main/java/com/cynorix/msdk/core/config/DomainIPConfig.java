/*
 * Maps one domain to a list of IPHost entries. A new instance starts with an empty domain and an
 * empty list, so it is invalid until both are filled.
 */
package com.cynorix.msdk.core.config;

import android.text.TextUtils;

import com.cynorix.msdk.core.network.IPHost;

import java.util.ArrayList;

public class DomainIPConfig {

    private String domain;//域名
    private ArrayList<IPHost> ipHosts;//IP（支持多个IP）

    public DomainIPConfig() {
        this.domain = "";
        this.ipHosts = new ArrayList<>();
    }

    public String getDomain() {
        return domain;
    }

    public ArrayList<IPHost> getIPHosts() {
        return ipHosts;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setIPs(ArrayList<IPHost> ipHosts) {
        this.ipHosts = ipHosts;
    }

    /**
     * Needs a non-empty domain and at least one host; a list set to null through setIPs also fails
     * here.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(domain)
                && ipHosts != null && ipHosts.size() > 0;
    }
}
