// Stand-in for the TikTok open SDK's ShareApi (share): the SDK is not served by the registry.
// share opens TikTok's share screen with the request's extras and the media as content uris it
// may read (a local file path goes through the app's FileProvider, "<package>.fileprovider"); the
// answer comes back in the extras of the intent that starts the caller's result activity.
package com.tiktok.open.sdk.share;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import com.tiktok.open.sdk.core.appcheck.TikTokAppCheckUtil;

import java.io.File;
import java.util.ArrayList;

public class ShareApi {

    private static final String SHARE_ACTIVITY = "share.SystemShareActivity";

    private final Activity activity;

    public ShareApi(Activity activity) {
        this.activity = activity;
    }

    public boolean share(ShareRequest request) {
        String tiktokPackage = TikTokAppCheckUtil.INSTANCE.getInstalledTikTokApp(activity);
        if (tiktokPackage == null || !request.validate()) {
            return false;
        }
        try {
            ArrayList<Uri> uris = new ArrayList<>();
            for (String path : request.getMediaContent().getMediaPaths()) {
                Uri uri = Uri.parse(path);
                if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
                    uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider",
                            new File(uri.getPath()));
                }
                uris.add(uri);
            }
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setComponent(new ComponentName(tiktokPackage, tiktokPackage + "." + SHARE_ACTIVITY));
            intent.setType(request.getMediaContent().getMediaType() == MediaType.VIDEO ? "video/*" : "image/*");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            ClipData clip = ClipData.newRawUri("", uris.get(0));
            for (int i = 1; i < uris.size(); i++) {
                clip.addItem(new ClipData.Item(uris.get(i)));
            }
            intent.setClipData(clip);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtras(request.toBundle());
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public ShareResponse getShareResponseFromIntent(Intent intent) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null || extras.getInt(ShareResponse.KEY_TYPE) != ShareResponse.TYPE_SHARE_RESPONSE) {
            return null;
        }
        return ShareResponse.fromBundle(extras);
    }
}
