/*
 * Shares text to LINE by opening a LINE share web URL in a view intent started from the current
 * activity. The instance stores the listener and data through ShareBase, then reads the parsed
 * detail. Only its contents go into the link, and success is reported as soon as the activity
 * starts.
 */
package com.cynorix.msdk.share.scheme;

import android.content.Intent;
import android.net.Uri;

import com.cynorix.msdk.share.MSDKShareListener;
import com.cynorix.msdk.share.ShareBase;
import com.cynorix.msdk.share.model.MSDKShareDataV2;
import com.cynorix.msdk.tools.ActivityUtil;

public class ShareLine extends ShareBase{

    private static class SingletonHolder {
        private static ShareLine INSTANCE = new ShareLine();
    }

    private ShareLine() {
    }

    public static ShareLine getInstance() {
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
            // Uri.encode escapes the whole text, so contents "a b&c" give share?text=a%20b%26c.
            it.setData(Uri.parse("https://line.me/R/share?text=" + Uri.encode(shareDataDetail.getContents())));
            ActivityUtil.getInstance().getCurrentActivity().startActivity(it);
            listener.onShareSuccess();
        }catch (Throwable t){
            t.printStackTrace();
        }

    }
}
