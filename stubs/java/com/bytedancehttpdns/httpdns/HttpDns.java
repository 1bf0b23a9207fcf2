// Stand-in for ByteDance's httpdns client (com.bytedancehttpdns.httpdns.HttpDns), which no public
// registry serves. It holds only what the downloader calls: the service singleton, its domain and
// depend setters, and a blocking lookup. The lookup asks the system's resolver (the path the real
// client takes for a local dns request) and reports how long that took.
package com.bytedancehttpdns.httpdns;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class HttpDns {

    private static final HttpDns sService = new HttpDns();

    private volatile String mHttpDnsDomain;
    private volatile List<String> mBackupDomainList = new ArrayList<>();
    private volatile HttpDnsDepend mDepend;

    public static HttpDns getService() {
        return sService;
    }

    public void setHttpDnsDomain(String domain) {
        mHttpDnsDomain = domain;
    }

    public void setHttpDnsBackupDomainList(List<String> domainList) {
        mBackupDomainList = domainList == null ? new ArrayList<String>() : new ArrayList<>(domainList);
    }

    public void setHttpDnsDepend(HttpDnsDepend depend) {
        mDepend = depend;
    }

    /**
     * Resolves host on the calling thread. A failed lookup gives empty lists and a task whose
     * netError is -1.
     */
    public DnsResult getHttpDnsResultForHostSyncBlock(String host) {
        DnsResult result = new DnsResult();
        result.source = Source.LOCALDNS_REQUEST;
        long start = System.currentTimeMillis();
        int netError = 0;
        try {
            for (InetAddress address : InetAddress.getAllByName(host)) {
                if (address instanceof Inet6Address) {
                    result.ipv6List.add(address.getHostAddress());
                } else {
                    result.ipv4List.add(address.getHostAddress());
                }
            }
        } catch (Exception e) {
            netError = -1;
        }
        result.rtt = System.currentTimeMillis() - start;
        result.taskInfoList.add(new DnsTaskInfo(netError, result.rtt, Source.LOCALDNS_REQUEST.ordinal()));
        return result;
    }
}
