/*
 * String tags naming each stage of the purchase flow, from init and billing setup through
 * querying, requesting and completing a buy, updating a receipt, and consuming.
 */
package com.meldaro.iap.base;

public class InAppPurchaseConst {
	public static final String XLOG_INIT_IAP = "init_IAP";
	public static final String XLOG_IAP_BILLING_SETUP = "iap_billing_setup";
	public static final String XLOG_IAP_QUERY_PRODUCTS = "iap_query_products";
	public static final String XLOG_IAP_REQUEST_BUY = "iap_request_buy";
	public static final String XLOG_IAP_BUY = "iap_buy";
	public static final String XLOG_IAP_UPDATE_RECEIPT = "iap_update_receipt";
	public static final String XLOG_IAP_CONSUME_PRODUCTS = "iap_consume_products";
}
