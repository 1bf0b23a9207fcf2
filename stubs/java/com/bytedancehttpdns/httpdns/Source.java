// Stand-in for ByteDance httpdns's answer source (com.bytedancehttpdns.httpdns.Source): the one
// source the system-resolver stand-in gives.
package com.bytedancehttpdns.httpdns;

public enum Source {
    LOCALDNS_REQUEST
}
