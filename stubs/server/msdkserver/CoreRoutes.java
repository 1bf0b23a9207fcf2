// Part of the stand-in for the SDK's backend (see MsdkServer): the paths of the config, network
// and log layers. /ping, the config download, the data-compliance encryption, the log-validator
// post, the log presign and the PUT to the url it hands out, and the data report.
package msdkserver;

import com.cynorix.msdk.core.util.XXTEA;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CoreRoutes {

    public static final String PING = "/ping";
    public static final String CONFIG_DOWNLOAD = "/config/v1/encrypt-download";
    public static final String COMPLIANCE = "/compliance/encrypt";
    public static final String PRESIGN = "/tapi/v1/presign-url";
    public static final String UPLOAD = "/tapi/v1/upload";

    /** Config files the server hands out, by name; they start as the shipped settings files. */
    public static final Map<String, String> configs = new ConcurrentHashMap<>();
    /** Raw id to its encrypted form, as /compliance/encrypt issued them. */
    public static final Map<String, String> encrypted = new ConcurrentHashMap<>();
    /** Upload tokens the presign handed out, by object key. */
    public static final Map<String, String> uploadTokens = new ConcurrentHashMap<>();
    /** Uploaded files by object key: the bytes and the x-amz-meta-* headers. */
    public static final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    public static final Map<String, Map<String, String>> uploadMeta = new ConcurrentHashMap<>();
    /** Every event the data report delivered, in arrival order. */
    public static final List<JSONObject> events = Collections.synchronizedList(new ArrayList<>());
    /** Every log the log validator accepted. */
    public static final List<JSONObject> validatedLogs = Collections.synchronizedList(new ArrayList<>());

    static void register(MsdkServer s) throws org.json.JSONException {
        File assets = new File(System.getProperty("msdk.assets", "src/main/assets"));
        for (String name : new String[]{"MSDKApp-Info.json", "MSDKApp-Config.json"}) {
            try {
                configs.put(name, new String(Files.readAllBytes(new File(assets, name).toPath()), StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                // Not served until a test publishes it.
            }
        }

        // The SDK's ping reads the plain "pong".
        s.route(PING, call -> {
            call.reply(200, "text/plain", "pong".getBytes(StandardCharsets.UTF_8));
            return null;
        });

        // The named config when its version differs from the one the client has, else nothing.
        s.route(CONFIG_DOWNLOAD, call -> {
            JSONObject req = need(call);
            String text = configs.get(req.optString("config_name"));
            if (text == null) {
                throw new MsdkServer.Fail(1004, "unknown config " + req.optString("config_name"));
            }
            JSONObject current = new JSONObject(text);
            if (current.optString("version").equals(req.optString("config_version"))) {
                return "";
            }
            return current;
        });

        // Each raw id comes back encrypted under the server's key; the same raw id always gives
        // the same answer.
        s.route(COMPLIANCE, call -> {
            JSONObject req = need(call);
            if (req.optString("app_id").isEmpty()) {
                throw new MsdkServer.Fail(1001, "app_id missing");
            }
            JSONArray datas = new JSONArray(req.getString("datas"));
            JSONArray out = new JSONArray();
            for (int i = 0; i < datas.length(); i++) {
                JSONObject item = datas.getJSONObject(i);
                String raw = item.optString("raw");
                String enc = raw.isEmpty() ? "" : encrypted.computeIfAbsent(raw, r -> Base64.getEncoder().encodeToString(
                        XXTEA.encrypt(r.getBytes(StandardCharsets.UTF_8), s.key())));
                out.put(new JSONObject().put("data_type", item.getInt("data_type")).put("raw", raw).put("enc", enc));
            }
            return new JSONObject().put("datas", out);
        });

        // The log-validator post: X-Content-Secret "timestamp=<s>;;sign=<b64>", the HMAC-SHA256
        // of "<s>\n<sha256 hex of the body>" under the configured secret. A missing or wrong
        // signature is refused with 403, a post without logs with 400.
        JSONObject validator = s.config().optJSONObject("log_validator_strategy");
        if (validator != null) {
            final String secret = validator.getString("secret_key");
            s.route(URI.create(validator.getString("log_validator_url")).getPath(), call -> {
                String header = call.header("X-Content-Secret");
                String body = new String(call.body, StandardCharsets.UTF_8);
                int at = header == null ? -1 : header.indexOf(";;sign=");
                if (at < 0 || !header.startsWith("timestamp=") || !header.substring(at + 7)
                        .equals(hmacBase64(header.substring(10, at) + "\n" + sha256Hex(body), secret))) {
                    return refuse(call, 403, "bad signature");
                }
                JSONArray logs = call.json == null ? null : call.json.optJSONArray("logs");
                if (logs == null || logs.length() == 0) {
                    return refuse(call, 400, "no logs");
                }
                for (int i = 0; i < logs.length(); i++) {
                    validatedLogs.add(logs.getJSONObject(i));
                }
                return "";
            });
        }

        // Presign: hands out a one-time PUT url for the object key the client chose.
        s.route(PRESIGN, call -> {
            JSONObject req = need(call);
            String objectKey = req.optString("object_key");
            if (objectKey.isEmpty()) {
                throw new MsdkServer.Fail(1001, "object_key missing");
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            uploadTokens.put(objectKey, token);
            return new JSONObject().put("client_ip", call.remoteIp).put("object_key", objectKey)
                    .put("presign_url", s.baseUrl() + UPLOAD + "?key=" + objectKey + "&token=" + token);
        });

        // The PUT to a presigned url: kept with its metadata headers; a wrong or used token is
        // refused with 403, as the storage would.
        s.route(UPLOAD, call -> {
            String objectKey = call.query.get("key");
            String token = call.query.get("token");
            if (!"PUT".equals(call.method) || objectKey == null || token == null
                    || !uploadTokens.remove(objectKey, token)) {
                call.reply(403, "text/plain", "AccessDenied".getBytes(StandardCharsets.UTF_8));
                return null;
            }
            uploads.put(objectKey, call.body);
            Map<String, String> meta = new ConcurrentHashMap<>();
            for (Map.Entry<String, String> h : call.headers.entrySet()) {
                if (h.getKey().startsWith("x-amz-meta-")) {
                    meta.put(h.getKey().substring("x-amz-meta-".length()), h.getValue());
                }
            }
            uploadMeta.put(objectKey, meta);
            call.reply(200, "text/plain", new byte[0]);
            return null;
        });

        // The data report: the url's token must be the report key; the body is the events array,
        // or {"common","events"} for a compact url (the common fields go back on each event).
        JSONObject report = s.config().optJSONObject("report");
        if (report != null) {
            final String reportKey = report.getString("sdk_report_key");
            String url = report.optString("sdk_report_compact_url");
            if (url.isEmpty()) {
                url = report.getString("sdk_report_url");
            }
            s.route(URI.create(url).getPath(), call -> {
                if (!reportKey.equals(call.query.get("token"))) {
                    throw new MsdkServer.Fail(403, "bad token");
                }
                String text;
                try {
                    text = MsdkServer.decode(call.body, s.key());
                } catch (java.io.IOException e) {
                    throw new MsdkServer.Fail(1002, "bad body: " + e.getMessage());
                }
                text = text.trim();
                if (text.startsWith("[")) {
                    JSONArray list = new JSONArray(text);
                    for (int i = 0; i < list.length(); i++) {
                        events.add(list.getJSONObject(i));
                    }
                } else {
                    JSONObject compact = new JSONObject(text);
                    JSONObject common = compact.getJSONObject("common");
                    JSONArray list = compact.getJSONArray("events");
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject event = list.getJSONObject(i);
                        for (java.util.Iterator<String> it = common.keys(); it.hasNext(); ) {
                            String k = it.next();
                            if (!event.has(k)) {
                                event.put(k, common.get(k));
                            }
                        }
                        events.add(event);
                    }
                }
                return "";
            });
        }
    }

    private static Object refuse(MsdkServer.Call call, int status, String msg) {
        call.reply(status, "application/json; charset=utf-8",
                MsdkServer.envelope(status, msg, null).toString().getBytes(StandardCharsets.UTF_8));
        return null;
    }

    private static JSONObject need(MsdkServer.Call call) throws MsdkServer.Fail {
        if (call.json == null) {
            throw new MsdkServer.Fail(1002, "body is not a request of this app");
        }
        return call.json;
    }

    static String sha256Hex(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            sb.append(String.format(Locale.US, "%02x", b));
        }
        return sb.toString();
    }

    static String hmacBase64(String text, String secret) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }
}
