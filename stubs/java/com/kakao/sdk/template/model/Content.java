// Stand-in for the Kakao SDK's Content (com.kakao.sdk.template.model, Kakao's v2-template library),
// which no registry here serves: the main block of a feed message.
package com.kakao.sdk.template.model;

/**
 * With no constructor or setters in this stub, every field stays null and a template's content
 * serializes as an empty object; the library's class takes these fields as constructor arguments.
 */
public class Content {
    private String title;
    private String imageUrl;
    private Link link;
    private String description;
    private Integer imageWidth;
    private Integer imageHeight;
}
