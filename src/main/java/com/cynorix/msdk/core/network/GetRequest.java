/*
 * A GET request whose URL is built from mParams, mHost and mPath. The body-related hooks return
 * null.
 */
package com.cynorix.msdk.core.network;

import okhttp3.RequestBody;

public class GetRequest extends Request{


    protected GetRequest(String host) {
        super(host);
        //指定request的类型
        setRequestType(RequestType.GET);
    }

    @Override
    protected String generateGetUrl() {
        // The query parameters come from mParams, so they must be set before the URL is generated.
        return HttpUtils.generateRequestUrl(mParams, mHost, mPath);
    }

    @Override
    protected okhttp3.Request generateRequest(String requestUrl) {
        return HttpUtils.appendHeaders(new okhttp3.Request.Builder(), mHeaders)
                .get()
                .url(requestUrl)
                .tag(mTag)
                .build();
    }

    @Override
    protected okhttp3.Request generateRequest(RequestBody requestBody) {
        return null;
    }

    @Override
    protected RequestBody generateRequestBody() {
        return null;
    }
}
