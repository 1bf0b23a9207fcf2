/*
 * Replaces the Play Billing client inside GoogleBillingManager with a scripted store that always
 * reports itself connected. install runs initIAP, reads the real client out of the manager's
 * private field, and digs out the PurchasesUpdatedListener the code gave it. It then swaps itself
 * into the field, and uninstall swaps the real client back. Tests call sell and own to fill its
 * catalogue and holdings, and flip the flags to choose outcomes. Every reply is posted to the main
 * looper, so nothing reaches the code until the test idles or polls.
 */
package com.cynorix.msdk.iap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.AlternativeBillingOnlyAvailabilityListener;
import com.android.billingclient.api.AlternativeBillingOnlyInformationDialogListener;
import com.android.billingclient.api.AlternativeBillingOnlyReportingDetailsListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ExternalOfferAvailabilityListener;
import com.android.billingclient.api.ExternalOfferInformationDialogListener;
import com.android.billingclient.api.ExternalOfferReportingDetailsListener;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The tests' own Play store: a connected BillingClient put in place of the one the code built, so
 * a test can sell products and hand the code paid purchases. It answers on the main thread, as
 * Play does, and delivers launched purchases to the listener the code gave Play's client.
 */
final class PlayStore extends BillingClient {

    /**
     * Static, so the client captured by the latest install is shared across tests; it stays null
     * until the first install, and uninstall then does nothing.
     */
    private static BillingClient play;

    /**
     * Keyed by product id; sell writes it and querySkuDetailsAsync reads it, while other threads
     * may read too.
     */
    final Map<String, SkuDetails> skus = new ConcurrentHashMap<>();
    /**
     * Purchases the store still holds. own appends, a successful consume removes, and
     * queryPurchasesAsync hands out a copy.
     */
    final List<Purchase> owned = new CopyOnWriteArrayList<>();
    /**
     * Purchase tokens consumed with an OK result, in order.
     */
    final List<String> consumed = new CopyOnWriteArrayList<>();
    /** The obfuscated account + profile id of each launched flow: the code's payload. */
    final List<String> payloads = new CopyOnWriteArrayList<>();
    /** Answers OK to the "fff" feature check, then every product-details query with an empty list. */
    boolean productDetailsApi;
    /** False: a paid purchase stays with the store without reaching the app (the app was gone). */
    boolean deliver = true;
    /**
     * The response code every consume answers with; any value other than OK leaves the purchase in
     * owned.
     */
    int consumeResult = BillingResponseCode.OK;

    /**
     * Receives launched purchases; null if find found no listener within its depth, which only
     * matters when a flow is delivered.
     */
    private final PurchasesUpdatedListener listener;
    /**
     * Bound to the main looper, so posted callbacks run when the test idles it, on the thread Play
     * would use.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Written by each SKU query and read by launchBillingFlow, so a buy charges whatever product
     * was queried last.
     */
    private String lastSku;
    /**
     * Incremented before use, so the first flow gets order id GPA.0000-1, the second GPA.0000-2.
     */
    private int orders;

