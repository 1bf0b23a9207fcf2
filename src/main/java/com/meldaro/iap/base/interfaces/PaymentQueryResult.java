/*
 * Query result carrying a status, an error message and the product list, turned into JSON by Gson,
 * which leaves null fields out by default.
 */
package com.meldaro.iap.base.interfaces;

import com.google.gson.Gson;
import com.meldaro.iap.base.ProductInfo;

import java.io.Serializable;
import java.util.List;

public class PaymentQueryResult implements Serializable, IToJson {
    public int status;
    public String errorMsg;
    public List<ProductInfo> productsList;

    @Override
    public String toJson() {
        return new Gson().toJson(this);
    }
}
