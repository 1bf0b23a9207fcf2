/*
 * Holds one share request for the older share path: a type choosing the target, a photo path, a
 * video path, a link, a tag and a result listener. It can be filled through the Builder or through
 * the public no-arg constructor and setters. The object stays mutable either way, so a caller can
 * still change fields after build(). The manager reads it through the getters, and uses the type
 * and the listener to route results back.
 */
package com.cynorix.msdk.share;

public class MSDKShareData {

    private MSDKShareType shareType;
    /**
     *分享的图片
     */
    private String photoPath;
    /**
     *分享的视频
     */
    private String videoPath;
    /**
     *分享的链接
     */
    private String link;
    /**
     * 分享的tag
     */
    private String tag;
    /**
     * 分享结果的回调监听
     */
    private MSDKShareListener listener;

    /**
     * Copies all six builder fields at once, so changing the builder afterwards does not touch
     * this object.
     */
    private MSDKShareData(Builder builder) {
        shareType = builder.shareType;
        photoPath = builder.photoPath;
        videoPath = builder.videoPath;
        listener = builder.listener;
        link = builder.link;
        tag = builder.tag;
    }

    /**
     * Leaves every field null, including the type, which the manager's result handlers check
     * before routing anything.
     */
    public MSDKShareData() {
    }

    public MSDKShareType getShareType() {
        return shareType;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public String getLink() {
        return link;
    }

    public String getTag() {
        return tag;
    }

    public MSDKShareListener getListener() {
        return listener;
    }

    @Override
    public String toString() {
        return "MSDKShareData{" +
                "shareType=" + shareType +
                ", photoPath='" + photoPath + '\'' +
                ", videoPath='" + videoPath + '\'' +
                ", listener=" + listener +
                '}';
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public void setShareType(MSDKShareType shareType) {
        this.shareType = shareType;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public void setListener(MSDKShareListener listener) {
        this.listener = listener;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Each setter returns the builder so calls can chain. Nothing is validated, so build()
     * succeeds even with every field null.
     */
    public static class Builder {
        private MSDKShareType shareType;
        /**
         *分享的图片
         */
        private String photoPath;
        /**
         *分享的视频
         */
        private String videoPath;
        /**
         *分享的链接
         */
        private String link;
        /**
         * 分享的tag
         */
        private String tag;
        /**
         * 分享结果的回调监听
         */
        private MSDKShareListener listener;
        public Builder setShareType(MSDKShareType shareType) {
            this.shareType = shareType;
            return this;
        }

        public Builder setPhotoPath(String photoPath) {
            this.photoPath = photoPath;
            return this;
        }

        public Builder setVideoPath(String videoPath) {
            this.videoPath = videoPath;
            return this;
        }

        public Builder setListener(MSDKShareListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setLink(String link) {
            this.link = link;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /**
         * Each call creates a new object from the builder's current values, so one builder can
         * produce several independent requests.
         */
        public MSDKShareData build() {
            return new MSDKShareData(this);
        }
    }
}
