/*
 * Common state for each channel's sharer: the V2 request, the details parsed from its share
 * parameter, and a listener. Each channel supplies its own share().
 */
package com.cynorix.msdk.share;

import android.text.TextUtils;

import com.cynorix.msdk.share.model.MSDKShareDataDetail;
import com.cynorix.msdk.share.model.MSDKShareDataV2;

public abstract class ShareBase {
    public MSDKShareDataDetail shareDataDetail;
    public MSDKShareDataV2 mShareData;
    private MSDKShareListener listener;

    protected void setShareData(MSDKShareDataV2 shareData) {
        mShareData = shareData;
    }

    /**
     * Leaves shareDataDetail unchanged when there is no request or its parameter is empty.
     */
    protected void parseShareDataDetail() {
        if (mShareData != null && !TextUtils.isEmpty(mShareData.getShareParam())) {
            shareDataDetail = new MSDKShareDataDetail(mShareData.getShareParam());
        }
    }

    protected void setShareListener(MSDKShareListener listener) {
        this.listener = listener;
    }

    public abstract void share(MSDKShareDataV2 mShareData, MSDKShareListener listener);
}