    private PlayStore(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** initIAP as the game calls it (Play's client finds no store), then this store in its place. */
    static PlayStore install(Activity activity) throws Exception {
        InAppPurchaseManager.initIAP(activity);
        // Runs what initIAP posted to the main looper, so its connection attempt settles before
        // the client is swapped out.
        shadowOf(Looper.getMainLooper()).idle();
        Field field = GoogleBillingManager.class.getDeclaredField("mBillingClient");
        field.setAccessible(true);
        play = (BillingClient) field.get(GoogleBillingManager.getInstance());
        // Depth 2 examines the client, the billing-library objects it holds, and their
        // billing-library fields, which is three object levels.
        PlayStore store = new PlayStore((PurchasesUpdatedListener) find(play, 2));
        field.set(GoogleBillingManager.getInstance(), store);
        return store;
    }

    /** Puts Play's own client back. */
    static void uninstall() throws Exception {
        // Guards the case where no test has installed the store yet.
        if (play != null) {
            Field field = GoogleBillingManager.class.getDeclaredField("mBillingClient");
            field.setAccessible(true);
            field.set(GoogleBillingManager.getInstance(), play);
        }
    }

    void sell(String sku, long micros, String price) throws Exception {
        // Price and micros are stored as given and never checked against each other; the type is
        // always inapp.
        skus.put(sku, new SkuDetails(new JSONObject().put("productId", sku).put("type", "inapp")
                .put("title", sku + " pack").put("description", "a pack of " + sku).put("price", price)
                .put("price_amount_micros", micros).put("price_currency_code", "USD").toString()));
    }

    /** A paid purchase the store holds; orderId null for a redeemed code. */
    Purchase own(String sku, String orderId, String payload) throws Exception {
        // The token carries System.nanoTime, so two purchases of the same product get distinct
        // tokens, which consumeAsync matches on.
        JSONObject json = new JSONObject().put("packageName", "com.privotix.unityplugin").put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("purchaseToken", "token-" + sku + "-" + System.nanoTime()).put("quantity", 1);
        // With a null orderId the JSON has no orderId key at all.
        if (orderId != null) {
            json.put("orderId", orderId);
        }
        // Splits the payload as launchBillingFlow joins it: the first 60 characters become the
        // account id, the rest the profile id. For example, a 75-character payload gives 60 and
        // 15, and an empty payload sets neither.
        if (payload.length() > 0) {
            json.put("obfuscatedAccountId", payload.substring(0, Math.min(60, payload.length())));
            if (payload.length() > 60) {
                json.put("obfuscatedProfileId", payload.substring(60));
            }
        }
        // The signature is a fixed string derived from the product and is never verified here.
        Purchase p = new Purchase(json.toString(), "sig-" + sku);
        owned.add(p);
        return p;
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage("").build();
    }

    /** The first field value of type PurchasesUpdatedListener, looking depth levels into the client. */
    private static Object find(Object o, int depth) throws Exception {
        // Walks the class and each superclass, skipping static and primitive fields, and returns
        // the first listener it meets.
        for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) {
                    continue;
                }
                f.setAccessible(true);
                Object v = f.get(o);
                if (v instanceof PurchasesUpdatedListener) {
                    return v;
                }
                // Recursion goes only into objects from the billing library, with depth reduced by
                // one each level, so at depth 0 fields are checked but not followed.
                if (v != null && depth > 0 && v.getClass().getName().startsWith("com.android.billingclient")) {
                    Object found = find(v, depth - 1);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public int getConnectionState() {
        return ConnectionState.CONNECTED;
    }

    @Override
    public void startConnection(BillingClientStateListener l) {
        // Setup always succeeds, but the callback arrives only once the main looper runs.
        main.post(() -> l.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        // The same answer for every feature name, so a single flag switches all feature checks at
        // once.
        return result(productDetailsApi ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener l) {
        List<SkuDetails> list = new ArrayList<>();
        // Ids the store does not sell are left out, so a query for unknown products still answers
        // OK with an empty list.
        for (String sku : params.getSkusList()) {
            lastSku = sku;
            if (skus.containsKey(sku)) {
                list.add(skus.get(sku));
            }
        }
        main.post(() -> l.onSkuDetailsResponse(result(BillingResponseCode.OK), list));
    }

    @Override
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        // Always empty, so when productDetailsApi routes the code here, no product can be found.
        main.post(() -> l.onProductDetailsResponse(result(BillingResponseCode.OK), Collections.emptyList()));
    }

    /** Charges for the sku last looked up, with the payload Play takes as the obfuscated ids (zzc, zzd). */
    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // A null profile id adds nothing, so the payload is just the account id.
        String payload = params.zzc() + (params.zzd() == null ? "" : params.zzd());
        payloads.add(payload);
        try {
            // The purchase is added to owned before delivery, so it stays queryable even when
            // deliver is false.
            Purchase p = own(lastSku, "GPA.0000-" + (++orders), payload);
            if (deliver) {
                main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(p)));
            }
        } catch (Exception e) {
            // Wraps the checked JSON exception from own, because this override cannot declare it.
            throw new IllegalStateException(e);
        }
        // The flow itself always reports OK; the outcome arrives later through the listener.
        return result(BillingResponseCode.OK);
    }

    @Override
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        // A copy taken now, so a consume that runs before the post still leaves this reply
        // unchanged.
        List<Purchase> list = new ArrayList<>(owned);
        main.post(() -> l.onQueryPurchasesResponse(result(BillingResponseCode.OK), list));
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        String token = params.getPurchaseToken();
        // A failed consume removes nothing, but still posts its code with the token so the code
        // sees the failure.
        if (consumeResult == BillingResponseCode.OK) {
            for (Purchase p : owned) {
                if (p.getPurchaseToken().equals(token)) {
                    // Removing inside the for-each is allowed because CopyOnWriteArrayList
                    // iterates over a snapshot.
                    owned.remove(p);
                    consumed.add(token);
                }
            }
        }
        main.post(() -> l.onConsumeResponse(result(consumeResult), token));
    }

    @Override
    public void queryPurchasesAsync(String type, PurchasesResponseListener l) {
        // Calls no test expects throw, so any use of them fails that test at once.
        throw new UnsupportedOperationException();
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams p, AcknowledgePurchaseResponseListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void endConnection() {
    }

    @Override
    public BillingResult showAlternativeBillingOnlyInformationDialog(Activity a, AlternativeBillingOnlyInformationDialogListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BillingResult showExternalOfferInformationDialog(Activity a, ExternalOfferInformationDialogListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BillingResult showInAppMessages(Activity a, InAppMessageParams p, InAppMessageResponseListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void createAlternativeBillingOnlyReportingDetailsAsync(AlternativeBillingOnlyReportingDetailsListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void createExternalOfferReportingDetailsAsync(ExternalOfferReportingDetailsListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void getBillingConfigAsync(GetBillingConfigParams p, BillingConfigResponseListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void isAlternativeBillingOnlyAvailableAsync(AlternativeBillingOnlyAvailabilityListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void isExternalOfferAvailableAsync(ExternalOfferAvailabilityListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams p, PurchaseHistoryResponseListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener l) {
        throw new UnsupportedOperationException();
    }
}
