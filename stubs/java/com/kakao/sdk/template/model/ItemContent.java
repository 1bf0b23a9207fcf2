// Stand-in for the Kakao SDK's ItemContent (com.kakao.sdk.template.model, Kakao's v2-template
// library), which no registry here serves: the profile, title image and item list of a feed
// message.
package com.kakao.sdk.template.model;

import java.util.List;

/**
 * This stub has no constructor or setters, so every field stays null and Gson omits them; the
 * library's class takes these fields as constructor arguments.
 */
public class ItemContent {
    private String profileText;
    private String profileImageUrl;
    private String titleImageUrl;
    private String titleImageText;
    private String titleImageCategory;
    private List<ItemInfo> items;
    private String sum;
    private String sumOp;
}
