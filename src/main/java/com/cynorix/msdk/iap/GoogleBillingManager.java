/*
 * Wraps the Play Billing client in a process-wide singleton that looks up in-app product details,
 * launches purchases, replays owned purchases and consumes them, and reports each outcome to one
 * MSDKGoogleBillingListener. build creates the client once and tries to connect. build,
 * retryPurchase, purchase and consumeProduct only do their work when startConnection reports a
 * client that is already ready; otherwise it starts an asynchronous connect. A feature check on a
 * fixed string chooses between the ProductDetails path and the older SkuDetails path, in both
 * queryProducts and purchase. The single-product query caches details by product id, and the
 * purchase-update listener and queryPurchase read that cache to pair each completed purchase with
 * its details.
 */
package com.cynorix.msdk.iap;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.cynorix.msdk.MSDKUserInfoManager;
import com.cynorix.msdk.core.datareport.DataReportManager;
import com.cynorix.msdk.core.util.BaseUtil;
import com.cynorix.msdk.core.xlog.XLogger;
import com.cynorix.msdk.tools.ActivityUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Only one instance exists, because the constructor is private and the instance is created through
 * InstanceHolder.
 */
public class GoogleBillingManager {
  private static final String TAG = "GoogleBillingManager";
  /**
   * Used as a second log tag, so setup, query, purchase and consume progress lines can be filtered
   * together, apart from the class TAG.
   */
  private static final String MSDK_MODULE_INIT = "MSDK_MODULE_INIT";
  // Unity C# 层 ，Unity 渠道对应的回调类名
  public static String MSDK_UNITY_GB_PAYMENT = "MSDKPaymentManager";
  // Unity C# 层 ，Unity 渠道对应的发起支付回调方法
  public static String MSDK_UNITY_METHOD_PAYMENT_BUY = "OnCallbackPaymentBuy";
  // Unity C# 层 ，Unity 渠道对应的查询商品回调方法（支持多个商品）
  public static String MSDK_UNITY_METHOD_PAYMENT_QUERY = "OnCallbackPaymentQuery";
  // Unity C# 层 ，Unity 渠道对应的初始化支付SDK回调方法
  public static String MSDK_UNITY_METHOD_PAYMENT_INIT = "OnCallbackPaymentInit";
  /**
   * Read each time a callback fires, not captured at build time, so it can be set or replaced at
   * any point before results arrive.
   */
  private MSDKGoogleBillingListener msdkGoogleBillingListener;
  private BillingClient mBillingClient;
  /**
   * Product ids registered through addSku, kept in insertion order and never cleared; the batch
   * queries queryProducts() and querySku() send all of them.
   */
  private List<String> mSkuList;
  /**
   * Instance fields overwritten on each loop pass in consumeProduct; consume callbacks read them
   * when they fire, so their log lines show whatever values the loop wrote last.
   */
  String flowId = "";
  String orderId = "";
  /**
   * Opened in the constructor on the file "MSDK_PURCHASE_ORDER"; stays null if library loading
   * throws or no current activity is available, and purchase then skips saving user info.
   */
  private SharedPreferences mPreference;
  
  /**
   * Filled only by the single-product queryProducts(sku, listener), keyed by the requested id; a
   * purchase whose product was never queried that way gets null details in onPurchaseSuccess.
   */
  private HashMap<String,ProductDetails> productDetailsHashMap=new HashMap<>();
  /**
   * Passed to onFail and onError so the listener can tell which operation (query, purchase, setup
   * or consume) the failure came from.
   */
  public enum GoogleBillingTag {
    QUERY("query"),
    PURCHASE("purchase"),
    SETUP("setup"),
    COMSUME("comsume");

    GoogleBillingTag(String TAG) {
      this.TAG = TAG;
    }

    public String TAG;
  }

  /**
   * Runs on the first getInstance call. Library loading and preference opening share one try, so a
   * load failure also leaves mPreference null, and the preference open needs ActivityUtil to have
   * a current activity at that moment.
   */
  private GoogleBillingManager() {
    mSkuList = new ArrayList<String>();
    try{
      System.loadLibrary("MSDK");
      mPreference =  ActivityUtil.getInstance().getCurrentActivity().getSharedPreferences("MSDK_PURCHASE_ORDER", Context.MODE_PRIVATE);
    }catch(Throwable e){
    	BaseUtil.MSDKLogE(TAG,"loadLibrary, MSDK, Throwable: " + e.toString());
    }
  }

  /**
   * The JVM initializes this holder class, and so builds the instance, only when getInstance first
   * touches it, and does so once.
   */
  private static class InstanceHolder {
    private static GoogleBillingManager INSTANCE = new GoogleBillingManager();
  }

  public static GoogleBillingManager getInstance() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * Returns this so the call can be chained with build.
   */
  public GoogleBillingManager setMsdkGoogleBillingListener(
          MSDKGoogleBillingListener msdkGoogleBillingListener) {
    this.msdkGoogleBillingListener = msdkGoogleBillingListener;
    return this;
  }

