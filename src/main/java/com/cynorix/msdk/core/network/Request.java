/*
 * Sends HTTP calls through OkHttp for subclasses that build the concrete okhttp3.Request, and
 * reports the outcome to a Callback after reading a JSON reply with code, msg, data, req_id and
 * time fields. Chained setters first collect params, headers, a path, a timeout and signing or
 * encryption settings; execute or executeForPing then derives a one-off client from the instance
 * client and enqueues the call. Every call gets its own CustomEventListener, which times each
 * phase and logs a summary. For most URLs a RetryInterceptor retries one failed HTTPS attempt
 * against an IP host or plain http. Static counters shared by all instances sort each finished
 * call into https, IP or http success or failure for later upload.
 */
package com.cynorix.msdk.core.network;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.config.AwsLogConfig;
import com.cynorix.msdk.core.datareport.DataReportManager;
import com.cynorix.msdk.core.platform.ShareDeviceUtils;
import com.cynorix.msdk.core.util.BaseUtil;
import com.cynorix.msdk.core.xlog.LoggerItem;
import com.cynorix.msdk.core.xlog.XLogger;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Serializable keeps the params, headers, path, host and key settings; mTag, requestBody,
 * customTimeout and canCallStart are transient and come back with default values.
 */
public abstract class Request implements Serializable {
    public static final String TAG = "[MSDK]Request";

    /**
     * Only POST is checked for: any other value, including an unset null, makes execute and
     * executeForPing use generateGetUrl and the String overload of generateRequest.
     */
    private RequestType requestType;
    protected String mPath;
    protected String mHost;
    private OkHttpClient mOkHttpClient;

    private static final long serialVersionUID = -660999296633044872L;
    /**
     * Package-visible so the subclass can turn these values into a body or query string; one key
     * holds one value, and the last setter call wins whatever its type.
     */
    Map<String, Object> mParams = new HashMap<>();
    Map<String, String> mHeaders = new HashMap<>();
    private boolean needSign = false;
    private boolean needEncode = false;
    private transient boolean canCallStart = true;
    /**
     * Seconds; zero or a negative value makes execute and executeForPing fall back to 15 seconds.
     */
    private transient long customTimeout; // Customize the timeout time. If it takes longer, it will fail directly.
    /**
     * Starts empty; the varargs setter replaces the whole list while the List setter appends to
     * it.
     */
    private List<String> unSignParams = new ArrayList<>();

    private String requestData;
    private String encryptKey;
    private String signatureKey;

    transient Object mTag;
    transient RequestBody requestBody;


    /**
     * An empty or null host returns early, leaving mHost and mOkHttpClient null, so execute and
     * executeForPing need a non-empty host because they call mOkHttpClient.newBuilder().
     */
    protected Request(String host) {
        if (TextUtils.isEmpty(host)) {
            return;
        }
        mHost = host;
        // Base client; execute and executeForPing derive a new builder from it on every call, so
        // their per-call settings never change this instance.
        mOkHttpClient = new OkHttpClient();


    }

    /**
     * Only stores the flag; in this class nothing reads it but getNeedSign.
     */
    public Request needSign(boolean b) {
        needSign = b;
        return this;
    }

    public boolean getNeedSign() {
        return needSign;
    }


    public void setRequestType(RequestType requestType) {
        this.requestType = requestType;
    }

    private RequestType getRequestType() {
        return requestType;
    }

    /**
     * Set parameters exempt from signature
     *
     * @param params
     */
    public Request setUnSignParams(String... params) {
        // Replaces rather than appends: setUnSignParams(List.of("b")) followed by
        // setUnSignParams("a") leaves [a], while the reverse order leaves [a, b]. A null or empty
        // argument keeps the current list.
        if (params != null && params.length > 0) {
            this.unSignParams = new ArrayList<>(Arrays.asList(params));
        }
        return this;
    }

    /**
     * Set parameters exempt from signature
     *
     * @param params
     */
    public Request setUnSignParams(List<String> params) {
        // Appends without removing duplicates, so adding "a" twice keeps both entries.
        if (params != null && params.size() > 0) {
            this.unSignParams.addAll(params);
        }
        return this;
    }

    /**
     * Returns the live list, so changes the caller makes to it affect this request.
     */
    public List<String> getUnSignParams() {
        return unSignParams;
    }

    /**
     * @param path Set the request interface path
     */
    public Request setRequestPath(String path) {
        // After this call mPath is never null: a null or empty path is stored as "".
        if (TextUtils.isEmpty(path)) {
            mPath = "";
            return this;
        }
        mPath = path;
        return this;
    }

    /**
     *  @param time Set the request timeout time, unit seconds
     */
    public Request setTimeout(long time) {
        // Not checked here; a value of zero or less makes the call use the 15 second default.
        customTimeout = time;
        return this;
    }

    /**
     * Set request body
     */
    public Request setRequestBody(RequestBody body) {
        requestBody = body;
        return this;
    }

    /**
     * @param tag Set the request tag
     */

    public Request tag(Object tag) {
        mTag = tag;
        return this;
    }

    /**
     * @param key
     * @param value Set request header information
     */
    public Request setHeaders(String key, String value) {
        // A repeated key replaces the earlier value rather than adding a second header line.
        mHeaders.put(key, value);
        return this;
    }

