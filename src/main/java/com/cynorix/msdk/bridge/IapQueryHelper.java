/*
 * Fetches the current account's recent payment orders from a backend chosen by the configured
 * environment and hands them back as PurchaseOrder objects. init reads the environment setting and
 * stores the matching base host in static state. requestRecentList then sends a GET to that host
 * plus the fixed path, with the app id from AppConfigManager and the account id from
 * MSDKUserInfoManager as parameters. The HTTP callback parses the response's list array and
 * reports either the whole list or a failure to the caller's RecentListCallback.
 */
package com.cynorix.msdk.bridge;

import android.util.Log;

import com.cynorix.msdk.MSDKUserInfoManager;
import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.network.Callback;
import com.cynorix.msdk.core.network.HttpClientUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IapQueryHelper {

    private static final String TAG = "IapQueryHelper";

    /**
     * Set only by init and null before it has run with a recognised environment; requestRecentList
     * uses whatever value it holds at call time.
     */
    private static String host;
    private static String path = "/payment/order/recent-list";
    public static void init() {
        // Only dev, test, pre and prod are matched. Any other value, including null, leaves host
        // unchanged because the literal is on the left of equals.
        String environment = (String) AppConfigManager.getAppConfig("environment");
        if ("dev".equals(environment)) {
            host = "https://api-admin-dev.pay-service.example";
        } else if ("test".equals(environment)) {
            host = "https://api-admin-test.pay-service.example";
        } else if ("pre".equals(environment)) {
            host = "https://api-admin-pre.pay-service.example";
        } else if ("prod".equals(environment)) {
            host = "https://api-admin.pay-service.example";
        }
    }

    /**
     * init must have run first, since the request is built from host.
     */
    public static void requestRecentList(RecentListCallback callback) {

        // app_id is whatever object the app config holds under that key, and account_id is the id
        // MSDKUserInfoManager currently holds.
        HashMap<String, Object> params = new HashMap<>();
        params.put("app_id",
                AppConfigManager.getAppConfig("app_id"));
        params.put("account_id", MSDKUserInfoManager.getInstance().getAccountId());

        HttpClientUtils.getInstance().doGet(host)
                .setRequestPath(path)
                .setHeaders("moa-token","sdk-payment-token")
                .setParams(params)
                .execute(new Callback() {
                    // Runs when the request returns. data must be a JSON object whose list field
                    // is an array of order objects.
                    @Override
                    public void onSuccess(int requestType, String requestName, String data, String errorMsg, int httpCode, String url) {
                        Log.i(TAG, "onSuccess: " + data);

                        try {
                            JSONObject jsonObject = new JSONObject(data);
                            // getJSONArray throws if list is missing or is not an array, so the
                            // caller gets onQueryFailed instead of an empty success.
                            JSONArray jsonArray = jsonObject.getJSONArray("list");

                            List<PurchaseOrder> list = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                Log.i(TAG, "onSuccess: " + jsonArray.get(i));

                                // Each element is re-parsed from its string form, so it must
                                // itself be a JSON object.
                                JSONObject item = new JSONObject(String.valueOf(jsonArray.get(i)));
                                PurchaseOrder purchaseOrder = new PurchaseOrder();

                                // Every field is read with a strict getter. One missing or
                                // mistyped field in any item fails the whole query, and no partial
                                // list is delivered.
                                purchaseOrder.setFlow_id(item.getString("flow_id"));
                                purchaseOrder.setOrder_id(item.getString("order_id"));
                                purchaseOrder.setDeliver_status(item.getInt("deliver_status"));
                                purchaseOrder.setRefund_status(item.getInt("refund_status"));
                                purchaseOrder.setCreate_time(item.getLong("create_time"));
                                purchaseOrder.setCreate_time_str(item.getString("create_time_str"));

                                list.add(purchaseOrder);
                            }
                            // Reached only after every item has parsed; an empty array gives
                            // onQuerySuccess with an empty list.
                            callback.onQuerySuccess(list);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onQueryFailed();
                        }
                    }

                    // Covers a failed request. Only the request name is logged, and the caller
                    // gets onQueryFailed with no detail.
                    @Override
                    public void onFailed(int requestType, String requestName, String data, String throwable) {
                        Log.i(TAG, "onFailed: " + requestName);
                        callback.onQueryFailed();
                    }
                });
    }

}
