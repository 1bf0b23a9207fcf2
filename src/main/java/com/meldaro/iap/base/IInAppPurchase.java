/*
 * Declares what a store billing backend offers: a listener, SKU registration, product queries,
 * purchases, consuming, retries and points purchases.
 */
package com.meldaro.iap.base;

import android.app.Activity;

public interface IInAppPurchase {
	void init();

	void setListener(InAppPurchaseListener listener);

	void addSku(String sku);

	void queryProducts();

	void purchase(Activity activity, String sku, String extraData);

	void consumeProducts();

	void consumeProduct(String sku);

	void retryPurchase();
    
    void pointsPurchase();

}
