package com.cynorix.msdk.account.callback;

/**
 * Both methods are abstract, so every implementer has to handle success and failure alike.
 */
public interface MSDKAccountInitCallback {

  /**
   * Interface
   */
  void initCallbackSuccess();

  /**
   * Interface
   * @param code 错误码, error code
   * @param msg 错误信息, failure reason
   */
  void initCallbackFailed(int code, String msg);
}
