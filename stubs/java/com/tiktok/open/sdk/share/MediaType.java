// Stand-in for the TikTok open SDK's MediaType (share): the SDK is not served by the registry.
package com.tiktok.open.sdk.share;

public enum MediaType {
    IMAGE,
    VIDEO
}
