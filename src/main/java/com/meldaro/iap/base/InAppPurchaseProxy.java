/*
 * Wraps another IInAppPurchase and forwards every call to it unchanged and in the same order.
 * Callers can then hold one fixed type while the backend is chosen when the proxy is built.
 */
package com.meldaro.iap.base;

import android.app.Activity;

public class InAppPurchaseProxy implements IInAppPurchase {
    /**
     * Set once in the constructor and never replaced, so a null passed in makes every forwarded
     * call throw NullPointerException.
     */
    private IInAppPurchase inAppPurchase;

    /**
     * Does no checking or adaptation, so the proxy adds no behaviour beyond the backend it wraps.
     */
    public InAppPurchaseProxy(IInAppPurchase inAppPurchase) {
        this.inAppPurchase = inAppPurchase;
    }

    @Override
    public void init() {
        inAppPurchase.init();
    }

    @Override
    public void setListener(InAppPurchaseListener listener) {
        inAppPurchase.setListener(listener);
    }

    @Override
    public void addSku(String sku) {
        inAppPurchase.addSku(sku);
    }

    @Override
    public void queryProducts() {
        inAppPurchase.queryProducts();
    }

    @Override
    public void purchase(Activity activity, String sku, String extraData) {
        inAppPurchase.purchase(activity, sku, extraData);
    }

    @Override
    public void consumeProducts() {
        inAppPurchase.consumeProducts();
    }

    @Override
    public void consumeProduct(String sku) {
        inAppPurchase.consumeProduct(sku);
    }

    @Override
    public void retryPurchase() {
        inAppPurchase.retryPurchase();
    }

    @Override
    public void pointsPurchase() {
        inAppPurchase.pointsPurchase();
    }
}
