/*
 * Describes one A/B test assignment: experiment id, group id, status, start and end times, and how
 * many days the mark is kept. Each @SerializedName binds a field to a short JSON key (eid, subid,
 * status, st, days, et), and Gson reads and writes those keys instead of the field names.
 * toJsonString uses the short keys, while toString prints the Java field names for logs.
 */
package com.cynorix.msdk.core.config;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ABTestConfig implements Serializable {

    @SerializedName("eid")
    private int abtID;//实验ID

    @SerializedName("subid")
    private String abtSubID;//实验组ID

    @SerializedName("status")
    private int abtStatus;//状态

    @SerializedName("st")
    private int abtStartTime;//开始时间

    /**
     * abtDays is stored as given; nothing in this class derives an end time from it or compares it
     * with abtEndTime.
     */
    @SerializedName("days")
    private int abtDays;//该标记保留多少天

    @SerializedName("et")
    private int abtEndTime;//结束时间

    public int getAbtID() {
        return abtID;
    }

    public void setAbtID(int abtID) {
        this.abtID = abtID;
    }

    public String getAbtSubID() {
        return abtSubID;
    }

    public void setAbtSubID(String abtSubID) {
        this.abtSubID = abtSubID;
    }

    public int getAbtStatus() {
        return abtStatus;
    }

    public void setAbtStatus(int abtStatus) {
        this.abtStatus = abtStatus;
    }

    public int getAbtStartTime() {
        return abtStartTime;
    }

    public void setAbtStartTime(int abtStartTime) {
        this.abtStartTime = abtStartTime;
    }

    public int getAbtDays() {
        return abtDays;
    }

    public void setAbtDays(int abtDays) {
        this.abtDays = abtDays;
    }

    public int getAbtEndTime() {
        return abtEndTime;
    }

    public void setAbtEndTime(int abtEndTime) {
        this.abtEndTime = abtEndTime;
    }

    @Override
    public String toString() {
        return "ABTestConfig{" +
                "abtID=" + abtID +
                ", abtSubID='" + abtSubID + '\'' +
                ", abtStatus=" + abtStatus +
                ", abtStartTime=" + abtStartTime +
                ", abtDays=" + abtDays +
                ", abtEndTime=" + abtEndTime +
                '}';
    }

    /**
     * Keys come from the annotations, so abtID 7 is written as "eid":7 and a null abtSubID is
     * omitted.
     */
    public String toJsonString(){
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
