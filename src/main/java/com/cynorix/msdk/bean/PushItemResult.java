/*
 * Carries the task id and custom extend value of a clicked push message. When a PushResult holding
 * this object is serialized, the same two fields appear nested under result.
 */
package com.cynorix.msdk.bean;

import com.google.gson.Gson;

import java.io.Serializable;

public class PushItemResult implements Serializable {
    /**
     * 点击了的taskID
     */
    public String taskID;
    /**
     * 点击了的customExtend
     */
    public String customExtend;

    public PushItemResult(String taskID, String customExtend) {
        this.taskID = taskID;
        this.customExtend = customExtend;
    }
    public String toJson(){
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
