// Stand-in for the TikTok open SDK's ShareRequest (share): the SDK is not served by the registry.
// Holds the share request and writes it into the extras the TikTok app reads.
package com.tiktok.open.sdk.share;

import android.os.Bundle;
import android.text.TextUtils;

import com.tiktok.open.sdk.share.model.MediaContent;

public class ShareRequest {

    static final int TYPE_SHARE_REQUEST = 3;

    private final String clientKey;
    private final MediaContent mediaContent;
    private final Format shareFormat;
    private final String packageName;
    private final String resultActivityFullPath;

    public ShareRequest(String clientKey, MediaContent mediaContent, Format shareFormat,
                        String packageName, String resultActivityFullPath) {
        this.clientKey = clientKey;
        this.mediaContent = mediaContent;
        this.shareFormat = shareFormat;
        this.packageName = packageName;
        this.resultActivityFullPath = resultActivityFullPath;
    }

    public MediaContent getMediaContent() {
        return mediaContent;
    }

    boolean validate() {
        return !TextUtils.isEmpty(clientKey) && mediaContent != null
                && mediaContent.getMediaType() != null && mediaContent.getMediaPaths() != null
                && !mediaContent.getMediaPaths().isEmpty()
                && !TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(resultActivityFullPath);
    }

    Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt(ShareResponse.KEY_TYPE, TYPE_SHARE_REQUEST);
        bundle.putString("_bytedance_params_client_key", clientKey);
        bundle.putString("_aweme_open_sdk_params_media_type", mediaContent.getMediaType().name());
        bundle.putString("_aweme_open_sdk_params_share_format", (shareFormat == null ? Format.DEFAULT : shareFormat).name());
        bundle.putString("_aweme_open_sdk_params_caller_package", packageName);
        bundle.putString("_aweme_open_sdk_params_caller_local_entry", resultActivityFullPath);
        return bundle;
    }
}
