// Stand-in for the Kakao SDK's ItemInfo (com.kakao.sdk.template.model, Kakao's v2-template
// library), which no registry here serves: one row of an item list.
package com.kakao.sdk.template.model;

/**
 * This stub has no constructor or setters, so item and itemOp stay null; the library's class takes
 * both as constructor arguments.
 */
public class ItemInfo {
    private String item;
    private String itemOp;
}
