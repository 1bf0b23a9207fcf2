// Stand-in for the Kakao SDK's SharingResult (com.kakao.sdk.share.model, Kakao's v2-share library),
// which no registry here serves: the KakaoTalk intent that ShareClient built.
package com.kakao.sdk.share.model;

import android.content.Intent;

/**
 * This stub carries only the intent, while the library's result also holds warning and argument
 * messages.
 */
public class SharingResult {
    private final Intent intent;

    public SharingResult(Intent intent) {
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
