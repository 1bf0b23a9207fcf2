// Stand-in for the TikTok open SDK's Format (share): the SDK is not served by the registry. How
// TikTok opens the shared media: as it is, or as a green-screen background.
package com.tiktok.open.sdk.share;

public enum Format {
    DEFAULT,
    GREEN_SCREEN
}
