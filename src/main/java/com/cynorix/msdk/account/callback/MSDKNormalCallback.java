package com.cynorix.msdk.account.callback;

/**
 * Both methods are abstract. The content string holds either the success result or the error
 * detail.
 */
public interface MSDKNormalCallback {

  /**
   * Interface
   * @param content success result string
   */
  void successCallback(String content);
  
  /**
   * Interface
   * @param code 错误码
   * @param content 错误结果
   */
  void failedCallback(int code, String content);

}
