// Part of the stand-in for the SDK's backend (see MsdkServer): the payment paths.
// /payment/v1/request-buy issues a pay id for a product (an order waiting for its receipt);
// /payment/v2/upload-google-receipt keeps a Google receipt against its pay id and delivers the
// order, refusing an unknown pay id and a receipt (pay id or purchase token) already delivered; a
// receipt sent without a pay id (a redeemed code) gets an order of its own. The payment service's
// /payment/order/recent-list hands an account's orders out, newest first. Receipts are kept as
// sent: Google's signature is not checked, as no store is here to have signed them.
package msdkserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PaymentRoutes {

    public static final String REQUEST_BUY = "/payment/v1/request-buy";
    public static final String UPLOAD_RECEIPT = "/payment/v2/upload-google-receipt";
    public static final String RECENT_ORDERS = "/payment/order/recent-list";

    public static final int ERR_PARAM = 7000400;
    public static final int ERR_UNKNOWN_PAY_ID = 7001001;
    public static final int ERR_DELIVERED = 7001002;

    /** One order: the request-buy fields, then the receipt fields once it is delivered. */
    public static class Order {
        public final String payId;
        public final String productId;
        public final String accountId;
        public final long createTime;
        /** The upload's request (receipt_data, receipt_signature, third_pay_id, ...); null until delivered. */
        public JSONObject receipt;

        public Order(String payId, String productId, String accountId) {
            this.payId = payId;
            this.productId = productId;
            this.accountId = accountId;
            this.createTime = System.currentTimeMillis() / 1000;
        }
    }

    /** Orders by pay id. */
    public static final Map<String, Order> orders = new ConcurrentHashMap<>();
    /** Pay ids of delivered orders by the purchase token of their receipt. */
    public static final Map<String, String> delivered = new ConcurrentHashMap<>();

    private static final Object LOCK = new Object();

    static void register(MsdkServer s) {
        s.route(REQUEST_BUY, call -> {
            JSONObject req = need(call);
            String productId = req.optString("product_id");
            if (productId.isEmpty()) {
                throw new MsdkServer.Fail(ERR_PARAM, "product_id is empty");
            }
            Order order = new Order(newPayId(), productId, req.optString("account_id"));
            orders.put(order.payId, order);
            return new JSONObject().put("pay_id", order.payId);
        });

        s.route(UPLOAD_RECEIPT, call -> {
            JSONObject req = need(call);
            String token = purchaseToken(req.optString("receipt_data"));
            if (token.isEmpty()) {
                throw new MsdkServer.Fail(ERR_PARAM, "receipt_data has no purchaseToken");
            }
            synchronized (LOCK) {
                if (delivered.containsKey(token)) {
                    throw new MsdkServer.Fail(ERR_DELIVERED, "receipt already delivered");
                }
                String payId = req.optString("pay_id");
                Order order;
                if (payId.isEmpty()) {
                    order = new Order(newPayId(), req.optString("product_id"), req.optString("account_id"));
                    orders.put(order.payId, order);
                } else {
                    order = orders.get(payId);
                    if (order == null) {
                        throw new MsdkServer.Fail(ERR_UNKNOWN_PAY_ID, "unknown pay_id " + payId);
                    }
                    if (order.receipt != null) {
                        throw new MsdkServer.Fail(ERR_DELIVERED, "pay_id already delivered");
                    }
                }
                order.receipt = req;
                delivered.put(token, order.payId);
                return new JSONObject().put("pay_id", order.payId);
            }
        });

        // The delivered orders of the account, newest first.
        s.route(RECENT_ORDERS, call -> {
            String accountId = String.valueOf(call.query.get("account_id"));
            List<Order> mine = new ArrayList<>();
            for (Order o : orders.values()) {
                if (o.receipt != null && accountId.equals(o.accountId)) {
                    mine.add(o);
                }
            }
            Collections.sort(mine, (a, b) -> Long.compare(b.createTime, a.createTime));
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            JSONArray list = new JSONArray();
            for (Order o : mine) {
                list.put(new JSONObject()
                        .put("flow_id", o.payId)
                        .put("order_id", o.receipt.optString("third_pay_id"))
                        .put("deliver_status", 1)
                        .put("refund_status", 0)
                        .put("create_time", o.createTime)
                        .put("create_time_str", format.format(new Date(o.createTime * 1000))));
            }
            return new JSONObject().put("list", list);
        });
    }

    /** Short enough that the pay id, zone and role fit the 119 characters the purchase payload may hold. */
    private static String newPayId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    private static String purchaseToken(String receipt) {
        try {
            return new JSONObject(receipt).optString("purchaseToken");
        } catch (Exception e) {
            return "";
        }
    }

    private static JSONObject need(MsdkServer.Call call) throws MsdkServer.Fail {
        if (call.json == null) {
            throw new MsdkServer.Fail(ERR_PARAM, "body is not a request of this app");
        }
        return call.json;
    }
}
