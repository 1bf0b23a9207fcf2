// Stand-in for ByteDance httpdns's per-request record (com.bytedancehttpdns.httpdns.DnsTaskInfo):
// the error, duration and request type of one lookup attempt.
package com.bytedancehttpdns.httpdns;

public class DnsTaskInfo {
    private final int netError;
    private final long duration;
    private final int type;

    public DnsTaskInfo(int netError, long duration, int type) {
        this.netError = netError;
        this.duration = duration;
        this.type = type;
    }

    public int getNetError() {
        return netError;
    }

    public long getDuration() {
        return duration;
    }

    public int getType() {
        return type;
    }
}
