package com.cynorix.msdk.core.network;

/**
 * Result of a Request. It is invoked from OkHttp's callback thread, not the caller's thread.
 */
public interface Callback {

    /**
     * The server answered code 0: msg, data as text, req_id ("" when absent), the server time and
     * the request's traceparent header.
     */
    void onSuccess(int code, String msg, String data, String reqId, int time, String traceParent);

    /**
     * A non-zero server code, an HTTP error or a network failure, with the request's traceparent
     * header.
     */
    void onFailed(int code, String msg, String reqId, String traceParent);

}
