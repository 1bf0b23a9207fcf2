/*
 * Opens a tweet composer by building a Twitter web intent URL from the parsed share detail and
 * starting it with a view intent from the current activity. Contents, link and hashtag are each
 * added only when non-empty. Success is reported once the activity starts, and exceptions are only
 * printed.
 */
package com.cynorix.msdk.share.scheme;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.cynorix.msdk.share.MSDKShareListener;
import com.cynorix.msdk.share.ShareBase;
import com.cynorix.msdk.share.model.MSDKShareDataV2;
import com.cynorix.msdk.tools.ActivityUtil;

public class ShareTwitter extends ShareBase{

    private static class SingletonHolder {
        private static final ShareTwitter INSTANCE = new ShareTwitter();
    }

    private ShareTwitter() {
    }

    public static ShareTwitter getInstance() {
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
            Intent it = new Intent(Intent.ACTION_VIEW);
            StringBuilder sb = new StringBuilder();
            // Each value is escaped with Uri.encode, so contents "hi there" and link "a.b/c" give
            // tweet?text=hi%20there&url=a.b%2Fc.
            sb.append("https://twitter.com/intent/tweet?");
            if (!TextUtils.isEmpty(shareDataDetail.getContents())) {
                sb.append("text=").append(Uri.encode(shareDataDetail.getContents()));
            }

            if (!TextUtils.isEmpty(shareDataDetail.getLink())) {
                sb.append("&url=").append(Uri.encode(shareDataDetail.getLink()));
            }

            if (!TextUtils.isEmpty(shareDataDetail.getHashTag())) {
                // The hashtag string is encoded as one value, so a comma inside it becomes %2C.
                sb.append("&hashtags=").append(Uri.encode(shareDataDetail.getHashTag()));
            }

            it.setData(Uri.parse(sb.toString()));
            ActivityUtil.getInstance().getCurrentActivity().startActivity(it);
            if (listener != null) {
                listener.onShareSuccess();
            }
        }catch (Throwable t){
            t.printStackTrace();
        }
    }
}
