// Part of the stand-in for the SDK's backend (see MsdkServer): device ids and the accounts that
// come with them. /api/v1/getDid, /api/v3/get-did-and-aid, /api/v1/upDeviceInfo and
// /account/v3/token/refresh. It issues and keeps device ids and account tokens; each token's
// id_token_sign is the SHA256withRSA signature of "<id_token>|<expire_time>" under the key whose
// public half is account_cache.public_key in MSDKApp-Config.json.
package msdkserver;

import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class DidRoutes {

    public static final String GET_DID = "/api/v1/getDid";
    public static final String GET_DID_AND_AID = "/api/v3/get-did-and-aid";
    public static final String UP_DEVICE_INFO = "/api/v1/upDeviceInfo";
    public static final String TOKEN_REFRESH = "/account/v3/token/refresh";

    /** Lifetime of a token, in seconds. */
    public static final int TOKEN_LIFETIME = 7 * 24 * 3600;

    /** The account-token signing key (PKCS#8, base64), whose public half the account_cache setting holds. */
    static final String SIGN_KEY = "MIICdwIBADANBgkqhkiG9w0BAQEFAASCAmEwggJdAgEAAoGBAPbqVPh2Gehs6cf4C27MZXCB22X8fX8avFZM5V9R"
            + "k5RSv9f/EwZqQRwD6Nln2gLiYO8hpLz+DRexZVzAggNc1Dm9czlzxTmx5TY9emJtIe8egxiBSfnJas92dp9G2BCo"
            + "GzzUOwGs/yt/5FgfQZ1VYIY9AEzEj/sJkoxWUkhXlMXnAgMBAAECgYAcJcR/+n6jl17jM+yhud1KgRMwwiLQTYzw"
            + "zZ1MS3FmdDR4fBSAI7a+adeuiP86WvIv8IbmIJP/gnKKq0tm9LsgjJwr5QJdQ8nv/ml0WKTM4B/KuiWtMNLkzTNF"
            + "e0DwFu2piVFT8xIEKv9OYtaQwC0+sXYUURY+KlhrMWqWAmMKWQJBAP3CYR5Lq1FE8WEvarxnRvmVaP/vuhwR2FGh"
            + "TQVpc8zJ03Oin4bQGoaqhnH37oN7zRcVInSwJ/7TcN/+/7HcS2UCQQD5GHtdUBXKbpdKyOcaMb899DN/1LzMfgUE"
            + "sH8XcSu/8rge8lJxFxJyThdeYBKTmSvqGShaaLUtIR+UaxV9SQVbAkEA69nuSioqYK6jaqCXo+SZov+rR7WYVN6B"
            + "H927qHwKlRxA3AkaHELvZJq5utOla691Py71h17yzXXYQ1jObpFBwQJBAPdTDpItBSXUvpU7evLwN/FcuZGP+dGU"
            + "wojQcbAl5wmUBqp7cc3l2aPy05MaEvfIGuk6B24VDub7P27PECwwR4cCQDbdhbJkuZX2hnvffyYdqfuEGU96m6WM"
            + "whVS2htwYqkd8GR2fcp3CwBWn4f0E6/KvwudoluNP7gOHoRk65TVwjY=";

    /** Issued dids by the device they went to (its android_id, else its drm_id). */
    public static final Map<String, String> didsByDevice = new ConcurrentHashMap<>();
    /** The epoch of each issued did. */
    public static final Map<String, String> epochs = new ConcurrentHashMap<>();
    /** The device info last uploaded for each did. */
    public static final Map<String, JSONObject> deviceInfo = new ConcurrentHashMap<>();
    /** The account of each did: account_id, id_token, id_token_sign, expire_time. */
    public static final Map<String, JSONObject> accounts = new ConcurrentHashMap<>();

    private static final AtomicLong nextAccount = new AtomicLong(100001);

    static void register(MsdkServer s) {
        s.route(GET_DID, call -> {
            String did = didFor(need(call));
            return new JSONObject().put("did", did).put("epoch", epochs.get(did));
        });

        // The did with its account; a did keeps the account it was first given.
        s.route(GET_DID_AND_AID, call -> {
            String did = didFor(need(call));
            JSONObject account = accounts.computeIfAbsent(did,
                    d -> issue(String.valueOf(nextAccount.getAndIncrement())));
            return new JSONObject(account.toString()).put("did", did).put("epoch", epochs.get(did));
        });

        s.route(UP_DEVICE_INFO, call -> {
            JSONObject req = need(call);
            String did = req.optString("did");
            if (!epochs.containsKey(did)) {
                throw new MsdkServer.Fail(1003, "unknown did " + did);
            }
            deviceInfo.put(did, req);
            return new JSONObject().put("did", did);
        });

        // A new token and signature for the account, when its current token is the one sent.
        s.route(TOKEN_REFRESH, call -> {
            JSONObject req = need(call);
            String accountId = req.optString("account_id");
            for (Map.Entry<String, JSONObject> e : accounts.entrySet()) {
                JSONObject account = e.getValue();
                if (account.getString("account_id").equals(accountId)
                        && account.getString("id_token").equals(req.optString("id_token"))) {
                    JSONObject renewed = issue(accountId);
                    accounts.put(e.getKey(), renewed);
                    return renewed;
                }
            }
            throw new MsdkServer.Fail(2001, "token invalid");
        });
    }

    /** The did the request already holds, else the one of its device, else a new one. */
    private static String didFor(JSONObject req) {
        String did = req.optString("did");
        if (epochs.containsKey(did)) {
            return did;
        }
        String device = req.optString("android_id");
        if (device.isEmpty()) {
            device = req.optString("drm_id");
        }
        if (device.isEmpty()) {
            device = UUID.randomUUID().toString();
        }
        return didsByDevice.computeIfAbsent(device, d -> {
            String issued = "did-" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            epochs.put(issued, String.valueOf(System.currentTimeMillis() / 1000));
            return issued;
        });
    }

    private static JSONObject issue(String accountId) {
        try {
            String token = UUID.randomUUID().toString().replace("-", "");
            int expire = (int) (System.currentTimeMillis() / 1000) + TOKEN_LIFETIME;
            return new JSONObject().put("account_id", accountId).put("id_token", token)
                    .put("id_token_sign", AccountRoutes.sign(token + "|" + expire))
                    .put("expire_time", expire);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject need(MsdkServer.Call call) throws MsdkServer.Fail {
        if (call.json == null) {
            throw new MsdkServer.Fail(1002, "body is not a request of this app");
        }
        return call.json;
    }
}
