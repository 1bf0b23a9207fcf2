/*
 * Holds an account's id, token and epoch in public fields. toJson serializes them with Gson, so
 * the field names become the JSON keys and any null field is left out.
 */
package com.cynorix.msdk.bean;

import com.google.gson.Gson;

import java.io.Serializable;

public class InitAccountResult implements Serializable {
    public String accountId; // 用户账号id
    public String accountToken;  //用户账号token
    public String accountEpoch;

    public InitAccountResult(String accountId, String accountToken, String accountEpoch) {
        this.accountId = accountId;
        this.accountToken = accountToken;
        this.accountEpoch = accountEpoch;
    }

    public String toJson(){
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
