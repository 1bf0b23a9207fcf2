/*
 * Holds the share parameters decoded from one JSON string: text, hashtag, link, media path, Kakao
 * template data and Naver posting fields. The constructor has Gson build a temporary instance from
 * the JSON, then copies each field across through the setters. An empty or null string, or JSON
 * that fails to parse, leaves every field null, and the error is only printed.
 */
package com.cynorix.msdk.share.model;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

public class MSDKShareDataDetail {
    private String contents;
    private String hashTag;
    private String link;
    private String mediaPath;
    /**
     * Kept as text; ShareKakao parses it to a long when it shares.
     */
    private String kakaoTemplateId;
    /**
     * Raw JSON template whose object_type chooses feed or text parsing in ShareKakao.
     */
    private String kakaoFeedTemplate;
    private String naverSubject;
    private String naverCafeUrl;
    private String naverMenuId;
    private String naverAttachment;

    public MSDKShareDataDetail(String param) {
        if(TextUtils.isEmpty(param)) return;
        try {
            // Gson's default naming is used, so JSON keys must match the field names exactly, as
            // in {"mediaPath":"/sdcard/a.png"}, and unknown keys are ignored; the JSON text null
            // yields a null detail, and the next line's exception is caught below.
            MSDKShareDataDetail detail = new Gson().fromJson(param, MSDKShareDataDetail.class);
            // The whole decoded detail, template JSON included, is logged at info level under the
            // tag kakao.
            Log.i("kakao", "MSDKShareDataDetail: "+detail.toString());
            setContents(detail.getContents());
            setHashTag(detail.getHashTag());
            setLink(detail.getLink());
            setMediaPath(detail.getMediaPath());
            setKakaoFeedTemplate(detail.getKakaoFeedTemplate());
            setKakaoTemplateId(detail.getKakaoTemplateId());
            setNaverSubject(detail.getNaverSubject());
            setNaverCafeUrl(detail.getNaverCafeUrl());
            setNaverMenuId(detail.getNaverMenuId());
            setNaverAttachment(detail.getNaverAttachment());
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }

    public String getHashTag() {
        return hashTag;
    }

    public void setHashTag(String hashTag) {
        this.hashTag = hashTag;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getMediaPath() {
        return mediaPath;
    }

    public void setMediaPath(String mediaPath) {
        this.mediaPath = mediaPath;
    }

    public String getKakaoTemplateId() {
        return kakaoTemplateId;
    }

    public void setKakaoTemplateId(String kakaoTemplateId) {
        this.kakaoTemplateId = kakaoTemplateId;
    }

    public String getKakaoFeedTemplate() {
        return kakaoFeedTemplate;
    }

    public void setKakaoFeedTemplate(String kakaoFeedTemplate) {
        this.kakaoFeedTemplate = kakaoFeedTemplate;
    }

    public String getNaverSubject() {
        return naverSubject;
    }

    public void setNaverSubject(String naverSubject) {
        this.naverSubject = naverSubject;
    }

    public String getNaverCafeUrl() {
        return naverCafeUrl;
    }

    public void setNaverCafeUrl(String naverCafeUrl) {
        this.naverCafeUrl = naverCafeUrl;
    }

    public String getNaverMenuId() {
        return naverMenuId;
    }

    public void setNaverMenuId(String naverMenuId) {
        this.naverMenuId = naverMenuId;
    }

    public String getNaverAttachment() {
        return naverAttachment;
    }

    public void setNaverAttachment(String naverAttachment) {
        this.naverAttachment = naverAttachment;
    }

    @Override
    public String toString() {
        return "MSDKShareDataDetail{" +
                "contents='" + contents + '\'' +
                ", hashTag='" + hashTag + '\'' +
                ", link='" + link + '\'' +
                ", mediaPath='" + mediaPath + '\'' +
                ", kakaoTemplate='" + kakaoTemplateId + '\'' +
                ", kakaoFeedTemplate='" + kakaoFeedTemplate + '\'' +
                ", naverSubject='" + naverSubject + '\'' +
                ", naverCafeUrl='" + naverCafeUrl + '\'' +
                ", naverMenuId='" + naverMenuId + '\'' +
                ", naverAttachment='" + naverAttachment + '\'' +
                '}';
    }
}
