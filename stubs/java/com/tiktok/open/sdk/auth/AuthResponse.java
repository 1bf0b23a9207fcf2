// Stand-in for the TikTok open SDK's AuthResponse (auth): the SDK is not served by the registry.
// Read from the redirect uri's query or from the extras the TikTok app returns.
package com.tiktok.open.sdk.auth;

import android.net.Uri;
import android.os.Bundle;

public class AuthResponse {

    static final int TYPE_AUTH_RESPONSE = 2;
    static final String KEY_TYPE = "_bytedance_params_type";
    static final String KEY_STATE = "_bytedance_params_state";
    static final String KEY_AUTH_CODE = "_bytedance_params_authcode";
    static final String KEY_GRANTED_PERMISSION = "_bytedance_params_granted_permission";
    static final String KEY_ERROR_CODE = "_bytedance_params_error_code";
    static final String KEY_ERROR_MSG = "_bytedance_params_error_msg";
    static final String KEY_AUTH_ERROR = "_bytedance_params_auth_error";
    static final String KEY_AUTH_ERROR_DESCRIPTION = "_bytedance_params_auth_error_description";

    /** Error codes of the SDK: denied when the redirect carries no code and no errCode. */
    static final int ERROR_UNKNOWN = -1;
    static final int ERROR_DENIED = -2;

    private final String authCode;
    /**
     * This stub keeps state and grantedPermissions without a getter, while the library's response
     * exposes both.
     */
    private final String state;
    private final String grantedPermissions;
    private final int errorCode;
    private final String errorMsg;
    private final String authError;
    private final String authErrorDescription;

    AuthResponse(String authCode, String state, String grantedPermissions, int errorCode,
                 String errorMsg, String authError, String authErrorDescription) {
        this.authCode = authCode;
        this.state = state;
        this.grantedPermissions = grantedPermissions;
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.authError = authError;
        this.authErrorDescription = authErrorDescription;
    }

    static AuthResponse fromRedirectUri(Uri uri) {
        String code = uri.getQueryParameter("code");
        if (code != null) {
            String scopes = uri.getQueryParameter("scopes");
            return new AuthResponse(code, uri.getQueryParameter("state"), scopes == null ? "" : scopes, 0, null, null, null);
        }
        String errCode = uri.getQueryParameter("errCode");
        int errorCode;
        try {
            errorCode = errCode == null ? ERROR_DENIED : Integer.parseInt(errCode);
        } catch (NumberFormatException e) {
            errorCode = ERROR_UNKNOWN;
        }
        String error = uri.getQueryParameter("error");
        return new AuthResponse("", null, "", errorCode, error, error, uri.getQueryParameter("error_description"));
    }

    static AuthResponse fromBundle(Bundle bundle) {
        return new AuthResponse(bundle.getString(KEY_AUTH_CODE, ""), bundle.getString(KEY_STATE),
                bundle.getString(KEY_GRANTED_PERMISSION, ""), bundle.getInt(KEY_ERROR_CODE),
                bundle.getString(KEY_ERROR_MSG), bundle.getString(KEY_AUTH_ERROR),
                bundle.getString(KEY_AUTH_ERROR_DESCRIPTION));
    }

    public String getAuthCode() {
        return authCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public String getAuthError() {
        return authError;
    }

    public String getAuthErrorDescription() {
        return authErrorDescription;
    }
}
