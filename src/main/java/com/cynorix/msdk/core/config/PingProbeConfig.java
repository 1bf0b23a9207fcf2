/*
 * Wraps a list of PingProbe entries. It starts with an empty list and counts as valid only when
 * the list is non-null and holds at least one probe.
 */
package com.cynorix.msdk.core.config;

import com.cynorix.msdk.core.network.PingProbe;

import java.util.ArrayList;

public class PingProbeConfig {

    private ArrayList<PingProbe> pingProbes;

    public PingProbeConfig() {
        this.pingProbes = new ArrayList<>();
    }

    public ArrayList<PingProbe> getPingProbes() {
        return pingProbes;
    }

    public void setPingProbes(ArrayList<PingProbe> pingProbes) {
        this.pingProbes = pingProbes;
    }

    public boolean isValid() {
        return pingProbes != null && pingProbes.size()>0;
    }
}
