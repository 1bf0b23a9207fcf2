// Stand-in for the TikTok open SDK's ShareResponse (share): the SDK is not served by the registry.
// Read from the extras TikTok sends back to the caller's result activity.
package com.tiktok.open.sdk.share;

import android.os.Bundle;

public class ShareResponse {

    static final int TYPE_SHARE_RESPONSE = 4;
    static final String KEY_TYPE = "_bytedance_params_type";
    static final String KEY_ERROR_CODE = "_bytedance_params_error_code";
    static final String KEY_ERROR_MSG = "_bytedance_params_error_msg";
    static final String KEY_SUB_ERROR_CODE = "_aweme_open_sdk_params_sub_error_code";
    static final String KEY_STATE = "_bytedance_params_state";

    private final int errorCode;
    private final int subErrorCode;
    private final String errorMsg;
    private final String state;

    ShareResponse(int errorCode, int subErrorCode, String errorMsg, String state) {
        this.errorCode = errorCode;
        this.subErrorCode = subErrorCode;
        this.errorMsg = errorMsg;
        this.state = state;
    }

    static ShareResponse fromBundle(Bundle bundle) {
        return new ShareResponse(bundle.getInt(KEY_ERROR_CODE), bundle.getInt(KEY_SUB_ERROR_CODE),
                bundle.getString(KEY_ERROR_MSG), bundle.getString(KEY_STATE));
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getSubErrorCode() {
        return subErrorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public boolean isSuccess() {
        return errorCode == 0;
    }
}
