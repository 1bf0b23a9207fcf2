package com.cynorix.msdk.share.scheme;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.cynorix.msdk.share.MSDKShareListener;
import com.cynorix.msdk.share.ShareBase;
import com.cynorix.msdk.share.model.MSDKShareDataV2;
import com.cynorix.msdk.tools.ActivityUtil;

public class ShareNaver extends ShareBase {
    private static final String TAG = "ShareNaver";

    /**
     * Sent as the appid query parameter of every link this class builds.
     */
    private final String APPID = "com.naver.android.cafe";

    private static class SingletonHolder {
        private static ShareNaver INSTANCE = new ShareNaver();
    }

    private ShareNaver() {
    }

    public static ShareNaver getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public void share(MSDKShareDataV2 shareData, MSDKShareListener listener) {
        try {
            this.setShareListener(listener);
            this.setShareData(shareData);
            this.parseShareDataDetail();
            if (shareDataDetail == null) {
                listener.onShareFailed(-10000, "share params error");
                return;
            }
            String contents = shareDataDetail.getContents();
            String naverCafeUrl = shareDataDetail.getNaverCafeUrl();
            String naverSubject = shareDataDetail.getNaverSubject();
            String naverMenuId = shareDataDetail.getNaverMenuId();
            Log.i(TAG, "share: " + contents + naverCafeUrl + naverSubject + naverMenuId);
            if (TextUtils.isEmpty(contents) || TextUtils.isEmpty(naverCafeUrl) || TextUtils.isEmpty(naverSubject) || TextUtils.isEmpty(naverMenuId)) {
                if (listener != null) {
                    listener.onShareFailed(-10000, "params can not be null");
                    return;
                }
            }

            Uri.Builder builder = new Uri.Builder();
            builder.scheme("navercafe");
            builder.authority("write");
            builder.appendQueryParameter("cafeurl", naverCafeUrl);
            builder.appendQueryParameter("contents", contents);
            builder.appendQueryParameter("menuId", naverMenuId);
            builder.appendQueryParameter("subject", naverSubject);
            builder.appendQueryParameter("appid", APPID);
            Intent it = new Intent().setAction(Intent.ACTION_VIEW);
            it.setData(builder.build());
            Log.i(TAG, "share: " + builder.build().toString());
            // Success is reported once startActivity returns without throwing. If no app handles
            // the navercafe scheme, startActivity throws, and the catch turns the exception's text
            // into a -10000 failure.
            ActivityUtil.getInstance().getCurrentActivity().startActivity(it);
            if (listener != null) {
                listener.onShareSuccess();
            }
        }catch (Throwable t){
            if (listener != null) {
                listener.onShareFailed(-10000, String.valueOf(t));
            }
        }

    }
}
