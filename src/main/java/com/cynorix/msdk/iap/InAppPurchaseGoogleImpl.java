/*
 * Adapts a Google Play billing manager singleton to the SDK's purchase interface. Calls such as
 * init, addSku, queryProducts and purchase are forwarded to GoogleBillingManager, which reports
 * back through the MSDKGoogleBillingListener callbacks implemented here. The setup and query
 * callbacks notify the shared purchaseListener inherited from the base class and send a JSON
 * message to Unity. The setup, purchase, consume, disconnect and failure callbacks post numeric
 * events through InAppPurchaseManager.nativeInAppPurchaseEvent_Java. Event ids are positive on
 * success (100 setup, 300 purchase, 400 consume) and the matching negative id on failure.
 */
package com.cynorix.msdk.iap;

import android.app.Activity;
import android.text.TextUtils;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.cynorix.msdk.UnityBridge;
import com.cynorix.msdk.core.trace.MSDKTrace;
import com.cynorix.msdk.core.util.BaseUtil;
import com.cynorix.msdk.core.xlog.XLogger;
import com.cynorix.msdk.tools.ActivityUtil;
import com.meldaro.iap.base.IInAppPurchase;
import com.meldaro.iap.base.InAppPurchaseBaseImpl;
import com.meldaro.iap.base.InAppPurchaseListener;
import com.meldaro.iap.base.ProductInfo;
import com.meldaro.iap.base.interfaces.PaymentInitResult;
import com.meldaro.iap.base.interfaces.PaymentQueryResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class InAppPurchaseGoogleImpl extends InAppPurchaseBaseImpl
		implements IInAppPurchase, MSDKGoogleBillingListener {

	private static final String TAG = "InAppPurchaseGoogleImpl";

	/**
	 * Created by the first query callback and reused after that. Each later query clears and
	 * refills this same list, so the list already handed to the listener and Unity is overwritten
	 * by the next query.
	 */
	private List<ProductInfo> productInfos;

	@Override
	public void init() {
		// The listener is chained in before build, so setup results reach onSetupSuccess or
		// onSetupFailed. The activity comes from ActivityUtil, which initIAP sets before init
		// runs.
		GoogleBillingManager.getInstance()
				.setMsdkGoogleBillingListener(this).build(ActivityUtil.getInstance().getCurrentActivity());
	}

	@Override
	public void setListener(InAppPurchaseListener listener) {
		purchaseListener = listener;
	}

	@Override
	public void addSku(String sku) {
		GoogleBillingManager.getInstance().addSku(sku);
	}

	@Override
	public void queryProducts() {
		GoogleBillingManager.getInstance().queryProducts();
	}

	@Override
	public void purchase(Activity context, String productId, String developerPayload) {
		// The context argument is not used; the purchase always uses the activity held by
		// ActivityUtil.
		GoogleBillingManager.getInstance().purchase(ActivityUtil.getInstance()
				.getCurrentActivity(), productId, developerPayload);
	}

	@Override
	public void consumeProduct(String productId) {
	}

	@Override
	public void retryPurchase() {
		GoogleBillingManager.getInstance().retryPurchase();
	}

	@Override
	public void pointsPurchase() {
		GoogleBillingManager.getInstance().pointsPurchase();
	}

	@Override
	public void consumeProducts() {
		// No product id reaches the billing manager here; IAB_consumeProduct only logs its sku
		// before calling this.
		GoogleBillingManager.getInstance().consumeProduct();
	}

	@Override
	public void onQuerySuccess(List<ProductDetails> skuDetailsList) {
		// Query callbacks always replace the whole list rather than adding to it, so duplicate
		// entries from earlier queries never build up.
		if (productInfos == null) {
			productInfos = new ArrayList<>();
		} else {
			productInfos.clear();
		}
		for (ProductDetails sku : skuDetailsList) {
			ProductInfo product = new ProductInfo();
			product.setProductName(sku.getName());
			product.setProductId(sku.getProductId());
			// Micros divided by 10000 give hundredths of the currency unit, rounded; for example
			// 1,990,000 micros becomes 199.0 and then 199. The float cast keeps the division from
			// truncating as integer division.
			product.setProductPrice(Math.round((float) sku.getOneTimePurchaseOfferDetails()
					.getPriceAmountMicros() / 10000f));
			product.setFormatPrice(sku.getOneTimePurchaseOfferDetails().getFormattedPrice());
			product.setCurrency(sku.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
			product.setDesc(sku.getDescription());

			productInfos.add(product);
		}

		// The listener stays null until setListener is called, so it is checked on every callback.
		if (purchaseListener != null) {
			purchaseListener.onQuerySuccess(productInfos);
		}

		// Status 0 with an empty errorMsg marks a successful query for the Unity side.
		PaymentQueryResult res = new PaymentQueryResult();
		res.status = 0;
		res.errorMsg = "";
		res.productsList = productInfos;
		String msg = res.toJson();
		UnityBridge.UnitySendMessage(MSDK_UNITY_GB_PAYMENT,MSDK_UNITY_METHOD_PAYMENT_QUERY,msg);

	}

	/**
	 * Does the same conversion as onQuerySuccess for the older SkuDetails type: title, sku and
	 * price map to name, id and formatted price.
	 */
	@Override
	public void onQuerySkuSuccess(List<SkuDetails> skuDetailsList) {
		if (productInfos == null) {
			productInfos = new ArrayList<>();
		} else {
			productInfos.clear();
		}

		for (SkuDetails sku : skuDetailsList) {
			ProductInfo product = new ProductInfo();
			product.setProductName(sku.getTitle());
			product.setProductId(sku.getSku());
			product.setProductPrice(Math.round((float) sku.getPriceAmountMicros() / 10000f));
			product.setFormatPrice(sku.getPrice());
			product.setCurrency(sku.getPriceCurrencyCode());
			product.setDesc(sku.getDescription());

			productInfos.add(product);
		}

		if (purchaseListener != null) {
			purchaseListener.onQuerySuccess(productInfos);
		}
		PaymentQueryResult res = new PaymentQueryResult();
		res.status = 0;
		res.errorMsg = "";
		res.productsList = productInfos;
		String msg = res.toJson();
		UnityBridge.UnitySendMessage(MSDK_UNITY_GB_PAYMENT,MSDK_UNITY_METHOD_PAYMENT_QUERY,msg);

	}

	@Override
	public void onPurchaseSuccess(Purchase purchase, ProductDetails productDetails) {
		try {
			if (purchase != null) {
				// A purchase with no product ids is dropped with no event, and only the first
				// product id is reported.
				if (purchase.getProducts().size() > 0) {

					String sku = purchase.getProducts().get(0);
					int state = purchase.getPurchaseState();

					String localPrice = "";
					String localCurrency = "";

					// Without productDetails, localPrice and localCurrency are sent as empty
					// strings.
					if (productDetails != null) {
						String price = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
						localPrice = processLocalPrice(price);
						localCurrency = productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
					}

					JSONObject jsonObject = new JSONObject();
					jsonObject.put("signature", purchase.getSignature());
					jsonObject.put("sku", sku);
					jsonObject.put("timeStamp", String.valueOf(purchase.getPurchaseTime()));
					jsonObject.put("originalJson", purchase.getOriginalJson());
					jsonObject.put("developerPayload", purchase.getAccountIdentifiers().getObfuscatedAccountId()
							+ purchase.getAccountIdentifiers().getObfuscatedProfileId());
					jsonObject.put("orderId", purchase.getOrderId());
					jsonObject.put("localPrice", localPrice);
					jsonObject.put("localCurrency", localCurrency);

					BaseUtil.MSDKLogD(TAG, "onPurchaseSuccess: "
							+ purchase.getAccountIdentifiers().getObfuscatedAccountId()
							+ purchase.getAccountIdentifiers().getObfuscatedProfileId());
					String msg = jsonObject.toString();
					BaseUtil.MSDKLogD(TAG, "onPurchaseSuccess: " + msg);
					// Only the PURCHASED state reports event 300. Any other state, for example a
					// pending purchase, reports -300 with result -355, the purchase-state-error
					// code.
					if (state == Purchase.PurchaseState.PURCHASED) {
						BaseUtil.MSDKLogD(TAG, "onPurchaseSuccess: " + "purchased");
						// purchase succeeded
						InAppPurchaseManager.nativeInAppPurchaseEvent_Java(300, 0, msg);
					} else {
						BaseUtil.MSDKLogD(TAG, "onPurchaseSuccess: " + "failed");
						// purchase failed: purchase state error
						InAppPurchaseManager.nativeInAppPurchaseEvent_Java
								(-300, -355, msg);
					}
				}
			}
		} catch (Throwable e) {
			// Any throwable raised while building the message becomes a -300 failure, with result
			// 0 and the exception text as the message.
			BaseUtil.MSDKLogD(TAG, "onPurchaseSuccess: " + "exception");
			InAppPurchaseManager.nativeInAppPurchaseEvent_Java
					(-300, 0, e.toString());
		}

	}

	@Override
	public void onSetupSuccess() {
		if (purchaseListener != null) {
			purchaseListener.onInitSuccess();
		}
		// Unity receives status 0 with res "success", and native code then gets event 100, billing
		// supported.
		PaymentInitResult result = new PaymentInitResult();
		result.res = "success";
		result.status = 0;
		String msg = result.toJson();
		UnityBridge.UnitySendMessage(MSDK_UNITY_GB_PAYMENT,MSDK_UNITY_METHOD_PAYMENT_INIT,msg);
		// billing supported
		InAppPurchaseManager.nativeInAppPurchaseEvent_Java(100, 0, "");
		// The trace end and the log are guarded so that a failure there cannot undo the
		// notifications already sent.
		try{
			MSDKTrace.getInstance().endTrace("MSDKInitPayment", true);
			XLogger.d("iap_billing_setup", "success");
		}catch (Exception e){
		}
	}

	@Override
	public void onSetupFailed(String message) {
		if (purchaseListener != null) {
			// The listener and Unity both get code 1001, while the native event uses -100 with
			// result 0 and the raw message.
			purchaseListener.onError(InAppPurchaseManager.Purchase_Code_BillingNotSupport,message);
		}
		PaymentInitResult result = new PaymentInitResult();
		result.res = message;
		result.status = InAppPurchaseManager.Purchase_Code_BillingNotSupport;
		String msg = result.toJson();
		UnityBridge.UnitySendMessage(MSDK_UNITY_GB_PAYMENT,MSDK_UNITY_METHOD_PAYMENT_INIT,msg);
		// billing not supported
		InAppPurchaseManager.nativeInAppPurchaseEvent_Java
				(-100, 0, message);
		try{
			MSDKTrace.getInstance().endTrace("MSDKInitPayment", false);
			XLogger.d("iap_billing_setup", "failed");
		}catch (Exception e){
		}
	}

	@Override
	public void onBillingServiceDisconnected() {
		// A dropped service connection is reported with the same -100 event as a setup failure.
		InAppPurchaseManager.nativeInAppPurchaseEvent_Java
				(-100, 0, "Service Disconnected");
	}

	@Override
	public void onConsumeSuccess(String message) {
		// Consume success posts event 400 with result 300.
		try {
			// consume succeeded
			InAppPurchaseManager.nativeInAppPurchaseEvent_Java
					(400, 300, message);
		} catch (Throwable e) {
		}

	}

	@Override
	public void onFail(GoogleBillingManager.GoogleBillingTag tag, int responseCode, String message) {
		// The error body carries the keys Code and errorMsg. If a put fails, the object is sent
		// with whatever keys were already added.
		JSONObject object = new JSONObject();

		try {
			object.put("Code", responseCode);
			object.put("errorMsg", message);
		} catch (Exception e) {
			e.printStackTrace();
		}

		BaseUtil.MSDKLogD(TAG, "onFail: " + tag.TAG + " responseCode: " + responseCode + " desc: " + message);
		// The tag selects the failure event: QUERY gives -200, PURCHASE -300, SETUP -100 and
		// COMSUME -400. Any other tag is logged only.
		if (tag == GoogleBillingManager.GoogleBillingTag.QUERY) {
			InAppPurchaseManager.nativeInAppPurchaseEvent_Java
					(-200, responseCode, object.toString());
		} else if (tag == GoogleBillingManager.GoogleBillingTag.PURCHASE) {
			InAppPurchaseManager.nativeInAppPurchaseEvent_Java
					(-300, responseCode, object.toString());
		} else if (tag == GoogleBillingManager.GoogleBillingTag.SETUP) {
			InAppPurchaseManager.nativeInAppPurchaseEvent_Java(-100, responseCode, object.toString());
		} else if (tag == GoogleBillingManager.GoogleBillingTag.COMSUME) {
			InAppPurchaseManager.nativeInAppPurchaseEvent_Java
					(-400, responseCode, object.toString());
		}
	}

	@Override
	public void onError(GoogleBillingManager.GoogleBillingTag tag, String message) {
		// Reuses the onFail routing with the undefined-error code 5001.
		onFail(tag, InAppPurchaseManager.Purchase_Code_UndefinedError, message);
	}

	/**
	 * Keeps only the digits and '.' characters, dropping currency symbols, spaces and commas; for
	 * example "US$1,299.99" becomes "1299.99". A null or empty input returns "".
	 */
	private String processLocalPrice(String originPrice) {
		if (!TextUtils.isEmpty(originPrice)) {
			StringBuilder stringBuffer = new StringBuilder();
			for (int i = 0; i < originPrice.length(); i++) {
				if (('0' <= originPrice.charAt(i) && originPrice.charAt(i) <= '9')
						|| originPrice.charAt(i) == '.') {
					stringBuffer.append(originPrice.charAt(i));
				}
			}
			return stringBuffer.toString();

		} else {
			return "";
		}
	}

}
