// Stands for the SDK's backend servers (the domain, the data-report, log-validator and
// compliance hosts): one loopback HTTP server whose port and keys come from the settings files
// (src/main/assets/MSDKApp-Info.json and MSDKApp-Config.json). It reads each request body in the
// SDK's protocol (0x11, a 4-byte big-endian length, XXTEA over the zlib'd JSON under the
// msdk_key setting), keeps what it is sent in memory and answers
// {"code","msg","time","req_id","data"} per path. Each area adds its paths in one routes file.
package msdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.Inflater;

public class MsdkServer {

    /** Answers one request: the returned value is the data of a code 0 answer. */
    public interface Route {
        Object handle(Call call) throws Exception;
    }

    /** Thrown by a route for an answer with a non-zero code (HTTP 200, as the servers do). */
    public static class Fail extends Exception {
        public final int code;

        public Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** One request as a route sees it. */
    public static class Call {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> headers;
        public final byte[] body;
        /** The body as JSON: decoded from the protocol when it starts with 0x11, else as plain text; null when neither. */
        public final JSONObject json;
        public final String remoteIp;
        int rawStatus = 0;
        String rawType;
        byte[] rawBody;

        Call(String method, String path, Map<String, String> query, Map<String, String> headers,
                byte[] body, JSONObject json, String remoteIp) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
            this.json = json;
            this.remoteIp = remoteIp;
        }

        /** Header value by case-insensitive name, or null. */
        public String header(String name) {
            return headers.get(name.toLowerCase());
        }

        /** Answers with this status and body instead of the JSON envelope. */
        public void reply(int status, String contentType, byte[] body) {
            rawStatus = status;
            rawType = contentType;
            rawBody = body;
        }
    }

    /** A request the server has answered, kept for the tests and the start to read. */
    public static class Received {
        public final String path;
        public final Map<String, String> headers;
        public final JSONObject json;

        Received(Call call) {
            path = call.path;
            headers = call.headers;
            json = call.json;
        }
    }

    private static final String RUNNING = "msdkserver.running";
    private static MsdkServer instance;

    private final HttpServer http;
    private final int port;
    private final String key;
    private final JSONObject info;
    private final JSONObject config;
    private final Map<String, Route> routes = Collections.synchronizedMap(new HashMap<>());
    private final List<Received> received = Collections.synchronizedList(new ArrayList<>());

    /**
     * The server for this JVM, started on first use. A class loader of its own (a new Robolectric
     * sandbox) stops the one an earlier loader started, so the port is free again.
     */
    public static synchronized MsdkServer get() {
        if (instance == null) {
            Object previous = System.getProperties().get(RUNNING);
            if (previous instanceof AutoCloseable) {
                try {
                    ((AutoCloseable) previous).close();
                } catch (Exception ignored) {
                }
            }
            try {
                File assets = new File(System.getProperty("msdk.assets", "src/main/assets"));
                instance = new MsdkServer(readJson(new File(assets, "MSDKApp-Info.json")),
                        readJson(new File(assets, "MSDKApp-Config.json")));
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("MsdkServer cannot start: " + e, e);
            }
            final MsdkServer started = instance;
            System.getProperties().put(RUNNING, (AutoCloseable) () -> started.http.stop(0));
        }
        return instance;
    }

