/*
 * Describes one share request: its target channel, its content type and a parameter string, along
 * with integer constants for the channels and types.
 */
package com.cynorix.msdk.share.model;

public class MSDKShareDataV2 {
    /**
     * -1 matches no channel constant, so a new request has no channel until one is set.
     */
    private int shareChannel = -1;
    /**
     * If never set it stays 0, the same value as SHARE_TYPE_PHOTO.
     */
    private int shareType;
    /**
     * Stored as given; this class neither parses nor checks it.
     */
    private String shareParam;
    public static final int SHARE_TYPE_PHOTO = 0;
    public static final int SHARE_TYPE_VIDEO = 1;
    public static final int SHARE_TYPE_TEXT = 2;
    public static final int SHARE_CHANNEL_FACEBOOK = 0;
    public static final int SHARE_CHANNEL_TIKTOK = 1;
    public static final int SHARE_CHANNEL_TWITTER = 2;
    public static final int SHARE_CHANNEL_WHATSAPP = 3;
    public static final int SHARE_CHANNEL_SYSTEM = 4;
    public static final int SHARE_CHANNEL_KAKAO = 5;
    public static final int SHARE_CHANNEL_LINE = 6;
    public static final int SHARE_CHANNEL_NAVER = 7;

    public int getShareChannel() {
        return shareChannel;
    }

    public void setShareChannel(int shareChannel) {
        this.shareChannel = shareChannel;
    }

    public int getShareType() {
        return shareType;
    }

    public void setShareType(int shareType) {
        this.shareType = shareType;
    }

    public String getShareParam() {
        return shareParam;
    }

    public void setShareParam(String shareParam) {
        this.shareParam = shareParam;
    }

    @Override
    public String toString() {
        return "MSDKShareDataV2{" +
                "shareChannel=" + shareChannel +
                ", shareType=" + shareType +
                ", shareParam='" + shareParam + '\'' +
                '}';
    }
}
