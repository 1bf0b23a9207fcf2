// Stand-in for the Kakao SDK's TextTemplate (com.kakao.sdk.template.model, Kakao's v2-template
// library), which no registry here serves: a text message with its link and buttons.
package com.kakao.sdk.template.model;

import java.util.List;

public class TextTemplate implements DefaultTemplate {
    private final String objectType;
    private final String text;
    private final Link link;
    private final List<Button> buttons;
    private final String buttonTitle;

    /**
     * In this stub all four arguments must be given, while the library's constructor defaults
     * buttons and buttonTitle.
     */
    public TextTemplate(String text, Link link, List<Button> buttons, String buttonTitle) {
        this.objectType = "text";
        this.text = text;
        this.link = link;
        this.buttons = buttons;
        this.buttonTitle = buttonTitle;
    }

    public String getObjectType() {
        return objectType;
    }

    public String getText() {
        return text;
    }

    public Link getLink() {
        return link;
    }

    public List<Button> getButtons() {
        return buttons;
    }

    public String getButtonTitle() {
        return buttonTitle;
    }
}
