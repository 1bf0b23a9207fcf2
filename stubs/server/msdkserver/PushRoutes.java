// Stand-in for the SDK server's push routes: binds a device id (did) to its FCM token.
package msdkserver;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PushRoutes {
    /** did -> latest FCM token sent for it. */
    private static final Map<String, String> FCM_TOKENS = new ConcurrentHashMap<>();

    private PushRoutes() {
    }

    static void register(MsdkServer s) {
        s.route("/push/device/bind-did-fcm-token", body -> {
            String did = body.has("did") ? body.get("did").getAsString() : "";
            String token = body.has("fcm_token") ? body.get("fcm_token").getAsString() : "";
            if (did.isEmpty() || token.isEmpty()) {
                throw new IllegalArgumentException("did and fcm_token are required");
            }
            FCM_TOKENS.put(did, token);
            return new JsonObject();
        });
    }

    /** The token last bound to did, or null. */
    public static String tokenFor(String did) {
        return FCM_TOKENS.get(did);
    }
}
