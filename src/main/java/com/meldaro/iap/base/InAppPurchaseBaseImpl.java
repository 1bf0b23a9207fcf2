/*
 * Abstract base that adds shared constants for store backends but implements none of the interface
 * methods, so subclasses supply all of them. The constants are a static listener, signed event
 * codes, mutable callback name strings and four-digit purchase error codes.
 */
package com.meldaro.iap.base;

public abstract class InAppPurchaseBaseImpl implements IInAppPurchase {
	/**
	 * Static, so every subclass instance shares one listener, and setting it through any backend
	 * replaces it for all of them.
	 */
	public static InAppPurchaseListener purchaseListener;

	/**
	 * Event codes are positive for success and negative for failure, paired by stage in hundreds
	 * (100 billing, 200 query, 300 purchase, 400 consume). The throwable case is 0, which is
	 * neither.
	 */
	public static final int AppStore_Event_Exception = -1;
	public static final int AppStore_Event_BillingSupported = 100;
	public static final int AppStore_Event_BillingNotSupported = -100;
	public static final int AppStore_Event_QueryInventorySucceeded = 200;
	public static final int AppStore_Event_QueryInventoryFailed = -200;
	public static final int AppStore_Event_PurchaseSucceeded = 300;
	public static final int AppStore_Event_PurchaseFailed = -300;
	/**
	 * Detailed purchase failures sit below -300 (-301, then -351 to -355), so a check such as code
	 * <= -300 catches each of them but not the zero throwable code.
	 */
	public static final int AppStore_Event_PurchaseFailed_Request_Buy_Failed = -301;
	public static final int AppStore_Event_PurchaseFailed_Throwable = 0;
	public static final int AppStore_Event_PurchaseFailed_No_Such_SKU = -351;
	public static final int AppStore_Event_PurchaseFailed_SKU_Is_Nil = -352;
	public static final int AppStore_Event_PurchaseFailed_Already_Have = -353;
	public static final int AppStore_Event_PurchaseFailed_Store_Too_Old = -354;
	public static final int AppStore_Event_PurchaseFailed_Purchase_State_Error = -355;
	public static final int AppStore_Event_ConsumePurchaseSucceeded = 400;
	public static final int AppStore_Event_ConsumePurchaseFailed = -400;
	public static final int AppStore_Event_ConsumePurchaseFailed_No_Such_Purchase = -401;

	/**
	 * Unlike the codes around them these strings are not final, so callers can reassign them at
	 * run time.
	 */
	public static String MSDK_UNITY_GB_PAYMENT = "MSDKPaymentManager";
	public static String MSDK_UNITY_METHOD_PAYMENT_INIT = "OnCallbackPaymentInit";
	public static String MSDK_UNITY_METHOD_PAYMENT_QUERY = "OnCallbackPaymentQuery";
	public static String MSDK_UNITY_METHOD_PAYMENT_BUY = "OnCallbackPaymentBuy";

	/**
	 * Purchase codes form a separate set grouped by thousands: 1xxx setup, 2xxx query, 3xxx
	 * purchase, 4xxx consume and 5001 undefined.
	 */
	public static final int Purchase_Code_BillingNotSupport = 1001;
	public static final int Purchase_Code_ConnectGp_Error = 1000;

	public static final int Purchase_Code_QueryInventoryFailed = 2001;
	public static final int Purchase_code_ConsumeFailed = 4001;

	public static final int Purchase_Code_PurchaseSkuError = 3001;
	public static final int Purchase_Code_PurchaseRequestBuyFailed = 3002;
	public static final int Purchase_Code_PurchaseGPError = 3003;
	public static final int Purchase_Code_PurchaseUploadFailed = 3004;
	public static final int Purchase_Code_PurchaseUserCancel = 3005;
	public final static int Purchase_Code_UndefinedError = 5001;

}
