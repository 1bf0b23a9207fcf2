/*
 * Opens Android's system share chooser for text, one image, several images or a video. When a
 * title, subject or body is null or empty, it fills in a default. One instance is cached, but the
 * context it uses is a static field that each constructor call overwrites. Every share method
 * casts that context to an Activity and starts the chooser for a result under its own request
 * code. Media paths become URIs through Utile.UriFromFile, and when no usable path is given the
 * share falls back to plain text. Failures during the launch are caught and logged only when debug
 * logging is on.
 */
package com.weltara.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SocialShare {
    private static final String TAG = "SocialShare";
    /**
     * Static, so every instance shares it; each share method needs it to be an Activity.
     */
    private static Context mContext;
    /**
     * Gates all error logging in this class and is off by default, so failures are silent unless
     * SetDebug(true) was called.
     */
    private static boolean mDebug = false;
    private static SocialShare mSocialShare = null;
    /**
     * Changes logging for every instance at once, since the flag is static.
     */
    public static void SetDebug(boolean agree)
    {
        mDebug = agree;
    }
    /**
     * Creates the cached instance lazily; the context passed on later calls is ignored, so the
     * first caller's context stays in use.
     */
    public static SocialShare getInstance(Context context)
    {
        if(mSocialShare == null) {
            mSocialShare = new SocialShare(context);
        }
        return mSocialShare;
    }
    /**
     * Public and writes the static context, so a direct new SocialShare(ctx) also changes the
     * context the cached instance uses.
     */
    public SocialShare(Context context) {
        mContext = context;
    }

    public void shareText(String title, String subject, String content) {
        if (mContext == null) {
            if (mDebug) Log.e(TAG, "shareText, mContext is null");
            return;
        }

        // The cast sits outside the try, so a non-Activity context throws ClassCastException to
        // the caller instead of being logged.
        Activity activity = (Activity) mContext;
        if (activity == null) {
            if (mDebug) Log.e(TAG, "shareText, activity is null");
            return;
        }

        // Null or blank texts get placeholders, so the chooser and the receiving app always get
        // non-empty extras.
        if (title == null || title.isEmpty()) {
            title = "Share Text";
        }
        if (subject == null || subject.isEmpty()) {
            subject = "Subject";
        }
        if (content == null || content.isEmpty()) {
            content = "Content";
        }
        // Request code 35 marks text shares; onActivityResult below ignores it, so nothing reads
        // the result.
        final int SHARE_TEXT_REQUEST_CODE = 35;

        // Any Throwable from building or starting the chooser is swallowed here and logged only in
        // debug mode.
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, content);
            // Wrapping the intent in a chooser shows the title and lets the user pick a target app
            // each time.
            Intent chooserIntent = Intent.createChooser(intent, title);

            activity.startActivityForResult(chooserIntent, SHARE_TEXT_REQUEST_CODE);
        }
        catch(Throwable a)
        {
            if (mDebug) Log.e(TAG, "shareText, Throwable: " + a.toString());
        }
    }

    public void shareSingleImage(String title, String subject, String content, String imagePath) {
        if (mContext == null) {
            if (mDebug) Log.e(TAG, "shareSingleImage, mContext is null");
            return;
        }

        Activity activity = (Activity) mContext;
        if (activity == null) {
            if (mDebug) Log.e(TAG, "shareSingleImage, activity is null");
            return;
        }

        if (title == null || title.isEmpty()) {
            title = "Share Image";
        }
        if (subject == null || subject.isEmpty()) {
            subject = "Subject";
        }
        if (content == null || content.isEmpty()) {
            content = "Content";
        }
        // Request code 36 marks single-image shares.
        final int SHARE_IMAGE_REQUEST_CODE = 36;
        try{
            Uri imageUri = null;
            // With no path, or if UriFromFile returns null, imageUri stays null and the intent
            // below falls back to plain text.
            if (imagePath != null && !imagePath.isEmpty()) {
                imageUri = Utile.UriFromFile(activity, imagePath);
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            // Subject and text are attached in both branches, so the image share also carries the
            // message.
            if (imageUri != null) {
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_STREAM, imageUri);
            }
            else {
                intent.setType("text/plain");
            }
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, content);

            Intent chooserIntent = Intent.createChooser(intent, title);
            activity.startActivityForResult(chooserIntent, SHARE_IMAGE_REQUEST_CODE);
        }catch (Throwable a){
            if (mDebug) Log.e(TAG, "shareSingleImage, Throwable: " + a.toString());
        }

    }

    public void shareMultipleImage(String title, String subject, String content, List<String> imagePaths) {
        if (mContext == null) {
            if (mDebug) Log.e(TAG, "shareMultipleImage, mContext is null");
            return;
        }

        Activity activity = (Activity) mContext;
        if (activity == null) {
            if (mDebug) Log.e(TAG, "shareMultipleImage, activity is null");
            return;
        }

        if (title == null || title.isEmpty()) {
            title = "Share Images";
        }
        if (subject == null || subject.isEmpty()) {
            subject = "Subject";
        }
        if (content == null || content.isEmpty()) {
            content = "Content";
        }
        // Request code 37 marks multi-image shares; 38 is not used anywhere in this class.
        final int SHARE_IMAGE_REQUEST_CODE = 37;
        try {

            ArrayList<Uri> imageUris = null;
            // Null or empty paths are skipped, so for ["a.png", "", null] only one URI is built.
            if (imagePaths != null && imagePaths.size() > 0) {
                imageUris = new ArrayList<>();
                for (int j = 0; j < imagePaths.size(); j++) {
                    String imagePath = imagePaths.get(j);
                    if (imagePath != null && !imagePath.isEmpty()) {
                        Uri imageUri = Utile.UriFromFile(activity, imagePath);
                        imageUris.add(imageUri);
                    }
                }
            }

            Intent intent = null;
            // Only a non-empty URI list switches to ACTION_SEND_MULTIPLE; when every path is
            // blank, a single plain-text send is made.
            if (imageUris != null && imageUris.size() > 0) {
                intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("image/*");
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
            } else {
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
            }
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, content);

            Intent chooserIntent = Intent.createChooser(intent, title);
            activity.startActivityForResult(chooserIntent, SHARE_IMAGE_REQUEST_CODE);
        }catch (Throwable a){
            if (mDebug) Log.e(TAG, "shareMultipleImage, Throwable: " + a.toString());
        }

    }

    public void shareVideo(String title, String subject, String content, String path) {
        if (mContext == null) {
            if (mDebug) Log.e(TAG, "shareVideo, mContext is null");
            return;
        }

        Activity activity = (Activity) mContext;
        if (activity == null) {
            if (mDebug) Log.e(TAG, "shareVideo, activity is null");
            return;
        }

        if (title == null || title.isEmpty()) {
            title = "Share Video";
        }
        if (subject == null || subject.isEmpty()) {
            subject = "Subject";
        }
        if (content == null || content.isEmpty()) {
            content = "Content";
        }

        // Request code 39 marks video shares.
        final int SHARE_VIDEO_REQUEST_CODE = 39;
        try {
            Uri videoUri = null;
            if (path != null && !path.isEmpty()) {
                videoUri = Utile.UriFromFile(activity, path);
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            if (videoUri != null) {
                intent.setType("video/*");
                intent.putExtra(Intent.EXTRA_STREAM, videoUri);
            } else {
                intent.setType("text/plain");
            }
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, content);

            Intent chooserIntent = Intent.createChooser(intent, title);
            activity.startActivityForResult(chooserIntent, SHARE_VIDEO_REQUEST_CODE);
        }catch (Throwable a){
            if (mDebug) Log.e(TAG, "shareVideo, Throwable: " + a.toString());
        }

    }

    /**
     * Empty, so results for request codes 35, 36, 37 and 39 arrive but are not acted on, and
     * callers get no completion signal from here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
