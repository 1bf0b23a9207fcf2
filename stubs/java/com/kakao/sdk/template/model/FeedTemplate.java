// Stand-in for the Kakao SDK's FeedTemplate (com.kakao.sdk.template.model, Kakao's v2-template
// library), which no registry here serves: a feed message; fields named as the template JSON names
// them in snake_case.
package com.kakao.sdk.template.model;

import java.util.List;

public class FeedTemplate implements DefaultTemplate {
    private final String objectType;
    private final Content content;
    private final ItemContent itemContent;
    private final Social social;
    private final List<Button> buttons;
    private final String buttonTitle;

    /**
     * In this stub all five arguments must be given, while the library's constructor defaults
     * everything but content.
     */
    public FeedTemplate(Content content, ItemContent itemContent, Social social, List<Button> buttons,
                        String buttonTitle) {
        this.objectType = "feed";
        this.content = content;
        this.itemContent = itemContent;
        this.social = social;
        this.buttons = buttons;
        this.buttonTitle = buttonTitle;
    }

    public String getObjectType() {
        return objectType;
    }

    public Content getContent() {
        return content;
    }

    public ItemContent getItemContent() {
        return itemContent;
    }

    public Social getSocial() {
        return social;
    }

    public List<Button> getButtons() {
        return buttons;
    }

    public String getButtonTitle() {
        return buttonTitle;
    }
}
