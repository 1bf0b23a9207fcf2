/*
 * Pairs a log type tag with its content and serializes both, together with ShareDeviceUtils'
 * client extension object, into one JSON string.
 */
package com.cynorix.msdk.core.xlog;

import com.cynorix.msdk.core.platform.ShareDeviceUtils;

import org.json.JSONObject;

public class CustomLog {

    /**
     * Mutable public statics, meant as values for type.
     */
    public static String CL_GET_DID_ERR = "cl_get_did_err";
    public static String CL_GET_ACCOUNT_ERR = "cl_get_account_err";
    public static String CL_PING = "cl_ping";
    public static String CL_PING_V6 = "cl_ping_v6";
    public static String CL_PING_PRPBE = "cl_ping_probe";

    public String type;


    public String content;


    public CustomLog(String type,String content){
        this.type=type;
        this.content=content;
    }

    /**
     * outstr is assigned only after all three puts succeed, so any exception returns "{}" even if
     * some keys were already added. With org.json, putting a null value removes the key instead of
     * writing null.
     */
    public String convertToJson(){
        JSONObject jsonObject = new JSONObject();
        String outstr = "{}";
        try{
            jsonObject.put("type",type);
            jsonObject.put("content",content);
            jsonObject.put("extends", ShareDeviceUtils.getInstance().GetClientExtJsonObject());
            outstr = jsonObject.toString();
        }catch(Exception e){
        }
        return outstr;
    }
}
