/*
 * Result payload for Unity; Gson writes each public field under its own name as a JSON key.
 */
package com.cynorix.msdk.localpush;

import com.google.gson.Gson;

import java.util.List;

public class PushResult {
    public int resultCode;
    public String error;
    public String identifier;
    public List<LocalPushModel> pushItems;

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
