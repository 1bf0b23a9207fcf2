/*
 * Callback pair for a product query: a ProductDetails list on success, or a bare failure.
 */
package com.cynorix.msdk.iap;

import com.android.billingclient.api.ProductDetails;

import java.util.List;

public interface MQueryProductDetailListener {

  void onQuerySuccess(List<ProductDetails> skuDetailsList);

  void onQueryFailed();
}
