/*
 * Same success-or-failure shape, carrying the older SkuDetails list instead.
 */
package com.cynorix.msdk.iap;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

public interface MQuerySkuDetailListener {

  void onQuerySuccess(List<SkuDetails> skuDetailsList);

  void onQueryFailed();
}
