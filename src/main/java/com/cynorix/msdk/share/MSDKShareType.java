package com.cynorix.msdk.share;

/**
 * FACEBOOK, MESSENGER and TIKTOK get result callbacks in setShareData. MESSENGER shares through the
 * Facebook sharer.
 */
public enum MSDKShareType {
    FACEBOOK, //facebook分享
    MESSENGER, //Messenger分享
    TIKTOK//Tiktok分享
}
