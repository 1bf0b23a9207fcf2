// Stand-in for the Kakao SDK's Link (com.kakao.sdk.template.model, Kakao's v2-template library),
// which no registry here serves: where a message or button leads.
package com.kakao.sdk.template.model;

import java.util.Map;

/**
 * This stub has no constructor or setters, so every field stays null and Gson omits them; the
 * library's class takes these as constructor arguments.
 */
public class Link {
    private String webUrl;
    private String mobileWebUrl;
    private Map<String, String> androidExecutionParams;
    private Map<String, String> iosExecutionParams;
}
