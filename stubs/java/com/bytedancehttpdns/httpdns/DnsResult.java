// Stand-in for ByteDance httpdns's lookup result (com.bytedancehttpdns.httpdns.DnsResult): the
// fields the downloader reads. ttl stays 0 when the answer came from the system resolver, which
// does not tell it.
package com.bytedancehttpdns.httpdns;

import java.util.ArrayList;
import java.util.List;

public class DnsResult {
    public final List<String> ipv4List = new ArrayList<>();
    public final List<String> ipv6List = new ArrayList<>();
    public Source source;
    public long rtt;
    public long ttl;
    public final List<DnsTaskInfo> taskInfoList = new ArrayList<>();
}
