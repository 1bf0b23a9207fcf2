/*
 * Static entry point for in-app purchases. initIAP stores the activity, starts the network helper
 * and the MSDKInitPayment trace, then initializes the Google billing implementation on the UI
 * thread through a shared InAppPurchaseProxy. Query, purchase, consume and retry calls go to that
 * proxy. Results come back from the implementation as numeric events, which
 * nativeInAppPurchaseEvent_Java posts to native code on the UI thread. Iab_purchaseCallback turns
 * a buy outcome into listener calls and a Unity message.
 */
package com.cynorix.msdk.iap;

import android.app.Activity;
import android.text.TextUtils;

import com.cynorix.msdk.UnityBridge;
import com.cynorix.msdk.core.trace.MSDKTrace;
import com.cynorix.msdk.core.util.BaseUtil;
import com.cynorix.msdk.core.xlog.XLogger;
import com.cynorix.msdk.tools.ActivityUtil;
import com.meldaro.iap.base.InAppPurchaseBaseImpl;
import com.meldaro.iap.base.InAppPurchaseListener;
import com.meldaro.iap.base.InAppPurchaseProxy;
import com.meldaro.iap.base.interfaces.PaymentBuyResult;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class InAppPurchaseManager {

	//billing event
	private static final int AppStore_Event_BillingNotSupported = -100;
	/**
	 * Event ids pair each success with its negative: 100/-100 setup, 200/-200 query, 300/-300
	 * purchase, 400/-400 consume. The -3xx and -401 values refine a failure.
	 */
	private static final int AppStore_Event_BillingSupported = 100;
	private static final int AppStore_Event_QueryInventoryFailed = -200;
	private static final int AppStore_Event_QueryInventorySucceeded = 200;
	private static final int AppStore_Event_PurchaseFailed = -300;
	private static final int AppStore_Event_PurchaseFailed_Throwable = 0;
	private static final int AppStore_Event_PurchaseFailed_Request_Buy_Failed = -301;
	/**
	 * The public Purchase_Code constants form a separate code space (1xxx setup, 3xxx purchase,
	 * 4001 consume, 5001 undefined) used as result codes toward the listener and Unity.
	 */
	public static final int Purchase_Code_PurchaseRequestBuyFailed = 3002;
	private static final int AppStore_Event_PurchaseFailed_No_Such_SKU = -351;
	public static final int Purchase_Code_PurchaseSkuError = 3001;
	private static final int AppStore_Event_PurchaseFailed_SKU_Is_Nil = -352;
	private static final int AppStore_Event_PurchaseFailed_Already_Have = -353;
	public static final int Purchase_Code_BillingNotSupport = 1001;
	public static final int Purchase_Code_ConnectGp_Error = 1000;
	private static final int AppStore_Event_PurchaseFailed_Store_Too_Old = -354;
	public static final int Purchase_Code_UndefinedError = 5001;
	private static final int AppStore_Event_PurchaseFailed_Purchase_State_Error = -355;
	public static final int Purchase_Code_PurchaseGPError = 3003;
	public static final int Purchase_Code_PurchaseUploadFailed = 3004;
	public static final int Purchase_Code_PurchaseUserCancel = 3005;
	private static final int AppStore_Event_PurchaseSucceeded = 300;
	private static final int AppStore_Event_ConsumePurchaseFailed = -400;
	private static final int AppStore_Event_ConsumePurchaseSucceeded = 400;
	private static final int AppStore_Event_ConsumePurchaseFailed_No_Such_Purchase = -401;
	public static final int Purchase_code_ConsumeFailed = 4001;

	//event
	private static final int AppStore_Event_Exception = -1;

	private static final String TAG = "InAppPurchaseManager";

	/**
	 * Used as a set of skus already registered with the proxy; every value put is null. It lasts
	 * for the life of the class, so each sku is added once.
	 */
	private static HashMap<String, String> mStaticSkus = new HashMap();

	/**
	 * When set through setOfferPersonalized, googlePurchase adds "o":"1" to the purchase payload.
	 */
	private static boolean isOfferPersonalized = false;

	/**
	 * Built when the class loads and shared by every static method, so all calls reach the same
	 * Google implementation.
	 */
	private static InAppPurchaseProxy purchaseProxy = new InAppPurchaseProxy(new InAppPurchaseGoogleImpl());

	private static class SingletonHolder {
		private static InAppPurchaseManager INSTANCE = new InAppPurchaseManager();
	}

	private InAppPurchaseManager() {

	}

	/**
	 * Needed only for retryPurchase, the single instance method.
	 */
	public static InAppPurchaseManager instance() {
		return SingletonHolder.INSTANCE;
	}

	public static void initIAP(Activity activity) {
		try {
			// A null activity keeps the one already stored.
			if (activity != null) {
				ActivityUtil.getInstance().setCurrentActivity(activity);
			}
			InAppPurchaseNetwork.init();
			MSDKTrace.getInstance().startTrace("MSDKInitPayment");
			// Billing init runs on the UI thread. Its setup result arrives later through
			// onSetupSuccess or onSetupFailed, which end the MSDKInitPayment trace.
			ActivityUtil.runTaskOnUIThread(new Runnable() {

				@Override
				public void run() {
					purchaseProxy.init();
					XLogger.d("init_IAP", "success");
				}
			});
		} catch (Throwable e) {
			XLogger.d("init_IAP", "failed, error msg: " + e.getMessage());
			MSDKTrace.getInstance().endTrace("MSDKInitPayment", false);
		}
	}

	public static void setPurchaseListener(InAppPurchaseListener listener) {
		purchaseProxy.setListener(listener);
	}

	public static void queryProductsDetail(List<String> skus) {
		// A null or empty list does nothing. A non-empty list always triggers a query, even when
		// every sku in it was already registered.
		if (skus != null && skus.size() > 0) {
			for (String sku : skus) {
				if (mStaticSkus.containsKey(sku)) {
					continue;
				}
				mStaticSkus.put(sku, null);
				purchaseProxy.addSku(sku);
			}
			purchaseProxy.queryProducts();

		}
	}

	public static void buy(String productId, String offerId) {

		XLogger.d("iap_buy", "productId:" + productId + " subProcuctId: " + offerId);
		// Hands off to native code, with offerId passed as the subProductId.
		InAppPurchaseManager.nativeBuy(productId, offerId);
	}

	public static void googlePurchase(String sku, String data) {
		// An empty sku returns after a log, without telling the listener or Unity.
		if (TextUtils.isEmpty(sku)) {
			BaseUtil.MSDKLogD(TAG, "MSDK purchase failed, invalid sku");
			return;
		}
		try {

			// data must be a JSON object string. If parsing fails, the error is logged and no
			// purchase starts.
			JSONObject jsonObject = new JSONObject(data);
			try {
				if (isOfferPersonalized) {
					jsonObject.put("o", "1");
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}

			purchaseProxy.purchase(ActivityUtil.getInstance().getCurrentActivity(),
					sku, jsonObject.toString());
		} catch (Throwable e) {
			BaseUtil.MSDKLogD(TAG, "buy: " + e.toString());
		}
	}

	public static void IAB_purchaseProduct(String sku,String data) {

		BaseUtil.MSDKLogD(TAG, "IAB_purchaseProduct: " + sku);
		googlePurchase(sku, data);
	}

	public static void IAB_consumeProduct(String sku) {
		// The sku is only logged, because consumeProducts takes no product id.
		BaseUtil.MSDKLogD(TAG, "IAB_consumeProduct: " + sku);
		XLogger.d("iap_consume_products", "consume product: " + sku);
		try {
			purchaseProxy.consumeProducts();
		} catch (Throwable e) {
			XLogger.d("iap_consume_products", "consume failed, error msg: " + e.getMessage());
		}
	}

	public void retryPurchase() {
		purchaseProxy.retryPurchase();
	}

	public static void pointsPurchase() {
		purchaseProxy.pointsPurchase();
	}

	public static void Iab_purchaseCallback(int status, String res) {
		// Any status other than 300 counts as a failure: the listener gets onError(status, res),
		// and Unity gets that status with an empty orderId.
		if (status != AppStore_Event_PurchaseSucceeded) {
			BaseUtil.MSDKLogD(TAG, "Iab_purchaseCallback: " + res);
			if (InAppPurchaseBaseImpl.purchaseListener != null) {
				InAppPurchaseBaseImpl.purchaseListener.onError(status, res);
			}
			PaymentBuyResult result = new PaymentBuyResult();
			result.status = status;
			result.orderId = "";
			result.res = res;
			String msg = result.toJson();
			UnityBridge.UnitySendMessage(InAppPurchaseBaseImpl.MSDK_UNITY_GB_PAYMENT,
					InAppPurchaseBaseImpl.MSDK_UNITY_METHOD_PAYMENT_BUY, msg);
			return;
		}
		if (InAppPurchaseBaseImpl.purchaseListener != null) {
			InAppPurchaseBaseImpl.purchaseListener.onPurchaseSuccess(res);
		}
		// On success, res is treated as the order id: Unity gets status 0, orderId res and res
		// "success".
		PaymentBuyResult result = new PaymentBuyResult();
		result.status = 0;
		result.orderId = res;
		result.res = "success";
		String msg = result.toJson();
		UnityBridge.UnitySendMessage(InAppPurchaseBaseImpl.MSDK_UNITY_GB_PAYMENT,
				InAppPurchaseBaseImpl.MSDK_UNITY_METHOD_PAYMENT_BUY, msg);

	}

	public static void nativeInAppPurchaseEvent_Java(final int eventId, final int resultId, final String message) {
		// Posting to the UI thread means native code receives every event on that thread,
		// whichever thread the billing callback came from.
		ActivityUtil.runTaskOnUIThread(new Runnable() {
			@Override
			public void run() {
				InAppPurchaseManager.nativeInAppPurchaseEvent(eventId, resultId, message);
			}
		});
	}

	private static native void nativeInAppPurchaseEvent(int eventId, int resultId, String message);
	public static native void nativeBuy(String productId, String subProductId);

	public static void setOfferPersonalized(boolean offerPersonalized) {
		isOfferPersonalized = offerPersonalized;
	}


}
