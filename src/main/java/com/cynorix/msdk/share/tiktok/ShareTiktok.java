/*
 * Shares an image or video through the TikTok open SDK's ShareApi. init must run before any share
 * or result call, because it creates the ShareApi that sharePhoto, shareVideo and
 * handleShareResult use, bound to the activity that is current at that moment. share routes a
 * photo or video type to the matching method. That method checks that the TikTok app is installed
 * and sends a request built from the configured client key and the current activity's package and
 * class name. handleShareResult reads the SDK's response from an intent and maps its error code
 * onto the TiktokShareListener.
 */
package com.cynorix.msdk.share.tiktok;

import android.content.Intent;

import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.config.TikTokConfig;
import com.cynorix.msdk.share.MSDKShareListener;
import com.cynorix.msdk.share.ShareBase;
import com.cynorix.msdk.share.model.MSDKShareDataV2;
import com.cynorix.msdk.tools.ActivityUtil;
import com.tiktok.open.sdk.core.appcheck.TikTokAppCheckUtil;
import com.tiktok.open.sdk.share.Format;
import com.tiktok.open.sdk.share.MediaType;
import com.tiktok.open.sdk.share.ShareApi;
import com.tiktok.open.sdk.share.ShareRequest;
import com.tiktok.open.sdk.share.ShareResponse;
import com.tiktok.open.sdk.share.model.MediaContent;

import java.util.ArrayList;

/**
 * Shares one image or video through the TikTok open SDK. Results arrive later through
 * handleShareResult and go to the TiktokShareListener. The MSDKShareListener passed to share
 * only hears of missing share params.
 */
public class ShareTiktok extends ShareBase {
    private static final String TAG = "ShareTiktok";
    /**
     * Static and shared by both share methods. It keeps its last value when no TikTok config is
     * found, and stays empty if none was ever loaded.
     */
    private static String CLIENT_KEY = "";

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialization makes that creation happen once.
     */
    private static class SingletonHolder {
        private static ShareTiktok INSTANCE = new ShareTiktok();
    }

    private ShareApi shareApi;
    private ShareTiktok() {
    }

    /**
     * Separate from the MSDKShareListener kept by ShareBase; only this listener hears of a missing
     * TikTok app and of TikTok's results.
     */
    private TiktokShareListener listener;
    public static ShareTiktok getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * creates the share api for the current activity
     */
    public void init() {
        shareApi = new ShareApi(ActivityUtil.getInstance().getCurrentActivity());
    }

    /**
     * @param listener receives the share results
     */
    public void setCallbackListener(TiktokShareListener listener) {
        this.listener = listener;
    }

    /**
     * share results are delivered to the listener set by setCallbackListener
     *
     * @param shareData shareData
     * @param listener  shareLister
     */
    @Override
    public void share(MSDKShareDataV2 shareData, MSDKShareListener listener) {
        this.setShareListener(listener);
        this.setShareData(shareData);
        this.parseShareDataDetail();
        if (shareDataDetail == null) {
            listener.onShareFailed(-10000, "share params error");
            return;
        }
        // Any other share type, such as text, sends nothing and calls no listener.
        switch (mShareData.getShareType()) {
            case MSDKShareDataV2.SHARE_TYPE_PHOTO:
                sharePhoto(shareDataDetail.getMediaPath());
                break;
            case MSDKShareDataV2.SHARE_TYPE_VIDEO:
                shareVideo(shareDataDetail.getMediaPath());
                break;
            default:
                break;
        }
    }

    /**
     * share image
     *
     * @param path image path
     */
    public void sharePhoto(String path) {
        if (TikTokAppCheckUtil.INSTANCE.isTikTokAppInstalled(ActivityUtil.getInstance().getCurrentActivity())) {
            ArrayList<String> list = new ArrayList<>();
            // The request carries exactly one media path, wrapped in a list because MediaContent
            // takes a list.
            list.add(path);
            MediaContent request = new MediaContent(MediaType.IMAGE, list);
            TikTokConfig tiktokConfig = AppConfigManager.getTikTokConfig();
            if(tiktokConfig != null){
                CLIENT_KEY = tiktokConfig.clientKey;
            }
            ShareRequest share = new ShareRequest(CLIENT_KEY, request, Format.DEFAULT,
                    ActivityUtil.getInstance().getCurrentActivity().getPackageName(),
                    ActivityUtil.getInstance().getCurrentActivity().getClass().getName());
            shareApi.share(share);
        } else {
            // When TikTok is missing, the failure goes only to the TiktokShareListener with code
            // -1; nothing is reported when that listener is null.
            if(listener != null)
                listener.onShareFailed(-1, "Tiktok does not support share");
        }
    }

    /**
     * share video
     *
     * @param path video path
     */
    public void shareVideo(String path) {
        if (TikTokAppCheckUtil.INSTANCE.isTikTokAppInstalled(ActivityUtil.getInstance().getCurrentActivity())) {
            ArrayList<String> list = new ArrayList<>();
            list.add(path);
            MediaContent request = new MediaContent(MediaType.VIDEO, list);
            TikTokConfig tiktokConfig = AppConfigManager.getTikTokConfig();
            if(tiktokConfig != null){
                CLIENT_KEY = tiktokConfig.clientKey;
            }
            ShareRequest share = new ShareRequest(CLIENT_KEY, request, Format.DEFAULT,
                    ActivityUtil.getInstance().getCurrentActivity().getPackageName(),
                    ActivityUtil.getInstance().getCurrentActivity().getClass().getName());
            shareApi.share(share);
        } else {
            if(listener != null)
                listener.onShareFailed(-1, "Tiktok Tiktok does not support share");
        }
    }

    /**
     * handle the share result carried by the intent
     *
     * @param intent data
     */
    public void handleShareResult(Intent intent) {
        // When the SDK finds no share response in the intent, the method returns without calling
        // the listener.
        ShareResponse response = shareApi.getShareResponseFromIntent(intent);
        if (response == null) {
            return;
        }

        int errorCode = response.getErrorCode();
        if (listener == null) {
            return;
        }
        // Code 0 is success and -2 is cancel. Codes -3, -4 and -5 pass through with TikTok's
        // message. Any other code is reported as -10000 with that message, so -1 becomes
        // onShareFailed(-10000, msg).
        switch (errorCode) {
            case 0:
                listener.onShareSuccess();
                break;
            case -5:
                listener.onShareFailed(-5, response.getErrorMsg());
                break;
            case -4:
                listener.onShareFailed(-4, response.getErrorMsg());
                break;
            case -3:
                listener.onShareFailed(-3, response.getErrorMsg());
                break;
            case -2:
                listener.onShareCancel();
                break;
            default:
                listener.onShareFailed(-10000, response.getErrorMsg());
                break;

        }
    }
}
