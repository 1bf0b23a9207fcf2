// Stand-in for the Kakao SDK's ShareClient (com.kakao.sdk.share, Kakao's v2-share library), which no
// registry here serves. It builds the KakaoTalk sharing intent (kakaolink://send with the app key,
// the app version and the template as JSON, or the template id) from what it is given; Kakao's
// template validation server is not called.
package com.kakao.sdk.share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.kakao.sdk.common.KakaoSdk;
import com.kakao.sdk.share.model.SharingResult;
import com.kakao.sdk.template.model.DefaultTemplate;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public class ShareClient {
    private static final String KAKAOTALK_PACKAGE = "com.kakao.talk";
    private static final String LINK_VERSION = "4.0";

    private static final ShareClient INSTANCE = new ShareClient();

    public static ShareClient getInstance() {
        return INSTANCE;
    }

    /** True when KakaoTalk is installed. */
    public boolean isKakaoTalkSharingAvailable(Context context) {
        // This stub checks only that the package is installed, while the library asks whether
        // KakaoTalk resolves the sharing intent.
        try {
            context.getPackageManager().getPackageInfo(KAKAOTALK_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void shareDefault(Context context, DefaultTemplate defaultTemplate,
                             Function2<? super SharingResult, ? super Throwable, Unit> callback) {
        if (defaultTemplate == null) {
            throw new NullPointerException("Parameter specified as non-null is null: defaultTemplate");
        }
        String json = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create().toJson(defaultTemplate);
        share(context, "template_json", json, callback);
    }

    public void shareCustom(Context context, long templateId,
                            Function2<? super SharingResult, ? super Throwable, Unit> callback) {
        share(context, "template_id", String.valueOf(templateId), callback);
    }

    private void share(Context context, String key, String value,
                       Function2<? super SharingResult, ? super Throwable, Unit> callback) {
        Intent intent;
        try {
            Uri.Builder uri = new Uri.Builder().scheme("kakaolink").authority("send")
                    .appendQueryParameter("appkey", KakaoSdk.INSTANCE.getAppKey())
                    .appendQueryParameter("linkver", LINK_VERSION)
                    .appendQueryParameter(key, value);
            String appVer = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            if (appVer != null) {
                uri.appendQueryParameter("appver", appVer);
            }
            intent = new Intent(Intent.ACTION_VIEW, uri.build())
                    .setPackage(KAKAOTALK_PACKAGE)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } catch (Throwable t) {
            callback.invoke(null, t);
            return;
        }
        // In this stub the callback runs on the caller's thread before shareDefault or shareCustom
        // returns; the library answers only after its validation request completes.
        callback.invoke(new SharingResult(intent), null);
    }
}
