/*
 * Sends Google Play purchase steps to a payment server and hands each result to native code as a
 * JSON string. requestBuy asks the server for a pay_id before a purchase, while uploadReceipt and
 * uploadPointsReceipt post a finished receipt for delivery. All three build a parameter map with
 * the player's zone, role and account and pass a fixed list of device field names. They post
 * through NetworkManager to the domain that init reads from app config, so init has to run before
 * any request. Every reply, including one without pay_id, is routed to a native success or failure
 * callback, and network failures are also tracked as an attribution event.
 */
package com.cynorix.msdk.iap;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.cynorix.msdk.MSDKManager;
import com.cynorix.msdk.MSDKUserInfoManager;
import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.network.Callback;
import com.cynorix.msdk.core.network.NetworkManager;
import com.cynorix.msdk.core.platform.ShareDeviceUtils;
import com.cynorix.msdk.core.util.BaseUtil;
import com.cynorix.msdk.core.xlog.XLogger;
import com.cynorix.msdk.tools.ActivityUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppPurchaseNetwork {

  private static final String TAG = "InAppPurchaseNetwork";

  /**
   * Event name passed to trackAttributionEvent from every onFailed below, with the failure message
   * as its value.
   */
  public static final String MSDK_CURL_ERROR = "msdk_curl_error";

  /**
   * Stays empty until init runs; all three requests are posted against this value.
   */
  private static String IAP_API_DOMAIN = "";
  //支付签名
  private static String IAP_API_REQUEST_BUY = "/payment/v1/request-buy";
  //支付发货
  private static String IAP_API_UPDATE_RECEIPT = "/payment/v2/upload-google-receipt";
  //支付点券发货
  private static String IAP_API_UPDATE_POINTS_RECEIPT = "/payment/v2/upload-google-receipt";

  /**
   * String.valueOf turns a null config entry into the text "null", not an empty string, so a null
   * entry leaves a non-empty domain.
   */
  public static void init() {
    IAP_API_DOMAIN = String.valueOf(AppConfigManager.getAppConfig("domain"));
  }

  /**
   * Asks the server to open a purchase order for productId. A reply with pay_id goes to
   * nativeOnRequestBuyCallback; anything else goes to nativeOnRequestBuyFailedCallback as a JSON
   * object with Code and errorMsg.
   */
  public static void requestBuy( String productId) {
    Map<String, Object> params_map = new HashMap<>();
    params_map.put("pay_channel", "GP");
    params_map.put("product_id", productId);
    params_map.put("sub_product_id", "");
    params_map.put("zone_id", MSDKUserInfoManager.getInstance().getZoneId());
    params_map.put("role_id", MSDKUserInfoManager.getInstance().getRoleId());
    params_map.put("account_id", MSDKUserInfoManager.getInstance().getAccountId());
    // Milliseconds at the moment the map is built, sent as text.
    params_map.put("timestamp", String.valueOf(System.currentTimeMillis()));
    params_map.put("store_name", AppConfigManager.getAppConfig("store"));
    params_map.put("app_version", ShareDeviceUtils.getInstance().GetAppVersion());
    params_map.put("client_version", MSDKUserInfoManager.getInstance().getClientVersion());

    // Device and identity field names handed to requestPost alongside the map. Both upload methods
    // repeat the same list, so keep the three in step.
    List<String> keys = new ArrayList<>();
    keys.add("android_id");
    keys.add("app_id");
    keys.add("brand");
    keys.add("build_serial");
    keys.add("carrier");
    keys.add("drm_id");
    keys.add("gps_adid");
    keys.add("gps_asid");
    keys.add("idfa");
    keys.add("idfv");
    keys.add("imei");
    keys.add("is_emulator");
    keys.add("mac");
    keys.add("manufacturer");
    keys.add("model");
    keys.add("network_type");
    keys.add("oaid");
    keys.add("os");
    keys.add("os_version");
    keys.add("region_id");
    keys.add("store_id");
    keys.add("id_token");
    keys.add("id_token_sign");

    XLogger.d("iap_request_buy", "start request");
    NetworkManager.getInstance().requestPost(params_map, IAP_API_DOMAIN, IAP_API_REQUEST_BUY, keys, true,
      new Callback() {
        @Override
        public void onSuccess(int code, String message, String result, String host,
          int net_code, String traceid) {
          BaseUtil.MSDKLogD(TAG, "onSuccess: " + result);
          // A reply that is not JSON or has no pay_id throws here. It is then reported as Code -1
          // with the exception text, so it still reaches the failure callback instead of being
          // dropped.
          try {
            JSONObject jsonObject = new JSONObject(result);
            String path_sku_id = jsonObject.getString("pay_id");
            nativeOnRequestBuyCallback(path_sku_id);
            XLogger.d("iap_request_buy", "request success");
          } catch (Throwable e) {
            JSONObject tmp2 = new JSONObject();
            try {
              tmp2.put("Code", -1);
              tmp2.put("errorMsg", e.getMessage());
            } catch (Exception ex) {
              ex.printStackTrace();
            }
            nativeOnRequestBuyFailedCallback(tmp2.toString());
            XLogger.d("iap_buy", "request failed, msg: " + e.getMessage(), traceid);

          }
        }

        @Override
        public void onFailed(int code, String message, String result, String traceid) {
          BaseUtil.MSDKLogD(TAG, "onFailed: " + code + message);
          JSONObject tmp = new JSONObject();
          try {
            tmp.put("Code", code);
            tmp.put("errorMsg", message);
          } catch (Exception ex) {
            ex.printStackTrace();
          }
          nativeOnRequestBuyFailedCallback(tmp.toString());
          //打点
          MSDKManager.getInstance().trackAttributionEvent(MSDK_CURL_ERROR, message);
          XLogger.d("iap_request_buy", "request failed, error code:" + code + " error msg: " + message, traceid);
        }
      });
  }

  public static void uploadReceipt(String product_id, String sub_product_id, String pay_id,String orderId,String localPrice,String localCurrensy,String receipt, String signature,String timeStamp
    ) {
    String zoneId = "";
    String roleId = "";
    String accountId = "";
    String clientVersion = "";
    String obfuscatedAccountId = "";
    String obfuscatedProfileId = "";
    SharedPreferences sharedPreferences = ActivityUtil.getInstance().getCurrentActivity()
      .getSharedPreferences("MSDK_PURCHASE_ORDER", Context.MODE_PRIVATE);
    if(!TextUtils.isEmpty(receipt)){
      try {
        JSONObject json = new JSONObject(receipt);
        // The substring test only skips the lookup when the key text is absent. Any throw in this
        // try block is caught below and stops parsing at that point, keeping what was already set.
        if(receipt.contains("obfuscatedAccountId"))
          obfuscatedAccountId = json.getString("obfuscatedAccountId");
        if(receipt.contains("obfuscatedProfileId"))
          obfuscatedProfileId = json.getString("obfuscatedProfileId");
        // The two ids joined must form one JSON object, with z becoming zoneId and r becoming
        // roleId. For example, {"z":"3", and "r":"77"} join to zone 3 and role 77. The same joined
        // text is also the key of the saved order record.
        String extendString = obfuscatedAccountId + obfuscatedProfileId;
        JSONObject extendJson = new JSONObject(extendString);
        zoneId = extendJson.getString("z");
        roleId = extendJson.getString("r");
        if(sharedPreferences != null){
          // When no record exists, the default is not a JSON object, so the parse throws. Zone and
          // role then stay as parsed, while account and client version fall back to the current
          // user info.
          String dataString = sharedPreferences.getString(extendString,"");
          JSONObject sceneJson = new JSONObject(dataString);
          accountId = sceneJson.getString("accountId");
          clientVersion = sceneJson.getString("clientVersion");
          // The record is removed only after both fields were read, and commit writes
          // synchronously. A failed read leaves the record in place.
          sharedPreferences.edit().remove(extendString).commit();
        }
      }catch (Throwable e){
        // keep whatever was parsed; missing values fall back to the current user info
      }

    }
    Map<String, Object> params_map = new HashMap<>();
    params_map.put("pay_channel", "GP");
    params_map.put("product_id", product_id);
    params_map.put("sub_product_id", sub_product_id);
    // Each blank recovered value is replaced by the current user's value. For example, zoneId "3"
    // is sent as is, while an empty zoneId sends getZoneId().
    params_map.put("zone_id", TextUtils.isEmpty(zoneId)?MSDKUserInfoManager.getInstance().getZoneId():zoneId);
    params_map.put("role_id", TextUtils.isEmpty(roleId)?MSDKUserInfoManager.getInstance().getRoleId():roleId);
    params_map.put("account_id", TextUtils.isEmpty(accountId)?MSDKUserInfoManager.getInstance().getAccountId():accountId);
    params_map.put("timestamp", String.valueOf(System.currentTimeMillis()));
    params_map.put("store_name", AppConfigManager.getAppConfig("store"));
    params_map.put("app_version", ShareDeviceUtils.getInstance().GetAppVersion());
    params_map.put("client_version", TextUtils.isEmpty(clientVersion)?MSDKUserInfoManager.getInstance().getClientVersion():clientVersion);
    // Missing optional fields are sent as "" rather than null.
    params_map.put("pay_id", TextUtils.isEmpty(pay_id)?"":pay_id);
    params_map.put("local_price", TextUtils.isEmpty(localPrice)?"":localPrice);
    params_map.put("local_currency", TextUtils.isEmpty(localCurrensy)?"":localCurrensy);
    params_map.put("receipt_data", TextUtils.isEmpty(receipt)?"":receipt);
    params_map.put("receipt_signature", TextUtils.isEmpty(signature)?"":signature);
    // Carries the Firebase app instance id built by generateExtendJson.
    params_map.put("extends", generateExtendJson());
    // The store's orderId is sent as third_pay_id, separate from the server pay_id above.
    params_map.put("third_pay_id", TextUtils.isEmpty(orderId)?"":orderId);

    BaseUtil.MSDKLogD(TAG, "uploadReceipt: " + receipt);

    final List<String> keys = new ArrayList<>();
    keys.add("android_id");
    keys.add("app_id");
    keys.add("brand");
    keys.add("build_serial");
    keys.add("carrier");
    keys.add("drm_id");
    keys.add("gps_adid");
    keys.add("gps_asid");
    keys.add("idfa");
    keys.add("idfv");
    keys.add("imei");
    keys.add("is_emulator");
    keys.add("mac");
    keys.add("manufacturer");
    keys.add("model");
    keys.add("network_type");
    keys.add("oaid");
    keys.add("os");
    keys.add("os_version");
    keys.add("region_id");
    keys.add("store_id");
    keys.add("id_token");
    keys.add("id_token_sign");

    XLogger.d("iap_update_receipt", "start receipt");
    NetworkManager.getInstance().requestPost(params_map, IAP_API_DOMAIN, IAP_API_UPDATE_RECEIPT, keys, true,
      new Callback() {
        @Override
        public void onSuccess(int code, String message, String result, String host,
          int net_code, String traceid) {
          BaseUtil.MSDKLogD(TAG, "onSuccess: " + result);
          // The success payload joins the server's pay_id, sent as sku, with the caller's
          // signature, timeStamp, order id and local price and currency, captured from the method
          // parameters.
          try {
            JSONObject jsonObject = new JSONObject(result);
            String path_sku_id = jsonObject.getString("pay_id");
            JSONObject tmp2 = new JSONObject();
            tmp2.put("signature", signature);
            tmp2.put("sku", path_sku_id);
            tmp2.put("timeStamp", timeStamp);
            tmp2.put("orderId", orderId);
            tmp2.put("localPrice", localPrice);
            tmp2.put("localCurrency",localCurrensy);
            nativeOnUploadReceiptCallback(tmp2.toString());
            XLogger.d("iap_update_receipt", "request success");
          } catch (Throwable e) {
            // Parse errors and a missing pay_id are reported like a network failure with Code -1.
            // The caller's timeStamp is included in both failure payloads as well as in the
            // success payload.
            JSONObject tmp2 = new JSONObject();
            try {
              tmp2.put("Code", -1);
              tmp2.put("errorMsg", e.getMessage());
              tmp2.put("timeStamp", timeStamp);
            } catch (Exception ex) {
              ex.printStackTrace();
            }
            nativeOnUploadReceiptFailedCallback(tmp2.toString());
            XLogger.d("iap_update_receipt", "request failed, error msg: " + e.getMessage(), traceid);
          }
        }

        @Override
        public void onFailed(int code, String message, String result, String traceid) {
          BaseUtil.MSDKLogD(TAG, "onFailed: " + message);
          JSONObject tmp = new JSONObject();
          try {
            tmp.put("Code", code);
            tmp.put("errorMsg", message);
            tmp.put("timeStamp", timeStamp);
          } catch (Exception ex) {
            ex.printStackTrace();
          }
          nativeOnUploadReceiptFailedCallback(tmp.toString());
          MSDKManager.getInstance().trackAttributionEvent(MSDK_CURL_ERROR, message);
          XLogger.d("iap_update_receipt", "request failed, error code: "+code+"error msg: " + message, traceid);
        }
      });

  }

  /**
   * Uploads a points receipt. Only product id and receipt data come from the caller; player and
   * version fields come from the current user info, and the price, signature and order fields are
   * sent empty. Results reach the same native upload callbacks as uploadReceipt.
   */
  public static void uploadPointsReceipt(String product_id, String receipt) {
    Map<String, Object> params_map = new HashMap<>();
    params_map.put("pay_channel", "GP");
    params_map.put("product_id", product_id);
    params_map.put("sub_product_id", "");
    params_map.put("zone_id",TextUtils.isEmpty("")?MSDKUserInfoManager.getInstance().getZoneId():"");
    params_map.put("role_id", TextUtils.isEmpty("")?MSDKUserInfoManager.getInstance().getRoleId():"");
    params_map.put("account_id", TextUtils.isEmpty("")?MSDKUserInfoManager.getInstance().getAccountId():"");
    params_map.put("timestamp", String.valueOf(System.currentTimeMillis()));
    params_map.put("store_name", AppConfigManager.getAppConfig("store"));
    params_map.put("app_version", ShareDeviceUtils.getInstance().GetAppVersion());
    params_map.put("client_version", TextUtils.isEmpty("") ?MSDKUserInfoManager.getInstance().getClientVersion():"");
    params_map.put("pay_id", "");
    params_map.put("local_price", "");
    params_map.put("local_currency", "");
    params_map.put("receipt_data", receipt);
    params_map.put("receipt_signature", "");
    params_map.put("extends", generateExtendJson());
    params_map.put("third_pay_id", "");

    final List<String> keys = new ArrayList<>();
    keys.add("android_id");
    keys.add("app_id");
    keys.add("brand");
    keys.add("build_serial");
    keys.add("carrier");
    keys.add("drm_id");
    keys.add("gps_adid");
    keys.add("gps_asid");
    keys.add("idfa");
    keys.add("idfv");
    keys.add("imei");
    keys.add("is_emulator");
    keys.add("mac");
    keys.add("manufacturer");
    keys.add("model");
    keys.add("network_type");
    keys.add("oaid");
    keys.add("os");
    keys.add("os_version");
    keys.add("region_id");
    keys.add("store_id");
    keys.add("id_token");
    keys.add("id_token_sign");

    XLogger.d("iap_update_receipt", "start receipt");
    NetworkManager.getInstance().requestPost(params_map, IAP_API_DOMAIN, IAP_API_UPDATE_POINTS_RECEIPT, keys, true,
      new Callback() {
        @Override
        public void onSuccess(int code, String message, String result, String host,
          int net_code, String traceid) {
          BaseUtil.MSDKLogD("uploadPointsReceipt", "onSuccess: " + result);
          try {
            JSONObject jsonObject = new JSONObject(result);
            String path_sku_id = jsonObject.getString("pay_id");
            // No signature, order id or price exist on this path, so those fields are blank.
            // timeStamp is the time the reply was handled rather than a caller value.
            JSONObject tmp2 = new JSONObject();
            tmp2.put("signature", "");
            tmp2.put("sku", path_sku_id);
            tmp2.put("timeStamp", String.valueOf(System.currentTimeMillis()));
            tmp2.put("orderId", "");
            tmp2.put("localPrice","");
            tmp2.put("localCurrency", "");
            nativeOnUploadReceiptCallback(tmp2.toString());
            XLogger.d("iap_update_receipt", "request success");
          } catch (Throwable e) {
            JSONObject tmp2 = new JSONObject();
            try {
              tmp2.put("Code", -1);
              tmp2.put("errorMsg", e.getMessage());
              tmp2.put("timeStamp", String.valueOf(System.currentTimeMillis()));
            } catch (Exception ex) {
              ex.printStackTrace();
            }
            nativeOnUploadReceiptFailedCallback(tmp2.toString());
            XLogger.d("iap_update_receipt", "request failed, error msg: " + e.getMessage(), traceid);
          }
        }

        @Override
        public void onFailed(int code, String message, String result, String traceid) {
          BaseUtil.MSDKLogD("uploadPointsReceipt", "onFailed: " + message);
          JSONObject tmp = new JSONObject();
          try {
            tmp.put("Code", code);
            tmp.put("errorMsg", message);
            tmp.put("timeStamp", System.currentTimeMillis());
          } catch (Exception ex) {
            ex.printStackTrace();
          }
          nativeOnUploadReceiptFailedCallback(tmp.toString());
          //打点
          MSDKManager.getInstance().trackAttributionEvent(MSDK_CURL_ERROR, message);
          XLogger.d("iap_update_receipt", "request failed, error code: "+code+"error msg: " + message, traceid);
        }
      });
  }

  /**
   * Native receivers for the outcomes above, each taking one JSON string built in the callbacks. A
   * library implementing them must be loaded before any reply arrives.
   */
  private static native void nativeOnRequestBuyCallback(String jsonStr);

  private static native void nativeOnRequestBuyFailedCallback(String jsonStr);

  private static native void nativeOnUploadReceiptCallback(String jsonStr);

  private static native void nativeOnUploadReceiptFailedCallback(String jsonStr);

  /**
   * Builds {"firebase_app_instance_id": id} as text for the extends field, and returns "" if a
   * JSONException occurs.
   */
  public static String generateExtendJson() {
    String firebaseInstanceID = "";
    JSONObject jsonObject = new JSONObject();
    try {
      firebaseInstanceID = ShareDeviceUtils.getInstance().GetFirebaseAppInstanceID();
      jsonObject.put("firebase_app_instance_id", firebaseInstanceID);
      String extendJson = jsonObject.toString();
      Log.i(TAG, "generateExtendJson: " + extendJson);
      return extendJson;
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return "";
  }
}
