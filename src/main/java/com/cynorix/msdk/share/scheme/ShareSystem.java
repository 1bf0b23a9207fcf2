/*
 * Hands text or an image to whatever app handles an ACTION_SEND intent, started from the current
 * activity. The instance stores the listener and data through ShareBase and reads the parsed
 * detail. The share type and which detail fields are non-empty decide the extra and the MIME type.
 * Success is reported once the activity starts, and exceptions are only printed.
 */
package com.cynorix.msdk.share.scheme;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.cynorix.msdk.share.MSDKShareListener;
import com.cynorix.msdk.share.ShareBase;
import com.cynorix.msdk.share.model.MSDKShareDataV2;
import com.cynorix.msdk.tools.ActivityUtil;

public class ShareSystem extends ShareBase{

    private static class SingletonHolder {
        private static ShareSystem INSTANCE = new ShareSystem();
    }

    private ShareSystem() {
    }

    public static ShareSystem getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override public void share(MSDKShareDataV2 shareData, MSDKShareListener listener) {
        try {
            this.setShareListener(listener);
            this.setShareData(shareData);
            this.parseShareDataDetail();
            if (shareDataDetail == null) {
                listener.onShareFailed(-10000, "share params error");
                return;
            }
            Intent it = new Intent();
            it.setAction(Intent.ACTION_SEND);
            // Branches are tried in order. For a text share, non-empty contents win, and the link
            // is sent only when contents are empty. A photo share needs a non-empty media path.
            if (shareData.getShareType() == MSDKShareDataV2.SHARE_TYPE_TEXT
                    && !TextUtils.isEmpty(shareDataDetail.getContents())) {
                it.putExtra(Intent.EXTRA_TEXT, shareDataDetail.getContents());
                it.setType("text/plain");
            }else if (shareData.getShareType() == MSDKShareDataV2.SHARE_TYPE_TEXT
                    && !TextUtils.isEmpty(shareDataDetail.getLink())){
                it.putExtra(Intent.EXTRA_TEXT, shareDataDetail.getLink());
                it.setType("text/plain");
            }else if(shareData.getShareType() == MSDKShareDataV2.SHARE_TYPE_PHOTO
                    && !TextUtils.isEmpty(shareDataDetail.getMediaPath())){
                // The media path goes through Uri.parse as it stands; it is not turned into a file
                // URI, so it must already be a URI string.
                it.putExtra(Intent.EXTRA_STREAM, Uri.parse(shareDataDetail.getMediaPath()));
                it.setType("image/*");
            }

            ActivityUtil.getInstance().getCurrentActivity().startActivity(it);
            listener.onShareSuccess();
        }catch (Throwable t){
            t.printStackTrace();
        }

    }
}
