/*
 * Settings for sending requests in parallel: a version tag, an interval, a heartbeat time and the
 * list of ParallelTarget entries to use.
 */
package com.cynorix.msdk.core.config;

import java.util.ArrayList;

public class ParallelRequestConfig {
    private String parallelVersion;
    /**
     * Stays at 300 until setParallelIntervalTime replaces it.
     */
    private int parallelIntervalTime = 300;

    /**
     * Starts as an empty list, so getParallelTargets returns null only if setParallelTargets was
     * given null.
     */
    private ArrayList<ParallelTarget> parallelTargets = new ArrayList<>();

    private int parallelHeartBeatTime;

    public String getParallelVersion() {
        return parallelVersion;
    }

    public void setParallelVersion(String parallelVersion) {
        this.parallelVersion = parallelVersion;
    }

    public int getParallelIntervalTime() {
        return parallelIntervalTime;
    }

    public void setParallelIntervalTime(int parallelIntervalTime) {
        this.parallelIntervalTime = parallelIntervalTime;
    }

    public ArrayList<ParallelTarget> getParallelTargets() {
        return parallelTargets;
    }

    public void setParallelTargets(ArrayList<ParallelTarget> parallelTargets) {
        this.parallelTargets = parallelTargets;
    }

    public int getParallelHeartBeatTime() {
        return parallelHeartBeatTime;
    }

    public void setParallelHeartBeatTime(int parallelHeartBeatTime) {
        this.parallelHeartBeatTime = parallelHeartBeatTime;
    }

    /**
     * Only the version string "2" makes the config valid; null or any other version, such as "1",
     * disables it whatever the targets are.
     */
    public boolean isValid() {
        return "2".equals(parallelVersion);
    }
}