    /**
     * @param maps
     * @desc Set request header information in batches
     */
    public Request setHeaders(Map<String, String> maps) {
        // A null or empty map leaves the current headers unchanged.
        if (maps != null && maps.size() > 0) {
            mHeaders.putAll(maps);
        }
        return this;
    }

    /**
     * Clear all request headers
     */
    public Request removeAllHeaders() {
        mHeaders.clear();
        return this;
    }

    /**
     * Set parameters
     */
    public Request setParams(String key, String value) {
        // These overloads only fix the boxed type put into mParams; setParams("n", 1) followed by
        // setParams("n", "1") leaves the String.
        mParams.put(key, value);
        return this;
    }

    /**
     * Set parameters
     */
    public Request setParams(String key, Integer value) {
        mParams.put(key, value);
        return this;
    }

    /**
     * Set parameters
     */
    public Request setParams(String key, Double value) {
        mParams.put(key, value);
        return this;
    }

    /**
     * Set parameters
     */
    public Request setParams(String key, Float value) {
        mParams.put(key, value);
        return this;
    }

    /**
     * Set parameters
     */
    public Request setParams(String key, Long value) {
        mParams.put(key, value);
        return this;
    }

    /**
     * Set parameters
     */
    public Request setParams(String key, Boolean value) {
        mParams.put(key, value);
        return this;
    }

    /**
     * Set parameters in batches
     */
    public Request setParams(Map<String, Object> map) {
        // A null or empty map is ignored; entries with existing keys overwrite them.
        if (map != null && map.size() > 0) {
            mParams.putAll(map);
        }
        return this;
    }

    public Request removeParams(String key) {
        mParams.remove(key);
        return this;
    }

    /**
     * Set whether encryption is required, default false
     */
    public Request setNeedEncode(boolean flag) {
        // Only stored and exposed through the getter; this class does no encryption itself.
        needEncode = flag;
        return this;
    }

    public boolean getNeedEncode() {
        return needEncode;
    }

    /**
     * Set the key required for encryption
     */
    public Request setEncryptKey(String key) {
        encryptKey = key;
        return this;
    }

    public String getEncryptKey() {
        return encryptKey;
    }

    /**
     * Set the required signature key
     */
    public Request setSignatureKey(String key) {
        signatureKey = key;
        return this;
    }

    public String getSignatureKey() {
        return signatureKey;
    }


    public String getRequestData() {
        return requestData;
    }

    /**
     * Stored as given and returned by getRequestData; nothing else in this class reads it.
     */
    public Request setRequestData(String requestData) {
        this.requestData = requestData;
        return this;
    }

    /**
     * Clear all parameters
     */
    public Request removeAllParams() {
        mParams.clear();
        return this;
    }

