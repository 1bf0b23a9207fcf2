// Stand-in for the host hooks ByteDance's httpdns client takes (HttpDns.setHttpDnsDepend). The
// system-resolver stand-in asks nothing of them, so the type carries no members.
package com.bytedancehttpdns.httpdns;

public interface HttpDnsDepend {
}
