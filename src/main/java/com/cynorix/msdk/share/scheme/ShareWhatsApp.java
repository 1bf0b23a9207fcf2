/*
 * Sends plain text to WhatsApp through an ACTION_SEND intent started from the current activity.
 * The instance stores the listener and data through ShareBase, reads the parsed detail and puts
 * only its contents in the text extra. Success is reported once the activity starts. Any exception
 * becomes a -10000 failure whose message is the exception's text.
 */
package com.cynorix.msdk.share.scheme;

import android.content.Intent;

import com.cynorix.msdk.share.MSDKShareListener;
import com.cynorix.msdk.share.ShareBase;
import com.cynorix.msdk.share.model.MSDKShareDataV2;
import com.cynorix.msdk.tools.ActivityUtil;

public class ShareWhatsApp extends ShareBase {
    private static class SingletonHolder {
        private static final ShareWhatsApp INSTANCE = new ShareWhatsApp();
    }

    private ShareWhatsApp() {
    }

    public static ShareWhatsApp getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public void share(MSDKShareDataV2 shareData, MSDKShareListener listener) {
        try {
            this.setShareListener(listener);
            this.setShareData(shareData);
            this.parseShareDataDetail();
            // A null parsed detail stops the share with code -10000 before any intent is built.
            if (shareDataDetail == null) {
                listener.onShareFailed(-10000, "share params error");
                return;
            }
            Intent it = new Intent();
            it.setAction(Intent.ACTION_SEND);
            it.putExtra(Intent.EXTRA_TEXT, shareDataDetail.getContents());
            it.setType("text/plain");
            // setPackage limits ACTION_SEND to WhatsApp. If it is not installed, startActivity
            // throws and the catch below reports the failure to the listener.
            it.setPackage("com.whatsapp");
            ActivityUtil.getInstance().getCurrentActivity().startActivity(it);
            listener.onShareSuccess();
        }catch (Throwable t){
            if (listener != null) {
                listener.onShareFailed(-10000, String.valueOf(t));
            }
        }

    }
}
