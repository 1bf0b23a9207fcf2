/*
 * Pairs a did with an account id and token. toJson serializes the three public fields with Gson,
 * so the field names become the JSON keys and null fields are left out.
 */
package com.cynorix.msdk.bean;

import com.google.gson.Gson;

import java.io.Serializable;

public class MSDKDidAccount implements Serializable {

    public String did;
    public String accountId;
    public String accountToken;

    public MSDKDidAccount(String did, String accountId, String accountToken) {
        this.did = did;
        this.accountId = accountId;
        this.accountToken = accountToken;
    }

    public String toJson(){
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
