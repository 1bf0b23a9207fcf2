// Stand-in for the Kakao SDK's DefaultTemplate (com.kakao.sdk.template.model, Kakao's v2-template
// library), which no registry here serves: the common type of the templates
// ShareClient.shareDefault takes.
package com.kakao.sdk.template.model;

public interface DefaultTemplate {
}