    /**
     * Listens on 127.0.0.1 at the port of the info file's domain, with its msdk_key.
     */
    public MsdkServer(JSONObject info, JSONObject config) throws IOException, JSONException {
        this.info = info;
        this.config = config;
        this.port = URI.create(info.getString("domain")).getPort();
        this.key = info.getString("msdk_key");
        // A request that is not read within a second (a TLS hello sent to this plain http port)
        // gets its connection closed, as a plain http server refuses it, so https fails fast.
        if (System.getProperty("sun.net.httpserver.maxReqTime") == null) {
            System.setProperty("sun.net.httpserver.maxReqTime", "1");
        }
        http = bind(port);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "msdkserver");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::serve);
        CoreRoutes.register(this);
        DidRoutes.register(this);
        PushRoutes.register(this);
        PaymentRoutes.register(this);
        AccountRoutes.register(this);
        http.start();
    }

    /**
     * Binds the loopback port; while another run on this machine holds it, tries again for up to
     * two minutes.
     */
    private static HttpServer bind(int port) throws IOException {
        long deadline = System.currentTimeMillis() + 120_000;
        while (true) {
            try {
                return HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    throw e;
                }
            }
        }
    }

    /** Serves paths that end with pathSuffix (the longest matching suffix wins). */
    public void route(String pathSuffix, Route route) {
        routes.put(pathSuffix, route);
    }

    public int port() {
        return port;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port;
    }

    public String key() {
        return key;
    }

    /** The info settings file, as the server read it. */
    public JSONObject info() {
        return info;
    }

    /** The config settings file, as the server read it. */
    public JSONObject config() {
        return config;
    }

    /** The requests answered so far on paths ending with pathSuffix, oldest first. */
    public List<Received> received(String pathSuffix) {
        List<Received> out = new ArrayList<>();
        synchronized (received) {
            for (Received r : received) {
                if (r.path.endsWith(pathSuffix)) {
                    out.add(r);
                }
            }
        }
        return out;
    }

    /**
     * Reads a protocol body back to its JSON text: type 0x11, the big-endian cipher length, then
     * XXTEA (under key) over the zlib'd text. Throws IOException on anything else.
     */
    public static String decode(byte[] body, String key) throws IOException {
        if (body == null || body.length < 5 || body[0] != 0x11) {
            throw new IOException("not a 0x11 body");
        }
        int len = ((body[1] & 0xFF) << 24) | ((body[2] & 0xFF) << 16) | ((body[3] & 0xFF) << 8) | (body[4] & 0xFF);
        if (len != body.length - 5) {
            throw new IOException("length " + len + " does not match the body");
        }
        byte[] cipher = new byte[len];
        System.arraycopy(body, 5, cipher, 0, len);
        byte[] zipped = XXTEADecrypt.decrypt(cipher, key);
        if (zipped == null) {
            throw new IOException("not encrypted under this key");
        }
        Inflater inflater = new Inflater();
        inflater.setInput(zipped);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new IOException("truncated zlib data");
                }
                out.write(buf, 0, n);
            }
        } catch (java.util.zip.DataFormatException e) {
            throw new IOException("bad zlib data: " + e.getMessage());
        } finally {
            inflater.end();
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** The answer envelope: code, msg, time (seconds), req_id and data ("" for none). */
    public static JSONObject envelope(int code, String msg, Object data) {
        JSONObject answer = new JSONObject();
        try {
            answer.put("code", code);
            answer.put("msg", msg == null ? "" : msg);
            answer.put("time", (int) (System.currentTimeMillis() / 1000));
            answer.put("req_id", UUID.randomUUID().toString());
            answer.put("data", data == null ? "" : data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return answer;
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            Map<String, String> headers = new HashMap<>();
            for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
                if (!h.getValue().isEmpty()) {
                    headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
                }
            }
            byte[] body = readAll(exchange.getRequestBody());
            Call call = new Call(exchange.getRequestMethod(), uri.getPath(), parseQuery(uri.getRawQuery()),
                    headers, body, readJsonBody(body), exchange.getRemoteAddress().getAddress().getHostAddress());
            Route route = find(call.path);
            int status = 200;
            byte[] answer;
            String type = "application/json; charset=utf-8";
            if (route == null) {
                status = 404;
                answer = envelope(404, "no such path", null).toString().getBytes(StandardCharsets.UTF_8);
            } else {
                received.add(new Received(call));
                try {
                    Object data = route.handle(call);
                    answer = envelope(0, "success", data).toString().getBytes(StandardCharsets.UTF_8);
                } catch (Fail f) {
                    answer = envelope(f.code, f.getMessage(), null).toString().getBytes(StandardCharsets.UTF_8);
                }
                if (call.rawStatus != 0) {
                    status = call.rawStatus;
                    type = call.rawType;
                    answer = call.rawBody == null ? new byte[0] : call.rawBody;
                }
            }
            System.out.println("MsdkServer " + call.method + " " + call.path + " -> " + status);
            send(exchange, status, type, answer);
        } catch (Throwable t) {
            send(exchange, 500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Route find(String path) {
        String best = null;
        synchronized (routes) {
            for (String suffix : routes.keySet()) {
                if (path.endsWith(suffix) && (best == null || suffix.length() > best.length())) {
                    best = suffix;
                }
            }
            return best == null ? null : routes.get(best);
        }
    }

    private JSONObject readJsonBody(byte[] body) {
        try {
            if (body.length > 0 && body[0] == 0x11) {
                return new JSONObject(decode(body, key));
            }
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) {
                return new JSONObject(text);
            }
        } catch (IOException | JSONException ignored) {
            // The route sees json == null and answers for itself.
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        }
        exchange.close();
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return query;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                query.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (Exception e) {
                query.put(name, value);
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static JSONObject readJson(File file) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