  /**
   * 初始化 BillingManager
   *
   * @param activity
   * @return this
   */
  public GoogleBillingManager build(final Activity activity) {
	  // The unlocked check skips the lock once the client exists; the check repeated inside the
	  // lock keeps two concurrent callers from each building a client.
	  if (mBillingClient == null) {
		  synchronized(this) {
		      if (mBillingClient == null) {
		          // 1 初始化启动BillingClient
		          mBillingClient =
		              BillingClient.newBuilder(activity)
		                  .setListener(
		                      new PurchasesUpdatedListener() {
		                        @Override
		                        public void onPurchasesUpdated(
		                            BillingResult result, List<Purchase> list) {
		                          // On OK, each purchase in state PURCHASED goes to
		                          // onPurchaseSuccess with the cached details of its first
		                          // product; pending purchases are only logged and the listener
		                          // hears nothing about them.
		                          if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
		                            if (msdkGoogleBillingListener != null && list != null) {
		                              for (Purchase purchase : list) {
		                            	if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
		                            	  BaseUtil.MSDKLogD(TAG, "onPurchasesUpdated: purchase not completed, state: " + purchase.getPurchaseState());
		                            	  continue;
		                            	}
		                            	// Only the first product id of the purchase is used for
		                            	// the cache lookup; the result is null if
		                            	// queryProducts(sku, listener) never cached that id.
		                            	ProductDetails prodDetails=productDetailsHashMap.get(purchase.getProducts().get(0));
		                                msdkGoogleBillingListener.onPurchaseSuccess(purchase,prodDetails);
		                                BaseUtil.MSDKLogD(TAG,
		                  	                  "onPurchasesUpdated: purchase product token:"+purchase.getPurchaseToken() + "\n orderId: "+purchase.getOrderId()+"\n productId"+purchase.getProducts().get(0));
		                              }
		                            }
		                          } else {
		                            // Maps the response code to an SDK error code only when the
		                            // debug message is empty. Connection and availability codes
		                            // give 3003, item codes give 3001, a user cancel gives 3005,
		                            // and anything else gives 5001. A non-empty debug message
		                            // always gives 5001 with that message, whatever the code.
		                            // Example: USER_CANCELED (1) with an empty message yields
		                            // onFail(PURCHASE, 3005, "1USER_CANCELED").
		                            if (msdkGoogleBillingListener != null) {
		                            	  int code=5001;
		                                  String msg="";
		                                  if(TextUtils.isEmpty(result.getDebugMessage())) {
		                                  switch(result.getResponseCode()) {
		                                  case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
		                                	   code=3003;msg="SERVICE_TIMEOUT";break;
		                                  case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
		                                	   code=3003;msg="FEATURE_NOT_SUPPORTED";break;
		                                  case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
		                                	   code=3003;msg="SERVICE_DISCONNECTED";break;
		                                  case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
		                                	   code=3003;msg="SERVICE_UNAVAILABLE";break;
		                                  case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
		                                	   code=3003;msg="BILLING_UNAVAILABLE";break;
		                                  case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
		                                	   code=3001;msg="ITEM_UNAVAILABLE";break;
		                                  case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
		                                	   code=3001;msg="ITEM_ALREADY_OWNED";break;
		                                  case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
		                                	   code=3001;msg="ITEM_NOT_OWNED";break;
		                                  case BillingClient.BillingResponseCode.USER_CANCELED:
		                                	   code=3005;msg="USER_CANCELED";break;
		                                  default:code=5001;msg=result.getDebugMessage();
		                                  }
		                                  }else{
		                                	  code=5001;
		                                	  msg=result.getDebugMessage();
		                                  }
		                              // The text is the numeric response code concatenated with
		                              // the message, with no separator, e.g.
		                              // "7ITEM_ALREADY_OWNED".
		                              msdkGoogleBillingListener.onFail(
		                                  GoogleBillingTag.PURCHASE, code, result.getResponseCode() + msg);
		                            }
		                          }
		                        }
		                      })
		                  .enablePendingPurchases()
		                  .build();
		      }
		    }
	    }
    // 2 启动连接 queryPurchase
    synchronized(this){
      // startConnection returns true only for a client that is already ready. On a fresh client it
      // starts connecting and returns false, so both queries here are skipped; the setup callback
      // then replays purchases, but it does not run the product query.
      if (startConnection()) {
        queryProducts();
        queryPurchase(BillingClient.ProductType.INAPP);
      }
      return GoogleBillingManager.this;
    }
   
  }

  /** queryPurchase // retry purchase */
  public void retryPurchase() {
    BaseUtil.MSDKLogD(TAG, "GoogleBillingManager retry purchase");
    // If the client is not ready, the connect started here ends in onBillingSetupFinished, which
    // runs the same queryPurchase; in both cases owned purchases are replayed once connected.
    if (startConnection()) {
      queryPurchase(BillingClient.ProductType.INAPP);
    }
  }

  /**
   * 传入 SKUID
   *
   * @param skuId
   */
  public void addSku(String skuId) {
    // Linear scan that drops duplicates, so calling addSku("a") twice keeps a single "a".
    for (String sku : mSkuList) {
      if (skuId.equals(sku)) {
        return;
      }
    }
    BaseUtil.MSDKLogD(TAG, "addSku: " + skuId);
    mSkuList.add(skuId);
  }

  /**
   * 启动 BillingClient
   *
   * @return
   */
  private boolean startConnection() {
	  // build must have run first; without a client nothing is started and callers treat the false
	  // result as "not connected".
	  if(mBillingClient==null)
	  {
		  BaseUtil.MSDKLogE(TAG, "startConnection, BillingClient is null");
	      return false;
	  }
    BaseUtil.MSDKLogD(TAG, "startConnection...");
    // When the client is not ready, the connect is started and false is returned at once, so the
    // caller's work is dropped, not queued. Each call made while the client is not ready starts
    // another connect attempt.
    if (!mBillingClient.isReady()) {
      mBillingClient.startConnection(
          new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
              // On a successful setup the listener is told first, then owned INAPP purchases are
              // replayed, so a purchase that finished while disconnected is reported once the
              // connection is up.
              if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                BaseUtil.MSDKLogD(TAG, "onBillingSetupFinished: ");
                BaseUtil.MSDKLogD(MSDK_MODULE_INIT, "IAP onBillingSetupFinished");
                if (null != msdkGoogleBillingListener) {
                  msdkGoogleBillingListener.onSetupSuccess();
                }
                queryPurchase(BillingClient.ProductType.INAPP);
              } else {
                Log.w(TAG, "startConnection, BillingClient setup failed");
                BaseUtil.MSDKLogD(MSDK_MODULE_INIT, "IAP BillingClient setup failed");
                if (null != msdkGoogleBillingListener) {
                  // The failure text is the response code followed directly by the debug message.
                  msdkGoogleBillingListener.onSetupFailed(
                      result.getResponseCode() + result.getDebugMessage());
                }
              }
            }

            @Override
            public void onBillingServiceDisconnected() {
            	// The disconnect is only reported; isReady is then false, so the next call that
            	// goes through startConnection starts a new connect.
            	Log.w(TAG, "startConnection, onBillingServiceDisconnected");
               if (null != msdkGoogleBillingListener) {
                 msdkGoogleBillingListener.onBillingServiceDisconnected();
               }
            }
          });
      return false;
    } else {
      return true;
    }
  }

 
  public void queryProducts() {
	    {
	    	 // purchase uses the same check on the same fixed string. A non-OK answer sends both
	    	 // the batch query and the purchase lookup to the SkuDetails API, so the two always
	    	 // use the same API generation.
	    	 if(mBillingClient.isFeatureSupported("fff").getResponseCode()!=BillingClient.BillingResponseCode.OK)
	    	 {
	    		 querySku();
	    		 return;
	    	 }
	    }
    // With no registered ids nothing is queried and the listener gets no callback at all.
    if (mSkuList != null && mSkuList.size() > 0) {
      XLogger.d("iap_query_products", "start query");
      BaseUtil.MSDKLogD(MSDK_MODULE_INIT, "IAP Start query");
    
      List<QueryProductDetailsParams.Product> productList=new ArrayList<QueryProductDetailsParams.Product>();
      for (String sku : mSkuList) {
    	  productList.add(QueryProductDetailsParams.Product.newBuilder()
                  .setProductId(sku)
                  .setProductType(BillingClient.ProductType.INAPP)
                  .build());
      }
      QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                    .setProductList(productList)
                    .build();

      // Batch results go only to onQuerySuccess; unlike the single-product query, they are not put
      // into productDetailsHashMap.
      mBillingClient.queryProductDetailsAsync(queryProductDetailsParams,new ProductDetailsResponseListener() {
          @Override
          public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
            BaseUtil.MSDKLogD(TAG, "onProductDetailsResponse: " + billingResult.getResponseCode());
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
              if (msdkGoogleBillingListener != null) {
                msdkGoogleBillingListener.onQuerySuccess(list);
                XLogger.d("iap_query_products", "query success");
                BaseUtil.MSDKLogD(MSDK_MODULE_INIT, "IAP query success");
              }
            } else {
              if (msdkGoogleBillingListener != null) {
                // Batch query failures use the QUERY tag with code 2001; the single-product
                // lookups report failures with PURCHASE and 3002 instead.
                msdkGoogleBillingListener.onFail(
                    GoogleBillingTag.QUERY, 2001, billingResult.getResponseCode() + billingResult.getDebugMessage());
                XLogger.d("iap_query_products", "query failed, result code: "+ billingResult.getResponseCode() + "result msg: " +billingResult.getDebugMessage());
                BaseUtil.MSDKLogD(MSDK_MODULE_INIT, "IAP query failed result code: "
                                + billingResult.getResponseCode()
                                + "result msg: "
                                + billingResult.getDebugMessage());
              }
            }
          }
        });
    }
  }
  
  /**
   * Single-product lookup used by purchase. Success goes to the given listener, and the first
   * result is cached. Failure goes to the shared listener's onFail, not to the given listener. An
   * OK result with an empty list still counts as success, so the caller must handle an empty list.
   */
  public void queryProducts(final String sku,MQueryProductDetailListener listener) {
	    XLogger.d("iap_query_products", "start query");
	      List<QueryProductDetailsParams.Product> productList=new ArrayList<QueryProductDetailsParams.Product>();
	      productList.add(QueryProductDetailsParams.Product.newBuilder()
	                  .setProductId(sku)
	                  .setProductType(BillingClient.ProductType.INAPP)
	                  .build());
	      QueryProductDetailsParams queryProductDetailsParams =
	                QueryProductDetailsParams.newBuilder()
	                    .setProductList(productList)
	                    .build();
	      mBillingClient.queryProductDetailsAsync(queryProductDetailsParams,new ProductDetailsResponseListener() {
	          @Override
	          public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
	            BaseUtil.MSDKLogD(TAG, "onProductDetailsResponse: " + billingResult.getResponseCode());
	            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
	            	if(listener!=null) {
	            		listener.onQuerySuccess(list);
	            		XLogger.d("iap_query_products", "query success");
	            	}
	            	// Keyed by the requested id, which is the same id the purchase-update listener
	            	// later reads from purchase.getProducts().get(0).
	            	if (!list.isEmpty()) productDetailsHashMap.put(sku,list.get(0));
	            } else {
	              if (msdkGoogleBillingListener != null) {
	            	  BaseUtil.MSDKLogD(TAG, "onProductDetailsResponse: " + billingResult.getResponseCode() + billingResult.getDebugMessage());
	              	msdkGoogleBillingListener.onFail(
	                     GoogleBillingTag.PURCHASE, 3002, billingResult.getResponseCode() + billingResult.getDebugMessage());
		                XLogger.d("iap_query_products", "query failed, result code: "
		                            + billingResult.getResponseCode()
		                            + "result msg: "
		                            + billingResult.getDebugMessage());
                }
	            }
	          }
	        });
}
  
  /** querySkuDetailsAsync */
  public void querySku() {
	  BaseUtil.MSDKLogD(TAG, "querySku-----");
    if (mSkuList != null && mSkuList.size() > 0) {
      XLogger.d("iap_query_products", "start query");
      BaseUtil.MSDKLogD(MSDK_MODULE_INIT, "IAP start query");
      final List<SkuDetails> listResult = new ArrayList<SkuDetails>();
      // The query sends a separate copy of the registered ids, not mSkuList itself.
      List<String> skuTemp = new ArrayList<String>();
      for (String sku : mSkuList) {
        skuTemp.add(sku);
      }
      SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
      // Older SkuDetails API with the INAPP type, used when the feature check in queryProducts
      // fails.
      builder.setSkusList(skuTemp).setType(BillingClient.SkuType.INAPP);
      mBillingClient.querySkuDetailsAsync(
          builder.build(),
          new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
            	BaseUtil.MSDKLogD(TAG, "onProductDetailsResponse: " + billingResult.getResponseCode());
              if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                if (msdkGoogleBillingListener != null) {
                  msdkGoogleBillingListener.onQuerySkuSuccess(list);
                  XLogger.d("iap_query_products", "query success");
                  BaseUtil.MSDKLogD(MSDK_MODULE_INIT, "IAP query success");
                }
              } else {
                if (msdkGoogleBillingListener != null) {
                  msdkGoogleBillingListener.onFail(
                      GoogleBillingTag.QUERY, 2001, billingResult.getResponseCode() + billingResult.getDebugMessage());
                  XLogger.d(
                      "iap_query_products",
                      "query failed, result code: "
                          + billingResult.getResponseCode()
                          + "result msg: "
                          + billingResult.getDebugMessage());
                  BaseUtil.MSDKLogD(
                      MSDK_MODULE_INIT,
                      "IAP query failed, result code: "
                          + billingResult.getResponseCode()
                          + "result msg: "
                          + billingResult.getDebugMessage());
                }
              }
            }
          });
    }
  }

  /** querySkuDetailsAsync */
  public void querySku(final String sku, MQuerySkuDetailListener listener) {
    // SkuDetails counterpart of the single-product lookup; results are handed to the listener and
    // not cached.
    BaseUtil.MSDKLogD(TAG, "querySku: " + sku);
    BaseUtil.MSDKLogD(MSDK_MODULE_INIT, "IAP querySku: " +sku);
    List<String> skuTemp = new ArrayList<String>();
    skuTemp.add(sku);
    SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
    builder.setSkusList(skuTemp).setType(BillingClient.SkuType.INAPP);
    mBillingClient.querySkuDetailsAsync(
        builder.build(),
        new SkuDetailsResponseListener() {
          @Override
          public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
            // OK with a non-null list counts as success even when the list is empty, and the early
            // return keeps the failure branch below from also running.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
              if (listener != null) {
                listener.onQuerySuccess(list);
                BaseUtil.MSDKLogD(MSDK_MODULE_INIT, "IAP query success");
              }
              return;
            }
            if (msdkGoogleBillingListener != null) {
              msdkGoogleBillingListener.onFail(
                  GoogleBillingTag.PURCHASE, 3002, billingResult.getResponseCode() + billingResult.getDebugMessage());
              XLogger.d(
                  "iap_query_products",
                  "query failed, result code: "
                      + billingResult.getResponseCode()
                      + "result msg: "
                      + billingResult.getDebugMessage());
              BaseUtil.MSDKLogD(
                  MSDK_MODULE_INIT,
                  "IAP query failed, result code: "
                      + billingResult.getResponseCode()
                      + "result msg: "
                      + billingResult.getDebugMessage());
            }
          }
        });
  }

  public void queryPurchaseAsync() {}

  /**
   * queryPurchasesAsync
   *
   * @param skuType
   */
  public void queryPurchase(final String skuType) {
	  // Owned purchases with a non-empty order id and state PURCHASED are reported through
	  // onPurchaseSuccess; those with an empty order id are left to pointsPurchase. Each call
	  // reports the same owned purchases again, so the listener can see one purchase several times
	  // until it is consumed.
	  QueryPurchasesParams queryPurchasesParams=QueryPurchasesParams.newBuilder()
              .setProductType(skuType)
              .build();
	  mBillingClient.queryPurchasesAsync(queryPurchasesParams,new PurchasesResponseListener() {
            @Override
        	public void onQueryPurchasesResponse(BillingResult billingResult,
        			List<Purchase> list) {
        		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for(Purchase p:list) {
                    	BaseUtil.MSDKLogD(TAG, "onQueryPurchasesResponse: " + p.getOrderId());
                    	BaseUtil.MSDKLogD(MSDK_MODULE_INIT, "IAP onQueryPurchasesResponse: " + p.getOrderId());
                        // An empty order id sends the purchase to pointsPurchase, which handles
                        // owned purchases with no order id.
                        if (!TextUtils.isEmpty(p.getOrderId()) && p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                          ProductDetails prodDetails=productDetailsHashMap.get(p.getProducts().get(0));
                          msdkGoogleBillingListener.onPurchaseSuccess(p,prodDetails);
                        }
                    }
        		}
        	}
        });
  }

  /**
   * Handles owned INAPP purchases whose order id is empty, in any purchase state. Each one is
   * uploaded through InAppPurchaseNetwork.uploadPointsReceipt with its first product id and raw
   * JSON, between two "__purchase_event__" reports: STEP_REDEEM_CODE with code 41000 before the
   * upload, and STEP_UPDATE_PENDING_ORDER with code 42000 after the upload call.
   */
  public void pointsPurchase() {
 	 
	  QueryPurchasesParams queryPurchasesParams=QueryPurchasesParams.newBuilder()
              .setProductType(BillingClient.ProductType.INAPP)
              .build();
	  
	  // The null check must come before the async query, which would otherwise be called on a
	  // missing client; building the params above does not touch the client.
	  if(mBillingClient==null)
	  {
		  BaseUtil.MSDKLogD(TAG, "mbillingClient is null, please initialize");
		  return;
	  }
	  mBillingClient.queryPurchasesAsync(queryPurchasesParams,new PurchasesResponseListener() {
            @Override
        	public void onQueryPurchasesResponse(BillingResult billingResult,
        			List<Purchase> list) {
        		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for(Purchase p:list) {
                        
                        BaseUtil.MSDKLogD(TAG, "purchasePoints: " + p.getOriginalJson());
                        BaseUtil.MSDKLogD(TAG, "purchasePoints: " + p.getProducts().get(0));
                        BaseUtil.MSDKLogD(TAG, "purchasePoints: " + p.getPurchaseToken());
                        if (TextUtils.isEmpty(p.getOrderId())) {
                        	// Errors while building or sending the event are swallowed, so a
                        	// reporting problem never stops the upload that follows.
                        	try{
                      			JSONObject infoJson = new JSONObject();
                      			infoJson.put("step","STEP_REDEEM_CODE");
                      			infoJson.put("pay_channel","GP");
                      			infoJson.put("pay_channel_sub","");
                      			infoJson.put("receipt_type",3);
                      			infoJson.put("product_id",p.getProducts().get(0));
                      			infoJson.put("sub_product_id","");
                      			infoJson.put("is_subscription",0);
                      			infoJson.put("result_code",41000);
                      			infoJson.put("result_msg","");
                      			infoJson.put("start_time",System.currentTimeMillis());
                      			DataReportManager.getInstance().trackEvent("__purchase_event__", infoJson.toString());
                      		}catch(Throwable e){}
                      		
                      		InAppPurchaseNetwork.uploadPointsReceipt(p.getProducts().get(0), p.getOriginalJson());
                      		
                      		try{
                      			JSONObject infoJson = new JSONObject();
                      			infoJson.put("step","STEP_UPDATE_PENDING_ORDER");
                      			infoJson.put("pay_channel","GP");
                      			infoJson.put("pay_channel_sub","");
                      			infoJson.put("receipt_type",3);
                      			infoJson.put("product_id",p.getProducts().get(0));
                      			infoJson.put("sub_product_id","");
                      			infoJson.put("is_subscription",0);
                      			infoJson.put("result_code",42000);
                      			infoJson.put("result_msg","");
                      			infoJson.put("start_time",System.currentTimeMillis());
                      			DataReportManager.getInstance().trackEvent("__purchase_event__", infoJson.toString());
                      		}catch(Throwable e){}
                      		
                        }
                      }
        		}
         }
	  	});
  }
  
  /**
   * purchase
   *
   * @param skuId
   */
  public void purchase(final Activity activity, String skuId, final String devLoad) {
    // Without build no client exists, and the purchase fails at once with onError rather than
    // onFail.
    if (mBillingClient == null) {	    
      BaseUtil.MSDKLogE(TAG, "purchase, BillingClient is null");
      if (msdkGoogleBillingListener != null) {
        msdkGoogleBillingListener.onError(
            GoogleBillingTag.PURCHASE, "BillingClient is null");
      }
      return;
    }
    // Starts replaying older owned purchases before the new flow; the replay is asynchronous and
    // is not awaited before the lookup below.
    queryPurchase(BillingClient.ProductType.INAPP);

    try{
    	JSONObject info = new JSONObject();
		info.put("zoneId", MSDKUserInfoManager.getInstance().getZoneId());
		info.put("roleId", MSDKUserInfoManager.getInstance().getRoleId());
		info.put("accountId", MSDKUserInfoManager.getInstance().getAccountId());
		info.put("clientVersion", MSDKUserInfoManager.getInstance().getClientVersion());
		info.put("level", MSDKUserInfoManager.getInstance().getLevel());
		info.put("userCreateTime", MSDKUserInfoManager.getInstance().getUserCreateTime());
		info.put("currentDiamond", MSDKUserInfoManager.getInstance().getCurrentDiamond());
		info.put("gameLanguage", MSDKUserInfoManager.getInstance().getGameLanguage());
		info.put("userCreateCountry", MSDKUserInfoManager.getInstance().getUserCreateCountry());
		// The snapshot is stored under the devLoad string as its key, so a repeated devLoad
		// overwrites the earlier entry; commit writes synchronously, and any failure is swallowed
		// so the purchase continues.
		if(mPreference != null) 
			mPreference.edit().putString(devLoad, info.toString()).commit();
    }catch(Throwable e){
    
    }
   
    // Same fixed-string check as queryProducts, so a device that queries via SkuDetails also
    // purchases via SkuDetails.
    if(mBillingClient.isFeatureSupported("fff").getResponseCode()==BillingClient.BillingResponseCode.OK)
    {
    	final String finalSkuId = skuId;
        queryProducts(finalSkuId,new MQueryProductDetailListener () {
  		  @Override
  		  public void onQueryFailed(){
  			if (msdkGoogleBillingListener != null) {
  		        msdkGoogleBillingListener.onFail( GoogleBillingTag.PURCHASE, 3002, "BillingClient query product failed");
  		      }
  		  }
  		  @Override
 		  public void onQuerySuccess(List<ProductDetails> productDetails){
  			// An empty lookup result is reported through onError, while a failed lookup is
  			// reported by queryProducts(sku, listener) through onFail with 3002.
  			if(productDetails == null || productDetails.size() <= 0){
  				if (msdkGoogleBillingListener != null) {
  			      msdkGoogleBillingListener.onError(GoogleBillingTag.PURCHASE, "BillingClient query product failed");
  			    }
  				return;
  			}
            ProductDetails selectProd=productDetails.get(0);
            BaseUtil.MSDKLogD(TAG, "onQuerySuccess: " + selectProd.getProductId());
            // The launch below needs a ready client. If the client is not ready, startConnection
            // only starts connecting and the purchase ends with onError "BillingClient is not
            // connected" instead of waiting.
            BaseUtil.MSDKLogD(MSDK_MODULE_INIT, "IAP onQuerySuccess: " + selectProd.getProductId());

            // 3 判断结果 进行支付
            if (startConnection()) {
	            String obfuscatedAccountId="";
	            String obfuscatedProfileId="";

	            // Splits devLoad across the account-id and profile-id fields. At 120 chars or more
	            // both stay empty. From 64 to 119 chars, the first 60 go to the account id and the
	            // rest to the profile id: 100 chars give 60 and 40, and 64 chars give 60 and 4.
	            // Below 64 chars the whole string is the account id. consumeProduct joins the two
	            // back together.
	            if(devLoad.length()>=120)
	            {
	            	obfuscatedAccountId="";
	            }else if(devLoad.length()>=64)
	            {
	            	int length1=60;
	            	obfuscatedAccountId=devLoad.substring(0, length1);
	            	int length2=devLoad.length()-length1;
	            	if(length2>=60)length2=60;
	            	obfuscatedProfileId=devLoad.substring(length1, length1+length2);
	            	
	            }else{
	            	obfuscatedAccountId=devLoad;
	            }
	            
	            // 获取个性化广告标识
	            String  flowId = "0";
	            // This local flowId shadows the field. devLoad is parsed as JSON and key "o" is
	            // read. Only the value "1" turns on the personalized-offer flag, e.g. {"o":"1"}
	            // gives true. Non-JSON text or a missing key lands in the catch and keeps "0",
	            // which gives false.
	            try {
	            	final JSONObject flowJson = new JSONObject(devLoad);
	            	flowId = flowJson.getString("o");
		            BaseUtil.MSDKLogD(TAG, "isOfferPersonalized:true");
				} catch (Throwable e) {
		            BaseUtil.MSDKLogD(TAG, "isOfferPersonalized:false");
					e.printStackTrace();
				}  
		        
	            // A single ProductDetailsParams built from the first lookup result; no offer token
	            // is set.
	            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =new ArrayList<>();
	            BillingFlowParams.ProductDetailsParams productDetailsParams=
	            		BillingFlowParams.ProductDetailsParams.newBuilder()
	            		.setProductDetails(selectProd)
	            		.build();
	            productDetailsParamsList.add(productDetailsParams);
	            BillingFlowParams params =BillingFlowParams.newBuilder()
	            		.setProductDetailsParamsList(productDetailsParamsList)
	            		.setObfuscatedAccountId(obfuscatedAccountId)
	            		.setObfuscatedProfileId(obfuscatedProfileId)
	            		.setIsOfferPersonalized(flowId.equals("1"))
	            		.build();
	            // The outcome arrives through the PurchasesUpdatedListener installed in build,
	            // which maps failures to SDK codes and passes completed purchases to
	            // onPurchaseSuccess.
	            mBillingClient.launchBillingFlow(activity, params);
            }else{
                BaseUtil.MSDKLogE(TAG, "purchase, startConnection failed");
                BaseUtil.MSDKLogD(MSDK_MODULE_INIT, "IAP purchase failed");
                if (msdkGoogleBillingListener != null) {
                  msdkGoogleBillingListener.onError(GoogleBillingTag.PURCHASE, "BillingClient is not connected");
                }
            }
          }
        });  
    }else{
	    // SkuDetails path with the same steps and the same devLoad split, but without the
	    // personalized-offer flag and without caching.
	    querySku(skuId,new MQuerySkuDetailListener() {
		  @Override
		  public void onQueryFailed(){
			if (msdkGoogleBillingListener != null) {
		        msdkGoogleBillingListener.onFail( GoogleBillingTag.PURCHASE, 3002, "BillingClient query product failed");
		      }
		  }
		  @Override
		  public void onQuerySuccess(List<SkuDetails> skuDetailsList){
			if(skuDetailsList == null || skuDetailsList.size() <= 0){
				if (msdkGoogleBillingListener != null) {
			      msdkGoogleBillingListener.onError(GoogleBillingTag.PURCHASE, "BillingClient query product failed");
			    }
				return;
			}
	        SkuDetails selectSku = skuDetailsList.get(0);
	        BaseUtil.MSDKLogD(TAG, "onQuerySuccess: " + selectSku.getSku());
	        BaseUtil.MSDKLogD(MSDK_MODULE_INIT, "IAP onQuerySuccess " + selectSku.getSku());
	        // 3 判断结果 进行支付
	        if (startConnection()) {
	            String obfuscatedAccountId="";
	            String obfuscatedProfileId="";

	            // Same split rules as in the ProductDetails branch, so both paths put identical id
	            // strings on the purchase.
	            if(devLoad.length()>=120)
	            {
	            	obfuscatedAccountId="";
	            }else if(devLoad.length()>=64)
	            {
	            	int length1=60;
	            	obfuscatedAccountId=devLoad.substring(0, length1);
	            	int length2=devLoad.length()-length1;
	            	if(length2>=60)length2=60;
	            	obfuscatedProfileId=devLoad.substring(length1, length1+length2);
	            	
	            }else{
	            	obfuscatedAccountId=devLoad;
	            }
	            	
	            BillingFlowParams params =
	                BillingFlowParams.newBuilder()
	                    .setSkuDetails(selectSku)
	                    .setObfuscatedAccountId(obfuscatedAccountId)
	                    .setObfuscatedProfileId(obfuscatedProfileId)
	                    .build();
	            mBillingClient.launchBillingFlow(activity, params);
	        } else {
	          BaseUtil.MSDKLogE(TAG, "purchase, startConnection failed");
	          if (msdkGoogleBillingListener != null) {
	            msdkGoogleBillingListener.onError(GoogleBillingTag.PURCHASE, "BillingClient is not connected");
	          }
	        }
	          }
	        });
    }
  }

  /**
   * Queries owned INAPP purchases and consumes each one in state PURCHASED. Per purchase, it first
   * recovers a flowId for logging by rejoining the two id strings stored on the purchase JSON,
   * then consumes by purchase token. Each consume reports onConsumeSuccess or onFail with 4001
   * separately; pending purchases are skipped.
   */
  public void consumeProduct() {
	  QueryPurchasesParams queryPurchasesParams=QueryPurchasesParams.newBuilder()
              .setProductType(BillingClient.ProductType.INAPP)
              .build();
	  mBillingClient.queryPurchasesAsync(queryPurchasesParams,new PurchasesResponseListener() {
            @Override
        	public void onQueryPurchasesResponse(BillingResult billingResult,
        			List<Purchase> list) {
        		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for(Purchase p:list) {
                    	BaseUtil.MSDKLogD(TAG, "onQueryPurchasesResponse: " + p.getOrderId());
                    	BaseUtil.MSDKLogD(MSDK_MODULE_INIT, "IAP onQueryPurchasesResponse: " + p.getOrderId());
                        // Pending purchases are skipped, so only completed ones are consumed.
                        if (p.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                        	BaseUtil.MSDKLogD(TAG, "consumeProduct: purchase not completed, state: " + p.getPurchaseState());
                        	continue;
                        }
                        try {
                        	orderId = p.getOrderId();
							String cpOrderId = p.getOriginalJson();
							JSONObject jsonObject = new JSONObject(cpOrderId);
							String obfuscatedAccountId = jsonObject.getString("obfuscatedAccountId");
							String obfuscatedProfileId = jsonObject.getString("obfuscatedProfileId");
							// Rejoins the halves that purchase split devLoad into: a 100-char
							// devLoad split 60/40 comes back whole and is parsed again to read key
							// "p". If devLoad was 120 chars or more, both halves are empty,
							// parsing "" throws, and flowId keeps the value from the previous
							// purchase.
							JSONObject jsonObject1 = new JSONObject(obfuscatedAccountId + obfuscatedProfileId);
							flowId =jsonObject1.getString("p");
						} catch(Throwable e) {
							BaseUtil.MSDKLogD(TAG, "onQueryPurchasesResponse: " + e.getMessage());
						}
                    	// Returning here ends the whole loop, so later purchases in the list are
                    	// not consumed either.
                    	if (mBillingClient == null) {
                            BaseUtil.MSDKLogE(TAG, "consumeProduct, BillingClient is null");
                            if (msdkGoogleBillingListener != null) {
                            	msdkGoogleBillingListener.onError(GoogleBillingTag.COMSUME, "BillingClient is null");
                            	XLogger.d("iap_consume_products", "consume failed, error msg: "+"BillingClient is null"+ ", flowId: " + flowId +"orderId: " + orderId);
                            }
                            return;
                          }
                          // Each loop pass checks the connection again; if the client is not ready
                          // this purchase gets onError and is not retried.
                          if (startConnection()) {
                            ConsumeParams consumeParams =
                                ConsumeParams.newBuilder().setPurchaseToken(p.getPurchaseToken()).build();
                            mBillingClient.consumeAsync(
                                consumeParams,
                                new ConsumeResponseListener() {

                                  @Override
                                  public void onConsumeResponse(BillingResult result, String outToken) {
                                    // ITEM_NOT_OWNED counts as success, so consuming a purchase
                                    // that is already gone is not reported as a failure.
                                    if ((result.getResponseCode() == BillingClient.BillingResponseCode.OK) || (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED)) {
                                      if (msdkGoogleBillingListener != null) {
                                        msdkGoogleBillingListener.onConsumeSuccess(outToken);
                                        XLogger.d("iap_consume_products", "consume success");
                                        BaseUtil.MSDKLogD(MSDK_MODULE_INIT, "IAP consume success");
                                      }
                                    } else {
                                      if (msdkGoogleBillingListener != null) {
                                          msdkGoogleBillingListener.onFail(
                                                  GoogleBillingTag.COMSUME,
                                                  4001,
                                                  result.getResponseCode() + result.getDebugMessage());
                                              XLogger.d("iap_consume_products", "consume failed, error code: "
                                                      + result.getResponseCode()
                                                      + "error msg: "
                                                      + result.getDebugMessage() + " flowId: " + flowId +"orderId: " + orderId);
                                        }
                                      }
                                    }
                                });
                          } else {
                            BaseUtil.MSDKLogE(TAG, "consumeProduct, startConnection failed");
                            BaseUtil.MSDKLogD(MSDK_MODULE_INIT, "IAP consumeProduct, startConnection failed");
                            if (msdkGoogleBillingListener != null) {
                            	msdkGoogleBillingListener.onError(GoogleBillingTag.COMSUME, "BillingClient is not connected");
                            	XLogger.d("iap_consume_products", "consume failed, BillingClient is not connected flowId: " + flowId +"orderId: " + orderId);
                            }
                          }
                  	   }
        		}
        	}              
          });
  }

	/*
	 * Determines if the subscriptions are currently supported for this client.
	 * 
	 */
	public boolean isSubscriptionSupport() {
		// Returns false when build has not created a client; otherwise it asks the client about
		// subscription support and logs the same response code.
		boolean isSubSupported = false;
		if(mBillingClient != null) {
			if(mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() == BillingClient.BillingResponseCode.OK)
				isSubSupported = true;
	        Log.d("PaymentManager", "isSubscriptionSupport() ="+ isSubSupported+" code ="+mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode());
		}
		return isSubSupported;
	}
}
