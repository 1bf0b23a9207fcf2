// Part of the stand-in for the SDK's backend (see MsdkServer): the account paths. It keeps
// accounts (by did and by third-party binding), friends, the deletion cool-down and transfer
// codes in memory, and signs each login token with the key
// DidRoutes signs with (public half: account_cache.public_key in MSDKApp-Config.json); a login
// with a did gives that device the account in DidRoutes' records too. The sign-in services
// themselves are not rebuilt: an open id is taken with the token it comes with, and an
// authorisation code or access token stands for the user it was issued to.
package msdkserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AccountRoutes {

    /** Platform ids as the SDK numbers them (MSDKParamConst), and their path names. */
    public static final int FACEBOOK = 2;
    public static final int GOOGLE = 3;
    public static final int TIKTOK = 4;
    public static final int DISCORD = 5;
    public static final int KAKAO = 6;
    private static final String[] PATH_NAMES = {null, "apple", "facebook", "google", "tiktok", "discord", "kakao"};

    public static final int ERR_PARAM = 6000400;
    public static final int ERR_NO_ACCOUNT = 6001001;
    public static final int ERR_BOUND_ELSEWHERE = 6001002;
    public static final int ERR_CREDENTIAL = 6001003;
    public static final int ERR_NOT_BOUND = 6001004;
    public static final int ERR_ALREADY_BOUND = 6001005;
    public static final int ERR_NO_TRANSFER_CODE = 6002001;
    public static final int ERR_TRANSFER_PASSWORD = 6002002;
    public static final int ERR_TRANSFER_EXPIRED = 6002003;
    public static final int ERR_COOLING_STATE = 6003001;

    static final int COOLING_PERIOD = 15 * 24 * 3600;
    static final int TRANSFER_CODE_LIFETIME = 30 * 24 * 3600;

    public static class Account {
        public final String id;
        public final int appId;
        public final int regionId;
        public final int storeId;
        public final int createTime;
        public String token;
        public int expireTime;
        /** platform id to its binding */
        public final Map<Integer, Binding> bindings = new LinkedHashMap<>();
        /** 0 normal, 1 in the deletion cool-down */
        public int cancelationState;
        public int coolingEnd;
        public int revokeTimes;
        public JSONArray friends = new JSONArray();

        Account(String id, JSONObject req) {
            this.id = id;
            appId = req.optInt("app_id");
            regionId = req.optInt("region_id");
            storeId = req.optInt("store_id");
            createTime = now();
        }
    }

    public static class Binding {
        public final int platform;
        public final String openId;
        public final int createTime;
        public int lastAuthTime;

        Binding(int platform, String openId) {
            this.platform = platform;
            this.openId = openId;
            createTime = now();
            lastAuthTime = createTime;
        }
    }

    static class TransferCode {
        final String accountId;
        final String password;
        final int expirationTime;

        TransferCode(String accountId, String password, int expirationTime) {
            this.accountId = accountId;
            this.password = password;
            this.expirationTime = expirationTime;
        }
    }

    public static final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** did to the account its guest login gives */
    public static final Map<String, String> accountByDid = new ConcurrentHashMap<>();
    /** "platform:open_id" to the account bound to it */
    public static final Map<String, String> accountByBinding = new ConcurrentHashMap<>();
    /** transfer code to what it transfers */
    static final Map<String, TransferCode> transferCodes = new ConcurrentHashMap<>();
    /**
     * Facebook's side of the friend lists, by Facebook open id: [{open_id, name, picture}]. The
     * server keeps as an account's friends those that have an account bound to Facebook.
     */
    public static final Map<String, JSONArray> facebookFriends = new ConcurrentHashMap<>();

    private static final Object LOCK = new Object();
    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(MsdkServer s) {
        s.route("/account/v3/account-id", call -> {
            synchronized (LOCK) {
                JSONObject req = need(call);
                String did = required(req, "did");
                String id = accountByDid.get(did);
                JSONObject fromDid = DidRoutes.accounts.get(did);
                if (id == null && fromDid != null) {
                    // the account the device-id service gave this did
                    id = fromDid.getString("account_id");
                }
                Account a = id == null ? null : accounts.get(id);
                if (a == null) {
                    a = id == null ? newAccount(req) : addAccount(new Account(id, req));
                }
                return login(a, req);
            }
        });
        for (int p = FACEBOOK; p <= KAKAO; p++) {
            final int platform = p;
            String name = PATH_NAMES[p];
            if (p != DISCORD) {
                s.route("/account/v3/switch-to/" + name, call -> switchTo(need(call), platform, false));
            }
            s.route("/account/v3/bind/" + name, call -> bind(need(call), platform, false));
            s.route("/account/v3/unbind/" + name, call -> unbind(need(call), platform, false));
            if (p == FACEBOOK || p == GOOGLE) {
                s.route("/account/v3/oauth-by-code/switch-to/" + name, call -> switchTo(need(call), platform, true));
                s.route("/account/v3/oauth-by-code/bind/" + name, call -> bind(need(call), platform, true));
                s.route("/account/v3/oauth-by-code/unbind/" + name, call -> unbind(need(call), platform, true));
            }
        }

        s.route("/account-support/v3/friends/get", call -> {
            synchronized (LOCK) {
                return new JSONObject().put("friends", account(need(call), "account_id").friends);
            }
        });
        s.route("/account-support/v3/friends/update", call -> {
            synchronized (LOCK) {
                JSONObject req = need(call);
                Account a = account(req, "account_id");
                required(req, "access_token");
                return new JSONObject().put("friends", updateFriends(a, required(req, "open_id")));
            }
        });
        s.route("/account-support/v1/friends/update-by-code", call -> {
            synchronized (LOCK) {
                JSONObject req = need(call);
                Account a = account(req, "account_id");
                return new JSONObject().put("friends", updateFriends(a, required(req, "code")));
            }
        });

        s.route("/account/v3/detail", call -> {
            synchronized (LOCK) {
                return detail(account(need(call), "account_id"));
            }
        });
        s.route("/account/v3/cooling-status", call -> {
            synchronized (LOCK) {
                Account a = account(need(call), "account_id");
                return new JSONObject().put("state", a.cancelationState).put("period_left", periodLeft(a));
            }
        });
        s.route("/account/v3/submit-cancelation", call -> {
            synchronized (LOCK) {
                Account a = account(need(call), "account_id");
                if (a.cancelationState != 0) {
                    throw new MsdkServer.Fail(ERR_COOLING_STATE, "deletion already submitted");
                }
                a.cancelationState = 1;
                a.coolingEnd = now() + COOLING_PERIOD;
                return "";
            }
        });
        s.route("/account/v3/revoke-cancelation", call -> {
            synchronized (LOCK) {
                Account a = account(need(call), "account_id");
                if (a.cancelationState != 1) {
                    throw new MsdkServer.Fail(ERR_COOLING_STATE, "no deletion to revoke");
                }
                a.cancelationState = 0;
                a.coolingEnd = 0;
                a.revokeTimes++;
                return "";
            }
        });

        // A new guest account for the device, which leaves the old one.
        s.route("/account/v3/reset", call -> {
            synchronized (LOCK) {
                JSONObject req = need(call);
                account(req, "account_id");
                required(req, "did");
                return login(newAccount(req), req);
            }
        });

        s.route("/account/v3/transfer-code/create", call -> {
            synchronized (LOCK) {
                JSONObject req = need(call);
                Account a = account(req, "account_id");
                String password = required(req, "password");
                transferCodes.values().removeIf(t -> t.accountId.equals(a.id));
                String code = newTransferCode();
                TransferCode t = new TransferCode(a.id, password, now() + TRANSFER_CODE_LIFETIME);
                transferCodes.put(code, t);
                return transferCode(code, t);
            }
        });
        s.route("/account/v3/transfer-code/get", call -> {
            synchronized (LOCK) {
                Account a = account(need(call), "account_id");
                for (Map.Entry<String, TransferCode> e : transferCodes.entrySet()) {
                    if (e.getValue().accountId.equals(a.id)) {
                        return transferCode(e.getKey(), e.getValue());
                    }
                }
                throw new MsdkServer.Fail(ERR_NO_TRANSFER_CODE, "no transfer code");
            }
        });
        // Moves the device to the account the code was made for; the code is used up.
        s.route("/account/v3/transfer-code/bind", call -> {
            synchronized (LOCK) {
                JSONObject req = need(call);
                String code = required(req, "transfer_code");
                TransferCode t = transferCodes.get(code);
                if (t == null) {
                    throw new MsdkServer.Fail(ERR_NO_TRANSFER_CODE, "no such transfer code");
                }
                if (now() > t.expirationTime) {
                    throw new MsdkServer.Fail(ERR_TRANSFER_EXPIRED, "transfer code expired");
                }
                if (!t.password.equals(req.optString("password"))) {
                    throw new MsdkServer.Fail(ERR_TRANSFER_PASSWORD, "wrong password");
                }
                Account target = accounts.get(t.accountId);
                if (target == null) {
                    throw new MsdkServer.Fail(ERR_NO_ACCOUNT, "no such account");
                }
                transferCodes.remove(code);
                return login(target, req);
            }
        });

        s.route("/account/v3/token/mock-verify", call -> {
            synchronized (LOCK) {
                JSONObject req = need(call);
                Account a = account(req, "account_id");
                String token = req.optString("id_token");
                String sign = req.optString("id_token_sign");
                // the token of the account's last login, or the one the token refresh renewed
                int expire = token.equals(a.token) ? a.expireTime : 0;
                for (JSONObject given : DidRoutes.accounts.values()) {
                    if (a.id.equals(given.optString("account_id")) && token.equals(given.optString("id_token"))) {
                        expire = given.getInt("expire_time");
                    }
                }
                if (token.isEmpty() || now() > expire || (!sign.isEmpty() && !sign.equals(sign(token + "|" + expire)))) {
                    throw new MsdkServer.Fail(ERR_CREDENTIAL, "token not valid");
                }
                return new JSONObject().put("account_id", a.id);
            }
        });

    }

    /** Logs into the account bound to the third party, or a new account bound to it. */
    private static Object switchTo(JSONObject req, int platform, boolean byCode) throws Exception {
        synchronized (LOCK) {
            String openId = openId(req, platform, byCode);
            String id = accountByBinding.get(platform + ":" + openId);
            Account a = id == null ? null : accounts.get(id);
            if (a == null) {
                a = newAccount(req);
                a.bindings.put(platform, new Binding(platform, openId));
                accountByBinding.put(platform + ":" + openId, a.id);
            } else {
                a.bindings.get(platform).lastAuthTime = now();
            }
            if (platform == FACEBOOK && req.optInt("is_update_friends") == 2) {
                updateFriends(a, openId);
            }
            return login(a, req);
        }
    }

    private static Object bind(JSONObject req, int platform, boolean byCode) throws Exception {
        synchronized (LOCK) {
            Account a = account(req, "account_id");
            String openId = openId(req, platform, byCode);
            String owner = accountByBinding.get(platform + ":" + openId);
            if (owner != null && !owner.equals(a.id)) {
                throw new MsdkServer.Fail(ERR_BOUND_ELSEWHERE, "bound to another account");
            }
            if (a.bindings.containsKey(platform)) {
                throw new MsdkServer.Fail(ERR_ALREADY_BOUND, "account already bound on this platform");
            }
            Binding b = new Binding(platform, openId);
            a.bindings.put(platform, b);
            accountByBinding.put(platform + ":" + openId, a.id);
            if (platform == FACEBOOK && req.optInt("is_update_friends") == 2) {
                updateFriends(a, openId);
            }
            return detail(a).put("third_party_user_info", tpInfo(b));
        }
    }

    private static Object unbind(JSONObject req, int platform, boolean byCode) throws Exception {
        synchronized (LOCK) {
            Account a = account(req, "account_id");
            String openId = openId(req, platform, byCode);
            Binding b = a.bindings.get(platform);
            if (b == null || !b.openId.equals(openId)) {
                throw new MsdkServer.Fail(ERR_NOT_BOUND, "not bound to this account");
            }
            a.bindings.remove(platform);
            accountByBinding.remove(platform + ":" + openId);
            if (platform == FACEBOOK) {
                a.friends = new JSONArray();
            }
            return "";
        }
    }

    /** The third-party user the request names: an open id with its token, or a code. */
    private static String openId(JSONObject req, int platform, boolean byCode) throws MsdkServer.Fail {
        if (byCode) {
            return credential(req, "code");
        }
        switch (platform) {
            case FACEBOOK:
                credential(req, "token");
                return credential(req, "open_id");
            case GOOGLE:
                credential(req, "identity_token");
                return credential(req, "google_account_id");
            case TIKTOK:
                credential(req, "code_verifier");
                credential(req, "client_key");
                return credential(req, "auth_code");
            case DISCORD:
                return credential(req, "auth_code");
            default:
                return credential(req, "access_token");
        }
    }

    private static JSONArray updateFriends(Account a, String facebookOpenId) throws JSONException {
        JSONArray known = facebookFriends.get(facebookOpenId);
        JSONArray friends = new JSONArray();
        for (int i = 0; known != null && i < known.length(); i++) {
            JSONObject f = known.getJSONObject(i);
            if (accountByBinding.containsKey(FACEBOOK + ":" + f.optString("open_id"))) {
                friends.put(f);
            }
        }
        a.friends = friends;
        return friends;
    }

    private static Account newAccount(JSONObject req) {
        String id;
        do {
            id = String.valueOf(100000000L + RANDOM.nextInt(900000000));
        } while (accounts.containsKey(id));
        return addAccount(new Account(id, req));
    }

    private static Account addAccount(Account a) {
        accounts.put(a.id, a);
        return a;
    }

    /**
     * A new token for the account and the answer a login gets. The requesting device (its did)
     * now has this account, for the guest login and for the device-id service (DidRoutes) alike.
     */
    private static JSONObject login(Account a, JSONObject req) throws Exception {
        a.token = UUID.randomUUID().toString().replace("-", "");
        a.expireTime = now() + DidRoutes.TOKEN_LIFETIME;
        String sign = sign(a.token + "|" + a.expireTime);
        String did = req.optString("did");
        if (!did.isEmpty()) {
            accountByDid.put(did, a.id);
            DidRoutes.accounts.put(did, new JSONObject().put("account_id", a.id).put("id_token", a.token)
                    .put("id_token_sign", sign).put("expire_time", a.expireTime));
        }
        JSONObject o = detail(a);
        o.put("id_token", a.token);
        o.put("id_token_sign", sign);
        o.put("expire_time", a.expireTime);
        return o;
    }

    static JSONObject detail(Account a) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("account_id", a.id);
        o.put("app_id", a.appId);
        o.put("region_id", a.regionId);
        o.put("store_id", a.storeId);
        o.put("create_time", a.createTime);
        o.put("cancelation_state", a.cancelationState);
        o.put("cancelation_revoke_times", a.revokeTimes);
        o.put("cancelation_cooling_period_left", periodLeft(a));
        o.put("refund_malicious_total_price", 0);
        o.put("refund_malicious_total_num", 0);
        JSONArray infos = new JSONArray();
        for (Binding b : a.bindings.values()) {
            infos.put(tpInfo(b));
            switch (b.platform) {
                case FACEBOOK:
                    o.put("info_facebook", new JSONObject().put("openid", b.openId));
                    break;
                case GOOGLE:
                    o.put("info_google", new JSONObject().put("openid", b.openId));
                    break;
                case TIKTOK:
                    o.put("info_tiktok", new JSONObject().put("open_id", b.openId));
                    break;
                case DISCORD:
                    o.put("info_discord", new JSONObject().put("open_id", b.openId));
                    break;
                default:
                    break;
            }
        }
        o.put("third_party_user_infos", infos);
        return o;
    }

    private static JSONObject tpInfo(Binding b) throws JSONException {
        return new JSONObject().put("platform", b.platform).put("open_id", b.openId)
                .put("last_authorization_time", b.lastAuthTime).put("create_time", b.createTime);
    }

    private static JSONObject transferCode(String code, TransferCode t) throws JSONException {
        return new JSONObject().put("transfer_code", code).put("code_status", 1)
                .put("expiration_time", t.expirationTime);
    }

    private static int periodLeft(Account a) {
        return a.cancelationState == 1 ? Math.max(0, a.coolingEnd - now()) : 0;
    }

    private static String newTransferCode() {
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        String code;
        do {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 10; i++) {
                sb.append(letters.charAt(RANDOM.nextInt(letters.length())));
            }
            code = sb.toString();
        } while (transferCodes.containsKey(code));
        return code;
    }

    /** SHA256withRSA over text (its default-charset bytes, as the SDK's check reads it), Base64. */
    static String sign(String text) throws Exception {
        PrivateKey key = KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(DidRoutes.SIGN_KEY)));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(text.getBytes());
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    private static Account account(JSONObject req, String name) throws MsdkServer.Fail {
        String id = req.optString(name);
        Account a = accounts.get(id);
        for (JSONObject given : DidRoutes.accounts.values()) {
            if (a == null && id.equals(given.optString("account_id"))) {
                // an account the device-id service gave out
                a = addAccount(new Account(id, req));
            }
        }
        if (a == null) {
            throw new MsdkServer.Fail(ERR_NO_ACCOUNT, "no such account");
        }
        return a;
    }

    private static String required(JSONObject req, String name) throws MsdkServer.Fail {
        String value = req.optString(name);
        if (value.isEmpty()) {
            throw new MsdkServer.Fail(ERR_PARAM, name + " is missing");
        }
        return value;
    }

    private static String credential(JSONObject req, String name) throws MsdkServer.Fail {
        String value = req.optString(name);
        if (value.isEmpty()) {
            throw new MsdkServer.Fail(ERR_CREDENTIAL, name + " is missing");
        }
        return value;
    }

    private static JSONObject need(MsdkServer.Call call) throws MsdkServer.Fail {
        if (call.json == null) {
            throw new MsdkServer.Fail(1002, "body is not a request of this app");
        }
        return call.json;
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }
}
