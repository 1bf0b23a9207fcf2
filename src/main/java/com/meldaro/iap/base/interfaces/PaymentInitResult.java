/*
 * Init result holding a status and a text field; toJson builds a fresh Gson on each call.
 */
package com.meldaro.iap.base.interfaces;

import com.google.gson.Gson;

import java.io.Serializable;

public class PaymentInitResult implements Serializable, IToJson {
    public String res;
    public int status;

    @Override
    public String toJson() {
        return new Gson().toJson(this);
    }
}
