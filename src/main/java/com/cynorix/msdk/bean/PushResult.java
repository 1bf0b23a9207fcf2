/*
 * Wraps a push callback name and its PushItemResult so they go out as one JSON object, for example
 * {"methodName":"CallbackClickPushItem","result":{"taskID":...,"customExtend":...}}.
 */
package com.cynorix.msdk.bean;

import com.google.gson.Gson;

import java.io.Serializable;

public class PushResult implements Serializable {

    /**
     * 点击推送消息的回调方法名
     */
    public static final String METHOD_CLICK_PUSH_ITEM = "CallbackClickPushItem";

    /**
     * 当前推送方法名
     */
    public String methodName;
    /**
     * 返回消息结果
     */
    public PushItemResult result;

    public PushResult(String methodName,PushItemResult result){
        this.methodName = methodName;
        this.result = result;
    }

    public String toJson(){
        // Gson skips static fields, so METHOD_CLICK_PUSH_ITEM never appears in the output.
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
