/*
 * Receives billing outcomes: init success, the queried products, a purchase's order id, or an
 * error code.
 */
package com.meldaro.iap.base;

import java.util.List;

public interface InAppPurchaseListener {
	void onInitSuccess();

	void onQuerySuccess(List<ProductInfo> productsList);

	void onPurchaseSuccess(String orderId);

	void onError(int errCode, String logOutput);
}
