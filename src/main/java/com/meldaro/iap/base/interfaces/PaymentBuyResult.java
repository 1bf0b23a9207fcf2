/*
 * Purchase result with a status, a text field and an order id, serialised by Gson from its public
 * fields.
 */
package com.meldaro.iap.base.interfaces;

import com.google.gson.Gson;

import java.io.Serializable;

public class PaymentBuyResult implements Serializable, IToJson {
    public String res;
    public int status;
    public String orderId;

    @Override
    public String toJson() {
        return new Gson().toJson(this);
    }
}
