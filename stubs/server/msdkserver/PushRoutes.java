// Part of the stand-in for the SDK's backend (see MsdkServer): /push/device/bind-did-fcm-token,
// which binds a device id (did) to its FCM token and keeps the latest token per did.
package msdkserver;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PushRoutes {

    public static final String BIND_DID_FCM_TOKEN = "/push/device/bind-did-fcm-token";

    /** The latest FCM token bound to each did. */
    public static final Map<String, String> fcmTokens = new ConcurrentHashMap<>();

    static void register(MsdkServer s) {
        s.route(BIND_DID_FCM_TOKEN, call -> {
            if (call.json == null) {
                throw new MsdkServer.Fail(1002, "body is not a request of this app");
            }
            String did = call.json.optString("did");
            String token = call.json.optString("fcm_token");
            if (did.isEmpty() || token.isEmpty()) {
                throw new MsdkServer.Fail(1001, "did and fcm_token are required");
            }
            fcmTokens.put(did, token);
            return new JSONObject();
        });
    }
}
