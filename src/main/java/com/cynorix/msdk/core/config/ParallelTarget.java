/*
 * Describes one parallel target: a host, a list of addresses and a type of ipv4, ipv6 or domain,
 * plus a helper that picks one address from the list.
 */
package com.cynorix.msdk.core.config;

import java.util.ArrayList;

public class ParallelTarget {

    public String paralletHost;
    public ArrayList<String> paralletTarget = new ArrayList<>();
    public String paralletType;

    public ParallelTarget(String paralletHost, ArrayList<String> paralletTarget, String paralletType) {
        this.paralletHost = paralletHost;
        this.paralletTarget = paralletTarget;
        this.paralletType = paralletType;
    }

    /**
     * The type checks are exact and case-sensitive, so "IPv4" matches none of them.
     */
    public boolean isIPV4(){
        return "ipv4".equals(paralletType);
    }
    public boolean isIPV6(){
        return "ipv6".equals(paralletType);
    }
    public boolean isDomain(){
        return "domain".equals(paralletType);
    }

    public String getRandomIP(){
        if(paralletTarget!=null && paralletTarget.size()>0){
            // 以当前时间对数量取模，选出一个目标
            int size = paralletTarget.size();
            // The index comes from the clock: three targets and a clock of 1234 ms give 1234 % 3 =
            // 1. Calls within the same millisecond get the same entry.
            long l = System.currentTimeMillis()  % size;
            int index = (int) l;
            String ip = paralletTarget.get(index);
            return ip;
        }
        // A null or empty list gives an empty string rather than null.
        return "";
    }

    @Override
    public String toString() {
        return "ParallelTarget{" +
                "paralletHost='" + paralletHost + '\'' +
                ", paralletTarget=" + paralletTarget +
                ", paralletType='" + paralletType + '\'' +
                '}';
    }
}
