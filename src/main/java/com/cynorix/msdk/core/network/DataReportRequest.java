/*
 * A POST request whose URL is mHost plus mPath. Its body is either one set in advance or built and
 * encrypted from the request data. The GET-side hooks return null.
 */
package com.cynorix.msdk.core.network;

import okhttp3.RequestBody;

public class DataReportRequest extends Request{

    protected DataReportRequest(String host) {
        super(host);
        setRequestType(RequestType.POST);
    }

    @Override
    protected String generateGetUrl() {
        return null;
    }

    @Override
    protected okhttp3.Request generateRequest(String requestUrl) {
        return null;
    }

    @Override
    protected RequestBody generateRequestBody() {
        // A body set in advance takes precedence. Otherwise the body is built from
        // getRequestData() with getEncryptKey().
        if(requestBody != null){
            return requestBody;
        }
        return HttpUtils.generateRequestBody(getRequestData(), getEncryptKey());
    }

    @Override
    protected okhttp3.Request generateRequest(RequestBody requestBody) {
        return HttpUtils.appendHeaders(new okhttp3.Request.Builder(), mHeaders)
                .post(requestBody)
                .url(mHost+mPath)
                .tag(mTag)
                .build();
    }
}
