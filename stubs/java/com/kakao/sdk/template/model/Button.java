// Stand-in for the Kakao SDK's Button (com.kakao.sdk.template.model, Kakao's v2-template library),
// which no registry here serves: a button with its title and link.
package com.kakao.sdk.template.model;

/**
 * This stub has no constructor or setters, so title and link stay null and Gson leaves them out;
 * the library's class takes both as constructor arguments.
 */
public class Button {
    private String title;
    private Link link;
}
