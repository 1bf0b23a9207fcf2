/*
 * Receives Google Play Billing events: setup result, disconnection, tagged errors and failures
 * with a response code, a finished purchase with its ProductDetails, consumption by purchase
 * token, and product or SKU query results.
 */
package com.cynorix.msdk.iap;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

public interface MSDKGoogleBillingListener {

  void onSetupSuccess();

  void onSetupFailed(String msg);

  void onBillingServiceDisconnected();

  void onError(GoogleBillingManager.GoogleBillingTag tag, String msg);

  void onFail(GoogleBillingManager.GoogleBillingTag tag, int responseCode, String msg);

  void onPurchaseSuccess(Purchase purchase, ProductDetails product_detail);

  void onConsumeSuccess(String purchase_token);

  void onQuerySuccess(List<ProductDetails> mSKUList);

  void onQuerySkuSuccess(List<SkuDetails> skuDetailsList);
}
