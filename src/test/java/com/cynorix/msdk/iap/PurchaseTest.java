/*
 * Drives the SDK's in-app purchase paths from the game's calls down to what Unity's
 * MSDKPaymentManager receives. Results are read from the messages recorded by UnityPlayer and from
 * the test payment server's orders and deliveries. Each test starts the SDK and clears Unity
 * messages, and tests that need a store put PlayStore in place of Play's client. After each test
 * the real client and the personalization flag are put back, because both are static.
 */
package com.cynorix.msdk.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.Purchase;
import com.cynorix.msdk.MSDKManager;
import com.cynorix.msdk.SdkRun;
import com.cynorix.msdk.core.platform.ShareDeviceUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import msdkserver.PaymentRoutes;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    private Activity activity;

    @Before
    public void start() {
        activity = SdkRun.start(false);
        // Cleared so payments only sees messages this test causes.
        UnityPlayer.clearMessages();
    }

    @After
    public void stop() throws Exception {
        PlayStore.uninstall();
        // The offer flag is static, so leaving it set would change the next test's payloads.
        InAppPurchaseManager.setOfferPersonalized(false);
    }

    /**
     * Each message is an array of object name, method and payload, kept in arrival order.
     */
    private static List<String> payments(String method) {
        List<String> out = new ArrayList<>();
        for (String[] m : UnityPlayer.getMessages()) {
            if ("MSDKPaymentManager".equals(m[0]) && method.equals(m[1])) {
                out.add(m[2]);
            }
        }
        return out;
    }

    /** The first payload Unity's MSDKPaymentManager got for method, after waiting for it. */
    private static JSONObject payment(String method) throws Exception {
        SdkRun.until(method, () -> !payments(method).isEmpty());
        return new JSONObject(payments(method).get(0));
    }

    private static JSONObject buy(String sku) throws Exception {
        InAppPurchaseManager.buy(sku, "");
        return payment("OnCallbackPaymentBuy");
    }

    /** The server's order under the pay id in the payload the store was handed. */
    private static PaymentRoutes.Order order(String payload) throws Exception {
        // The store's payload is JSON whose p key holds the pay id the server files the order
        // under.
        return PaymentRoutes.orders.get(new JSONObject(payload).getString("p"));
    }

    @Test
    public void withNoStoreInitAndBuyFail() throws Exception {
        // With no PlayStore installed, Play's client finds no store, and init reports status 1001
        // with a res string starting with 3.
        InAppPurchaseManager.initIAP(activity);
        JSONObject init = payment("OnCallbackPaymentInit");
        assertEquals(1001, init.getInt("status"));
        assertTrue(init.getString("res").startsWith("3"));

        // The buy fails with status 3002 and an empty order id, because no store answered.
        JSONObject result = buy("gem_none");
        assertEquals(3002, result.getInt("status"));
        assertEquals("", result.getString("orderId"));
    }

    @Test
    public void queryReportsProductsAndAnEmptyAnswer() throws Exception {
        PlayStore store = PlayStore.install(activity);
        // 1990000 micros must come back as a productPrice of 199, priced in cents.
        store.sell("gem_q", 1990000, "$1.99");
        InAppPurchaseManager.queryProductsDetail(Collections.singletonList("gem_q"));
        JSONObject query = payment("OnCallbackPaymentQuery");
        assertEquals(0, query.getInt("status"));
        JSONObject product = query.getJSONArray("productsList").getJSONObject(0);
        assertEquals("gem_q", product.getString("productId"));
        assertEquals("gem_q pack", product.getString("productName"));
        assertEquals(199, product.getInt("productPrice"));
        assertEquals("$1.99", product.getString("formatPrice"));
        assertEquals("USD", product.getString("currency"));

        UnityPlayer.clearMessages();
        // With the catalogue emptied, the store answers OK with no products, and that is reported
        // as status 0 with an empty list rather than as a failure.
        store.skus.clear();
        InAppPurchaseManager.queryProductsDetail(Collections.singletonList("gem_q"));
        query = payment("OnCallbackPaymentQuery");
        assertEquals(0, query.getInt("status"));
        assertEquals(0, query.getJSONArray("productsList").length());
    }

    @Test
    public void paidBuyIsUploadedConsumedAndReported() throws Exception {
        HashMap<String, String> user = new HashMap<>();
        user.put("accountId", "acc-buy");
        user.put("roleId", "role-buy");
        user.put("zoneId", "zone-buy");
        // User and Firebase ids are set before buying so they show up in the receipt uploaded for
        // this order.
        MSDKManager.getInstance().setUserInfo(user);
        ShareDeviceUtils.getInstance().setFirebaseAppInstanceID("fiid-buy");
        PlayStore store = PlayStore.install(activity);
        store.sell("gem_b", 990000, "$0.99");

        JSONObject result = buy("gem_b");
        assertEquals(0, result.getInt("status"));
        // GPA.0000-1 comes from the store's order counter, as this is its first flow.
        assertEquals("GPA.0000-1", result.getString("orderId"));
        JSONObject receipt = order(store.payloads.get(0)).receipt;
        assertEquals("GPA.0000-1", receipt.getString("third_pay_id"));
        assertEquals("zone-buy", receipt.getString("zone_id"));
        assertEquals("role-buy", receipt.getString("role_id"));
        assertEquals("fiid-buy", new JSONObject(receipt.getString("extends")).getString("firebase_app_instance_id"));
        // The consume follows the callback, so it is polled for rather than asserted at once.
        SdkRun.until("consumed", () -> store.consumed.size() == 1 && store.owned.isEmpty());
    }

    @Test
    public void emptyProductDetailsFailTheBuy() throws Exception {
        PlayStore store = PlayStore.install(activity);
        // Feature checks answer OK and product details come back empty, so the buy fails with 5001
        // before any billing flow starts.
        store.productDetailsApi = true;
        JSONObject result = buy("gem_e");
        assertEquals(5001, result.getInt("status"));
        assertTrue(store.payloads.isEmpty());
    }

    @Test
    public void retryDeliversAStoredPurchaseAndARepeatIsRefused() throws Exception {
        PlayStore store = PlayStore.install(activity);
        store.sell("gem_r", 4990000, "$4.99");
        // The paid purchase never reaches the listener, and every consume fails, so it stays in
        // owned.
        store.deliver = false;
        store.consumeResult = 6; // ERROR: the purchase stays with the store
        InAppPurchaseManager.buy("gem_r", "");
        SdkRun.until("paid", () -> store.owned.size() == 1);

        // retryPurchase finds the held purchase, uploads it under the payload's pay id, and
        // reports it like a normal buy.
        InAppPurchaseManager.instance().retryPurchase();
        JSONObject result = payment("OnCallbackPaymentBuy");
        assertEquals(0, result.getInt("status"));
        assertEquals(store.owned.get(0).getOrderId(), result.getString("orderId"));
        assertEquals(result.getString("orderId"), order(store.payloads.get(0)).receipt.getString("third_pay_id"));

        UnityPlayer.clearMessages();
        // The consume failed, so the purchase is still held; the server refuses it the second time
        // with ERR_DELIVERED, and the buy reports status 3004.
        InAppPurchaseManager.instance().retryPurchase();
        result = payment("OnCallbackPaymentBuy");
        assertEquals(3004, result.getInt("status"));
        assertEquals(PaymentRoutes.ERR_DELIVERED, new JSONObject(result.getString("res")).getInt("Code"));
    }

    @Test
    public void pointsPurchaseUploadsARedeemedCode() throws Exception {
        PlayStore store = PlayStore.install(activity);
        Purchase code = store.own("gem_p", null, "");
        InAppPurchaseManager.pointsPurchase();
        JSONObject result = payment("OnCallbackPaymentBuy");
        assertEquals(0, result.getInt("status"));
        assertEquals("", result.getString("orderId"));
        String payId = PaymentRoutes.delivered.get(code.getPurchaseToken());
        assertEquals("gem_p", PaymentRoutes.orders.get(payId).productId);
        SdkRun.until("consumed", () -> store.consumed.contains(code.getPurchaseToken()));
    }

    @Test
    public void offerPersonalizedIsReadAtPurchaseTime() throws Exception {
        PlayStore store = PlayStore.install(activity);
        store.sell("gem_o", 990000, "$0.99");
        InAppPurchaseManager.setOfferPersonalized(true);
        buy("gem_o");
        // Waiting for the first purchase to be consumed keeps it from being delivered again during
        // the second buy.
        SdkRun.until("consumed", () -> store.owned.isEmpty());
        InAppPurchaseManager.setOfferPersonalized(false);
        UnityPlayer.clearMessages();
        buy("gem_o");
        // The flag is read at buy time: the first payload carries o set to 1 and the second has no
        // o key.
        assertEquals("1", new JSONObject(store.payloads.get(0)).getString("o"));
        assertFalse(new JSONObject(store.payloads.get(1)).has("o"));
    }
}
