/*
 * Holds the native app key used to initialise Kakao; it is set once in the constructor and read
 * through its getter.
 */
package com.cynorix.msdk.core.config;

/**
 * 自定义配置  用于Kakao的插件初始化
 */
public class KakaoConfig {

    private String kakaoNatvieAppKey; // 用于Kakao的appkey

    public KakaoConfig(String appKey) {
        this.kakaoNatvieAppKey = appKey;
    }

    public String getKakaoNatvieAppKey() {
        return kakaoNatvieAppKey;
    }
}
