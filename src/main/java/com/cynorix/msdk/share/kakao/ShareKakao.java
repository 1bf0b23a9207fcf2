/*
 * Shares to KakaoTalk with either a JSON template carried in the share parameters or a template id
 * registered with Kakao. The singleton is built on the first getInstance call; it captures the
 * current activity as its context and starts the Kakao SDK with the configured app key. share
 * parses the request and either turns a JSON template into a feed or text template by its
 * object_type, or else parses the template id as a number, then asks the Kakao share client for a
 * sharing intent. The result arrives in a callback that reports to the MSDKShareListener and, on
 * success, starts the returned intent.
 */
package com.cynorix.msdk.share.kakao;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.share.MSDKShareListener;
import com.cynorix.msdk.share.ShareBase;
import com.cynorix.msdk.share.model.MSDKShareDataV2;
import com.cynorix.msdk.tools.ActivityUtil;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.kakao.sdk.common.KakaoSdk;
import com.kakao.sdk.share.ShareClient;
import com.kakao.sdk.share.model.SharingResult;
import com.kakao.sdk.template.model.DefaultTemplate;
import com.kakao.sdk.template.model.FeedTemplate;
import com.kakao.sdk.template.model.TextTemplate;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareKakao extends ShareBase {

    /**
     * Holds the most recently built template; each JSON-template share replaces it.
     */
    private DefaultTemplate template;

    private static final String TAG = "ShareKakao";

    private ShareKakao() {
        // Captured once when the singleton is created, then used for every availability check,
        // share and startActivity call.
        mContext = ActivityUtil.getInstance().getCurrentActivity();
        try {
            // Any failure while starting the SDK is swallowed, so the instance is still created.
            KakaoSdk.init(mContext, AppConfigManager.getKakaoConfig().getKakaoNatvieAppKey());
        } catch (Throwable throwable) {

        }
    }

    private Context mContext;

    private static class SingletonHolder {
        private static final ShareKakao INSTANCE = new ShareKakao();
    }

    public static ShareKakao getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public void share(MSDKShareDataV2 shareData, MSDKShareListener listener) {
        setShareListener(listener);
        setShareData(shareData);
        parseShareDataDetail();
        if (shareDataDetail == null) {
            listener.onShareFailed(-10000, "share params error");
            return;
        }
        // A non-empty JSON template wins over a template id; if both are empty, nothing is shared
        // and the listener hears nothing.
        if(!TextUtils.isEmpty(shareDataDetail.getKakaoFeedTemplate())){
            String kakaoFeedTemplate = shareDataDetail.getKakaoFeedTemplate();
            Log.i(TAG, "share: " + kakaoFeedTemplate);
            String objectType;
            try {
                // Only object_type is read here, to pick the parser; a JSON error is reported to
                // the listener and then rethrown out of share as a RuntimeException.
                objectType = new JSONObject(kakaoFeedTemplate).getString("object_type");
            } catch (JSONException e) {
                listener.onShareFailed(-10000, e.getMessage());
                throw new RuntimeException(e);
            }
            // Any object_type other than feed or text is reported to the listener as a failure.
            if(objectType.equals("feed")){
                template = getFeedTemplate(shareDataDetail.getKakaoFeedTemplate());
            }else if(objectType.equals("text")){
                template = getTextTemplate(shareDataDetail.getKakaoFeedTemplate());
            }else{
                listener.onShareFailed(-10000, "unsupported object_type: " + objectType);
                return;
            }

            // When KakaoTalk sharing is unavailable, the request ends with no listener call.
            if (ShareClient.getInstance().isKakaoTalkSharingAvailable(mContext)) {
                ShareClient.getInstance().shareDefault(mContext, template, new Function2<SharingResult, Throwable, Unit>() {
                    @Override
                    public Unit invoke(SharingResult sharingResult, Throwable throwable) {
                        if (throwable != null) {
                            Log.i(TAG, "invoke: share failed" + throwable.getMessage());
                            listener.onShareFailed(-10000, throwable.getMessage());
                        } else if (sharingResult != null) {
                            Log.i(TAG, "invoke: succeeded in share kakao");
                            // Success is reported before the returned intent starts, so an error
                            // from startActivity comes after the listener has already heard of
                            // success.
                            listener.onShareSuccess();
                            mContext.startActivity(sharingResult.getIntent());
                        }
                        return null;
                    }
                });
            }
        }else if(!TextUtils.isEmpty(shareDataDetail.getKakaoTemplateId())){
            if (ShareClient.getInstance().isKakaoTalkSharingAvailable(mContext)) {
                // The id must be numeric text, as "12345" gives 12345L; any other text makes
                // parseLong throw NumberFormatException out of share.
                long templateId = Long.parseLong(shareDataDetail.getKakaoTemplateId());
                ShareClient.getInstance().shareCustom(mContext, templateId,new Function2<SharingResult, Throwable, Unit>() {
                    @Override
                    public Unit invoke(SharingResult sharingResult, Throwable throwable) {
                        if (throwable != null) {
                            Log.i(TAG, "invoke: share failed" + throwable.getMessage());
                            listener.onShareFailed(-10000, throwable.getMessage());
                        } else if (sharingResult != null) {
                            Log.i(TAG, "invoke: succeeded in share kakao");
                            listener.onShareSuccess();
                            mContext.startActivity(sharingResult.getIntent());
                        }
                        return null;
                    }
                });
            }
        }
    }

    private FeedTemplate getFeedTemplate(String kakaoFeedTemplate){
        GsonBuilder builder = new GsonBuilder();
        // JSON keys in snake case, such as button_title or item_content, fill fields named
        // buttonTitle and itemContent.
        builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        FeedTemplate object = builder.create().fromJson(kakaoFeedTemplate, FeedTemplate.class);
        // The returned template is a new instance built by the constructor from the values Gson
        // read.
        return new FeedTemplate(object.getContent(),object.getItemContent(),object.getSocial(),object.getButtons(),object.getButtonTitle());
    }

    private TextTemplate getTextTemplate(String kakaoFeedTemplate){
        GsonBuilder builder = new GsonBuilder();
        builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        // Uses the same naming rule as the feed parser, and copies text, link, buttons and button
        // title into a new TextTemplate.
        TextTemplate textTemplate = builder.create().fromJson(kakaoFeedTemplate, TextTemplate.class);
        return new TextTemplate(textTemplate.getText(),textTemplate.getLink(),textTemplate.getButtons(),textTemplate.getButtonTitle());
    }
}