    /**
     * Execute methods with network request results
     *
     * @param callback1
     */
    public void execute(final Callback callback1) {
        // Builds the request through the subclass, derives a per-call client, enqueues the call
        // and maps every outcome to exactly one onSuccess or onFailed on OkHttp's callback thread,
        // not the main thread.
        okhttp3.Request okHttpRequest = null;
        if (requestType == RequestType.POST) {
            okHttpRequest = generateRequest(generateRequestBody());
        } else {
            okHttpRequest = generateRequest(generateGetUrl());
        }
        // Checked once before the client is built; ping and get-did-and-aid URLs get no
        // RetryInterceptor, so one failure ends their call.
        boolean needInterceptToIP = isNeedInterceptToIP(okHttpRequest);
        final CustomEventListener customEventListener = new CustomEventListener();
        RetryInterceptor retryInterceptor = new RetryInterceptor();
        // Example: customTimeout 0 gives a 15 second call timeout, 30 gives 30; the call timeout
        // spans the whole call, so any retry inside the interceptor must finish within the same
        // budget.
        long cusTimeout = customTimeout;
        if (cusTimeout <= 0) {
            cusTimeout = 15;
        }
        OkHttpClient.Builder clientBuilder = mOkHttpClient.newBuilder();
        // A pool that keeps no idle connections makes each call open a new connection, so the DNS
        // and connect timings are measured on every request.
        clientBuilder.callTimeout(cusTimeout, TimeUnit.SECONDS)
                .connectionPool(new ConnectionPool(0, 60, TimeUnit.SECONDS));

        if (needInterceptToIP) {
            // The interceptor shares this call's listener so it can log the first failed attempt
            // with code -3 and point the summary at the retried URL.
            clientBuilder.addInterceptor(retryInterceptor.setCustomEventListener(customEventListener));
        }

        clientBuilder.eventListener(customEventListener);

        // Limiting the client to HTTP/1.1 rules out HTTP/2 for these calls.
        clientBuilder.protocols(Arrays.asList(Protocol.HTTP_1_1));


        final OkHttpClient client = clientBuilder.build();
        client.newCall(okHttpRequest).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                try {
                    String url = call.request().url().toString();
                    // Counts the failure by the final request URL before the callback runs, so the
                    // static counters also cover calls whose callback throws.
                    recordResponseFailed(url);

                    String traceParent = call.request().header("traceparent");

                    callback1.onFailed(401, generateErrorString(url, -1, e.toString()), "", traceParent);
                    if (customEventListener != null) {
                        customEventListener.setCodeMsg(-1, e.toString());
                        customEventListener.calcXLogger();
                    }
                } catch (Exception re) {
                    // Anything thrown here, including by callback1.onFailed, is only logged and
                    // goes no further.
                    BaseUtil.MSDKLogE(TAG, re.toString());
                }


            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Declared outside the try so the catch block can add the raw body text to its
                // error message.
                String responseString = "";
                try {
                    recordResponse(response);
                    int httpCode = response.code();
                    if (customEventListener != null) {
                        customEventListener.setHttpCode(httpCode);
                    }
                    // Both 200 and 400 carry the JSON envelope and are judged by its own code
                    // field; any other status fails with the HTTP code and reason phrase and an
                    // empty req_id.
                    if (httpCode == 200 || httpCode == 400) {
                        // Reading the whole body ends the response body events, so the response
                        // body and total timings are set before calcXLogger runs.
                        responseString = response.body().string();
                        BaseUtil.MSDKLogD(TAG, "ResponseString:" + responseString);
                        JSONObject object = new JSONObject(responseString);
                        // getInt and getString throw when code or msg is missing or the body is
                        // not JSON; control then goes to the catch block, which reports code -2.
                        int code = object.getInt("code");
                        String msg = object.getString("msg");
                        String req_id = object.has("req_id") ? object.getString("req_id") : "";
                        // Only code 0 is success; data passes through String.valueOf, so a nested
                        // object or array reaches the callback as its JSON text, and a missing
                        // time field throws before onSuccess runs.
                        if (code == 0) {
                            String data = String.valueOf(object.get("data"));
                            int ts = object.getInt("time");

                            String traceParent = call.request().header("traceparent");
                            callback1.onSuccess(code, msg, data, req_id, ts, traceParent);
                            if (customEventListener != null) {
                                customEventListener.setCodeMsg(code, msg);
                                customEventListener.calcXLogger();
                            }
                        } else {
                            String url = call.request().url().toString();
                            String traceParent = call.request().header("traceparent");
                            if (customEventListener != null) {
                                customEventListener.setCodeMsg(code, msg);
                                customEventListener.calcXLogger();
                            }
                            // Here the summary is logged before the callback, the reverse of the
                            // other branches, and the server's own code and req_id are passed
                            // through.
                            callback1.onFailed(code, msg, req_id, traceParent);
                        }
                    } else {
                        String url = call.request().url().toString();
                        String traceParent = call.request().header("traceparent");

                        callback1.onFailed(httpCode, response.message(), "", traceParent);
                        if (customEventListener != null) {
                            customEventListener.setCodeMsg(httpCode, response.message());
                            customEventListener.calcXLogger();
                        }
                    }
                } catch (Throwable re) {
                    String url = call.request().url().toString();
                    String traceParent = call.request().header("traceparent");
                    // Any throwable whose message contains "pong" counts as a ping reply: the
                    // callback gets code 0, "ping success" and the listener's summary JSON in the
                    // data slot.
                    if (re.getMessage() != null && re.getMessage().contains("pong")) {
                        String xlogJson = "";
                        if (customEventListener != null) {
                            customEventListener.setCodeMsg(0, "success");
                            xlogJson = customEventListener.calcXLogger();
                        }
                        callback1.onSuccess(0,
                                "ping success", xlogJson, "", 0, "");
                        return;
                    }

                    if (customEventListener != null) {
                        customEventListener.setCodeMsg(-2, re.getMessage());
                        customEventListener.calcXLogger();
                    }
                    // Parse and callback failures reach the callback as 401 with error code -2,
                    // and the raw body is added for diagnosis, e.g. "...: responseData:<html>".
                    callback1.onFailed(401, generateErrorString(url, -2, re.getMessage() + " responseData:" + responseString), "", traceParent);
                }

            }
        });


    }

    /**
     * Execute a ping request with network request results
     *
     * @param callback1
     */
    public void executeForPing(final Callback callback1) {
        // Same request building and timeout rule as execute, but it adds no RetryInterceptor,
        // counts only HTTP 200 as success and does not parse the body.
        okhttp3.Request okHttpRequest = null;
        if (requestType == RequestType.POST) {
            okHttpRequest = generateRequest(generateRequestBody());
        } else {
            okHttpRequest = generateRequest(generateGetUrl());
        }

        final CustomEventListener customEventListener = new CustomEventListener();
        long cusTimeout = customTimeout;
        if (cusTimeout <= 0) {
            cusTimeout = 15;
        }
        final OkHttpClient client = mOkHttpClient.newBuilder()
                .callTimeout(cusTimeout, TimeUnit.SECONDS)
                .hostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String s, SSLSession sslSession) {
                        return true;
                    }
                })
                .connectionPool(new ConnectionPool(0, 60, TimeUnit.SECONDS))
                .eventListener(customEventListener)
                .protocols(Arrays.asList(Protocol.HTTP_1_1))
                .build();
        client.newCall(okHttpRequest).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                try {
                    String url = call.request().url().toString();
                    recordResponseFailed(url);

                    String traceParent = call.request().header("traceparent");
                    callback1.onFailed(401, generateErrorString(url, -1, e.toString()), "", traceParent);
                    if (customEventListener != null) {
                        customEventListener.setCodeMsg(-1, e.toString());
                        customEventListener.calcXLogger();
                    }
                } catch (Exception re) {
                    BaseUtil.MSDKLogE(TAG, re.toString());
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseString = "";
                try {
                    recordResponse(response);
                    int httpCode = response.code();
                    if (customEventListener != null) {
                        customEventListener.setHttpCode(httpCode);
                    }
                    if (httpCode == 200) {
                        // The body is read although it is not used, so the response body timing
                        // completes before the summary is taken.
                        responseString = response.body().string();
                        String xlogJson = "";
                        if (customEventListener != null) {
                            customEventListener.setCodeMsg(200, "success");
                            xlogJson = customEventListener.calcXLogger();
                        }

                        // Unlike execute, the success code passed on is the HTTP status 200, and
                        // data is the summary JSON from calcXLogger.
                        callback1.onSuccess(httpCode, "success", xlogJson, "", 0, "");

                    } else {
                        String url = call.request().url().toString();
                        String traceParent = call.request().header("traceparent");
                        // Non-200 replies pass the HTTP status as the code and wrap the reason
                        // phrase in the JSON error string, which execute does not do for the same
                        // case.
                        callback1.onFailed(httpCode, generateErrorString(url,httpCode, response.message()), "", traceParent);
                        if (customEventListener != null) {
                            customEventListener.setCodeMsg(httpCode, response.message());
                            customEventListener.calcXLogger();
                        }
                    }
                } catch (Throwable re) {
                    String url = call.request().url().toString();
                    String traceParent = call.request().header("traceparent");
                    if (customEventListener != null) {
                        customEventListener.setCodeMsg(-2, re.getMessage());
                        customEventListener.calcXLogger();
                    }
                    // Failures while reading the body or inside the callback are reported as 401
                    // with error code -2 and the body text read so far.
                    callback1.onFailed(401, generateErrorString(url, -2, re.getMessage() + " responseData:" + responseString), "", traceParent);
                }
            }
        });
    }


    // 创建请求
    protected abstract okhttp3.Request generateRequest(RequestBody requestBody);

    protected abstract okhttp3.Request generateRequest(String url);


    // 生成请求Body
    protected abstract RequestBody generateRequestBody();

    // 生成GetUrl
    protected abstract String generateGetUrl();

    /**
     * A plain substring test on the whole URL, so any URL containing "ping" anywhere, such as a
     * path with "mapping" or "shipping", also skips the retry; an exception while reading the URL
     * returns true.
     */
    private boolean isNeedInterceptToIP(okhttp3.Request request) {
        try {
            return !request.url().toString().contains("ping") && !request.url().toString().contains("get-did-and-aid");
        } catch (Exception e) {
            return true;
        }
    }


    /**
     * One instance per call that OkHttp notifies of each phase; phases that never happen, such as
     * TLS on a plain http URL, keep a cost of 0.
     */
    private static class CustomEventListener extends EventListener {
        /**
         * Every start time is set when the listener is built, so an end event without its start
         * event measures from construction instead of failing.
         */
        private long TS_TOTAL = System.currentTimeMillis();
        private long TS_DNS = System.currentTimeMillis();
        private long TS_SECURITY_CONNECT = System.currentTimeMillis();
        private long TS_CONNECT = System.currentTimeMillis();
        private long TS_REQUEST_BODY = System.currentTimeMillis();
        private long TS_RESPONSE_HEAD = System.currentTimeMillis();
        private long TS_RESPONSE_BODY = System.currentTimeMillis();

        private long costDNS = 0;
        private long costSecurityConnect = 0;
        private long costConnect = 0;
        private long costRequestBody = 0;
        private long costResponseHead = 0;
        private long costResponseBody = 0;
        private long costTotal = 0;

        private String traceParent;
        private String loginTraceParent;
        private String requestUrl = "";
        /**
         * Null until response headers arrive, so transport failures log a null response_header.
         */
        private JSONObject responseHeaderStr;
        private int httpCode = 0;
        private int code = 0;
        private String msg = "";

        public void setHttpCode(int httpCode) {
            this.httpCode = httpCode;
        }

        public void setCodeMsg(int code, String msg) {
            this.code = code;
            this.msg = msg;
        }

        /**
         * Used by RetryInterceptor; callStart fires only once per call, so the URL set here stays
         * in the summary after a retry.
         */
        public void setRequestUrl(String url) {
            requestUrl = url;
        }

        @Override
        public void callStart(Call call) {
            super.callStart(call);

            // The total time is measured from callStart, not from when the listener was built.
            TS_TOTAL = System.currentTimeMillis();

            requestUrl = call.request().url().toString();

            traceParent = call.request().header("traceparent");
            // Both headers may be absent, in which case the summary holds null values.
            loginTraceParent = call.request().header("login_traceparent");
        }

        @Override
        public void dnsStart(Call call, String domainName) {
            super.dnsStart(call, domainName);
            TS_DNS = System.currentTimeMillis();
        }

        @Override
        public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
            super.dnsEnd(call, domainName, inetAddressList);
            // A retry that resolves or connects again overwrites these costs, so the summary shows
            // the last attempt only.
            costDNS = System.currentTimeMillis() - TS_DNS;
        }

        @Override
        public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
            super.connectStart(call, inetSocketAddress, proxy);
            TS_CONNECT = System.currentTimeMillis();
        }

        @Override
        public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
            super.connectEnd(call, inetSocketAddress, proxy, protocol);
            // The TLS handshake falls between connectStart and connectEnd, so costSecurityConnect
            // is part of this value rather than an addition to it.
            costConnect = System.currentTimeMillis() - TS_CONNECT;
        }

        @Override
        public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe) {
            // Records nothing, so a failed connect leaves costConnect at its earlier value, 0 if
            // no connect finished.
            super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);
        }

        @Override
        public void secureConnectStart(Call call) {
            super.secureConnectStart(call);
            TS_SECURITY_CONNECT = System.currentTimeMillis();
        }

        @Override
        public void secureConnectEnd(Call call, Handshake handshake) {
            super.secureConnectEnd(call, handshake);
            costSecurityConnect = System.currentTimeMillis() - TS_SECURITY_CONNECT;
        }

        @Override
        public void requestBodyStart(Call call) {
            super.requestBodyStart(call);
            TS_REQUEST_BODY = System.currentTimeMillis();
        }

        @Override
        public void requestBodyEnd(Call call, long byteCount) {
            super.requestBodyEnd(call, byteCount);
            costRequestBody = System.currentTimeMillis() - TS_REQUEST_BODY;
        }

        @Override
        public void responseHeadersStart(Call call) {
            super.responseHeadersStart(call);
            TS_RESPONSE_HEAD = System.currentTimeMillis();
        }

        @Override
        public void responseHeadersEnd(Call call, Response response) {
            super.responseHeadersEnd(call, response);
            costResponseHead = System.currentTimeMillis() - TS_RESPONSE_HEAD;

            // Replaces the header snapshot on each response, so a retried call logs the headers of
            // the last reply.
            responseHeaderStr = generateResponseHeader(response.headers());
        }

        @Override
        public void responseBodyStart(Call call) {
            super.responseBodyStart(call);
            TS_RESPONSE_BODY = System.currentTimeMillis();

            // Several events write costTotal; it holds the elapsed time at the latest of them
            // reached before calcXLogger reads it.
            costTotal = System.currentTimeMillis() - TS_TOTAL;

        }

        @Override
        public void responseBodyEnd(Call call, long byteCount) {
            super.responseBodyEnd(call, byteCount);
            costResponseBody = System.currentTimeMillis() - TS_RESPONSE_BODY;

            costTotal = System.currentTimeMillis() - TS_TOTAL;

        }

        @Override
        public void requestFailed(Call call, IOException ioe) {
            super.requestFailed(call, ioe);
            costTotal = System.currentTimeMillis() - TS_TOTAL;
        }

        @Override
        public void callEnd(Call call) {
            super.callEnd(call);

            costTotal = System.currentTimeMillis() - TS_TOTAL;
        }


        /**
         * Logs the timings, sends a summary map to XLogger, adds the client id and returns that
         * JSON. It may run more than once per call, once with code -3 from the interceptor and
         * once at the end, and every run logs and uploads again.
         */
        public String calcXLogger() {

            BaseUtil.MSDKLogD("OkHttpEventListener", "callEnd " + requestUrl);

            BaseUtil.MSDKLogD("OkHttpEventListener", "summary:\n"
                    + "costDNS:" + costDNS + "ms\n"
                    + "costSecurityConnect:" + costSecurityConnect + "ms"
                    + "  included in costConnect:" + costConnect + "ms\n"
                    + "costRequestBody:" + costRequestBody + "ms\n"
                    + "costResponseHead:" + costResponseHead + "ms\n"
                    + "costResponseBody:" + costResponseBody + "ms\n"
                    + "costTotal:" + costTotal);

            HashMap<String, Object> map = new HashMap<>();

            map.put("cost_dns", costDNS);

            map.put("cost_security_connect", costSecurityConnect);

            map.put("cost_connect", costConnect);

            map.put("cost_request_body", costRequestBody);

            map.put("cost_response_head", costResponseHead);

            map.put("cost_response_body", costResponseBody);

            map.put("cost_total", costTotal);

            map.put("request_url", requestUrl);

            map.put("traceparent", traceParent);

            map.put("login_traceparent", loginTraceParent);

            map.put("target_http_code", httpCode);

            map.put("target_ret", generateResponseObject(code, msg));

            map.put("response_header", responseHeaderStr);

            // The extends object goes into the XLogger record, while uuid is added after that
            // record is written, so only the returned and uploaded JSON carry it.
            map.put("extends", ShareDeviceUtils.getInstance().GetClientExtJsonObject());
            XLogger.d(Request.XLOG_NETWORK_REQUEST_ANALYSIS, LoggerItem.MapToJson2(map));


            map.put("uuid", ShareDeviceUtils.getInstance().GetClientRandomId());
            String logJson = LoggerItem.MapToJson2(map);
            try {
                Map<String, Object> item = AWSNetworkManager.getInstance().generateLogDetail(logJson);
                JSONObject jsonObject = new JSONObject(item);
                String logDetail = jsonObject.toString();
                // Matched against requestUrl, which after a retry is the rewritten IP or http URL;
                // only these three kinds of URL are uploaded through AWSNetworkManager.
                if (requestUrl.contains("getDid") || requestUrl.contains("account-id")
                        || requestUrl.contains("get-did-and-aid")) {
                    // The detail is queued with false before posting, and added again with true
                    // only if the post fails.
                    AWSNetworkManager.getInstance().addEvent(logDetail, false);
                    AWSNetworkManager.getInstance().awsPost(new AWSLogCallback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onFailed() {
                            AWSNetworkManager.getInstance().addEvent(logDetail, true);
                        }
                    });
                    AwsLogConfig awsLogConfig = AppConfigManager.getAwsLogConfig();
                    // Attribution events are sent only when the remote config exists and enables
                    // logging; traceParent is passed as the event description.
                    if (awsLogConfig != null && awsLogConfig.isEnableLog()) {
                        if (requestUrl.contains("getDid")) {
                            // The getDid event is posted to the main looper 2000 ms later; the
                            // other two events go out at once on the calling thread.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.postDelayed(() -> postToMSDKTrackAttributionEvent("aws_upload_did", traceParent), 2000);
                        } else if (requestUrl.contains("account-id")) {
                            postToMSDKTrackAttributionEvent("aws_upload_account_id", traceParent);
                        } else {
                            if (requestUrl.contains("get-did-and-aid")) {
                                postToMSDKTrackAttributionEvent("aws_upload_did_and_aid", traceParent);
                            }
                        }
                    }
                }
            } catch (Throwable t) {

            }
            // Upload errors are dropped by the empty catch above, so the summary JSON is returned
            // even when queuing or posting fails.
            return logJson;
        }
    }

    /**
     * Catches a failed attempt and sends one more request: to a configured IP for the main domain
     * or report URL, or with the scheme changed to http for any other HTTPS URL.
     */
    private static class RetryInterceptor implements Interceptor {
        private CustomEventListener customEventListener;

        public RetryInterceptor setCustomEventListener(CustomEventListener customEventListener1) {
            customEventListener = customEventListener1;
            return this;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            okhttp3.Request request = chain.request();
            try {
                return chain.proceed(request);
            } catch (Exception e) {
                BaseUtil.MSDKLogE("RetryInterceptor", "error:" + e);
                // A non-HTTPS failure, or an HTTPS one with no IP host, drops through to the final
                // proceed, which sends the original request once more and lets its exception
                // escape.
                if (request.isHttps()) {
                    if (customEventListener != null) {
                        // Logs the first failed attempt before retrying; the listener's code is
                        // overwritten later by the final outcome.
                        customEventListener.setCodeMsg(-3, e.toString());
                        customEventListener.calcXLogger();
                    }
                    okhttp3.Request.Builder ipRequestBuilder =
                            request.newBuilder();
                    HttpUrl oldHttpUrl = request.url();
                    String oldUrl = oldHttpUrl.url().toString();
                    String newUrl = "";
                    if (isTryForDomain(oldUrl)) {
                        if (NetworkManager.isUseIPV6()) {
                            IPv6Host ipv6Host = NetworkManager.getInstance().getIPv6HostForDomain();
                            if (ipv6Host != null) {
                                BaseUtil.MSDKLogD("NetworkPingUtils", "down to ipv6");
                                String domain = (String) AppConfigManager.getAppConfig("domain");
                                Formatter formatter = new Formatter();
                                // Brackets are needed because an IPv6 literal in a URL must be
                                // enclosed in them, e.g. 2001:db8::1 becomes [2001:db8::1].
                                String ip = String.valueOf(formatter.format("[%s]", ipv6Host.ip));
                                newUrl = oldUrl.replace(domain, "http://" + ip);
                                BaseUtil.MSDKLogD("RetryInterceptor", "ipv6 RetryInterceptor:oldUrl=" + oldUrl + " newUrl=" + newUrl);
                                // The Host header carries the original host name, so the server
                                // can route the request although the connection goes straight to
                                // the IP.
                                request = ipRequestBuilder.url(newUrl).addHeader("Host", ipv6Host.host).build();
                                if (customEventListener != null) {
                                    customEventListener.setRequestUrl(newUrl);
                                }
                                return chain.proceed(request);
                            }
                        } else {
                            IPHost ipHost = NetworkManager.getInstance().getIPHostForDomain();
                            if (ipHost != null) {
                                BaseUtil.MSDKLogD("NetworkPingUtils", "down to ipv4");
                                String domain = (String) AppConfigManager.getAppConfig("domain");
                                newUrl = oldUrl.replace(domain, String.format("http://%s", ipHost.ip));
                                BaseUtil.MSDKLogD("RetryInterceptor", "ipv4 RetryInterceptor:oldUrl=" + oldUrl + " newUrl=" + newUrl);
                                request = ipRequestBuilder.url(newUrl).addHeader("Host", ipHost.host).build();
                                if (customEventListener != null) {
                                    customEventListener.setRequestUrl(newUrl);
                                }
                                return chain.proceed(request);
                            }
                        }

                    } else if (isTryForReport(oldUrl)) {
                        if (NetworkManager.isUseIPV6()) {
                            IPv6Host ipv6Host = NetworkManager.getInstance().getIPv6HostForReport();
                            if (ipv6Host != null) {
                                // Replace with IPv6 address
                                String sendUrl = DataReportManager.getInstance().getSendUrl();
                                sendUrl = sendUrl.replace("https://", "");
                                // Keep only the path of sendUrl
                                String lastPath = sendUrl.substring(sendUrl.indexOf("/"));
                                Formatter formatter = new Formatter();
                                String ip = String.valueOf(formatter.format("[%s]", ipv6Host.ip));
                                newUrl = "http://" + ip + lastPath;
                                BaseUtil.MSDKLogD("RetryInterceptor", "ipv6 RetryInterceptor:oldUrl=" + oldUrl + " newUrl=" + newUrl);
                                request = ipRequestBuilder.url(newUrl).addHeader("Host", ipv6Host.host).build();
                                if (customEventListener != null) {
                                    customEventListener.setRequestUrl(newUrl);
                                }
                                return chain.proceed(request);
                            }
                        } else {
                            IPHost ipHost = NetworkManager.getInstance().getIPHostForReport();
                            if (ipHost != null) {
                                // Replace with IP address
                                String sendUrl = DataReportManager.getInstance().getSendUrl();
                                sendUrl = sendUrl.replace("https://", "");
                                // Keep only the path of sendUrl
                                String lastPath = sendUrl.substring(sendUrl.indexOf("/"));
                                newUrl = "http://" + ipHost.ip + lastPath;
                                BaseUtil.MSDKLogD("RetryInterceptor", "ipv4 RetryInterceptor:oldUrl=" + oldUrl + " newUrl=" + newUrl);
                                request = ipRequestBuilder.url(newUrl).addHeader("Host", ipHost.host).build();
                                if (customEventListener != null) {
                                    customEventListener.setRequestUrl(newUrl);
                                }
                                return chain.proceed(request);
                            }
                        }
                    } else {
                        // Fall back from https to http
                        newUrl = oldUrl.replace("https", "http");
                        BaseUtil.MSDKLogD("RetryInterceptor", "RetryInterceptor:oldUrl=" + oldUrl + " newUrl=" + newUrl);
                        request = ipRequestBuilder.url(newUrl).build();
                        if (customEventListener != null) {
                            customEventListener.setRequestUrl(newUrl);
                        }
                        return chain.proceed(request);
                    }
                }

            }
            // Reached when no retry branch returned, either because the request was not HTTPS or
            // because no IP host was found.
            return chain.proceed(chain.request());
        }
    }

    /**
     * Empty url or message fields are left out but code is always present, e.g. ("", -1, "x")
     * gives {"errorMsg":"x","code":-1}.
     */
    private static String generateErrorString(String errorUrl, int code, String errorMsg) {
        JSONObject jsonObject = new JSONObject();
        try {
            if (!TextUtils.isEmpty(errorUrl)){
                jsonObject.put("url",errorUrl);
            }
            if (!TextUtils.isEmpty(errorMsg)) {
                jsonObject.put("errorMsg",errorMsg);
            }
            jsonObject.put("code",code);
        } catch (Exception e){

        }
        return jsonObject.toString();
    }

    /**
     * Null or empty messages become "", so target_ret always holds both msg and code.
     */
    private static JSONObject generateResponseObject(int code, String msg) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("msg", TextUtils.isEmpty(msg) ? "" : msg);
            jsonObject.put("code", code);
        } catch (Exception e) {

        }
        return jsonObject;
    }

    /**
     * A header name that repeats keeps only its last value, because each put overwrites the
     * earlier one, e.g. two Set-Cookie lines leave the second.
     */
    private static JSONObject generateResponseHeader(Headers headers) {
        JSONObject jsonObject = new JSONObject();
        try {
            for (int i = 0; i < headers.size(); i++) {
                jsonObject.put(headers.name(i), headers.value(i));
            }
        } catch (Exception e) {

        }
        return jsonObject;
    }


    /**
     * Tag under which calcXLogger writes each call summary to XLogger.
     */
    private static final String XLOG_NETWORK_REQUEST_ANALYSIS = "network_request_analysis";


    /**
     * Plain static ints shared by every Request and increased from OkHttp callback threads; each
     * finished call adds one to the total and at most one to a bucket.
     */
    public static int count_network_total = 0;           //Total number of requests
    public static int count_network_normal_success = 0;  //Number of ordinary domain name https requests successful
    public static int count_network_ip_success = 0;      //Number of times ip direct connection succeeded
    public static int count_network_http_success = 0;    //Number of http requests successful
    public static int count_network_normal_fail = 0;     //Number of failures for normal domain name https requests
    public static int count_network_ip_fail = 0;         //Number of failures in ip direct connections
    public static int count_network_http_fail = 0;       //Number of failures for http requests

    /**
     * Reaches the manager class by reflection; any missing class, missing method or failing call
     * is logged and never thrown to the caller.
     */
    public static void postToMSDKTrackAttributionEvent(String eventName, String eventDesc) {
        try {
            Class msdkManagerClass = Class.forName("com.cynorix.msdk.MSDKManager");
            Method getInstance = msdkManagerClass.getDeclaredMethod("getInstance");
            Object msdkManager = null;
            if (getInstance != null) {
                // invoke on a static method ignores the receiver, so passing the Class object here
                // works; a null result falls back to a new instance made with the no-argument
                // constructor.
                msdkManager = getInstance.invoke(msdkManagerClass);
            }
            if (msdkManager == null) {
                msdkManager = msdkManagerClass.newInstance();
            }
            try {
                Method trackAttributionEvent = msdkManagerClass.getMethod("trackAttributionEvent", String.class, String.class);
                if (trackAttributionEvent != null) {
                    trackAttributionEvent.invoke(msdkManager, eventName, eventDesc);
                }
            } catch (Throwable e) {
                BaseUtil.MSDKLogE(TAG, "postToMSDKTrackAttributionEvent Throwable: " + e.toString());
            }
        } catch (Throwable throwable) {
            BaseUtil.MSDKLogE(TAG, "postToMSDKTrackAttributionEvent: " + throwable.toString());
        }
    }

    /**
     * Resets the total and all six buckets together, so isNeedUploadCount reports false until the
     * next call finishes.
     */
    public static void cleanCountOfNetwork() {
        count_network_total = 0;
        count_network_normal_success = 0;
        count_network_ip_success = 0;
        count_network_http_success = 0;
        count_network_normal_fail = 0;
        count_network_ip_fail = 0;
        count_network_http_fail = 0;
    }

    public static boolean isNeedUploadCount() {
        return count_network_total != 0;
    }

    /**
     * Returns "" only if building the JSON throws; otherwise all seven counters are present, zeros
     * included.
     */
    public static String getCountOfNetwork() {
        JSONObject responseObj = new JSONObject();
        String retString = "";
        try {
            responseObj.put("network_total", count_network_total);
            responseObj.put("network_normalSucc", count_network_normal_success);
            responseObj.put("network_ipSucc", count_network_ip_success);
            responseObj.put("network_httpSucc", count_network_http_success);
            responseObj.put("network_normalFail", count_network_normal_fail);
            responseObj.put("network_ipFail", count_network_ip_fail);
            responseObj.put("network_httpFail", count_network_http_fail);
            retString = responseObj.toString();
        } catch (Exception e) {
        }
        return retString;
    }


    private static void recordResponse(Response response) {
        if (response == null) {
            return;
        }

        try {
            String url = response.request().url().toString();
            boolean isHttps = response.request().isHttps();
            boolean isSuccessful = response.isSuccessful();
            boolean isIPDomain = isContainIPDomain(url);
            {
                BaseUtil.MSDKLogD("recordResponse", "url:" + url + " isHttps:" + isHttps + " isSuccessful:" + isSuccessful + " isIPDomain:" + isIPDomain);

                count_network_total++;
                if (isSuccessful) {
                    if (isHttps && !isIPDomain) {
                        //The response is successful, not an IP domain name, and is an https request
                        count_network_normal_success++;
                    } else if (isIPDomain) {
                        //The response was successful and an IP domain name
                        count_network_ip_success++;
                    } else if (!isHttps) {
                        //The response is successful and is an http request
                        count_network_http_success++;
                    }
                } else {
                    // Any IP URL counts as an IP failure whatever its scheme, a non-IP http URL as
                    // an http failure, and everything else as a normal failure.
                    if (!isHttps || isIPDomain) {
                        //The response failed and is an http or IP domain name request
                        if (isIPDomain) {
                            //If the response fails, it is an IP domain name
                            count_network_ip_fail++;
                        } else if (!isHttps) {
                            //Response failed and was an http request
                            count_network_http_fail++;
                        }
                    } else {
                        //The response failed and is a normal domain name https request
                        count_network_normal_fail++;
                    }
                }
            }
        } catch (Exception e) {
            BaseUtil.MSDKLogE("RetryInterceptor", "recordResponse:" + e);
        }
    }

    /**
     * Like recordResponse but for transport failures, which have no Response and so take the URL
     * string only.
     */
    private static void recordResponseFailed(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        try {
            boolean isHttps = url.contains("https");
            boolean isIPDomain = isContainIPDomain(url);
            {
                BaseUtil.MSDKLogD("recordResponse", "url:" + url + " isHttps:" + isHttps + " isSuccessful:false" + " isIPDomain:" + isIPDomain);

                count_network_total++;
                if (!isHttps || isIPDomain) {
                    //The response failed and is an http or IP domain name request
                    if (isIPDomain) {
                        //If the response fails, it is an IP domain name
                        count_network_ip_fail++;
                    } else if (!isHttps) {
                        //Response failed and was an http request
                        count_network_http_fail++;
                    }
                } else {
                    //The request failed and is a normal domain name https request
                    count_network_normal_fail++;
                }
            }
        } catch (Exception e) {
            BaseUtil.MSDKLogE("RetryInterceptor", "recordResponseFailed:" + e);
        }
    }

    private static final String IP_ADDRESS_PATTERN =
            "(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})";

    private static final Pattern pattern = Pattern.compile(IP_ADDRESS_PATTERN);

    /**
     * Verify IP address format
     *
     * @param ipAddress
     * @return
     */
    public static boolean isValidIPAddress(String ipAddress) {
        Matcher matcher = pattern.matcher(ipAddress);
        return matcher.find();
    }

    /**
     * Does the URL contain an IP domain name?
     *
     * @param url
     * @return
     */
    public static boolean isContainIPDomain(String url) {
        return isValidIPAddress(url);
    }

    /**
     * Requires the IPv4 domain host to exist and be enabled even when intercept later chooses the
     * IPv6 host, then checks that the URL contains the configured domain.
     */
    private static boolean isTryForDomain(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        boolean bRet = false;
        //先判断ip使能，在判断域名是是否命中
        IPHost ipHost = NetworkManager.getInstance().getIPHostForDomain();
        if (ipHost != null && ipHost.isEnable()) {
            //判断域名是否命中
            String domain = (String) AppConfigManager.getAppConfig("domain");
            if (!TextUtils.isEmpty(domain) && url.contains(domain)) {
                bRet = true;
            }
        }
        return bRet;
    }

    private static boolean isTryForReport(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        boolean bRet = false;
        //先判断ip使能，在判断上报地址是否命中
        IPHost ipHost = NetworkManager.getInstance().getIPHostForReport();
        if (ipHost != null && ipHost.isEnable()) {
            //判断上报地址是否命中
            String domain = DataReportManager.getInstance().getSendUrl();
            if (!TextUtils.isEmpty(domain) && url.contains(domain)) {
                bRet = true;
            }
        }

        return bRet;
    }

}
