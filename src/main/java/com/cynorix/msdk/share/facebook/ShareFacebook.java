/*
 * Shares photos, videos and links to Facebook, and photo URLs to Messenger, through the Facebook
 * share dialogs, using a lazily created singleton. init must run first to create the callback
 * manager and both dialogs for the current activity; setCallbackListener then registers one
 * callback on both dialogs. share parses the request and picks a share method by type, and each
 * method first checks that its dialog can show the content, otherwise reporting an error with code
 * -4 to the FacebookShareListener. The host activity must pass its activity results to
 * handleShareResult, which hands them to the callback manager so that the registered callback
 * fires.
 */
package com.cynorix.msdk.share.facebook;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.cynorix.msdk.share.MSDKShareListener;
import com.cynorix.msdk.share.ShareBase;
import com.cynorix.msdk.share.model.MSDKShareDataV2;
import com.cynorix.msdk.tools.ActivityUtil;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class ShareFacebook extends ShareBase {

    /**
     * Error code for every failure sent to the FacebookShareListener, both for SDK errors and for
     * content a dialog cannot show.
     */
    private static final int FB_SHARE_CODE = -4;
    /**
     * Created by init and shared by both dialogs; it receives the forwarded activity results in
     * handleShareResult.
     */
    private CallbackManager callbackManager;
    private ShareDialog shareDialog;
    private MessageDialog messageDialog;
    /**
     * Set by setCallbackListener; each share method checks it for null, so content a dialog cannot
     * show is reported only once a listener is set.
     */
    private FacebookShareListener listener;

    /**
     * Routes by share type: text goes out as a link with the contents used as hashtag, and any
     * other type does nothing. Errors found by the share methods go to the FacebookShareListener
     * from setCallbackListener. The listener passed here only hears of missing share params.
     */
    @Override
    public void share(MSDKShareDataV2 shareData, MSDKShareListener listener) {
        setShareListener(listener);
        setShareData(shareData);
        parseShareDataDetail();
        // A null detail means the parameters were not usable; this failure uses code -10000,
        // unlike the -4 used for Facebook errors.
        if (shareDataDetail == null) {
            listener.onShareFailed(-10000, "share params error");
            return;
        }
        // Photo and video both take mediaPath, while text takes link plus contents; an unknown
        // type falls to default and neither listener hears anything.
        switch (mShareData.getShareType()) {
            case MSDKShareDataV2.SHARE_TYPE_TEXT:
                shareLink(shareDataDetail.getLink(), shareDataDetail.getContents());
                break;
            case MSDKShareDataV2.SHARE_TYPE_VIDEO:
                shareVideo(shareDataDetail.getMediaPath());
                break;
            case MSDKShareDataV2.SHARE_TYPE_PHOTO:
                sharePhoto(shareDataDetail.getMediaPath());
                break;
            default:
                break;
        }
    }

    public void init() {
        // Create a callbackManager to handle the share responses.
        callbackManager = CallbackManager.Factory.create();
        // Both dialogs are bound to the activity current at this call; calling init again replaces
        // them and the callback manager, which drops any callback registered earlier.
        shareDialog = new ShareDialog(ActivityUtil.getInstance().getCurrentActivity());
        messageDialog = new MessageDialog(ActivityUtil.getInstance().getCurrentActivity());
    }

    /**
     * Must follow init, because both dialogs are null before it. Both dialogs get this callback.
     */
    public void setCallbackListener(final FacebookShareListener listener) {
        this.listener = listener;
        // One callback object serves both dialogs, so Facebook and Messenger results reach the
        // listener the same way; it checks the captured parameter, not the field.
        FacebookCallback<Sharer.Result> callback = new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                if (listener != null) {
                    listener.onShareSuccess();
                }
            }

            @Override
            public void onCancel() {
                if (listener != null) {
                    listener.onShareCancel();
                }
            }

            @Override
            public void onError(FacebookException error) {
                if (listener != null) {
                    // SDK errors are passed on with code -4 and the exception's message.
                    listener.onShareError(FB_SHARE_CODE, error.getMessage());
                }
            }
        };
        shareDialog.registerCallback(callbackManager, callback);
        messageDialog.registerCallback(callbackManager, callback);
    }

    public void sharePhoto(String mediaPath) {
        Bitmap image;
        try {
            // Opening the path as a local file decides the route: on success the file is decoded
            // to a Bitmap, and on FileNotFoundException the same string goes down the image-URL
            // branch below.
            image = BitmapFactory.decodeStream(new FileInputStream(mediaPath));
            if (ShareDialog.canShow(SharePhotoContent.class)) {
                SharePhoto sharePhoto = new SharePhoto.Builder()
                        .setBitmap(image).build();
                SharePhotoContent content = new SharePhotoContent.Builder()
                        .addPhoto(sharePhoto).build();
                shareDialog.show(content);
            } else {
                if (listener != null) {
                    listener.onShareError(FB_SHARE_CODE, "Facebook does not support share photo");
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // Not a local file: try sharing the path as an image URL
            try {
                // Here mediaPath is parsed as a URL such as an https address, and the SDK loads
                // the image itself; any Throwable from this branch is dropped, so no listener
                // hears of it.
                if (ShareDialog.canShow(SharePhotoContent.class)) {
                    SharePhoto sharePhoto = new SharePhoto.Builder()
                            .setImageUrl(Uri.parse(mediaPath)).build();
                    SharePhotoContent content = new SharePhotoContent.Builder()
                            .addPhoto(sharePhoto).build();
                    shareDialog.show(content);
                } else {
                    if (listener != null) {
                        listener.onShareError(FB_SHARE_CODE, "Facebook does not support share photo");
                    }
                }
            } catch (Throwable throwable) {
            }
        }
    }

    public void shareVideo(String mediaPath) {
        if (ShareDialog.canShow(ShareVideoContent.class)) {
            // Uri.parse does not check that the file exists; the path goes to the SDK as given.
            ShareVideo video = new ShareVideo.Builder().setLocalUrl(Uri.parse(mediaPath)).build();
            // Create a share content
            ShareVideoContent content = new ShareVideoContent.Builder().setVideo(video).build();
            shareDialog.show(content);
        } else {
            if (listener != null) {
                listener.onShareError(FB_SHARE_CODE, "Facebook does not support share video");
            }
        }
    }

    public void shareLink(String link, String contents) {
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            // contents becomes the post's hashtag, and no other text goes with the link.
            ShareLinkContent shareLinkContent = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(link))
                    .setShareHashtag(new ShareHashtag.Builder().setHashtag(contents).build())
                    .build();
            shareDialog.show(shareLinkContent);
        } else {
            if (listener != null) {
                listener.onShareError(FB_SHARE_CODE, "Facebook does not support share link");
            }
        }
    }

    /**
     * Shares an image URL through Messenger, not a local file. The message dialog's callback
     * reports the result to the listener, as the other shares do.
     */
    public void shareMessengerPhoto(String mediaUrl) {
        // Availability is checked on MessageDialog here, not on ShareDialog as the Facebook shares
        // do.
        if (MessageDialog.canShow(SharePhotoContent.class)) {
            SharePhoto sharePhoto = new SharePhoto.Builder()
                    .setImageUrl(Uri.parse(mediaUrl))
                    .build();

            SharePhotoContent sharePhotoContent = new SharePhotoContent.Builder().addPhoto(sharePhoto)
                    .build();
            messageDialog.show(sharePhotoContent);
        } else {
            if (listener != null) {
                listener.onShareError(FB_SHARE_CODE, "Messenger does not support share photo");
            }
        }
    }

    public void handleShareResult(int requestCode, int resultCode, Intent data) {
        // Null until init runs, so results that arrive before then are ignored rather than causing
        // a failure.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    private ShareFacebook() {

    }

    /**
     * The holder class delays creating the instance until the first getInstance call, and the
     * JVM's class initialization runs that creation only once.
     */
    private static class SingletonHolder {
        private static ShareFacebook INSTANCE = new ShareFacebook();
    }

    public static ShareFacebook getInstance() {
        return SingletonHolder.INSTANCE;
    }
}
