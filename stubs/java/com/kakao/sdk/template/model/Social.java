// Stand-in for the Kakao SDK's Social (com.kakao.sdk.template.model, Kakao's v2-template library),
// which no registry here serves: the counters shown under a feed message.
package com.kakao.sdk.template.model;

/**
 * This stub has no constructor or setters, so every counter stays null and Gson omits it; the
 * library's class takes them as constructor arguments.
 */
public class Social {
    private Integer likeCount;
    private Integer commentCount;
    private Integer sharedCount;
    private Integer viewCount;
    private Integer subscriberCount;
}
