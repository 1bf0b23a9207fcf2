/*
 * POST request used by HttpClientUtils.doPost and the NetworkManager calls built on it. The body
 * is either one set in advance or one built by HttpUtils from the parameter map with the signing,
 * encoding and encryption settings set on the builder; the headers, body and mHost + mPath URL
 * then form the OkHttp request.
 */
package com.cynorix.msdk.core.network;

import okhttp3.RequestBody;

public class PostRequest extends Request {

    protected PostRequest(String mHost) {
        super(mHost);
        setRequestType(RequestType.POST);
    }

    @Override
    protected RequestBody generateRequestBody() {
        // A body set in advance wins, and the parameter map and the sign and encrypt settings are
        // then ignored.
        if (null != this.requestBody) {
            return this.requestBody;
        }
        return HttpUtils.generateRequestBody(this.mParams, getUnSignParams(),
                getNeedSign(), getNeedEncode(), getEncryptKey(), getSignatureKey());
    }

    @Override
    protected okhttp3.Request generateRequest(RequestBody requestBody) {
        final okhttp3.Request request = HttpUtils.appendHeaders(new okhttp3.Request.Builder(),
                mHeaders).post(requestBody).url(mHost + mPath).tag(mTag).build();
        return request;
    }

    @Override
    protected String generateGetUrl() {
        // In this class only the RequestBody overload of generateRequest builds a request; the
        // URL-based hooks return null.
        return null;
    }

    @Override
    protected okhttp3.Request generateRequest(String requestUrl) {
        return null;
    }
}
